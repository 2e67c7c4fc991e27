/*
 * Mutable bean holding one beacon's last-seen readings and settings, one row per serial number in
 * the local table that MidarelManager fills from scan results. Boxed fields stay null when a value
 * doesn't apply to the beacon, and the primitive times and battery level default to 0.
 */
package com.midarel.cloud;

class BeaconRecord {

    private String serialNumber;
    /**
     * Set once, to the current time in milliseconds, when the row is first inserted. startService
     * deletes rows whose foundTime is more than 24 h old.
     */
    private long foundTime;
    /**
     * The insert path never sets this, so a new record starts at 0 and at once matches the upload
     * task's query for uploadTime older than 24 h.
     */
    private long uploadTime;
    private long updateTime;
    private int batteryLevel;
    private Double light;
    private Integer temperature;
    private Integer accelerometer;
    private String firmwareVersion;
    /**
     * Code 1 to 4 from MidarelManager.getWorkMode for firmware "3.0". For any other firmware it is
     * null, and so are transmitPower, advertisingInterval, hasPassword and isEncrypt.
     */
    private Integer workMode;
    private Integer transmitPower;
    /**
     * Written only for hardware model "C0": 1 when the transmit power is micro TX, 0 otherwise. On
     * other models it stays as it was.
     */
    private Integer antennaType;
    private Double advertisingInterval;
    private Boolean hasPassword;
    private Boolean isEncrypt;
    /**
     * lat and lon are null when GPS use is off or no fix is available when the record is stored.
     */
    private Double lat;
    private Double lon;
    /**
     * Holds the combined form "uuid|MAJOR|MINOR", with major and minor as four-digit uppercase
     * hex.
     */
    private String proximityUUID;

    /**
     * Used when a serial number is first seen, before the setters fill in the fields.
     */
    public BeaconRecord() {
    }

    /**
     * Assigns each parameter to the field of the same name, in the order the fields are declared.
     */
    public BeaconRecord(String serialNumber, long foundTime, long uploadTime, long updateTime, int batteryLevel, Double light, Integer temperature, Integer accelerometer, String firmwareVersion, Integer workMode, Integer transmitPower, Integer antennaType, Double advertisingInterval,Boolean hasPassword, Boolean isEncrypt, Double lat, Double lon, String proximityUUID) {
        this.serialNumber = serialNumber;
        this.foundTime = foundTime;
        this.uploadTime = uploadTime;
        this.updateTime = updateTime;
        this.batteryLevel = batteryLevel;
        this.light = light;
        this.temperature = temperature;
        this.accelerometer = accelerometer;
        this.firmwareVersion = firmwareVersion;
        this.workMode = workMode;
        this.transmitPower = transmitPower;
        this.antennaType = antennaType;
        this.advertisingInterval = advertisingInterval;
        this.hasPassword = hasPassword;
        this.isEncrypt = isEncrypt;
        this.lat = lat;
        this.lon = lon;
        this.proximityUUID = proximityUUID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getFoundTime() {
        return foundTime;
    }

    public void setFoundTime(long foundTime) {
        this.foundTime = foundTime;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Double getLight() {
        return light;
    }

    public void setLight(Double light) {
        this.light = light;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public Integer getAccelerometer() {
        return accelerometer;
    }

    public void setAccelerometer(Integer accelerometer) {
        this.accelerometer = accelerometer;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Integer getWorkMode() {
        return workMode;
    }

    public void setWorkMode(Integer workMode) {
        this.workMode = workMode;
    }

    public Integer getTransmitPower() {
        return transmitPower;
    }

    public void setTransmitPower(Integer transmitPower) {
        this.transmitPower = transmitPower;
    }

    public Integer getAntennaType() {
        return antennaType;
    }

    public void setAntennaType(Integer antennaType) {
        this.antennaType = antennaType;
    }

    public Double getAdvertisingInterval() {
        return advertisingInterval;
    }

    public void setAdvertisingInterval(Double advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    public Boolean getHasPassword() {
        return hasPassword;
    }

    public void setHasPassword(Boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public Boolean getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(Boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUUID = proximityUUID;
    }

}
