/*
 * Turns one rate record from a JSON response into a serializable value object, and unpacks its
 * permit group's lot list into ParkingLot entries. The JSONObject constructor reads keys in a
 * fixed order inside one try block, so the first JSONException ends parsing. Fields read before it
 * keep their values, later ones keep their defaults, and nothing marks the object as partial.
 * Getters return the stored fields, and getParkingLots returns the same list the constructor
 * fills.
 */
package app.parking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.Serializable;
import java.util.ArrayList;

public class ParkingRate2 implements Serializable {
    int id;
    /**
     * Starts as an empty string rather than null, so it stays "" when the parker_type guard skips
     * the read.
     */
    String parkerType = "";
    String name;
    String rateType;
    int min;
    int max;
    int rate;         int days;
    int permitGroupId;

    /**
     * Filled only by the JSONObject constructor, with one entry per element of
     * permit_group.parking_lots, in array order.
     */
    ArrayList<ParkingLot> parkingLots = new ArrayList<>();

    /**
     * As a non-static inner class, each lot keeps a reference to the ParkingRate2 that created it,
     * so serializing a lot also serializes that rate.
     */
    public class ParkingLot implements Serializable {
        int id;
        /**
         * id is read first, so a lot whose id is missing or not an integer keeps id 0. The stack
         * trace is printed and the lot is still built.
         */
        public ParkingLot(JSONObject object) {
            try {
                id = object.getInt( "id");
                String name = object.getString("name");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public int getId() {
            return id;
        }
    }

    public ParkingRate2() {
    }

    public ParkingRate2(JSONObject rate) {
        try {
            id = rate.getInt( "id");
            // Only a value whose string form is "null" skips the read. An absent key makes
            // optString return "", which passes the guard, and getString then throws and ends the
            // parse.
            if (!rate.optString( "parker_type").equalsIgnoreCase("null")) {
                parkerType = rate.getString( "parker_type");
            }
            name = rate.getString( "name");
            rateType = rate.getString( "rate_type");

            if (!rate.optString( "min").equalsIgnoreCase("null")) {
                min = rate.getInt( "min");
            }
            if (!rate.optString( "max").equalsIgnoreCase("null")) {
                max = rate.getInt( "max");
            }
            // base comes before rate and neither is guarded, so a missing base leaves rate at 0
            // and stops parsing.
            int base = rate.getInt( "base");
            this.rate = rate.getInt( "rate");

            // has() is checked first, so unlike min and max an absent days key is allowed and
            // gives 0.
            if (rate.has( "days") && !rate.optString( "days").equalsIgnoreCase("null")) {
                days = rate.getInt( "days");
            }
            else {
                days = 0;
            }

            // These three keys are required. If any is absent, parsing stops here, permitGroupId
            // stays 0 and no lots are added.
            String enabledFrom = rate.getString( "enabled_from");
            String enabledTo = rate.getString( "enabled_to");
            String holderName = rate.getString( "permit_holder_category_name");

            JSONObject validDow = rate.optJSONObject( "valid_dow");
            int validDowId;
            String validDowDescription;
            String validDowRepresentation;
            if (validDow != null) {
                validDowId = validDow.getInt("id");
                validDowDescription = validDow.getString("description");
                validDowRepresentation = validDow.getString("representation");
            }



            JSONObject permitGroup = rate.optJSONObject( "permit_group");
            if (permitGroup != null){

                if (!permitGroup.optString( "id").equalsIgnoreCase("null")) {
                    permitGroupId = permitGroup.getInt( "id");
                }

                if (!permitGroup.optString( "name").equalsIgnoreCase("null")) {
                    String groupName = permitGroup.getString( "name");
                }
                if (!permitGroup.optString( "daily_pool_limit").equalsIgnoreCase("null")) {
                    int dailyLimit = permitGroup.getInt( "daily_pool_limit");
                }

                if (!permitGroup.optString( "currently_used").equalsIgnoreCase("null")) {
                    int currentlyUsed = permitGroup.getInt( "currently_used"); }

                if (!permitGroup.optString( "timezone").equalsIgnoreCase("null")) {
                    String timezone = permitGroup.getString( "timezone");
                }

                // For an array value, optString returns the array's JSON text, which is not
                // "null", so the array is read. A missing key still reaches getJSONArray and
                // throws.
                if (!permitGroup.optString( "parking_lots").equalsIgnoreCase("null")) {
                    JSONArray parkingLots = permitGroup.getJSONArray("parking_lots");
                    if (parkingLots != null && parkingLots.length() > 0) {
                        for (int n = 0; n < parkingLots.length(); n++) {
                            JSONObject singleParkingLot = parkingLots.getJSONObject(n);
                            // A lot is appended even when its own parsing failed, in which case
                            // its id is 0.
                            this.parkingLots.add(new ParkingLot(singleParkingLot));
                        }
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public int getDays() {
        return days;
    }

    public int getId() {
        return id;
    }

    public String getParkerType() {
        return parkerType;
    }

    public ArrayList<ParkingLot> getParkingLots() {
        return parkingLots;
    }

    public int getPermitGroupId() {
        return permitGroupId;
    }

    public int getRate() {
        return rate;
    }

    public String getName() {
        return name;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public String getRateType() {
        return rateType;
    }
}
