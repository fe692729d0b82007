/*
 * Describes one meter group or location: its id, name, address, coordinates, device count, and the
 * grace periods, maximum duration and fines used for parking. It is filled from a server JSON
 * object or through setters. The JSON constructor reads each key in turn inside one try block, and
 * for the optional numbers and flag it turns the text "null" into 0 or false. Identity is
 * locationId alone: equals and hashCode both use it, so two groups with the same id match in sets
 * and maps even when every other field differs.
 */
package app.parking;

import android.content.Context;

import app.communication.LocationTracker;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * equals and hashCode compare only locationId.
 */
public class MeterGroup implements Serializable, Cloneable {

      /**
       * Number of devices at the location, from count_of_devices or setDeviceCount; 0 when the
       * JSON text is "null".
       */
      private int deviceCount;
    private int     locationId;
    private String          name;
    private double latitude;
    private double longitude;
    /**
     * Not read from JSON; only setCapacity changes it, so a JSON-built group reports capacity 0.
     */
    private int capacity;
    private int parkingInitGracePeriod;
    private int parkingMaximumDurationMinutes;
    private int parkingNofineCost;
    private int parkingTicketFullFine;
    private int parkingTicketReducedFine;
    private int parkingViolationGracePeriod;
    private String         postalCode;
    private int violationTowGracePeriod;
    /**
     * Not read from JSON and set only through setAlias, so it stays null until then.
     */
    private String alias;
    private String   addressStreet1;
    private String   addressStreet2;
    private String          city;
    private String type;
    private boolean sendSmsNotifications;
    private String state;
    private String rateTaxText;

    /**
     * Leaves every field at its Java default: 0 for numbers, false for sendSmsNotifications and
     * null for strings. The context is not used.
     */
    public MeterGroup(Context context) {

    }

