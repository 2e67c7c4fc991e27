/*
 * Maps BeaconRecord objects to rows of the BEACON_RECORD SQLite table for greenDAO, keyed by the
 * beacon's serial number as text. Properties fixes each field's ordinal, Java type and column.
 * createTable lays the columns out in that same order, bindValues writes an entity by position,
 * and readEntity reads it back by position from a cursor offset, so all four must change together.
 * NetUtils also walks these Properties and reads each BeaconRecord field by the property's name.
 */
package com.midarel.cloud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The key type is String, so identity scopes and load(key) work with the serial number, as in
 * dao.load("A").
 */
public class BeaconDBDao extends AbstractDao<BeaconRecord, String> {
    public static final String TABLENAME = "BEACON_RECORD";

    /**
     * The first argument of each Property is its ordinal, which must equal the bind position minus
     * one in bindValues and the cursor column in readEntity. The third is the BeaconRecord field
     * name that NetUtils reads by reflection, so renaming the field without changing it here makes
     * every upload fail with NoSuchFieldException.
     */
    public static class Properties {
        /**
         * Only Sn is the primary key, and its column is TEXT, so the key never comes from SQLite's
         * row id.
         */
        public final static Property Sn = new Property(0, String.class, "serialNumber", true, "SN");
        /**
         * The primitive long and int types here match the NOT NULL columns in createTable, while
         * the boxed types mark columns that may hold null.
         */
        public final static Property FoundTime = new Property(1, long.class, "foundTime", false, "FOUND_TIME");
        public final static Property UploadTime = new Property(2, long.class, "uploadTime", false, "UPLOAD_TIME");
        public final static Property UpdateTime = new Property(3, long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property BatteryLevel = new Property(4, int.class, "batteryLevel", false, "BATTERY_LEVEL");
        public final static Property Light = new Property(5, Double.class, "light", false, "LIGHT");
        public final static Property Temperature = new Property(6, Integer.class, "temperature", false, "TEMPERATURE");
        public final static Property Accelerometer = new Property(7, Integer.class, "accelerometer", false, "ACCELEROMETER");
        public final static Property FirmwareVersion = new Property(8, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property WorkMode = new Property(9, Integer.class, "workMode", false, "WORK_MODE");
        public final static Property TransmitPower = new Property(10, Integer.class, "transmitPower", false, "TRANSMIT_POWER");
        public final static Property AntennaType = new Property(11, Integer.class, "antennaType", false, "ANTENNA_TYPE");
        public final static Property AdvertisingInterval = new Property(12, Double.class, "advertisingInterval", false, "ADVERTISING_INTERVAL");
        /**
         * Booleans are stored as INTEGER 1 or 0: bindValues writes them that way and readEntity
         * turns them back with a nonzero test.
         */
        public final static Property HasPassword = new Property(13, Boolean.class, "hasPassword", false, "HAS_PASSWORD");
        public final static Property IsEncrypt = new Property(14, Boolean.class, "isEncrypt", false, "IS_ENCRYPT");
        public final static Property Lat = new Property(15, Double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(16, Double.class, "lon", false, "LON");
        public final static Property ProximityUUID = new Property(17, String.class, "proximityUUID", false, "PROXIMITY_UUID");
    }

    public BeaconDBDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, creating over an existing table does nothing instead of failing.
     * DevOpenHelper passes false because onCreate runs only on a new database.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "BEACON_RECORD (" +
                "SN TEXT PRIMARY KEY NOT NULL, FOUND_TIME INTEGER NOT NULL, UPLOAD_TIME INTEGER NOT NULL, " +
                "UPDATE_TIME INTEGER NOT NULL, BATTERY_LEVEL INTEGER NOT NULL, LIGHT REAL, TEMPERATURE INTEGER, " +
                "ACCELEROMETER INTEGER, FIRMWARE_VERSION TEXT, WORK_MODE INTEGER, TRANSMIT_POWER INTEGER, " +
                "ANTENNA_TYPE INTEGER, ADVERTISING_INTERVAL REAL, HAS_PASSWORD INTEGER, IS_ENCRYPT INTEGER, " +
                "LAT REAL, LON REAL, PROXIMITY_UUID TEXT);");
    }

