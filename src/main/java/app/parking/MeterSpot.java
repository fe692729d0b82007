/*
 * Models one parking spot at a meter: its ids, coordinates, availability and maintenance flag,
 * plus the session details attached to it (payment number, licence plate, session id, time
 * bought). One constructor builds a spot from server JSON plus meter-level values passed in by the
 * caller. The other rebuilds a spot from the camelCase JSON that toJson writes. toJson writes only
 * twelve fields, so after a round trip any field outside them comes back at its declared default.
 * toString instead serialises every field with Gson.
 */
package app.parking;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class MeterSpot implements Serializable {
    private int seq;
    private boolean available;
    /**
     * Not filled by either constructor; only setGisPath sets it, so it is null until then.
     */
    String gisPath;
    private String uniqueId;

    /**
     * Not read from either JSON form; it changes only through setMaxStay and starts at 0.
     */
    int maxStay;
    private int meterId;
    private int meterGroupId;
    private int reserved = 0;
    private int paymentNumber;
    private int parkingSessionId;
    private int timePurchased = 0;
    /**
     * Declared true, but the server-JSON constructor sets it to false. Otherwise only an
     * isNotificationSet key in camelCase JSON or setNotificationSet changes it.
     */
    private boolean notificationSet = true;
    private int sessionType = 0;
    private int spotId;
    private String meterCode = null;
    private Double latitude;
    private Double longitude;
    private int rateCode = 0;
    private String subDomain = "";
    private String address = "";
    private String deviceType = "";
    private int ticketCount = 0;
    private String municipalityName = "";
    private String comments = "";

    /**
     * The spot, lot, zone, sector, level, bay and stall numbers are not read from either JSON
     * form. They start at 0 and change only through their setters.
     */
    int spotNumber = 0;
    int lotNumber = 0;
    int zoneNumber = 0;
    int sectorNumber = 0;
    int levelNumber = 0;
    int bayNumber = 0;
    int stallNumber = 0;
    /**
     * Kept apart from maintenanceMode: setting one leaves the other untouched, and neither JSON
     * constructor reads this text.
     */
    private String maintenanceModeText = "false";
    /**
     * Starts true, so a spot stays in maintenance mode unless its JSON carries a non-null
     * maintenance_mode or an isSpotInMaintenanceMode value.
     */
    private boolean maintenanceMode = true;
    private String legacySpotId;
    private String licencePlate;
    private String spotName;

    public MeterSpot() {
    }

    /**
     * meterId, meterGroupId, subDomain, address, deviceType, municipalityName and the fallback
     * coordinates all come from the caller's arguments. The spot JSON supplies only seq, name,
     * legacy id, availability, coordinates, maintenance flag and id.
     */
    public MeterSpot(JSONObject spot, int meterId, int meterGroupId, String subDomain, String address, String deviceType, String municipalityName, Double latitude, Double longitude) {
        try {
            // The two ids are assigned before any JSON read, so they survive even when a later
            // read throws.
            this.meterId = meterId;
            this.meterGroupId = meterGroupId;

            if (spot.has("seq"))
                this.seq = spot.getInt("seq");

            if (spot.has("name"))
                this.spotName = spot.getString("name");

            if (spot.has("legacy_spot_id"))
                this.legacySpotId = spot.getString("legacy_spot_id");

            // "null" is compared ignoring case, so "NULL" or "Null" also gives false instead of
            // reaching getBoolean.
            if (spot.has("available") && !spot.getString("available").equalsIgnoreCase("null"))
                this.available = spot.getBoolean("available");
            else
                this.available = false;

            if (spot.has("color"))
                spot.getString("color");
            if (spot.has("gis_path"))
                spot.getString("gis_path");
            // A spot's own coordinates override the meter's coordinates, and the literal "null"
            // or an empty string becomes 0.0.
            if (spot.has("latitude"))
                this.latitude = (!spot.getString("latitude").contentEquals("null") && !spot.getString("latitude").contentEquals("")) ? Double.parseDouble(spot.getString("latitude")) : 0;
            else
                this.latitude = latitude;

            if (spot.has("longitude"))
                this.longitude = (!spot.getString("longitude").contentEquals("null") && !spot.getString("longitude").contentEquals("")) ? Double.parseDouble(spot.getString("longitude")) : 0;
            else
                this.longitude = longitude;

            // Built after seq is read, so it pairs the meter with the spot's sequence. For
            // example, meterId 42 and seq 3 give "42_3". With no seq key, seq stays 0 and the id
            // becomes "42_0", which is the same for every such spot on that meter.
            this.uniqueId = String.valueOf(meterId) + "_" + String.valueOf(this.seq);

            // A spot built from server JSON starts with no session: payment number 1, an empty
            // plate, session id 0, no time bought and no notification.
            this.paymentNumber = 1;
            this.licencePlate = "";
            this.parkingSessionId = 0;
            this.timePurchased = 0;
            this.notificationSet = false;

            this.subDomain = subDomain;
            this.address = address;
            this.deviceType = deviceType;
            this.municipalityName = municipalityName;

            // The isNull check skips an explicit JSON null, so only a real value replaces the
            // default of true.
            if (spot.has("maintenance_mode") && !spot.isNull("maintenance_mode"))
                this.maintenanceMode = spot.getBoolean("maintenance_mode");

            // Read last and without a has check. A spot JSON with no id sets every other field
            // first and then throws here, leaving spotId at 0.
            this.spotId = spot.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Reads the camelCase form written by toJson().
    public MeterSpot(JSONObject spot, Boolean fromJson) {
        try {
            // meterId and meterGroupId are required and read first. If either is missing, no other
            // key is read and the spot keeps its field defaults.
            this.meterId = spot.getInt("meterId");
            this.meterGroupId = spot.getInt("meterGroupId");

            if (spot.has("seq"))
                this.seq = spot.getInt("seq");

            if (spot.has("name"))
                this.spotName = spot.getString("name");

            if (spot.has("legacySpotId"))
                this.legacySpotId = spot.getString("legacySpotId");

            if (spot.has("available") && !spot.getString("available").equalsIgnoreCase("null"))
                this.available = spot.getBoolean("available");
            else
                this.available = false;

            if (spot.has("color"))
                spot.getString("color");
            if (spot.has("gisPath"))
                spot.getString("gisPath");
            // Here only the exact text "null" maps to 0. An absent key leaves latitude null, since
            // the field is a Double with no initial value.
            if (spot.has("latitude"))
                this.latitude = (!spot.getString("latitude").contentEquals("null")) ? Double.parseDouble(spot.getString("latitude")) : 0;

            if (spot.has("longitude"))
                this.longitude = (!spot.getString("longitude").contentEquals("null")) ? Double.parseDouble(spot.getString("longitude")) : 0;

            // The stored uniqueId is taken as is, not rebuilt from meterId and seq, so it matches
            // whatever the writer had.
            if (spot.has("uniqueId"))
                this.uniqueId = spot.getString("uniqueId");

            if (spot.has("paymentNumber"))
                this.paymentNumber = spot.getInt("paymentNumber");

            if (spot.has("licencePlate"))
                this.licencePlate = spot.getString("licencePlate");

            if (spot.has("parkingSessionId"))
                this.parkingSessionId = spot.getInt("parkingSessionId");

            if (spot.has("timePurchased"))
                this.timePurchased = spot.getInt("timePurchased");

            // The key read is isNotificationSet; when it is absent, the field keeps its declared
            // default of true.
            if (spot.has("isNotificationSet"))
                this.notificationSet = spot.getBoolean("isNotificationSet");

            if (spot.has("subDomain"))
                this.subDomain = spot.getString("subDomain");

            if (spot.has("address"))
                this.address = spot.getString("address");

            if (spot.has("deviceType"))
                this.deviceType = spot.getString("deviceType");

            if (spot.has("municipalityName"))
                this.municipalityName = spot.getString("municipalityName");

            // When isSpotInMaintenanceMode is absent, maintenanceMode keeps its declared true.
            if (spot.has("isSpotInMaintenanceMode"))
                this.maintenanceMode = spot.getBoolean("isSpotInMaintenanceMode");

            if (spot.has("spotId"))
                this.spotId = spot.getInt("spotId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getSeq() {
        return seq;
    }

    public int getMaxStay() {
        return maxStay;
    }

    public int getSpotId() {
        return spotId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public int getTimePurchased() {
        return timePurchased;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getGisPath() {
        return gisPath;
    }

    public boolean getAvailable() {
        return this.available;
    }

    public String getMaintenanceModeText() {
        return maintenanceModeText;
    }

    public boolean getMaintenanceMode() {
        return this.maintenanceMode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setMeterCode(String meterCode) {
        this.meterCode = meterCode;
    }

    public void setNotificationSet(boolean notificationSet) {
        this.notificationSet = notificationSet;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLegacySpotId(String legacySpotId) {
        this.legacySpotId = legacySpotId;
    }

    public void setLicencePlate(String licencePlate) {
        this.licencePlate = licencePlate;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setSpotNumber(int spotNumber) {
        this.spotNumber = spotNumber;
    }

    public void setLevelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public void setBayNumber(int bayNumber) {
        this.bayNumber = bayNumber;
    }

    public void setZoneNumber(int zoneNumber) {
        this.zoneNumber = zoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setLotNumber(int lotNumber) {
        this.lotNumber = lotNumber;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setSectorNumber(int sectorNumber) {
        this.sectorNumber = sectorNumber;
    }

    public int getReserved() {
        return reserved;
    }

    public void setMeterGroupId(int meterGroupId) {
        this.meterGroupId = meterGroupId;
    }

    public String getMeterCode() {
        return meterCode;
    }

    public void setMeterId(int meterId) {
        this.meterId = meterId;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public void setMunicipalityName(String municipalityName) {
        this.municipalityName = municipalityName;
    }

    public String getLegacySpotId() {
        return legacySpotId;
    }

    public void setSpotName(String spotName) {
        this.spotName = spotName;
    }

    public void setParkingSessionId(int parkingSessionId) {
        this.parkingSessionId = parkingSessionId;
    }

    public void setPaymentNumber(int paymentNumber) {
        this.paymentNumber = paymentNumber;
    }

    public void setPlaceholder(int placeholder) {
        ;
    }

    public void setStallNumber(int stallNumber) {
        this.stallNumber = stallNumber;
    }

    public void setRateCode(int rateCode) {
        this.rateCode = rateCode;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setMaxStay(int maxStay) {
        this.maxStay = maxStay;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public void setMaintenanceModeText(String maintenanceMode) {
        this.maintenanceModeText = maintenanceMode;
    }

    public void setMaintenanceMode(boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public void setTimePurchased(int timePurchased) {
        this.timePurchased = timePurchased;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setGisPath(String gisPath) {
        this.gisPath = gisPath;
    }

    /**
     * Gson walks every non-transient field by reflection, so this text carries all fields under
     * their Java names, such as spotName and maintenanceMode. That differs from toJson, which
     * writes twelve chosen keys.
     */
    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this, MeterSpot.class);
    }


    public int getMeterGroupId() {
        return meterGroupId;
    }

    public int getMeterId() {
        return meterId;
    }

    /**
     * Writes the camelCase keys that the (JSONObject, Boolean) constructor reads. The plate,
     * payment number, session id, notification flag, device type, municipality and maintenance
     * mode are not written, so a spot rebuilt from this text gets their declared defaults. On a
     * JSONException it prints the trace and returns "".
     */
    public String toJson() {
        try {
            JSONObject item = new JSONObject();
            item.put("address", getAddress());
            item.put("available", getAvailable());
            item.put("latitude", getLatitude());
            item.put("longitude", getLongitude());
            item.put("legacySpotId", getLegacySpotId());
            item.put("meterGroupId", getMeterGroupId());
            item.put("meterId", getMeterId());
            item.put("name", getName());
            item.put("subDomain", getSubDomain());
            item.put("timePurchased", getTimePurchased());
            item.put("uniqueId", getUniqueId());
            item.put("spotId", getSpotId());
            return item.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public String getComments() {
        return comments;
    }

    public boolean getNotificationSet() {
        return notificationSet;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Returns spotName, which both JSON forms fill from the "name" key.
     */
    public String getName() {
        return spotName;
    }

    public int getPaymentNumber() {
        return paymentNumber;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public int getParkingSessionId() {
        return parkingSessionId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getSpotNumber() {
        return spotNumber;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public int getBayNumber() {
        return bayNumber;
    }

    public int getZoneNumber() {
        return zoneNumber;
    }

    public int getLotNumber() {
        return lotNumber;
    }

    public int getSectorNumber() {
        return sectorNumber;
    }

    public int getStallNumber() {
        return stallNumber;
    }

    public int getRateCode() {
        return rateCode;
    }

    public String getMunicipalityName() {
        return municipalityName;
    }
}
