/*
 * Holds one vehicle's state or province id, plate number, concierge state and registration text.
 * The object is built from JSON, from a plate and id, or empty. The (JSONObject) constructor reads
 * snake_case concierge keys, and the (JSONObject, Boolean) constructor reads the camelCase keys
 * that toJson writes, so toJson output is meant to go back through the second constructor. Both
 * JSON constructors print and swallow a JSONException, keeping whatever fields were assigned
 * before it.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ConciergeVehicle implements Serializable {
    int stateProvId;
    String plateNumber;

    /**
     * Starts as an empty string, so getConciergeState returns "" rather than null when the JSON
     * has no state key; conciergeRegisteredAt has no such default and stays null.
     */
    String conciergeState = "";
    String conciergeRegisteredAt;

    public ConciergeVehicle() {
    }

    public ConciergeVehicle(JSONObject item) {
        try {
            // The id and plate are read without a has check, and getInt and getString throw on a
            // missing key. So with no state_prov_id, both fields stay at 0 and null, and the
            // optional keys below are never looked at.
            this.stateProvId = item.getInt("state_prov_id");
            this.plateNumber = item.getString("plate_number");

            if (item.has("concierge_state"))
                this.conciergeState = item.getString("concierge_state");
            if (item.has("conciergeRegisteredAt"))
                this.conciergeRegisteredAt = item.getString("conciergeRegisteredAt");
            if (item.has("another_concierge_has_active"))
                item.getBoolean("another_concierge_has_active");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set apart from the one-argument constructor only by its parameter list; it looks for the
     * camelCase concierge keys instead of the snake_case ones.
     */
    public ConciergeVehicle(JSONObject item, Boolean fromJson) {
        try {
            this.stateProvId = item.getInt("state_prov_id");
            this.plateNumber = item.getString("plate_number");

            if (item.has("conciergeState"))
                this.conciergeState = item.getString("conciergeState");
            if (item.has("conciergeRegisteredAt"))
                this.conciergeRegisteredAt = item.getString("conciergeRegisteredAt");
            if (item.has("anotherConciergeHasActive"))
                item.getBoolean("anotherConciergeHasActive");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the plate first and the id second, the reverse of the field order and of the other
     * constructors' read order.
     */
    public ConciergeVehicle(String plateNumber, int stateProvId) {
        this.stateProvId = stateProvId;
        this.plateNumber = plateNumber;
    }

    public String getConciergeRegisteredAt() {
        return conciergeRegisteredAt;
    }

    public String getConciergeState() {
        return conciergeState;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public int getStateProvId() {
        return stateProvId;
    }

    public void setConciergeRegisteredAt(String conciergeRegisteredAt) {
        this.conciergeRegisteredAt = conciergeRegisteredAt;
    }

    public void setConciergeState(String conciergeState) {
        this.conciergeState = conciergeState;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public void setStateProvId(int stateProvId) {
        this.stateProvId = stateProvId;
    }
 
    /**
     * Writes the camelCase keys read by the (JSONObject, Boolean) constructor, and always writes
     * anotherConciergeHasActive as false. Returns "" if any put throws.
     */
    public String toJson()
    {
        try
        {
            JSONObject item = new JSONObject();
            item.put("state_prov_id", getStateProvId());
            item.put("plate_number", getPlateNumber());
            item.put("conciergeState", getConciergeState());
            item.put("conciergeRegisteredAt", getConciergeRegisteredAt());
            item.put("anotherConciergeHasActive", false);
            return item.toString();
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
