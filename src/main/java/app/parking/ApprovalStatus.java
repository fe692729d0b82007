/*
 * Reads an approval record's id, state and admin-approval flag from a JSON object and exposes them
 * through getters; instances are Serializable.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.Serializable;

public class ApprovalStatus implements Serializable {

    int id;
    String state;
    Boolean adminApproved;

    /**
     * All three keys are required; the first missing or mistyped one ends reading, leaving it and
     * later fields at 0 or null.
     */
    ApprovalStatus(JSONObject jo) {

        try {
            this.id = jo.getInt("id");
            this.state = jo.getString("state");
            this.adminApproved = jo.getBoolean("admin_approved");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public Boolean getAdminApproved() {
        return adminApproved;
    }

    public int getId() {
        return id;
    }

    public String getState() {
        return state;
    }
}
