/*
 * Parses a permit from JSON into its validity window and a list of plate and country pairs, each
 * wrapped as a ConciergeVehicle.
 */
package app.parking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.util.ArrayList;

public class PermitInfo {

    String validFrom;
    String validTo;
    ArrayList<ConciergeVehicle> plates = new ArrayList<>();

    public PermitInfo(){}

    public PermitInfo(JSONObject permitJson) {
        try {
            // read but not kept
            if (permitJson.has("id")) {
                permitJson.getInt("id");
            }
            // Group id and type are required even though they are not kept: a missing one throws
            // before validFrom and validTo are set, and no plates are read.
            permitJson.getInt("permit_group_id");
            permitJson.getString("permit_type");
            this.validFrom = permitJson.getString("valid_from");
            this.validTo = permitJson.getString("valid_to");

            if (permitJson.has("permit_plates")) {
                JSONArray permitPlates = permitJson.getJSONArray("permit_plates");
                for (int i = 0; i < permitPlates.length(); i++) {
                    JSONObject plate = permitPlates.getJSONObject(i);
                    // Entries lacking either plate or country_code are skipped, so plates may hold
                    // fewer items than the array; country_code must read as an int.
                    if (plate.has("plate") && plate.has("country_code")) {
                        ConciergeVehicle vehicle = new ConciergeVehicle(plate.getString("plate"), plate.getInt("country_code"));
                        this.plates.add(vehicle);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }
}
