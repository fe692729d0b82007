/*
 * Holds one parking facility: its id, name, address, coordinates, type, space count, gate flag,
 * SMS flag and access point address. It is filled from server JSON or through setters. The JSON
 * constructor reads every key with the throwing getters and no has checks, so the first missing
 * key stops it and later fields keep their defaults. The exception is printed and the object is
 * still returned.
 */
package app.parking;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class ParkingFacility implements Serializable, Cloneable {
    /**
     * These fields use boxed types, so sendSmsNotifications, gated, latitude and longitude stay
     * null until set. Unboxing a getter's result on a facility made with the Context constructor
     * therefore throws NullPointerException.
     */
    Boolean sendSmsNotifications;
    String accessPointIp;
    String  addressStreet1;
    String   addressStreet2;
    String          city;
    String state;
    Boolean gated;
    String          name;
    String type;
    int     facilityId;
    int     spaces;
    String         postalCode;
    Double latitude ;
    Double longitude ;


    /**
     * Leaves every field at its default (null for boxed and String fields, 0 for the ints); the
     * context is not used.
     */
    public ParkingFacility(Context context) {

    }

    public ParkingFacility(JSONObject location) {
        try {
            // The id is read first, so a JSON object with no id leaves every field unset.
            this.facilityId = location.getInt("id");
            this.name = location.getString("name");
            // Unlike MeterGroup, this flag is read with getBoolean directly, with no check for the
            // text "null" first.
            this.sendSmsNotifications = location.getBoolean("send_sms_notifications");
            this.accessPointIp = location.getString("access_point_ip");
            int violationTowGracePeriod = location.getInt("violation_tow_grace_period");
            this.addressStreet1 = location.getString("address_street_1");
            this.addressStreet2 = location.getString("address_street_2");
            this.city = location.getString("city");
            this.state = location.getString("state");
            this.postalCode = location.getString("postal_code");
            // A "null" or empty latitude string becomes 0; any other text that is not a number
            // throws NumberFormatException, which the JSONException catch does not handle.
            this.latitude =  (!location.getString("latitude").contentEquals("null") && !location.getString("latitude").contentEquals("")) ? Double.parseDouble(location.getString("latitude")) : 0;
            this.longitude = (!location.getString("longitude").contentEquals("null") && !location.getString("longitude").contentEquals("")) ? Double.parseDouble(location.getString("longitude")) : 0;
            this.type = location.getString("type");
            // spaces and gated are near the end of the read order, so they are set only if every
            // key before them was present.
            this.spaces = location.getInt("spaces");
            this.gated = location.getBoolean("gated");
            String pucked = location.getString("pucked");
            int associatedEventInterval = location.getInt("associated_event_interval");
            int countOfKiosks = location.getInt("count_of_kiosks");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setGated(Boolean gated) {
        this.gated = gated;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setSpaces(int spaces) {
        this.spaces = spaces;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccessPointIp() {
        return accessPointIp;
    }

    public String getAddressStreet1() {
        return addressStreet1;
    }

    public String getAddressStreet2() {
        return addressStreet2;
    }

    public String getCity() {
        return city;
    }

    public Boolean getGated() {
        return gated;
    }

    public Boolean getSendSmsNotifications() {
        return sendSmsNotifications;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public int getSpaces() {
        return spaces;
    }

    public String getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    public void setAccessPointIp(String accessPointIp) {
        this.accessPointIp = accessPointIp;
    }

    public void setAddressStreet1(String addressStreet1) {
        this.addressStreet1 = addressStreet1;
    }

    public void setAddressStreet2(String addressStreet2) {
        this.addressStreet2 = addressStreet2;
    }
}
