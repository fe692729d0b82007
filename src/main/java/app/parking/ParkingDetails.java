package app.parking;

/**
 * Holds parking session settings through plain setters and getters. No setter checks its input, so
 * every value is stored as given. The label is the only one that is dropped.
 */
public class ParkingDetails {

    public void setToken(String token) {
        this.token = token;
    }
    public void setSpotNumber(int spotNumber) {
        this.spotNumber = spotNumber;
    }
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    public void setPlateState(String plateState) {
        this.plateState = plateState;
    }
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
    public void setMeterName(String meterName) {
        this.meterName = meterName;
    }
    public void setAddress(String address) { this.address = address; }
    public void setStatus(String status) { this.status = status; }
    public void setPaymentAmount(int paymentAmount) {this.paymentAmount = paymentAmount; }
    // the label is not stored
    public void setLabel(String label) { }
    public void setZone(String zone) { this.zone = zone; }
    public void setDurationMinutes(int durationMinutes) { this.durationMinutes = durationMinutes; }
    /**
     * Only the rate is held as a float. Hourly rate, payment amount and the other amounts are
     * ints.
     */
    public void setRateAmount(float rateAmount) { this.rateAmount = rateAmount; }
    public void setZoneId(int zoneId) { this.zoneId = zoneId; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public void setFreeMinutes(int freeMinutes) { this.freeMinutes = freeMinutes; }
    /**
     * A Boolean rather than a boolean, so null means "never set" and is kept apart from false.
     */
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    public void setPermitLimit(int permitLimit) { this.permitLimit = permitLimit; }
    public void setTimeLimit(int timeLimit) { this.timeLimit = timeLimit; }
    public void setHourlyRate(int hourlyRate) { this.hourlyRate = hourlyRate; }

    String token;
    int spotNumber;
    int pageSize;
    String plateState;
    int sequence;
    String meterName;
    String address;
    String status;
    int paymentAmount;
    String zone;
    int durationMinutes;
    float rateAmount;
    int zoneId;
    /**
     * Starts at zero, so an object whose retry count is never set reports 0.
     */
    int retryCount = 0;
    int freeMinutes;
    Boolean enabled;
    int permitLimit;
    int timeLimit;
    int hourlyRate;

    public String getToken() {
        return this.token;
    }
    public int getSpotNumber() {
        return this.spotNumber;
    }
    public int getPageSize() {
        return pageSize;
    }
    public String getPlateState() {
        return plateState;
    }
    public int getSequence() {
        return sequence;
    }
    public String getMeterName() {
        return meterName;
    }
    public String getAddress() { return address; }
    public String getStatus() { return status; }
    public int getPaymentAmount() { return paymentAmount; }
    public String getZone() { return zone; }
    public int getDurationMinutes() { return durationMinutes; }
    public float getRateAmount() { return rateAmount; }
    public int getZoneId() { return zoneId; }
    public int getRetryCount() { return retryCount; }
    public int getFreeMinutes() { return freeMinutes; }
    public Boolean getEnabled() { return enabled; }
    public int getPermitLimit() { return permitLimit; }
    public int getTimeLimit() { return timeLimit; }
    public int getHourlyRate() { return hourlyRate; }
}
