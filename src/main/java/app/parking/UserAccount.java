/*
 * Builds a user profile from the user object inside a response: identity, balance, parker type,
 * concierge enrollment, SMS backup settings and first role name. Keys are read in a fixed order
 * and most are required. The first missing one ends parsing and leaves later fields at their
 * defaults: an empty phone number and role name, and SMS backup off.
 */
package app.parking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {

    Boolean conciergeEnrolled;
    String conciergeEnrolledAt;
    int balance;
    String firstName;
    String lastName;
    String parkerType;
    String handicapPermitId;
    /**
     * Starts empty rather than null, so getPhoneNumber returns empty text when no phone was read.
     */
    private String phoneNumber = "";
    private boolean smsBackup = false;
    int id;
    String roleName = "";

    public UserAccount(JSONObject data) {
        try {
            JSONObject userJo = data.getJSONObject("user");
            id = userJo.getInt("id");
            firstName = userJo.getString("first_name");
            lastName = userJo.getString("last_name");
            balance = userJo.getInt("current_parking_account_balance");
            parkerType = userJo.getString("parker_type");

            // The handicap permit id is read only for the Handicap parker type, matched ignoring
            // case; for other types it stays null.
            if(parkerType.equalsIgnoreCase("Handicap")) {
                handicapPermitId = userJo.getString("handicap_permit_id");

            }
            conciergeEnrolled = userJo.getBoolean("concierge_enrolled");
            conciergeEnrolledAt = userJo.getString("concierge_enrolled_at");
            String conciergeDeenrolledAt = userJo.getString("concierge_de_enrolled_at");
            // SMS backup and phone number are read only when the flag key exists and does not hold
            // the text null; otherwise both keep their defaults.
            if (userJo.has("send_sms_as_backup_for_push_notification") && !userJo.getString("send_sms_as_backup_for_push_notification").equalsIgnoreCase("null")) {
                this.smsBackup = userJo.getBoolean("send_sms_as_backup_for_push_notification");
                this.phoneNumber = userJo.getString("phone_number");
                // an empty or "null" phone number is kept as empty
                if (this.phoneNumber != null && this.phoneNumber.equalsIgnoreCase("") || this.phoneNumber.equalsIgnoreCase("null")) {
                    this.phoneNumber = "";
                }
            }

            if (userJo.has("roles")) {
                JSONArray roles = userJo.getJSONArray("roles");
                // Only the first role's name is kept; an empty roles array or no roles key leaves
                // roleName empty.
                if (roles.length() > 0) {
                    JSONObject role = roles.getJSONObject(0);
                    this.roleName = role.getString("name");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Boolean getConciergeEnrolled() { return conciergeEnrolled;  }
    public String getConciergeEnrolledAt() {return conciergeEnrolledAt; }
    public int getBalance() {return balance;}
    public String getFirstName() {return firstName;}
    public String getHandicapPermitId() {return handicapPermitId;}
    public String getLastName() {return lastName;}
    public String getParkerType() {return parkerType; }
    public String getPhoneNumber() { return this.phoneNumber; }
    public int getId() { return this.id; }
    public String getRoleName() {
        return this.roleName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public void setSmsBackup(boolean smsBackup) {
        this.smsBackup = smsBackup;
    }
    public boolean isSmsBackup() {
        return this.smsBackup;
    }
}
