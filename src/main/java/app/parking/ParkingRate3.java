/*
 * Builds one parking rate from a JSON object. Optional top-level keys fill the id, name, priority,
 * type and time limits. The required rate_formula and schedule objects fill days, max, dates,
 * times and valid days. The type then decides how the rate key is read: a progressive type yields
 * an ordered list of RateBlock entries, a fixed type yields a single ParkingRate, and other types
 * leave both empty. Any failure is printed and ends parsing, keeping whatever was set before it.
 * Equality and hashing use only the id.
 */
package app.parking;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.Serializable;
import java.util.ArrayList;

public class ParkingRate3 implements Serializable {

    private int freeTimeFirstPayment;
    private int maximumDurationMinutes;
    private int priority;
    private int days;
    private String friendlyName;
    private int max;
    private int id;
    private String endDate;
    private String endTime;
    private String startDate;
    private String startTime;
    /**
     * Starts as an empty list, so a rate whose schedule was never parsed still returns a list
     * rather than null.
     */
    private ArrayList<String> validDays = new ArrayList<>();
    private String type;

    /**
     * Filled only for the progressive type, in the order of the normal array; fixedRate stays null
     * unless the type is fixed.
     */
    ArrayList<RateBlock> progressiveRates = new ArrayList<>();
    ParkingRate fixedRate;

    public ParkingRate3() {
    }

    public ParkingRate3(JSONObject jo) {
        try {
            // Each optional key is read only when present; a present key whose value cannot be
            // read as the requested type throws and skips every later step.
            if (jo.has("card_increment_time")) {
                int cardIncrementTime = jo.getInt("card_increment_time");
            }

            if (jo.has("default_minimum_cost")) {
                int defaultMinimumCost = jo.getInt("default_minimum_cost");
            }

            if (jo.has("default_minimum_time")) {
                int defaultMinimumTime = jo.getInt("default_minimum_time");
            }

            if (jo.has("free_parking")) {
                String freeParking = jo.getString("free_parking");
            }

            if (jo.has("free_time_first_payment")) {
                this.freeTimeFirstPayment = jo.getInt("free_time_first_payment");
            }

            if (jo.has("friendly_name")) {
                this.friendlyName = jo.getString("friendly_name");
            }

            if (jo.has("id")) {
                this.id = jo.getInt("id");
            }

            if (jo.has("maximum_duration_minutes")) {
                this.maximumDurationMinutes = jo.getInt("maximum_duration_minutes");
            }

            if (jo.has("minutes")) {
                String minutes = jo.getString("minutes");
            }

            if (jo.has("no_parking")) {
                String noParking = jo.getString("no_parking");
            }

            if (jo.has("priority")) {
                this.priority = jo.getInt("priority");
            }

            if (jo.has("type")) {
                this.type = jo.getString("type");
            }

            // A shortened value holding the text null is skipped before getBoolean, which would
            // throw on it.
            if (jo.has("shortened") && !jo.getString("shortened").equalsIgnoreCase("null")) {
                boolean shortened = jo.getBoolean("shortened");
            }

            // rate_formula is required: if it is missing, getJSONObject throws, so the schedule,
            // valid days and rates are never read.
            JSONObject rateFormula = jo.getJSONObject("rate_formula");
            if (rateFormula.has("base")) {
                int base = rateFormula.getInt("base");
            }
            if (rateFormula.has("days")) {
                this.days = rateFormula.getInt("days");
            }
            if (rateFormula.has("group_id")) {
                int groupId = rateFormula.getInt("group_id");
            }
            if (rateFormula.has("id")) {
                int rateFormulaId = rateFormula.getInt("id");
            }
            if (rateFormula.has("max")) {
                this.max = rateFormula.getInt("max");
            }
            if (rateFormula.has("min")) {
                int min = rateFormula.getInt("min");
            }
            if (rateFormula.has("name")) {
                String formulaName = rateFormula.getString("name");
            }
            if (rateFormula.has("rate")) {
                int rate = rateFormula.getInt("rate");
            }



            // The schedule object and all six keys read from it are required; the first missing
            // one stops parsing, keeping only the dates and times set so far.
            JSONObject schedule = jo.getJSONObject("schedule");
            this.endDate = schedule.getString("end_date");
            this.endTime = schedule.getString("end_time");
            boolean noParking = schedule.getBoolean("no_parking");
            this.startDate = schedule.getString("start_date");
            this.startTime = schedule.getString("start_time");

            JSONArray validDays = schedule.getJSONArray("valid_days");
            // Days are appended as strings in array order, duplicates included.
            for (int i = 0; i < validDays.length(); i++) {
                String day = validDays.getString(i);
                this.validDays.add(day);
            }

            // type is matched ignoring case, so PROGRESSIVE counts as progressive. If no type key
            // was given, type is null and this call throws NullPointerException, which the catch
            // below also handles because it takes any Exception.
            if (this.type.equalsIgnoreCase("progressive")) {
                JSONObject rates = jo.getJSONObject("rate");
                JSONArray normalRates = rates.getJSONArray("normal");
                for (int i = 0; i < normalRates.length(); i++) {
                    JSONObject rateBlockJo = normalRates.getJSONObject(i);
                    RateBlock rb = new RateBlock(rateBlockJo);
                    this.progressiveRates.add(rb);
                }
            } else if (this.type.equalsIgnoreCase("fixed")) {
                // The whole rate object, not one array from it, is handed to ParkingRate.
                JSONObject rates = jo.getJSONObject("rate");
                this.fixedRate = new ParkingRate(rates);
            } else if (this.type.equalsIgnoreCase("congestion_fixed")) {
                // congestion rates are not parsed
            } else if (this.type.equalsIgnoreCase("congestion_progressive")) {
                // congestion rates are not parsed
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ParkingRate getFixedRate() {
        return fixedRate;
    }

    public int getFreeTimeFirstPayment() {
        return freeTimeFirstPayment;
    }

    public int getMaximumDurationMinutes() {
        return maximumDurationMinutes;
    }

    public int getPriority() {
        return priority;
    }

    public int getDays() {
        return days;
    }

    public int getMax() {
        return max;
    }

    public int getId() {
        return id;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Two rates are equal when their ids match, whatever their other fields; rates built without
     * an id key both have id 0 and so compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ParkingRate3)) {
            return false;
        }
        ParkingRate3 pr = (ParkingRate3) obj;
        if (this.id == pr.id) {
            return true;
        }
        return false;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this rate.
     */
    public ArrayList<String> getValidDays() {
        return validDays;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Uses id alone, as equals does.
        return id;
    }
}
