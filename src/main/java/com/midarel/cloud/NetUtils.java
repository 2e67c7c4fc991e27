/*
 * Uploads beacon records to the cloud server as a JSON array. uploadBeacons reads the server
 * address from a system property. On a worker thread it serializes every Properties field of each
 * record by reflection and POSTs the array with Basic authentication. On a 2xx answer it stamps
 * each record's upload time and writes the records back in one transaction. Any failure leaves the
 * records unchanged, so a record whose upload time is still 0 stays pending.
 */
package com.midarel.cloud;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import de.greenrobot.dao.Property;

class NetUtils {
    private static final String TAG = NetUtils.class.getSimpleName();
    // the cloud server's upload address
    static final String URL_PROPERTY = "midarel.cloud.url";

    private final String authorization;

    public NetUtils(Context context, String appKey, String appSecret) {
        // NO_WRAP keeps the Base64 text on one line, since a line break would corrupt the header
        // value.
        authorization = "Basic " + Base64.encodeToString((appKey + ":" + appSecret).getBytes(), Base64.NO_WRAP);
    }

    public void uploadBeacons(final BeaconDBDao beaconDao, final ArrayList<BeaconRecord> beacons) {
        // The property is read on every call, so it can be set or cleared between uploads; when it
        // is missing, nothing is sent and no thread starts.
        final String url = System.getProperty(URL_PROPERTY);
        if (url == null) {
            Logger.debug(TAG, URL_PROPERTY + " is not set, " + beacons.size() + " beacons stay pending");
            return;
        }
        // The network work runs on its own thread because Android throws
        // NetworkOnMainThreadException for it on the main thread, and the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray array = new JSONArray();
                    for (BeaconRecord b : beacons) {
                        JSONObject object = new JSONObject();
                        for (Property property : beaconDao.getProperties()) {
                            Field field = BeaconRecord.class.getDeclaredField(property.name);
                            field.setAccessible(true);
                            // Each JSON key is the property's field name. JSONObject.put with a
                            // null value leaves the key out.
                            object.put(property.name, field.get(b));
                        }
                        array.put(object);
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Authorization", authorization);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(array.toString().getBytes("UTF-8"));
                    }
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Any status outside 200 to 299 counts as refused; for example, 401 / 100
                    // gives 4.
                    if (code / 100 != 2) {
                        Logger.debug(TAG, "upload refused: HTTP " + code);
                        return;
                    }
                    // All the records share one timestamp, and it is written only after a 2xx
                    // answer, so a failed run keeps them pending.
                    long now = System.currentTimeMillis();
                    for (BeaconRecord b : beacons) {
                        b.setUploadTime(now);
                    }
                    beaconDao.updateInTx(beacons);
                } catch (Exception e) {
                    Logger.debug(TAG, "upload failed: " + e);
                }
            }
        }).start();
    }
}
