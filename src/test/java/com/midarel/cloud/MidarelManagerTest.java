/*
 * Robolectric tests for MidarelManager, driven through the kit's scan method and the main looper.
 * Each test builds new singletons and acts as the listener itself, recording events as text. It
 * checks stored records through its own BeaconDBDao on the manager's database. Upload tests run a
 * local CloudServer and use await for the worker thread, while scan cycles and upload periods
 * advance only through tick.
 */
package com.midarel.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.midarel.beacon.kit.*;
import com.midarel.beacon.kit.constants.*;
import com.midarel.cloud.server.CloudServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import de.greenrobot.dao.identityscope.IdentityScopeType;

@RunWith(RobolectricTestRunner.class)
public class MidarelManagerTest implements BeaconManagerListener {
    private static final String KEY = "0123456789abcdef0123456789abcdef01234567";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private Beacon found;
    private MidarelManager manager;
    private MidarelBeaconManager kit;
    private BeaconDBDao dao;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing both singletons makes each test build a new manager and kit, so listeners, keys
        // and settings do not carry over between tests.
        ReflectionHelpers.setStaticField(MidarelManager.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(MidarelBeaconManager.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = MidarelManager.getInstance(app);
        manager.setBeaconManagerListener(this);
        kit = MidarelBeaconManager.getInstance(app);
        // Using the manager's own database shows the test exactly the rows the manager writes.
        // IdentityScopeType.None makes each load read the current row instead of returning a
        // cached entity.
        SQLiteDatabase database = ReflectionHelpers.getField(manager, "database");
        dao = new DaoMaster(database).newSession(IdentityScopeType.None).getBeaconDBDao();
    }

    @After
    public void tearDown() {
        manager.stopService();
        // Clearing the URL keeps later tests from uploading to a server that has already stopped.
        System.clearProperty(NetUtils.URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Events are kept as text such as "new A", since Beacon.toString gives the serial number.
     */
    public void onNewBeacon(Beacon beacon) {
        events.add("new " + beacon);
        found = beacon;
    }

    public void onUpdateBeacon(ArrayList<Beacon> beacons) {
        events.add("update " + beacons);
    }

    public void onGoneBeacon(Beacon beacon) {
        events.add("gone " + beacon);
    }

    @Test
    public void getInstanceBuildsOneSharedManager() {
        // The test expects a null context to yield null, and expects the beacon-db database file
        // to exist once the manager is built.
        assertNull(MidarelManager.getInstance(null));
        assertSame(manager, MidarelManager.getInstance(app));
        assertTrue(app.getDatabasePath("beacon-db").exists());
    }

    @Test
    public void listenerGetsNewUpdatedAndGoneBeacons() throws Exception {
        Beacon a = beacon("A");
        manager.startService();
        scan(a, beacon("B"));
        scan(a);
        // Each cycle reports new beacons, then gone ones, then the in-range list. The first scan
        // gives new A, new B, update [A, B]; the second gives gone B, update [A].
        assertEquals(Arrays.asList("new A", "new B", "update [A, B]", "gone B", "update [A]"), events);
        // The listener must receive a copy, not the object that was handed to the kit.
        assertNotSame(a, found);
    }

    @Test
    public void cloudServiceRecordsNewAndUpdatedBeacons() throws Exception {
        startCloudService();
        Beacon a = beacon("A");
        scan(a);
        BeaconRecord record = dao.load("A");
        // From the beacon helper's defaults, the record is expected to hold work mode 3, LEVEL_1
        // as -20, the 417.5 ms interval, and the UUID joined with major 1 and minor 0xAB as
        // four-digit hex.
        assertEquals(3, (int) record.getWorkMode());
        assertEquals(-20, (int) record.getTransmitPower());
        assertEquals(417.5, record.getAdvertisingInterval(), 0);
        assertEquals("FDA50693|0001|00AB", record.getProximityUUID());
        // A second sighting with a new battery level must update the existing row.
        a.batteryLevel = 80;
        scan(a);
        assertEquals(80, dao.load("A").getBatteryLevel());
    }

    @Test
    public void recordsDeriveFieldsFromFirmwareModelAndWorkMode() throws Exception {
        // The key goes in first because the kit drops secret-enabled beacons while it has no key,
        // so Secret would never be recorded.
        manager.addBroadcastKey(KEY);
        startCloudService();
        Beacon noIBeacon = beacon("NoIBeacon"), secret = beacon("Secret"), light = beacon("Light");
        Beacon old = beacon("Old"), micro = beacon("Micro"), normal = beacon("Normal");
        noIBeacon.iBeaconEnabled = false;
        secret.secretEnabled = true;
        light.light = 12.5;
        old.firmwareVersion = "2.0";
        micro.hardwareModelName = normal.hardwareModelName = "C0";
        normal.transmitPower = TransmitPower.LEVEL_6;
        scan(noIBeacon, secret, light, old, micro, normal);
        // Expected mapping: iBeacon off gives mode 2, secret gives 4 and marks encryption, and a
        // light reading gives 1, while firmware 2.0 leaves both fields null. For model C0, LEVEL_1
        // gives antenna type 1 and LEVEL_6 gives 0.
        assertEquals(2, (int) dao.load("NoIBeacon").getWorkMode());
        assertEquals(4, (int) dao.load("Secret").getWorkMode());
        assertTrue(dao.load("Secret").getIsEncrypt());
        assertEquals(1, (int) dao.load("Light").getWorkMode());
        assertNull(dao.load("Old").getWorkMode());
        assertNull(dao.load("Old").getIsEncrypt());
        assertEquals(1, (int) dao.load("Micro").getAntennaType());
        assertEquals(0, (int) dao.load("Normal").getAntennaType());
    }

    @Test
    public void recordsTakeTheLatestLocationOnlyWithGPSEnabled() throws Exception {
        startCloudService();
        // startCloudService already started the service, so the single listener checked next shows
        // that a second start does not subscribe twice.
        manager.startService();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        shadowOf(locationManager).simulateLocation(location);
        scan(beacon("A"));
        assertEquals(31.25, dao.load("A").getLat(), 0);
        assertEquals(121.5, dao.load("A").getLon(), 0);
        manager.setCloudServiceGPSEnable(false);
        // With GPS turned off, a new sighting overwrites the stored coordinates with null.
        scan(beacon("A"));
        assertNull(dao.load("A").getLat());
        manager.stopService();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cloudServiceEnabledAfterStartRecordsWithoutLocation() throws Exception {
        manager.startService();
        manager.setCloudServiceEnable(true);
        scan(beacon("A"));
        assertNull(dao.load("A").getLat());
    }

    @Test
    public void startServicePurgesRecordsFoundMoreThanADayAgo() throws Exception {
        // Records placed 60 s on either side of the 24-hour cutoff show which side is purged when
        // the service starts.
        long dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        dao.insert(record("Old", dayAgo - 60000, 0));
        dao.insert(record("Recent", dayAgo + 60000, 0));
        startCloudService();
        assertNull(dao.load("Old"));
        assertNotNull(dao.load("Recent"));
    }

    @Test
    public void uploadTaskSendsPendingRecordsEachPeriodUntilStopped() throws Exception {
        long now = System.currentTimeMillis();
        // 201 pending records plus one already uploaded. The first upload, right after start, is
        // expected to send 200 and leave 1 pending, and the next period sends the last one. Sent,
        // with its nonzero upload time, is never sent.
        for (int i = 0; i < 201; i++) {
            dao.insert(record("B" + i, now, 0));
        }
        dao.insert(record("Sent", now, now - 60000));
        server = new CloudServer(0, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        System.setProperty(NetUtils.URL_PROPERTY, server.url());
        manager.setCloudUploadPeriod(5000);
        startCloudService();
        await(() -> server.records().size() == 200 && pending() == 1);
        tick(5000);
        await(() -> server.records().size() == 201 && pending() == 0);
        assertFalse(server.records().containsKey("Sent"));
        // foundTime is expected as a plain JSON number equal to the stored value.
        assertTrue(server.records().get("B0").contains("\"foundTime\":" + now));

        manager.stopService();
        int requests = server.requests();
        // After stopping, 20 s of looper time (four periods) must trigger no request; the sleep
        // gives any upload thread still running time to reach the server.
        tick(20000);
        Thread.sleep(200);
        assertEquals(requests, server.requests());
    }

    @Test
    public void refusedUploadLeavesRecordsPending() throws Exception {
        dao.insert(record("A", System.currentTimeMillis(), 0));
        // A different secret changes the Basic credentials, so the server is expected to refuse
        // with a non-2xx status, and the record keeps upload time 0.
        server = new CloudServer(0, "YOUR_APP_KEY", "another secret");
        System.setProperty(NetUtils.URL_PROPERTY, server.url());
        startCloudService();
        await(() -> server.requests() == 1);
        Thread.sleep(200);
        assertTrue(server.records().isEmpty());
        assertEquals(1, pending());
    }

    @Test
    public void addBroadcastKeyHandsPlainKeysToTheKitAndRefusesOthers() throws Exception {
        Beacon secret = beacon("Secret");
        secret.secretEnabled = true;
        manager.startService();
        scan(secret);
        // null, a 39-character key and a 90-character string are refused and reach no kit, so the
        // next cycle still hides Secret.
        assertFalse(manager.addBroadcastKey(null));
        assertFalse(manager.addBroadcastKey(KEY.substring(1)));
        assertFalse(manager.addBroadcastKey("00" + "A".repeat(88)));
        tick(1100);
        assertTrue(events.isEmpty());
        // The 40-character key is accepted and passed on, so the following cycle reports Secret.
        assertTrue(manager.addBroadcastKey(KEY));
        tick(1100);
        assertEquals("new Secret", events.get(0));
    }

    @Test
    public void wakeLockIsAcquiredAndReleased() {
        assertTrue(manager.acquireWakeLock());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(manager.releaseWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void scanSettingsReachTheKit() throws Exception {
        // A 500 ms scan plus 1500 ms between makes the first report come at 2000 ms: nothing at
        // 1999 ms, and new A one millisecond later.
        manager.setForegroundScanPeriod(500);
        manager.setForegroundBetweenScanPeriod(1500);
        manager.startService();
        kit.scan(Arrays.asList(beacon("A")));
        tick(1999);
        assertTrue(events.isEmpty());
        tick(1);
        assertEquals("new A", events.get(0));

        manager.stopService();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // isBluetoothEnabled follows the adapter state at the moment of the call.
        assertFalse(manager.isBluetoothEnabled());
    }

    private void startCloudService() throws Exception {
        manager.setCloudServiceEnable(true);
        manager.startService();
        // tick(0) runs the main-looper tasks that are already due without moving the clock.
        tick(0);
    }

    private void scan(Beacon... beacons) {
        kit.scan(Arrays.asList(beacons));
        // 1100 ms is one default kit cycle (1100 ms scan, 0 between), so each call gives exactly
        // one report.
        tick(1100);
    }

    private long pending() {
        // Pending means upload time 0, which a record keeps until NetUtils stamps it after a 2xx
        // answer.
        return dao.queryBuilder().where(BeaconDBDao.Properties.UploadTime.eq(0)).count();
    }

    private static Beacon beacon(String serialNumber) {
        Beacon b = new Beacon();
        b.serialNumber = serialNumber;
        b.firmwareVersion = "3.0";
        b.hardwareModelName = "B1";
        b.batteryLevel = 90;
        b.transmitPower = TransmitPower.LEVEL_1;
        b.advertisingInterval = AdvertisingInterval.MS_417_5;
        b.proximityUUID = "FDA50693";
        b.major = 1;
        b.minor = 0xAB;
        return b;
    }

    private static BeaconRecord record(String serialNumber, long foundTime, long uploadTime) {
        // Arguments follow the Properties order; update time and battery level are 0, and every
        // nullable field is null.
        return new BeaconRecord(serialNumber, foundTime, uploadTime, 0, 0, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms (10 s) because uploads finish on another thread; the
        // final assert fails on timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
