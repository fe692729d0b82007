/*
 * Models a parking location read from a JSON object, holding its ids, coordinates, municipality,
 * kiosk details and the MeterSpot entries under "spots". Three constructors copy the JSON key by
 * key. "id" is required, and missing optional keys keep the field defaults. They differ in how the
 * subdomain, kiosk label, friendly name and rentable value are chosen. Each MeterSpot receives the
 * location's id, group id, subdomain, address, friendly type, municipality name and coordinates,
 * so those fields are read before the "spots" array. Getters and setters expose the fields
 * afterward, and clone() makes a shallow copy that shares the spots list.
 */
package app.parking;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class ParkingLocation implements Serializable, Cloneable {
    private String address;
    /**
     * Stored as text: the first two JSON constructors set "false", and the third takes the
     * caller's value.
     */
    private String rentable;
    private String installationStatus;
    /**
     * Each constructor leaves this "true", and no setter changes it.
     */
    private String active ="true";
    /**
     * Set only through setLabel, since no constructor assigns it.
     */
    private String label;
    private double latitude;
    private double longitude;
    /**
     * Null, empty or a name, depending on the constructor and on whether friendlyType is a kiosk
     * type.
     */
    private String kioskLabel;
    private int meterGroupId;
    private String meterGroupName;
    /**
     * Taken from the required "id" key, written by setId and read by getId2.
     */
    private int id2;
    private int spotCapacity;
    private ArrayList<MeterSpot> spots;
    private String friendlyName2;
    private String friendlyType;
    private int spotsAvailable;
    /**
     * Starts empty, so without a "municipality_subdomain" key the spots get "" rather than null,
     * except in the constructor that takes a default.
     */
    private String municipalitySubdomain = "";
    private String municipalityName;
    private boolean consideredHealthy = false;
    private boolean installationSuccess;

    /**
     * Leaves numeric fields at 0, most strings null, the municipality name and subdomain empty and
     * active "true", for callers that fill the object through setters.
     */
    public ParkingLocation() {
        this.spots = new ArrayList<>();
        this.municipalityName = "";
    }

    public ParkingLocation(JSONObject jsonobj) throws JSONException {
        this.spots = new ArrayList<>();
        this.municipalityName = "";
        // "id" is read with getInt, so a missing or non-integer value throws JSONException. Every
        // other key in this constructor is guarded by has().
        this.id2 = jsonobj.getInt("id");
        if (jsonobj.has("meter_group_id")) {
            this.meterGroupId = jsonobj.getInt("meter_group_id");
        }
        if (jsonobj.has("spot_capacity")) {
            this.spotCapacity = jsonobj.getInt("spot_capacity");
        }
        if (jsonobj.has("latitude")) {
            // Coordinates are read as text. A JSON null, which getString renders as "null",
            // becomes 0.0, and other non-numeric text throws NumberFormatException from
            // parseDouble.
            if (!jsonobj.getString("latitude").contentEquals("null")) {
                this.latitude = Double.parseDouble(jsonobj.getString("latitude"));
            } else {
                this.latitude = 0.0d;
            }
        }
        if (jsonobj.has("longitude")) {
            if (!jsonobj.getString("longitude").contentEquals("null")) {
                this.longitude = Double.parseDouble(jsonobj.getString("longitude"));
            } else {
                this.longitude = 0.0d;
            }
        }
        if (jsonobj.has("friendly_name")) {
            this.friendlyName2 = jsonobj.getString("friendly_name");
        }
        if (jsonobj.has("video_mac")) {
            jsonobj.getString("video_mac");
        }
        if (jsonobj.has("address")) {
            // An address of "null" in any letter case becomes an empty string.
            this.address = !jsonobj.getString("address").equalsIgnoreCase("null")?jsonobj.getString("address"):"";
        }
        if (jsonobj.has("installation_success")) {
            this.installationSuccess = jsonobj.getBoolean("installation_success");
        }
        if (jsonobj.has("installation_status")) {
            this.installationStatus = jsonobj.getString("installation_status");
        }
        if (jsonobj.has("rpc_success")) {
            jsonobj.getBoolean("rpc_success");
        }
        if (jsonobj.has("friendly_type")) {
            this.friendlyType = jsonobj.getString("friendly_type");
        }
        if (jsonobj.has("municipality_subdomain")) {
            this.municipalitySubdomain = jsonobj.getString("municipality_subdomain");
        }
        if (jsonobj.has("municipality_name")) {
            this.municipalityName = jsonobj.getString("municipality_name");
        }
        if (jsonobj.has("meter_group_name")) {
            this.meterGroupName = jsonobj.getString("meter_group_name");
        }
        // friendlyType is set only when "friendly_type" is present. Without it, the location is
        // not a kiosk.
        if ("kiosk".equalsIgnoreCase(this.friendlyType) || "VirtualKiosk".equalsIgnoreCase(this.friendlyType)) {
            // meterGroupName is read above, so the kiosk label is the group name, or null when
            // "meter_group_name" is absent. Non-kiosk locations keep a null label.
            this.kioskLabel = this.meterGroupName;
        }
        if (jsonobj.has("spots")) {
            JSONArray jsonarr = jsonobj.getJSONArray("spots");
            for (int i = 0; i < jsonarr.length(); i++) {
                JSONObject spotJson = jsonarr.getJSONObject(i);
                // Each spot gets the location's values as they are now, so later setters on this
                // location do not reach spots already built.
                MeterSpot spot = new MeterSpot(spotJson,id2,meterGroupId,municipalitySubdomain,address,friendlyType,municipalityName,latitude,longitude);
                spots.add(spot);
            }
        }
        if (jsonobj.has("spots_available")) {
            this.spotsAvailable = jsonobj.getInt("spots_available");
        }
        if (jsonobj.has("is_considered_healthy")) {
            this.consideredHealthy = jsonobj.getBoolean("is_considered_healthy");
        }
        if (jsonobj.has("maintenance_mode")) {
            jsonobj.getBoolean("maintenance_mode");
        }
        new LatLng(latitude,longitude);
        // rentable and active are fixed here whatever the JSON holds.
        this.rentable = "false";
        this.active = "true";
    }

    /**
     * Works like the single-argument constructor, but defaultSubdomain fills a missing
     * "municipality_subdomain" and kioskLabel is always empty, with no kiosk check.
     */
    public ParkingLocation(JSONObject jsonobj,String defaultSubdomain) throws JSONException {
        this.spots = new ArrayList<>();
        this.municipalityName = "";
        this.id2 = jsonobj.getInt("id");
        if (jsonobj.has("meter_group_id")) {
            this.meterGroupId = jsonobj.getInt("meter_group_id");
        }
        if (jsonobj.has("spot_capacity")) {
            this.spotCapacity = jsonobj.getInt("spot_capacity");
        }
        if (jsonobj.has("latitude")) {
            if (!jsonobj.getString("latitude").contentEquals("null")) {
                this.latitude = Double.parseDouble(jsonobj.getString("latitude"));
            } else {
                this.latitude = 0.0d;
            }
        }
        if (jsonobj.has("longitude")) {
            if (!jsonobj.getString("longitude").contentEquals("null")) {
                this.longitude = Double.parseDouble(jsonobj.getString("longitude"));
            } else {
                this.longitude = 0.0d;
            }
        }
        if (jsonobj.has("friendly_name")) {
            this.friendlyName2 = jsonobj.getString("friendly_name");
        }
        if (jsonobj.has("video_mac")) {
            jsonobj.getString("video_mac");
        }
        if (jsonobj.has("address")) {
            this.address = !jsonobj.getString("address").equalsIgnoreCase("null")?jsonobj.getString("address"):"";
        }
        if (jsonobj.has("installation_success")) {
            this.installationSuccess = jsonobj.getBoolean("installation_success");
        }
        if (jsonobj.has("installation_status")) {
            this.installationStatus = jsonobj.getString("installation_status");
        }
        if (jsonobj.has("rpc_success")) {
            jsonobj.getBoolean("rpc_success");
        }
        if (jsonobj.has("friendly_type")) {
            this.friendlyType = jsonobj.getString("friendly_type");
        }
        // The fallback is applied before the spots are built, so the spots also receive
        // defaultSubdomain when the key is missing.
        this.municipalitySubdomain = jsonobj.has("municipality_subdomain") ? jsonobj.getString("municipality_subdomain") : defaultSubdomain;
        if (jsonobj.has("municipality_name")) {
            this.municipalityName = jsonobj.getString("municipality_name");
        }
        if (jsonobj.has("meter_group_name")) {
            this.meterGroupName = jsonobj.getString("meter_group_name");
        }
        if (jsonobj.has("spots")) {
            JSONArray jsonarr = jsonobj.getJSONArray("spots");
            for (int i = 0; i < jsonarr.length(); i++) {
                JSONObject spotJson = jsonarr.getJSONObject(i);
                MeterSpot spot = new MeterSpot(spotJson,id2,meterGroupId,municipalitySubdomain,address,friendlyType,municipalityName,latitude,longitude);
                spots.add(spot);
            }
        }
        if (jsonobj.has("spots_available")) {
            this.spotsAvailable = jsonobj.getInt("spots_available");
        }
        if (jsonobj.has("is_considered_healthy")) {
            this.consideredHealthy = jsonobj.getBoolean("is_considered_healthy");
        }
        if (jsonobj.has("maintenance_mode")) {
            jsonobj.getBoolean("maintenance_mode");
        }
        new LatLng(latitude,longitude);
        this.rentable = "false";
        this.kioskLabel = "";
        this.active = "true";
    }

    /**
     * rentable is stored as given. For kiosk types, friendlyName becomes the kiosk label, and it
     * also becomes the friendly name when "friendly_name" exists.
     */
    public ParkingLocation(JSONObject jsonobj,String rentable,String friendlyName) throws JSONException {
        this.spots = new ArrayList<>();
        this.municipalityName = "";
        this.id2 = jsonobj.getInt("id");
        if (jsonobj.has("meter_group_id")) {
            this.meterGroupId = jsonobj.getInt("meter_group_id");
        }
        if (jsonobj.has("spot_capacity")) {
            this.spotCapacity = jsonobj.getInt("spot_capacity");
        }
        // Unlike the other constructors, latitude and longitude are read without a has() check, so
        // a missing key throws JSONException.
        if (!jsonobj.getString("latitude").contentEquals("null")) {
            this.latitude = Double.parseDouble(jsonobj.getString("latitude"));
        } else {
            this.latitude = 0.0d;
        }
        if (!jsonobj.getString("longitude").contentEquals("null")) {
            this.longitude = Double.parseDouble(jsonobj.getString("longitude"));
        } else {
            this.longitude = 0.0d;
        }
        // friendly_type is read before friendly_name because the choice of name below depends on
        // it.
        if (jsonobj.has("friendly_type")) {
            this.friendlyType = jsonobj.getString("friendly_type");
        }
        if (jsonobj.has("friendly_name")) {
            // For kiosks the caller-supplied name replaces the JSON "friendly_name". This happens
            // only when that key is present. Without a friendlyType the JSON name is kept.
            if ("kiosk".equalsIgnoreCase(this.friendlyType) || "VirtualKiosk".equalsIgnoreCase(this.friendlyType)) {
                this.friendlyName2 = friendlyName;
            } else {
                this.friendlyName2 = jsonobj.getString("friendly_name");
            }
        }
        if (jsonobj.has("video_mac")) {
            jsonobj.getString("video_mac");
        }
        if (jsonobj.has("address")) {
            this.address = !jsonobj.getString("address").equalsIgnoreCase("null")?jsonobj.getString("address"):"";
        }
        if (jsonobj.has("installation_success")) {
            this.installationSuccess = jsonobj.getBoolean("installation_success");
        }
        if (jsonobj.has("installation_status")) {
            this.installationStatus = jsonobj.getString("installation_status");
        }
        if (jsonobj.has("rpc_success")) {
            jsonobj.getBoolean("rpc_success");
        }
        if (jsonobj.has("municipality_subdomain")) {
            this.municipalitySubdomain = jsonobj.getString("municipality_subdomain");
        }
        // For kiosk types the caller's name becomes the kiosk label even when "friendly_name" is
        // absent. Other types keep a null label.
        if ("kiosk".equalsIgnoreCase(this.friendlyType) || "VirtualKiosk".equalsIgnoreCase(this.friendlyType)) {
            this.kioskLabel = friendlyName;
        }
        if (jsonobj.has("meter_group_name")) {
            this.meterGroupName = jsonobj.getString("meter_group_name");
        }
        if (jsonobj.has("municipality_name")) {
            this.municipalityName = jsonobj.getString("municipality_name");
        }
        if (jsonobj.has("spots")) {
            JSONArray jsonarr = jsonobj.getJSONArray("spots");
            for (int i = 0; i < jsonarr.length(); i++) {
                JSONObject spotJson = jsonarr.getJSONObject(i);
                MeterSpot spot = new MeterSpot(spotJson,id2,meterGroupId,municipalitySubdomain,address,friendlyType,municipalityName,latitude,longitude);
                spots.add(spot);
            }
        }
        if (jsonobj.has("spots_available")) {
            this.spotsAvailable = jsonobj.getInt("spots_available");
        }
        if (jsonobj.has("is_considered_healthy")) {
            this.consideredHealthy = jsonobj.getBoolean("is_considered_healthy");
        }
        if (jsonobj.has("maintenance_mode")) {
            jsonobj.getBoolean("maintenance_mode");
        }
        this.rentable = rentable;
        this.active = "true";
        new LatLng(latitude,longitude);
    }


    /**
     * Empty, the JSON value or defaultSubdomain, depending on which constructor built the object.
     */
    public String getMunicipalitySubdomain() {
        return this.municipalitySubdomain;
    }

    /**
     * False unless "is_considered_healthy" was present and true, or the object was built without
     * JSON.
     */
    public boolean isConsideredHealthy() {
        return this.consideredHealthy;
    }

    public void setAddress(String str) {
        this.address = str;
    }

    public String getAddress() {
        return this.address;
    }

    public String getActive() {
        return this.active;
    }

    public String getRentable() {
        return this.rentable;
    }

    public String getInstallationStatus() {
        return this.installationStatus;
    }

    public void setFriendlyName(String str) {
        this.friendlyName2 = str;
    }

    public void setFriendlyType(String str) {
        this.friendlyType = str;
    }

    public void setRentable(String str) {
        this.rentable = str;
    }

    public void setInstallationStatus(String str) {
        this.installationStatus = str;
    }

    public void setLatitude(double d) {
        this.latitude = d;
    }

    public void setLongitude(double d) {
        this.longitude = d;
    }

    public void setKioskLabel(String str) {
        this.kioskLabel = str;
    }

    public void setMeterGroupId(int i) {
        this.meterGroupId = i;
    }

    /**
     * Writes id2, the value that getId2 returns.
     */
    public void setId(int i) {
        this.id2 = i;
    }

    public void ignore(int i) {
    }

    public void setSpotCapacity(int i) {
        this.spotCapacity = i;
    }

    public void setSpots(ArrayList<MeterSpot> arrayList) {
        // Stores the given list itself rather than a copy.
        this.spots = arrayList;
    }

    public void setSpotsAvailable(int i) {
        this.spotsAvailable = i;
    }

    public void setMunicipalitySubdomain(String str) {
        this.municipalitySubdomain = str;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public String getFriendlyName() {
        return this.friendlyName2;
    }

    public String getFriendlyType() {
        return this.friendlyType;
    }

    public boolean getInstallationSuccess() {
        // False unless "installation_success" was present and true.
        return this.installationSuccess;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getKioskLabel() {
        return this.kioskLabel;
    }

    public int getMeterGroupId() {
        return this.meterGroupId;
    }

    public String getMeterGroupName() {
        return this.meterGroupName;
    }

    public void setMeterGroupName(String str) {
        this.meterGroupName = str;
    }

    public int getId2() {
        return this.id2;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields one level deep, so the clone and this object share the same
        // spots list and MeterSpot objects.
        return super.clone();
    }

    public int getSpotCapacity() {
        return this.spotCapacity;
    }

    @Override
    public String toString() {
        // Returns the friendly name, which is null when none was read or set.
        return this.getFriendlyName();
    }

    public ArrayList<MeterSpot> getSpots() {
        // Returns the live list, so changes made by a caller show up in this object.
        return this.spots;
    }

    public int getSpotsAvailable() {
        return this.spotsAvailable;
    }

    public String getLabel() {
        return this.label;
    }
}
