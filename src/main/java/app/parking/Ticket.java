/*
 * Reads a parking ticket from JSON, keeping only the issue time, spot name, violation reason and
 * fee, plate number and payment due date for its getters. Every key is optional and checked with
 * has before reading. Every present key, kept or not, must read as its expected type. Otherwise
 * JSONException is raised, printed and ends parsing, so later fields keep null or 0.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;
import java.io.Serializable;

public class Ticket implements Serializable {

    private String issuedTimestamp;
    private String spotName;
    private String violationReason;
    private String plateNumber;
    private String paymentDueDate;
    /**
     * Stays 0 when violation_fee is absent, which a caller cannot tell apart from a zero fee.
     */
    private int violationFee;

    /**
     * There is no no-argument constructor, so every Ticket comes from a JSON object.
     */
    public Ticket(JSONObject jo) {
        try {

            if (jo.has("id")) {
                int ticketId = jo.getInt("id");
            }

            if (jo.has("state")) {
                String state = jo.getString("state");
            }

            // admin_approved goes through getBoolean, which accepts a JSON boolean or the text
            // true or false in any case and throws on anything else, including a null value.
            if (jo.has("admin_approved")) {
                Boolean adminApproved = jo.getBoolean("admin_approved");
            }

            if (jo.has("rejection_reason")) {
                String rejectionReason = jo.getString("rejection_reason");
            }

            if (jo.has("approval_note")) {
                String approvalNote = jo.getString("approval_note");
            }

            if (jo.has("issued_timestamp")) {
                this.issuedTimestamp = jo.getString("issued_timestamp");
            }

            if (jo.has("exit_timestamp")) {
                String exitTimestamp = jo.getString("exit_timestamp");
            }

            if (jo.has("court_id")) {
                String courtId = jo.getString("court_id");
            }

            if (jo.has("ticket_prefix")) {
                String ticketPrefix = jo.getString("ticket_prefix");
            }

            if (jo.has("violation_number")) {
                String violationNumber = jo.getString("violation_number");
            }

            if (jo.has("meter_id")) {
                int meterId = jo.getInt("meter_id");
            }

            if (jo.has("meter_address")) {
                String meterAddress = jo.getString("meter_address");
            }

            // Coordinates must read as numbers; a non-numeric latitude or longitude stops parsing
            // before spot_name and every later key.
            if (jo.has("meter_latitude")) {
                double meterLatitude = jo.getDouble("meter_latitude");
            }

            if (jo.has("meter_longitude")) {
                double meterLongitude = jo.getDouble("meter_longitude");
            }

            if (jo.has("spot_name")) {
                this.spotName = jo.getString("spot_name");
            }

            if (jo.has("municipality_parking_offense_code")) {
                String municipalityParkingOffenseCode = jo.getString("municipality_parking_offense_code");
            }

            if (jo.has("location")) {
                String location = jo.getString("location");
            }

            if (jo.has("violation_reason")) {
                this.violationReason = jo.getString("violation_reason");
            }

            // violation_fee is read with getInt, which truncates a fractional number; for example
            // 12.75 becomes 12.
            if (jo.has("violation_fee")) {
                this.violationFee = jo.getInt("violation_fee");
            }

            if (jo.has("payment_due_date")) {
                this.paymentDueDate = jo.getString("payment_due_date");
            }

            if (jo.has("plate_number")) {
                this.plateNumber = jo.getString("plate_number");
            }

            if (jo.has("plate_state")) {
                String plateState = jo.getString("plate_state");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIssuedTimestamp() {
        return issuedTimestamp;
    }

    public String getPaymentDueDate() {
        return paymentDueDate;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getSpotName() {
        return spotName;
    }

    public int getViolationFee() {
        return violationFee;
    }

    public String getViolationReason() {
        return violationReason;
    }

}
