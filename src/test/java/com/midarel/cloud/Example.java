/*
 * Runs the library end to end under Robolectric as a usage example. It starts a local CloudServer,
 * points the upload property at it, turns the shadow Bluetooth adapter on, and starts
 * MidarelManager with cloud upload every 5000 ms. It then feeds the kit two scans and waits for
 * the server to hold the records before printing them. Scans reach the listener only when the main
 * looper is advanced, which the idleFor calls do.
 */
package com.midarel.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.midarel.beacon.kit.Beacon;
import com.midarel.beacon.kit.BeaconManagerListener;
import com.midarel.beacon.kit.MidarelBeaconManager;
import com.midarel.cloud.server.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        CloudServer server = new CloudServer(0, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        // Must be set before the first upload, because NetUtils reads it each time and skips the
        // upload while it is missing.
        System.setProperty("midarel.cloud.url", server.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        MidarelManager manager = MidarelManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setBeaconManagerListener(new BeaconManagerListener() {
            public void onNewBeacon(Beacon beacon) {
                System.out.println("found " + beacon);
            }

            public void onUpdateBeacon(ArrayList<Beacon> beacons) {
                System.out.println("in range " + beacons);
            }

            public void onGoneBeacon(Beacon beacon) {
                System.out.println("gone " + beacon);
            }
        });
        manager.setCloudServiceEnable(true);
        manager.setCloudUploadPeriod(5000);
        manager.startService();

        // the host's part: what the radio saw in two scans
        Beacon first = beacon("SN-0001"), second = beacon("SN-0002");
        MidarelBeaconManager kit = MidarelBeaconManager.getInstance(RuntimeEnvironment.getApplication());
        kit.scan(Arrays.asList(first, second));
        // 1100 ms is one default kit cycle, so this reports both beacons; the later 3900 ms brings
        // the clock to 5000 ms, one upload period after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        kit.scan(Arrays.asList(first));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));

        // The upload runs on its own thread, so this polls for up to 100 × 50 ms = 5 s until both
        // serial numbers are stored.
        for (int i = 0; i < 100 && server.records().size() < 2; i++) {
            Thread.sleep(50);
        }
        manager.stopService();
        server.stop();
        System.out.println("the cloud server stored:\n" + String.join("\n", server.records().values()));
    }

    private static Beacon beacon(String serialNumber) {
        Beacon beacon = new Beacon();
        beacon.serialNumber = serialNumber;
        beacon.batteryLevel = 90;
        beacon.firmwareVersion = "2.0";
        beacon.hardwareModelName = "B1";
        return beacon;
    }
}
