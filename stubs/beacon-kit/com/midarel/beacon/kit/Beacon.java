// Stand-in for the beacon kit's Beacon: what one sighting says. With no radio here, the caller
// that hands sightings to MidarelBeaconManager.scan sets these values.
package com.midarel.beacon.kit;

import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

public class Beacon implements Cloneable {
    public enum MovingState { DISABLED, STILL, MOVING }

    public String serialNumber, firmwareVersion, hardwareModelName, proximityUUID;
    public int batteryLevel, major, minor;
    public Double light;
    public Integer temperature, accelerometerCount;
    public TransmitPower transmitPower;
    public AdvertisingInterval advertisingInterval;
    public boolean passwordEnabled, secretEnabled, iBeaconEnabled = true;
    public MovingState movingState = MovingState.DISABLED;

    public String getSerialNumber() { return serialNumber; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public String getHardwareModelName() { return hardwareModelName; }
    public String getProximityUUID() { return proximityUUID; }
    public int getBatteryLevel() { return batteryLevel; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public Double getLight() { return light; }
    public Integer getTemperature() { return temperature; }
    public Integer getAccelerometerCount() { return accelerometerCount; }
    public TransmitPower getTransmitPower() { return transmitPower; }
    public AdvertisingInterval getAdvertisingInterval() { return advertisingInterval; }
    public boolean isPasswordEnabled() { return passwordEnabled; }
    public boolean isSecretEnabled() { return secretEnabled; }
    public boolean isIBeaconEnabled() { return iBeaconEnabled; }
    public MovingState getMovingState() { return movingState; }

    @Override
    public Beacon clone() throws CloneNotSupportedException {
        return (Beacon) super.clone();
    }

    @Override
    public String toString() {
        return serialNumber;
    }
}
