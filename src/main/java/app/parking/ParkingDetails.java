/*
 * Mutable holder for one parking payment record: callers fill it field by field through the
 * setters and read it back through the matching getters. No method computes or checks anything, so
 * each value is whatever the last setter call stored, and fields never set keep Java defaults (0
 * for the ints and the float, null for the strings and the Boolean). Unlike the other records here
 * it is not Serializable and has no JSON constructor.
 */
package app.parking;

public class ParkingDetails {

    public void setParkerType(String parkerType) {
        this.parkerType = parkerType;
    }
    public void setParkingDuration(int parkingDuration) {
        this.parkingDuration = parkingDuration;
    }
    public void setParkingSessionId(int parkingSessionId) {
        this.parkingSessionId = parkingSessionId;
    }
    public void setPaymentCurrency(String paymentCurrency) {
        this.paymentCurrency = paymentCurrency;
    }
    public void setPaymentNumber(int paymentNumber) {
        this.paymentNumber = paymentNumber;
    }
    public void setPaymentTimestamp(String paymentTimestamp) {
        this.paymentTimestamp = paymentTimestamp;
    }
    /**
     * Setters store the argument as is, with no trimming or validation, so an empty plate or spot
     * string is kept as empty.
     */
    public void setPlateNumber(String plateNumber) { this.plateNumber = plateNumber; }
    public void setPurchaseType(String purchaseType) { this.purchaseType = purchaseType; }
    public void setRateBlockId(int rateBlockId) {this.rateBlockId = rateBlockId; }
    // the label is not stored
    public void setLabel(String label) { }
    public void setSpotId(String spotId) { this.spotId = spotId; }
    public void setStateProvId(int stateProvId) { this.stateProvId = stateProvId; }
    /**
     * Only the total payment is held as a float. The other payments and amounts are ints.
     */
    public void setTotalPayment(float totalPayment) { this.totalPayment = totalPayment; }
    public void setFinePayment(int finePayment) { this.finePayment = finePayment; }
    public void setFreeTimeFirstPayment(int freeTimeFirstPayment) { this.freeTimeFirstPayment = freeTimeFirstPayment; }
    public void setHandicapPayment(int handicapPayment) { this.handicapPayment = handicapPayment; }
    /**
     * Takes a boxed Boolean, so null can be stored and means the flag was never given.
     */
    public void setHandicapParking(Boolean handicapParking) { this.handicapParking = handicapParking; }
    public void setDeviceId(int deviceId) { this.deviceId = deviceId; }
    public void setNormalPayment(int normalPayment) { this.normalPayment = normalPayment; }
    public void setNoFinePayment(int noFinePayment) { this.noFinePayment = noFinePayment; }

    String parkerType;
    int parkingDuration;
    int parkingSessionId;
    String paymentCurrency;
    int paymentNumber;
    /**
     * Kept as the raw text given to the setter; no date parsing or format check happens here.
     */
    String paymentTimestamp;
    String plateNumber;
    String purchaseType;
    int rateBlockId;
    String spotId;
    int stateProvId;
    /**
     * Held as a float, so fractional amounts carry binary rounding; for example 0.1f is not
     * exactly one tenth.
     */
    float totalPayment;
    int finePayment;
    /**
     * Starts at zero, so an object whose first-payment free time is never set reports 0.
     */
    int freeTimeFirstPayment = 0;
    int handicapPayment;
    Boolean handicapParking;
    int deviceId;
    int normalPayment;
    int noFinePayment;

    public String getParkerType() {
        return this.parkerType;
    }
    public int getParkingDuration() {
        return this.parkingDuration;
    }
    public int getParkingSessionId() {
        return parkingSessionId;
    }
    public String getPaymentCurrency() {
        return paymentCurrency;
    }
    public int getPaymentNumber() {
        return paymentNumber;
    }
    public String getPaymentTimestamp() {
        return paymentTimestamp;
    }
    public String getPlateNumber() { return plateNumber; }
    public String getPurchaseType() { return purchaseType; }
    public int getRateBlockId() { return rateBlockId; }
    public String getSpotId() { return spotId; }
    public int getStateProvId() { return stateProvId; }
    public float getTotalPayment() { return totalPayment; }
    public int getFinePayment() { return finePayment; }
    public int getFreeTimeFirstPayment() { return freeTimeFirstPayment; }
    public int getHandicapPayment() { return handicapPayment; }
    /**
     * Returns null when setHandicapParking was never called or was given null; unboxing that
     * result into a boolean throws NullPointerException.
     */
    public Boolean getHandicapParking() { return handicapParking; }
    public int getDeviceId() { return deviceId; }
    public int getNormalPayment() { return normalPayment; }
    public int getNoFinePayment() { return noFinePayment; }
}