    /**
     * With ifExists false, dropping a table that is not there makes execSQL throw an SQLException.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "BEACON_RECORD");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconRecord entity) {
        // The statement is reused and a null value below is skipped, so without clearing it a null
        // field would keep the previous entity's binding instead of NULL.
        stmt.clearBindings();
        // The array order must follow the Properties ordinals, since index i is bound to parameter
        // i + 1 (SQLite parameters count from 1); for example, batteryLevel sits at index 4 and is
        // bound as parameter 5.
        Object[] values = {entity.getSerialNumber(), entity.getFoundTime(), entity.getUploadTime(), entity.getUpdateTime(),
                entity.getBatteryLevel(), entity.getLight(), entity.getTemperature(), entity.getAccelerometer(),
                entity.getFirmwareVersion(), entity.getWorkMode(), entity.getTransmitPower(), entity.getAntennaType(),
                entity.getAdvertisingInterval(), entity.getHasPassword(), entity.getIsEncrypt(), entity.getLat(),
                entity.getLon(), entity.getProximityUUID()};
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            // Boolean is tested first because it is not a Number, and Double comes before Number
            // so that a value such as 417.5 is not cut to 417 by longValue.
            if (value instanceof Boolean) {
                stmt.bindLong(i + 1, (Boolean) value ? 1L : 0L);
            } else if (value instanceof Double) {
                stmt.bindDouble(i + 1, (Double) value);
            } else if (value instanceof Number) {
                // Long and Integer values, including the autoboxed primitives, are bound through
                // longValue.
                stmt.bindLong(i + 1, ((Number) value).longValue());
            } else if (value != null) {
                // Any other non-null value is cast to String, so a field of any other type added
                // to the array throws ClassCastException here.
                stmt.bindString(i + 1, (String) value);
            }
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row at offset, and it is null only for a null SN, which the
        // NOT NULL constraint keeps out of stored rows.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected BeaconRecord readEntity(Cursor cursor, int offset) {
        BeaconRecord entity = new BeaconRecord();
        // Delegates to the three-argument overload, so both read paths fill an entity the same
        // way.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, BeaconRecord entity, int offset) {
        // Columns 0 to 4 are NOT NULL in createTable, so they are read without an isNull check.
        entity.setSerialNumber(cursor.getString(offset + 0));
        entity.setFoundTime(cursor.getLong(offset + 1));
        entity.setUploadTime(cursor.getLong(offset + 2));
        entity.setUpdateTime(cursor.getLong(offset + 3));
        entity.setBatteryLevel(cursor.getInt(offset + 4));
        // From here on, each nullable column is checked first, so a missing value comes back as
        // null in the boxed field.
        entity.setLight(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setTemperature(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setAccelerometer(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setFirmwareVersion(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWorkMode(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTransmitPower(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setAntennaType(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setAdvertisingInterval(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        // The value is read as a short and any nonzero number means true, matching the 1 or 0
        // written by bindValues.
        entity.setHasPassword(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setIsEncrypt(cursor.isNull(offset + 14) ? null : cursor.getShort(offset + 14) != 0);
        entity.setLat(cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15));
        entity.setLon(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setProximityUUID(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
    }

    @Override
    protected String updateKeyAfterInsert(BeaconRecord entity, long rowId) {
        // The primary key is the serial number already on the entity, so the SQLite row id is
        // ignored.
        return entity.getSerialNumber();
    }

    @Override
    protected String getKey(BeaconRecord entity) {
        return entity != null ? entity.getSerialNumber() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets existing rows be updated, which NetUtils relies on when it calls
        // updateInTx after an upload.
        return true;
    }
}
