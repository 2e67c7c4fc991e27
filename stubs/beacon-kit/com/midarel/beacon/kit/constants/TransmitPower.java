// Stand-in for the beacon kit's transmit power levels, with a small table of this project's own.
package com.midarel.beacon.kit.constants;

public enum TransmitPower {
    LEVEL_0(-30), LEVEL_1(-20), LEVEL_2(-16), LEVEL_3(-12), LEVEL_4(-8), LEVEL_5(-4), LEVEL_6(0), LEVEL_7(4);

    private final int dBm;

    TransmitPower(int dBm) {
        this.dBm = dBm;
    }

    public static Integer getTransmitPowerValue(TransmitPower power, String hardwareModelName) {
        return power == null ? null : power.dBm;
    }

    // model C0 has a micro antenna that serves the two lowest levels
    public static boolean isMicroTX(TransmitPower power, String hardwareModelName) {
        return "C0".equals(hardwareModelName) && power != null && power.ordinal() <= LEVEL_1.ordinal();
    }
}
