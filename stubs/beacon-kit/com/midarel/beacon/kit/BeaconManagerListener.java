// Stand-in for the beacon kit's listener interface (the kit itself can't be had here).
package com.midarel.beacon.kit;

import java.util.ArrayList;

public interface BeaconManagerListener {
    void onNewBeacon(Beacon beacon);

    void onUpdateBeacon(ArrayList<Beacon> beacons);

    void onGoneBeacon(Beacon beacon);
}
