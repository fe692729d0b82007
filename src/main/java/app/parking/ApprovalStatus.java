package app.parking;

import lib.json.JsonException;
import lib.json.JsonObject;
import java.io.Serializable;

public class ApprovalStatus implements Serializable {

    int id;
    String state;
    Boolean adminApproved;

    /**
     * Package-private. All three keys are required, and a failure at one leaves the later fields
     * at their defaults.
     */
    ApprovalStatus(JsonObject jo) {

        try {
            this.id = jo.getInt("id");
            this.state = jo.getString("state");
            this.adminApproved = jo.getBoolean("admin_approved");
        } catch (JsonException e) {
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
