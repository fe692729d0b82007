package app.parking;

import lib.json.JsonException;
import lib.json.JsonObject;

public class Location3 {

    String name;
    int id;

    public Location3(){}

    /**
     * Both keys are required. If name is missing the id is never read and stays 0.
     */
    public Location3(JsonObject location) {
        try {
            this.name = location.getString("name");
            this.id = location.getInt("id");

        } catch (JsonException e) {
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
