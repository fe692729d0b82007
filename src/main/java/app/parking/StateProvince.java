/*
 * Holds a state or province name and numeric id, filled from JSON or set directly through the
 * setters.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;

public class StateProvince {

    String name;
    int id;

    public StateProvince(){}

    /**
     * Name is read before id, so a missing name leaves both unset and a missing id keeps only the
     * name.
     */
    public StateProvince(JSONObject location) {
        try {
            this.name = location.getString("name");
            this.id = location.getInt("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }
}
