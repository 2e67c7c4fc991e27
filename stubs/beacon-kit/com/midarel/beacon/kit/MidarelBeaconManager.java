// Stand-in for the beacon kit's manager. No radio: the caller hands it what each scan saw through
// scan(); while started, it reports to the listener once each foreground cycle on the main looper.
package com.midarel.beacon.kit;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.*;

public class MidarelBeaconManager {
    private static MidarelBeaconManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> broadcastKeys = new HashSet<>();
    private BeaconManagerListener listener;
    private List<Beacon> sightings = new ArrayList<>();
    private Map<String, Beacon> known = new LinkedHashMap<>();
    private long foregroundScanPeriod = 1100, foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod, backgroundBetweenScanPeriod;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            report();
            handler.postDelayed(this, foregroundScanPeriod + foregroundBetweenScanPeriod);
        }
    };

    public static synchronized MidarelBeaconManager getInstance(Context context) {
        if (instance == null) {
            instance = new MidarelBeaconManager();
        }
        return instance;
    }

    public void setBeaconManagerListener(BeaconManagerListener listener) {
        this.listener = listener;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startService() throws Exception {
        if (!isBluetoothEnabled()) {
            throw new IllegalStateException("Bluetooth is off");
        }
        handler.removeCallbacks(cycle);
        handler.postDelayed(cycle, foregroundScanPeriod + foregroundBetweenScanPeriod);
    }

    public void stopService() {
        handler.removeCallbacks(cycle);
    }

    public void addBroadcastKey(String key) {
        broadcastKeys.add(key);
    }

    /** Takes the place of the radio: the beacons that the latest scan saw. */
    public void scan(List<Beacon> beacons) {
        sightings = new ArrayList<Beacon>(beacons);
    }

    private void report() {
        Map<String, Beacon> seen = new LinkedHashMap<>();
        for (Beacon b : sightings) {
            if (!b.isSecretEnabled() || !broadcastKeys.isEmpty()) {
                seen.put(b.getSerialNumber(), b);
            }
        }
        for (Beacon b : seen.values()) {
            if (!known.containsKey(b.getSerialNumber())) {
                listener.onNewBeacon(b);
            }
        }
        for (Beacon b : known.values()) {
            if (!seen.containsKey(b.getSerialNumber())) {
                listener.onGoneBeacon(b);
            }
        }
        known = seen;
        if (!seen.isEmpty()) {
            listener.onUpdateBeacon(new ArrayList<Beacon>(seen.values()));
        }
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }
}
