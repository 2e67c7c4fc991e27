/*
 * Singleton that wraps the beacon scanner and passes its callbacks on to an app listener. When
 * cloud service is on, it also stores each sighting in a local SQLite table and regularly uploads
 * stale rows through NetUtils. Scanner callbacks post messages to a Handler, so database writes
 * and upload passes run one at a time on the thread that built the manager. startService purges
 * day-old rows and posts an upload task that reposts itself every cloudUploadPeriod until
 * stopService removes it. setCloudServiceEnable and setCloudServiceGPSEnable must be called before
 * startService, because it reads both flags.
 */
package com.midarel.cloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.midarel.beacon.kit.Beacon;
import com.midarel.beacon.kit.BeaconManagerListener;
import com.midarel.beacon.kit.MidarelBeaconManager;
import com.midarel.beacon.kit.constants.AdvertisingInterval;
import com.midarel.beacon.kit.constants.TransmitPower;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MidarelManager {
    private static final String TAG = MidarelManager.class.getSimpleName();
    public static final String SDK_VERSION = "4.1.0";
    /**
     * Created by the first getInstance call with a non-null context and returned by every later
     * call.
     */
    private static MidarelManager sharedInstance;
    /**
     * Overwritten on every getInstance call, even with null. initWakeup reads this static field
     * instead of the constructor argument.
     */
    private static Context context;

    private MidarelBeaconManager beaconManager;
    private BeaconManagerListener beaconListener;
    /**
     * Checked in each scanner callback and in startService and stopService. While it is false, no
     * beacon is stored and no upload loop is posted.
     */
    private boolean cloudServiceEnabled;

    private BeaconDBDao beaconDao;
    private SQLiteDatabase database;
    private DaoMaster daoMaster;
    private DaoSession daoSession;


    private NetUtils netUtils;
    private BeaconUploadTask uploadTask = new BeaconUploadTask();

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    LocationService locationService;

    /**
     * Delay in milliseconds between upload passes: 1000 * 30 = 30 000 ms.
     */
    private long cloudUploadPeriod = 1000 * 30;

    public boolean isCloudServiceGPSEnable() {
        return cloudServiceGPSEnable;
    }

    public void setCloudServiceGPSEnable(boolean cloudServiceGPSEnable) {
        this.cloudServiceGPSEnable = cloudServiceGPSEnable;
    }

    /**
     * Defaults to true, so startService starts location and each stored record takes the current
     * fix unless this is turned off first.
     */
    private boolean cloudServiceGPSEnable = true;


    /**
     * A null context returns null and leaves the instance alone. Otherwise the first call builds
     * the instance, and later calls return that same object whatever context they pass.
     */
    public static MidarelManager getInstance(Context _context) {

        Logger.debug(TAG, "get MidarelManager instance");
        context = _context;
        if (context == null) {
            return null;
        } else if (sharedInstance == null) {
            sharedInstance = new MidarelManager(context);
        }
        return sharedInstance;
    }

    /**
     * Runs only from getInstance after the static context is set, which initWakeup relies on. It
     * registers managerListener so scan events reach this class.
     */
    private MidarelManager(Context context) {

        netUtils = new NetUtils(context, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        beaconManager = MidarelBeaconManager.getInstance(context);
        beaconManager.setBeaconManagerListener(managerListener);
        locationService = new LocationService(context);
        initDB(context);
        initWakeup();
    }


    private void initWakeup() {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is only created
        // here; acquireWakeLock and releaseWakeLock hold and drop it.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bright");
    }

    private void initDB(Context context) {
        database = new DaoMaster.DevOpenHelper(context, "beacon-db", null).getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.newSession();
        beaconDao = daoSession.getBeaconDBDao();
    }


    /**
     * Passes scanner callbacks to the app listener and, when cloud service is on, to the handler:
     * what 0 carries one new Beacon and what 1 the updated list.
     */
    private BeaconManagerListener managerListener = new BeaconManagerListener() {
        @Override
        public void onNewBeacon(Beacon beacon) {
            if (beaconListener != null) {
                try {
                    beaconListener.onNewBeacon(beacon.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            if (cloudServiceEnabled) {
                Message message = handler.obtainMessage(0, beacon);
                handler.sendMessage(message);
            }
        }

        @Override
        public void onGoneBeacon(Beacon beacon) {
            if (beaconListener != null) {
                beaconListener.onGoneBeacon(beacon);
            }
        }

        @Override
        public void onUpdateBeacon(ArrayList<Beacon> beacons) {
            if (beaconListener != null) {
                // ArrayList.clone is shallow, so the app gets its own list, but it holds the same
                // Beacon objects that are also posted to the handler.
                beaconListener.onUpdateBeacon((ArrayList<Beacon>) beacons.clone());
            }
            if (cloudServiceEnabled) {
                Message message = handler.obtainMessage(1, beacons);
                handler.sendMessage(message);
            }
        }
    };

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * manager.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    insertOrUpdateBeaconDB((Beacon) msg.obj);
                    break;
                case 1:
                    updateBeaconDB((ArrayList<Beacon>) msg.obj);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only refreshes beacons that already have a row, so a beacon whose insert message hasn't run
     * yet is skipped. Each beacon has its own try block, so one failing lookup or update is logged
     * and the rest still go through.
     */
    private void updateBeaconDB(ArrayList<Beacon> beacons) {
        for (Beacon b : beacons) {
            try {
                if (b.getSerialNumber() != null) {
                    BeaconRecord record = beaconDao.queryBuilder().where(BeaconDBDao.Properties.Sn.eq(b.getSerialNumber())).unique();
                    if (record != null) {
                        setBeaconDB(record, b);
                        beaconDao.update(record);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The first sighting of a serial number inserts a row with foundTime set to now, and later
     * sightings overwrite that row. Beacons without a serial number are dropped.
     */
    private void insertOrUpdateBeaconDB(Beacon beacon) {
        if (beacon.getSerialNumber() != null) {
            BeaconRecord record = beaconDao.queryBuilder().where(BeaconDBDao.Properties.Sn.eq(beacon.getSerialNumber())).unique();


            if (record == null) {
                record = new BeaconRecord();
                record.setSerialNumber(beacon.getSerialNumber());
                record.setFoundTime(System.currentTimeMillis());
                setBeaconDB(record, beacon);
                beaconDao.insertInTx(record);
            } else {
                setBeaconDB(record, beacon);
                beaconDao.updateInTx(record);
            }
        }
    }

    /**
     * Copies the beacon's current readings into the record. Fields that no branch below covers
     * keep their previous values on an existing row.
     */
    private void setBeaconDB(BeaconRecord record, Beacon beacon) {
        record.setBatteryLevel(beacon.getBatteryLevel());
        record.setLight(beacon.getLight());
        record.setTemperature(beacon.getTemperature());
        record.setAccelerometer(beacon.getAccelerometerCount());

        String firmwareVersion = beacon.getFirmwareVersion();
        String hardwareModelName = beacon.getHardwareModelName();

        record.setFirmwareVersion(firmwareVersion);

        // Only firmware 3.0 fills these settings; for any other version they are cleared to null.
        if (firmwareVersion.equals("3.0")) {
            record.setWorkMode(getWorkMode(beacon));
            record.setTransmitPower(TransmitPower.getTransmitPowerValue(beacon.getTransmitPower(), hardwareModelName));
            record.setAdvertisingInterval(AdvertisingInterval.getAdvertisingIntervalValue(beacon.getAdvertisingInterval()));
            record.setHasPassword(beacon.isPasswordEnabled());
            record.setIsEncrypt(beacon.isSecretEnabled());
        } else {
            record.setWorkMode(null);
            record.setTransmitPower(null);
            record.setAdvertisingInterval(null);
            record.setHasPassword(null);
            record.setIsEncrypt(null);
        }
        if (hardwareModelName.equals("C0")) {
            if (TransmitPower.isMicroTX(beacon.getTransmitPower(), hardwareModelName)) {
                record.setAntennaType(1);
            } else {
                record.setAntennaType(0);
            }
        }
        if (beacon.getProximityUUID() != null) {
            // Example: major 10 and minor 258 give "<uuid>|000A|0102". When the UUID is null, the
            // stored value stays as it was.
            record.setProximityUUID(beacon.getProximityUUID() + "|" + String.format("%04X", beacon.getMajor()) + "|" + String.format("%04X", beacon.getMinor()));
        }

        // Location is read each time a record is stored, so its coordinates follow the latest
        // sighting. With no fix they are cleared.
        if (cloudServiceGPSEnable) {
            Location location = locationService.getLocation();
            if (location != null) {
                record.setLat(location.getLatitude());
                record.setLon(location.getLongitude());
            } else {
                record.setLat(null);
                record.setLon(null);
            }
        } else {
            record.setLat(null);
            record.setLon(null);
        }



    }

    /**
     * Returns 2 when iBeacon is off. Otherwise it returns 4 or 3 when isBeaconSensorOpen holds (4
     * if secret is enabled), and 1 when it doesn't.
     */
    private int getWorkMode(Beacon beacon) {
        boolean isOpen = isBeaconSensorOpen(beacon);

        if (!beacon.isIBeaconEnabled()) {
            return 2;
        } else if (isOpen) {
            if (beacon.isSecretEnabled()) {
                return 4;
            } else {
                return 3;
            }
        } else {
            return 1;
        }
    }

    private boolean isBeaconSensorOpen(Beacon beacon) {
        // True only when the moving state is DISABLED and neither light nor temperature is
        // reported.
        if (beacon.getMovingState() == Beacon.MovingState.DISABLED && beacon.getLight() == null && beacon.getTemperature() == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The argument is unused; this only starts the shared LocationService.
     */
    private void initLocation(Context context) {
        locationService.start();
    }

    /**
     * Returns false only when no wake lock exists. Pair each acquire with a releaseWakeLock call.
     */
    public boolean acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
            return true;
        }
        return false;
    }

    public boolean releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            return true;
        }
        return false;
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);
    }


    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        beaconManager.setBackgroundScanPeriod(backgroundScanPeriod);
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        beaconManager.setBackgroundBetweenScanPeriod(backgroundBetweenScanPeriod);
    }

    public boolean isBluetoothEnabled() {
        return beaconManager.isBluetoothEnabled();
    }

    /**
     * A 40-character key is passed on as it is. For a 90-character key, the first two characters
     * are dropped and the other 88 go to AesCrypt. A failed decryption returns false, and a suffix
     * that isn't hex or exceeds 7FFFFFFF makes parseInt throw out of this method.
     */
    public boolean addBroadcastKey(String key) {
        if (key == null) {
            return false;
        }

        int length = key.length();

        if (40 == length) {
            beaconManager.addBroadcastKey(key);
            return true;
        } else if (90 == length) {
            // encrypted form: decrypts to the 40-char key followed by a hex expiry time in seconds
            String str = AesCrypt.decrypt_AES_256(key.substring(2, length), "password");
            if (str == null) {
                return false;
            }

            long period = Long.valueOf(Integer.parseInt(str.substring(40, str.length()), 16));
            // The expiry is in seconds, so it is scaled to ms first. Example: a suffix of 3C is 60
            // s, or 60 000 ms, already past, so the key is refused.
            if (System.currentTimeMillis() > period * 1000) {
                return false;
            }
            beaconManager.addBroadcastKey(str.substring(0, 40));
            return true;
        } else {
            return false;
        }
    }


    /**
     * With cloud service on, this starts location if GPS is enabled and deletes rows first found
     * more than 24*60*60*1000 = 86 400 000 ms ago. It then posts the upload task to run at once.
     * The scanner starts in either case.
     */
    public void startService() throws Exception {
        Logger.debug(TAG, "start service");
        if (cloudServiceEnabled) {
            if (cloudServiceGPSEnable) {
                initLocation(context);
            }
            beaconDao.queryBuilder().where(BeaconDBDao.Properties.FoundTime.lt(System.currentTimeMillis() - 24 * 60 * 60 * 1000)).buildDelete().executeDeleteWithoutDetachingEntities();
            handler.post(uploadTask);
            Logger.debug(TAG, "after delete size" + beaconDao.loadAll().size());
        }
        beaconManager.startService();
    }

    /**
     * Removes the pending upload pass only while cloud service is still flagged on. Location and
     * scanning are stopped either way.
     */
    public void stopService() {
        if (cloudServiceEnabled) {
            handler.removeCallbacks(uploadTask);
        }
        locationService.stop();
        beaconManager.stopService();

    }

    public void setBeaconManagerListener(BeaconManagerListener beaconListener) {
        this.beaconListener = beaconListener;
    }

    public void setCloudServiceEnable(boolean cloudServiceEnable) {
        Logger.debug(TAG, "setCloudServiceEnable:" + cloudServiceEnable);
        this.cloudServiceEnabled = cloudServiceEnable;
    }

    /**
     * One upload pass picks up to 200 rows whose uploadTime is over 24 h old, including rows never
     * uploaded (uploadTime 0). It hands them to uploadBeacons, then reposts itself after
     * cloudUploadPeriod, so the loop runs until stopService removes it.
     */
    class BeaconUploadTask implements Runnable {

        @Override
        public void run() {
            Logger.debug(TAG, "start TimerUpload" + System.currentTimeMillis());
            ArrayList<BeaconRecord> pendingBeacons = new ArrayList<BeaconRecord>(beaconDao.queryBuilder().limit(200).where(BeaconDBDao.Properties.UploadTime.lt(System.currentTimeMillis() - 24 * 60 * 60 * 1000)).list());
            Logger.debug(TAG, "upload size" + pendingBeacons.size());
            if (pendingBeacons.size() != 0) {
                uploadBeacons(pendingBeacons);
            }
            handler.postDelayed(this, cloudUploadPeriod);
        }
    }

    /**
     * Returns true for any non-null list, since the result of the network call is not checked. The
     * DAO is passed along with the records.
     */
    boolean uploadBeacons(ArrayList<BeaconRecord> beacons) {
        if (beacons == null) {
            return false;
        }
        Logger.debug(TAG, "get " + beacons.size() + "beacons to upload");
        for (BeaconRecord b : beacons) {
            Logger.debug(TAG, b.getSerialNumber());
        }

        netUtils.uploadBeacons(beaconDao, beacons);

        return true;
    }


    public long getCloudUploadPeriod() {
        return cloudUploadPeriod;
    }

    /**
     * A new period applies from the next repost; a pass already posted keeps its old delay.
     */
    public void setCloudUploadPeriod(long cloudUploadPeriod) {
        this.cloudUploadPeriod = cloudUploadPeriod;
    }

    /**
     * Calls the scanner's method by reflection. Lookup, access and invocation failures are printed
     * and logged, not thrown.
     */
    private void setDeviceManagementEnable(boolean isManagementEnable) {
        Logger.debug(TAG, "reflect set isDeviceManagementEnable" + isManagementEnable);
        try {
            Method method = MidarelBeaconManager.class.getDeclaredMethod("setDeviceManagementEnable", boolean.class);
            method.setAccessible(true);
            method.invoke(beaconManager, isManagementEnable);
            Logger.debug(TAG, "reflect set isDeviceManagementEnable success");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.debug(TAG, "reflect set isDeviceManagementEnable failure");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.debug(TAG, "reflect set isDeviceManagementEnable failure");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.debug(TAG, "reflect set isDeviceManagementEnable failure");
        }
    }

    /**
     * Follows the same reflective pattern as setDeviceManagementEnable, for the standard iBeacon
     * setting.
     */
    private void setSupportStandardIBeacon(boolean isEnable) {
        Logger.debug(TAG, "reflect set isSupportStandardIBeacon" + isEnable);
        try {
            Method method = MidarelBeaconManager.class.getDeclaredMethod("setSupportStandardIBeacon", boolean.class);
            method.setAccessible(true);
            method.invoke(beaconManager, isEnable);
            Logger.debug(TAG, "reflect set isSupportStandardIBeacon success");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.debug(TAG, "reflect set isSupportStandardIBeacon failure");
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.debug(TAG, "reflect set isSupportStandardIBeacon failure");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.debug(TAG, "reflect set isSupportStandardIBeacon failure");
        }
    }
}