    public MeterGroup(JSONObject location, Context context) {
        // One try block covers every read, so the first missing key stops the rest. For example,
        // with no "type" key, type and every field after it keep their defaults while id through
        // longitude are already set. The exception is printed and the half-filled object is still
        // returned.
        try {
            this.locationId = location.getInt("id");
            this.name = location.getString("name");
            // Each optional value is first fetched as text and compared with "null". Only when it
            // differs is it read again with the typed getter; otherwise the field gets false or 0.
            if(!location.getString("send_sms_notifications").contentEquals("null"))
                this.sendSmsNotifications = location.getBoolean("send_sms_notifications");
            else
                this.sendSmsNotifications = false;
            if(!location.getString("violation_tow_grace_period").contentEquals("null"))
                this.violationTowGracePeriod = location.getInt("violation_tow_grace_period");
            else
                this.violationTowGracePeriod = 0;
            // Address, city, state and postal code are copied as text, with none of the "null"
            // checks used for the numeric keys.
            this.addressStreet1 = location.getString("address_street_1");
            this.addressStreet2 = location.getString("address_street_2");
            this.city = location.getString("city");
            this.state = location.getString("state");
            this.postalCode = location.getString("postal_code");

            // A "null" device count becomes 0, as the optional numeric keys do.
            this.deviceCount = !location.getString("count_of_devices").contentEquals("null") ? location.getInt("count_of_devices") : 0;
            // Coordinates treat both "null" and "" as 0, and any other text goes to
            // Double.parseDouble. So "41.5" becomes 41.5, while text that is not a number throws
            // NumberFormatException, which the JSONException catch does not handle.
            this.latitude = (!location.getString("latitude").contentEquals("null") && !location.getString("latitude").contentEquals("")) ? Double.parseDouble(location.getString("latitude")) : 0;
            this.longitude = (!location.getString("longitude").contentEquals("null") && !location.getString("longitude").contentEquals("")) ? Double.parseDouble(location.getString("longitude")) : 0;
            this.type = location.getString("type");

            // The upper-case PARKING_* keys follow the same "null"-to-0 rule. A value such as 15
            // is stored exactly as read, with no unit conversion.
            if(!location.getString("PARKING_INIT_GRACE_PERIOD").contentEquals("null"))
                this.parkingInitGracePeriod = location.getInt("PARKING_INIT_GRACE_PERIOD");
            else
                this.parkingInitGracePeriod = 0;

            if(!location.getString("PARKING_VIOLATION_GRACE_PERIOD").contentEquals("null"))
                this.parkingViolationGracePeriod = location.getInt("PARKING_VIOLATION_GRACE_PERIOD");
            else
                this.parkingViolationGracePeriod = 0;

            if(!location.getString("PARKING_MAXIMUM_DURATION_MINUTES").contentEquals("null"))
                this.parkingMaximumDurationMinutes = location.getInt("PARKING_MAXIMUM_DURATION_MINUTES");
            else
                this.parkingMaximumDurationMinutes = 0;

            if(!location.getString("PARKING_NOFINE_COST").contentEquals("null"))
                this.parkingNofineCost = location.getInt("PARKING_NOFINE_COST");
            else
                this.parkingNofineCost = 0;

            if(!location.getString("PARKING_TICKET_FULL_FINE").contentEquals("null"))
                this.parkingTicketFullFine = location.getInt("PARKING_TICKET_FULL_FINE");
            else
                this.parkingTicketFullFine = 0;

            if(!location.getString("PARKING_TICKET_REDUCED_FINE").contentEquals("null"))
                this.parkingTicketReducedFine = location.getInt("PARKING_TICKET_REDUCED_FINE");
            else
                this.parkingTicketReducedFine = 0;

            // Read last and with no "null" check. If the key is absent, every field above is
            // already set and only rateTaxText stays null.
            this.rateTaxText = location.getString("RATE_TAX_TEXT");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getRateTaxText() {
        return rateTaxText;
    }

    public String getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public int getViolationTowGracePeriod() {
        return violationTowGracePeriod;
    }

    public boolean getSendSmsNotifications(){
        return this.sendSmsNotifications;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAddressStreet1(String addressStreet1) {
        this.addressStreet1 = addressStreet1;
    }

    public void setAddressStreet2(String addressStreet2) {
        this.addressStreet2 = addressStreet2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }


    /**
     * Builds a LocationTracker from the given context and passes this group's latitude and
     * longitude to distanceMilesTo; the returned value is not given back to the caller.
     */
    public void openInMaps(Context context) {
        LocationTracker tracker = new LocationTracker(context);
        tracker.distanceMilesTo(this.latitude, this.longitude);
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setParkingInitGracePeriod(int parkingInitGracePeriod) {
        this.parkingInitGracePeriod = parkingInitGracePeriod;
    }

    public void setParkingMaximumDurationMinutes(int parkingMaximumDurationMinutes) {
        this.parkingMaximumDurationMinutes = parkingMaximumDurationMinutes;
    }

    public void setParkingNofineCost(int parkingNofineCost) {
        this.parkingNofineCost = parkingNofineCost;
    }

    public void setParkingTicketFullFine(int parkingTicketFullFine) {
        this.parkingTicketFullFine = parkingTicketFullFine;
    }

    public void setParkingTicketReducedFine(int parkingTicketReducedFine) {
        this.parkingTicketReducedFine = parkingTicketReducedFine;
    }

    public void setParkingViolationGracePeriod(int parkingViolationGracePeriod) {
        this.parkingViolationGracePeriod = parkingViolationGracePeriod;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setItems(ArrayList<ParkingRate3> ratetypes) {
    }

    public void setRateTaxText(String rateTaxText) {
        this.rateTaxText = rateTaxText;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAlias() {
        return alias;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setViolationTowGracePeriod(int violationTowGracePeriod) {
        this.violationTowGracePeriod = violationTowGracePeriod;
    }

    public String getAddressStreet1() {
        return addressStreet1;
    }

    /**
     * super.clone copies field by field. Every field is a primitive or an immutable String, so the
     * copy shares no mutable state with the original. The class implements Cloneable, so
     * CloneNotSupportedException is not thrown here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getAddressStreet2() {
        return addressStreet2;
    }

    public String getCity() {
        return city;
    }

    /**
     * null and objects of other types give false; otherwise only locationId is compared, so two
     * groups with id 7 and different names are equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MeterGroup)) {
            return false;
        } else {
            MeterGroup other = (MeterGroup) obj;
            return this.locationId == other.locationId;
        }

    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public int getLocationId() {
        return locationId;
    }

    @Override
    public int hashCode() {
        // Uses locationId alone, as equals does.
        return locationId;
    }

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getParkingInitGracePeriod() {
        return parkingInitGracePeriod;
    }

    public int getParkingMaximumDurationMinutes() {
        return parkingMaximumDurationMinutes;
    }

    public int getParkingNofineCost() {
        return parkingNofineCost;
    }

    public int getParkingTicketFullFine() {
        return parkingTicketFullFine;
    }

    public int getParkingTicketReducedFine() {
        return parkingTicketReducedFine;
    }

    /**
     * Returns the name alone, so a group shown as text displays its name; a group made with the
     * Context constructor prints null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    public int getParkingViolationGracePeriod() {
        return parkingViolationGracePeriod;
    }

    public String getPostalCode() {
        return postalCode;
    }


}
