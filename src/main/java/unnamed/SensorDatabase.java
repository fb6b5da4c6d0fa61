/*
 * Keeps sensor data in one SQLite file, with a device table of per-sensor alarm settings, a report
 * table with one row per device name and input type, and one record table per report named
 * "<name>_<inputType>" that holds timestamped values in tenths. saveMeasurements picks the inputs
 * a packet carries and hands each sample to insertRecord, which aligns and de-duplicates it
 * against the static lastTimestamps cache before an insert-or-replace. saveDevice, removeDevice,
 * restoreDevice and deleteDevice call resolveNames or renameRemovedDuplicate so that live devices
 * keep distinct names. Three static maps are shared by every instance. onUpgrade brings older
 * files up to version 18 step by step.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pl.draterel.store_logger.activities.MainActivity;

/**
 * Every instance shares the static caches below, so two helpers on the same file see the same
 * de-duplication and removed-state data.
 */
public class SensorDatabase extends SQLiteOpenHelper {
    /**
     * Last saved aligned timestamp per sensor input, keyed by deviceId + 10000000 * inputType; for
     * example, device 42 with input 3 gives key 30000042. A missing key reads as -1 in
     * insertRecord.
     */
    public static SparseIntArray lastTimestamps = new SparseIntArray();
    /**
     * Maps a device name string to the newest timestamp insertRecord has written for it.
     * deleteReport removes the entry for a name.
     */
    public static HashMap latestTimestamps = new HashMap<>();
    /**
     * Caches each sensor's removed state. isDeviceRemoved fills it lazily, and every method that
     * changes the removed column writes the new value here so the cache keeps up with the table.
     */
    public static final SparseBooleanArray removedFlags = new SparseBooleanArray();

    /**
     * readReport reads this list by position, so any column added, removed or moved here shifts
     * the indexes used there. The "report." prefixes keep the names unambiguous when
     * getReportsByTrack joins trackDevice, which has columns of the same names.
     */
    public final String reportColumns = "report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4,alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, report.deviceTypeName, alarmPressureLow, alarmPressureHigh, report.alarmBin1Time, report.alarmBin2Time";

    /**
     * readDevice reads this list by position. Index 11 (id) is selected but not read into the
     * object, and the order does not match the table definition in onCreate.
     */
    public final String deviceColumns = "deviceId, deviceType, name, alarmTemperatureLow1, alarmTemperatureHigh1, alarmHumidityLow, alarmHumidityHigh, typeName, removed, inputTypes, resultFlags, id, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmPressureLow, alarmPressureHigh, alarmBin1Time, alarmBin2Time";

    public Context context;

    public SensorDatabase(Context context) {
        // Version 18 is the schema level. A new file goes through onCreate, and any older file
        // goes through onUpgrade.
        super(context, "data.sqlite", null, 18);
        this.context = context;

        // Write-ahead logging lets readers on other connections keep reading while one write is in
        // progress.
        setWriteAheadLoggingEnabled(true);

        // The lookaside setting exists only from API 27 and must be set before the database is
        // first opened, which is why it sits in the constructor: 256-byte slots, 1024 of them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setLookasideConfig(256, 1024);
        }
    }

    // Cuts the name after its last underscore
    public static String stripTableSuffix(String name) {
        // Example: "Fridge_3" gives "Fridge", "A_B_1" gives "A_B", and a name without '_' comes
        // back unchanged.
        int idx = name.lastIndexOf('_');
        return idx != -1 ? name.substring(0, idx) : name;
    }

    private static String quoteIdentifier(String name) {
        // Wraps a name in single quotes and doubles any quote inside it, so "O'Neil_1" becomes
        // 'O''Neil_1'. SQLite accepts a quoted string where a table name is expected, which lets
        // names with spaces or quotes be used as table names.
        return "'" + name.replace("'", "''") + "'";
    }

    /**
     * A name can own several report rows, one per input type, and the loop keeps the last one the
     * cursor returns. The query has no ORDER BY, so that row is whichever SQLite yields last.
     * Returns null when there is no match.
     */
    public DeviceReport findReportByName(String name) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + reportColumns + " FROM report WHERE name = ?",
                new String[]{name});
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and the initial value is returned. The same pattern is used throughout this
        // class.
        cursor.moveToFirst();
        DeviceReport result = null;
        while (!cursor.isAfterLast()) {
            result = readReport(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Used only during the version-18 upgrade, after renameTables, so it sees the renamed names.
     * It drops each table whose name ends in "_0". A drop that fails is ignored so the rest of the
     * sweep still runs.
     */
    public final void dropOldTables(SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()) {
            do {
                String table = c.getString(0);
                if (table.endsWith("_0")) {
                    try {
                        database.execSQL("DROP TABLE " + quoteIdentifier(table) + ";");
                    } catch (Exception ignored) {
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Returns 0 when no report has that id.
     */
    public final int getConfigId(int reportId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT configId FROM report WHERE id = ?", new String[]{String.valueOf(reportId)});
        cursor.moveToFirst();

        int result = 0;
        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns 0 when there is no match. createRecordTable treats any value above 0 as an existing
     * report.
     */
    public int findReportId(String deviceName, int inputType) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT id FROM report WHERE name = ? AND inputType = ?", new String[]{deviceName, String.valueOf(inputType)});
        cursor.moveToFirst();
        int result = 0;
        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the highest report id, or 0 for an empty table. createRecordTable then falls back to
     * the id stored in preferences.
     */
    public final int findLastReportId() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT id FROM report ORDER BY id DESC LIMIT 1;", null);
        cursor.moveToFirst();
        int result = 0;
        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public ArrayList<DeviceReport> getAllReports() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + reportColumns + " FROM report ORDER BY id", new String[]{});
        ArrayList result = readReports(cursor);
        cursor.close();
        return result;
    }

    /**
     * Only sensors whose typeName is in DeviceTypes.supportedTypeNames and that are not marked
     * removed are listed. GROUP BY deviceId folds a sensor with several deviceType rows into a
     * single entry, and for that entry SQLite takes the column values from one row of the group.
     */
    public ArrayList getAllDevices() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + deviceColumns + " FROM device WHERE typeName IN " + buildInList(DeviceTypes.supportedTypeNames) + " AND removed = 0 GROUP BY deviceId ORDER BY id",
                new String[]{});
        cursor.moveToFirst();
        ArrayList result = new ArrayList();
        while (!cursor.isAfterLast()) {
            result.add(readDevice(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Rewinds the cursor itself but leaves it open, so each caller must close it.
     */
    public final ArrayList readReports(Cursor cursor) {
        ArrayList result = new ArrayList();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(readReport(cursor));
            cursor.moveToNext();
        }
        return result;
    }

    /**
     * Takes the first 30 non-removed rows by id, with no type filter or grouping, then drops those
     * for which nameHasId() is true. The result can therefore hold fewer than 30 devices.
     */
    public ArrayList<InputConfig> getActiveDevices() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + deviceColumns + " FROM device WHERE removed = 0 ORDER BY id ASC LIMIT 30", new String[]{});
        cursor.moveToFirst();
        ArrayList result = new ArrayList();
        while (!cursor.isAfterLast()) {
            InputConfig device = readDevice(cursor);
            if (!device.nameHasId()) {
                result.add(device);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * The table name is the name and the input type joined by '_'; for example, ("Fridge", 3)
     * gives "Fridge_3", the same form createRecordTable uses in its CREATE TABLE.
     */
    public final String buildTableName(int deviceId, String deviceName, int inputType) {
        return deviceName + "_" + inputType;
    }

    /**
     * Returns the visible (hide = 0) rows of one record table, oldest first. Nothing is caught
     * here, so a missing table makes rawQuery throw to the caller.
     */
    public ArrayList getRecords(String deviceName, int deviceId, int inputType) {
        ArrayList result = new ArrayList();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT timestamp, value, step, isAltTemp, battery FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " AS t WHERE hide = 0 ORDER BY timestamp",
                new String[]{});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(readRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Reads a SELECT * row of the track table by position. A track whose start equals its end,
     * such as 1000 and 1000, is flagged as in progress (1).
     */
    public final FileReport readTrack(Cursor cursor) {
        FileReport result = new FileReport();
        result.id = cursor.getInt(0);
        result.name = cursor.getString(1);
        result.description = cursor.getString(2);
        result.comment = cursor.getString(3);
        result.startTimestamp = cursor.getInt(4);
        result.interval = cursor.getInt(5);
        result.endTimestamp = cursor.getInt(6);
        result.gpsDistance = cursor.getInt(7);
        result.inProgress = result.startTimestamp == result.endTimestamp ? 1 : 0;
        return result;
    }

    /**
     * The int id is concatenated straight into the SQL. An id with no row changes nothing.
     */
    public void incrementConfigId(int reportId) {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("UPDATE report SET configId = configId + 1 WHERE id = " + reportId);
    }

    public final void insertRecord(SQLiteDatabase database, int inputType, Device packet, int index) {
        int ts = packet.timestamps[index];

        // Archive data skips alignment and every duplicate check and is written with its own
        // timestamp.
        if (!packet.archiveData) {
            // Snap the timestamp to the measurement step grid
            int alignedTs = (int) (Math.round(ts * 1d / packet.saveInterval) * packet.saveInterval);
            // Drops the sample when its offset from the grid point is more than half an interval
            // (integer division) or when the aligned time lies ahead of the phone clock in
            // seconds. Example: with ts 1005 and interval 60, 1005/60 = 16.75 rounds to 17, giving
            // 1020; the offset is -15, so the sample is kept at 1020.
            if (ts - alignedTs > packet.saveInterval / 2 || alignedTs > System.currentTimeMillis() / 1000) {
                return;
            }
            // The packet's own array is overwritten, so later calls for other input types at the
            // same index re-align an aligned time and get the same value.
            packet.timestamps[index] = alignedTs;
            // Key combines the device id with the input type
            int lastTsKey = packet.deviceId + 10000000 * inputType;
            int lastTimestamp = lastTimestamps.get(lastTsKey, -1);
            // Compares the cache with the packet's first timestamp (index 0), whatever index is
            // being saved, and skips the sample on a match.
            if (lastTimestamp == packet.timestamps[0]) {
                return;
            }
            // Loads the stored latest time when nothing is cached yet, but the local lastTimestamp
            // keeps its old value. On this first call the gap check below is skipped for -1, and
            // the put below replaces the loaded value whenever the new time is later.
            if (lastTimestamp <= 0) {
                lastTimestamps.put(lastTsKey, getLastTimestamp(packet.name, packet.deviceId, inputType));
            }
            // Once a cached time exists, only samples at least one interval later are written.
            // With last 1020 and interval 60, a sample at 1020 or earlier is skipped and one at
            // 1080 is saved.
            if (packet.timestamps[index] - lastTimestamp < packet.saveInterval && lastTimestamp != -1) {
                return;
            }
            if (lastTimestamp < packet.timestamps[index]) {
                lastTimestamps.put(lastTsKey, packet.timestamps[index]);
            }
        }

        ContentValues values = new ContentValues();
        values.put("deviceId", packet.deviceId);
        values.put("isAltTemp", packet.isAltTemp());
        // Battery volts are stored as hundredths and truncated, so 3.5 V becomes 350.
        values.put("battery", (int) (packet.batteryVoltage * 100));
        values.put("timestamp", packet.timestamps[index]);
        values.put("step", packet.saveInterval);

        // Input type codes map to packet arrays as follows: 1 temperature, 3 humidity, 4 pressure,
        // 5 and 6 the two external temperatures, 7 and 8 the binary inputs. Analog values are
        // stored in tenths truncated toward zero (21.57 becomes 215, -3.25 becomes -32). Any other
        // code leaves "value" unset.
        if (inputType == 1) {
            values.put("value", (int) (packet.temperature[index] * 10));

        } else if (inputType == 3) {
            values.put("value", (int) (packet.humidity[index] * 10));

        } else if (inputType == 4) {
            values.put("value", (int) (packet.pressure[index] * 10));

        } else if (inputType == 5) {
            values.put("value", (int) (packet.ext1Temperature[index] * 10));

        } else if (inputType == 6) {
            values.put("value", (int) (packet.ext2Temperature[index] * 10));

        } else if (inputType == 7) {
            values.put("value", (int) packet.bin1[index]);

        } else if (inputType == 8) {
            values.put("value", (int) packet.bin2[index]);
        }

        // The record table's primary key is timestamp, so REPLACE overwrites an existing row at
        // the same time instead of failing, and repeated saves of one sample leave a single row.
        database.insertWithOnConflict(quoteIdentifier(buildTableName(packet.deviceId, packet.name, inputType)), null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // String.valueOf turns a null name into the key "null". saveMeasurements never gets this
        // far with an empty name.
        Integer deviceTimestamp = (Integer) latestTimestamps.get(String.valueOf(packet.name));
        if (deviceTimestamp == null || deviceTimestamp < packet.timestamps[index]) {
            latestTimestamps.put(String.valueOf(packet.name), packet.timestamps[index]);
        }
    }

    /**
     * After the first lookup the answer comes from removedFlags. When the sensor has several rows
     * the last one read decides, and a sensor with no row is cached as not removed.
     */
    public boolean isDeviceRemoved(int deviceId) {
        if (removedFlags.indexOfKey(deviceId) >= 0) {
            return removedFlags.get(deviceId);
        }
        boolean removed = false;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT removed FROM device WHERE deviceId = ?", new String[]{String.valueOf(deviceId)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            removed = cursor.getInt(0) == 1;
            cursor.moveToNext();
        }
        removedFlags.append(deviceId, removed);
        cursor.close();
        return removed;
    }

    /**
     * Indexes follow reportColumns. Positions 6 (tableName), 13 and 14 (alarm 4) and 17 and 18
     * (doors) are skipped. Stored tenths are turned back into units, so 215 becomes 21.5.
     */
    public final DeviceReport readReport(Cursor cursor) {
        DeviceReport result = new DeviceReport();
        result.id = cursor.getInt(0);
        result.name = cursor.getString(1);
        result.input = cursor.getInt(2);
        result.deviceId = cursor.getInt(3);
        result.inputType = cursor.getInt(4);
        result.deviceType = cursor.getInt(5);
        result.alarmTemperatureLow1 = cursor.getInt(7) / 10f;
        result.alarmTemperatureHigh1 = cursor.getInt(8) / 10f;
        result.alarmTemperatureLow2 = cursor.getInt(9) / 10f;
        result.alarmTemperatureHigh2 = cursor.getInt(10) / 10f;
        result.alarmTemperatureLow3 = cursor.getInt(11) / 10f;
        result.alarmTemperatureHigh3 = cursor.getInt(12) / 10f;
        result.alarmHumidityLow = cursor.getInt(15) / 10f;
        result.alarmHumidityHigh = cursor.getInt(16) / 10f;
        result.configId = cursor.getInt(19);
        result.deviceTypeName = cursor.getString(20);
        result.alarmPressureLow = cursor.getInt(21) / 10f;
        result.alarmPressureHigh = cursor.getInt(22) / 10f;
        result.alarmBin1Time = cursor.getInt(23);
        result.alarmBin2Time = cursor.getInt(24);
        return result;
    }

    /**
     * Returns one report per name. For each group SQLite takes the non-grouped columns from one
     * row, so which input type's row is returned is not fixed.
     */
    public ArrayList getReportsGroupedByName() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + reportColumns + " FROM report GROUP BY name ORDER BY id", new String[]{});
        ArrayList result = readReports(cursor);
        cursor.close();
        return result;
    }

    /**
     * Upgrade step. For each table that BeaconUtils.hasNumberSegment accepts, it renames the table
     * to the stripNumericSuffix result with every "_0" removed. A rename that fails, for example
     * because the target name already exists, is skipped.
     */
    public final void renameTables(SQLiteDatabase database) {
        Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()) {
            do {
                String table = c.getString(0);
                if (BeaconUtils.INSTANCE.hasNumberSegment(table)) {
                    try {
                        database.execSQL("ALTER TABLE " + quoteIdentifier(table) + " RENAME TO " + quoteIdentifier(BeaconUtils.INSTANCE.stripNumericSuffix(table).replace("_0", "")) + ";");
                    } catch (Exception ignored) {
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * resolveNames may change device.deviceName before it is written. The update covers every row
     * of the sensor whatever its deviceType, and it neither recreates record tables nor touches
     * report rows.
     */
    public void restoreDevice(InputConfig device) {
        resolveNames(device);

        ContentValues values = new ContentValues();
        SQLiteDatabase database = getWritableDatabase();
        values.put("name", device.deviceName);
        values.put("removed", 0);
        database.update("device", values, "deviceId = ?", new String[]{String.valueOf(device.sensorId)});
        removedFlags.append(device.sensorId, false);
    }

    public ArrayList<DeviceReport> getReportsByTrack(int trackId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        try {
            // The WHERE on trackDevice.trackId drops report rows with no matching trackDevice row,
            // so only reports whose name appears in that track are returned, one per track device.
            cursor = database.rawQuery(
                "SELECT " + reportColumns + " FROM report LEFT JOIN trackDevice ON report.name = trackDevice.name WHERE trackDevice.trackId = ? GROUP BY trackDevice.deviceId ORDER BY id",
                new String[]{String.valueOf(trackId)});
        } catch (SQLiteException e) {
            // Version 18 drops the track tables (trackDevice, track, gpsTrack): no track is found.
            return new ArrayList<>();
        }
        ArrayList result = readReports(cursor);
        cursor.close();
        return result;
    }

    /**
     * The update runs first so that getAllDevices, which lists only non-removed rows, no longer
     * includes this device when renameRemovedDuplicate looks for another sensor to take back the
     * base name.
     */
    public void removeDevice(InputConfig device) {
        ContentValues values = new ContentValues();
        SQLiteDatabase database = getWritableDatabase();
        values.put("name", device.getBaseName());
        values.put("removed", 1);
        database.update("device", values, "deviceId = ?", new String[]{String.valueOf(device.sensorId)});
        removedFlags.append(device.sensorId, true);
        renameRemovedDuplicate(device);
    }

    /**
     * Writes the object's settings over every row of the sensor, with thresholds scaled to tenths.
     * When the sensor has no row nothing is written, since this only updates.
     */
    public final void updateDevice(InputConfig device) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceId", device.sensorId);
        values.put("deviceType", device.subType);
        values.put("name", device.deviceName);
        values.put("typeName", device.modelName);
        values.put("alarmTemperatureLow1", device.minTemperature * 10);
        values.put("alarmTemperatureHigh1", device.maxTemperature * 10);
        values.put("alarmTemperatureLow2", device.minExtTemperature1 * 10);
        values.put("alarmTemperatureHigh2", device.maxExtTemperature1 * 10);
        values.put("alarmTemperatureLow3", device.minExtTemperature2 * 10);
        values.put("alarmTemperatureHigh3", device.maxExtTemperature2 * 10);
        values.put("alarmHumidityLow", device.minHumidity * 10);
        values.put("alarmHumidityHigh", device.maxHumidity * 10);
        values.put("alarmPressureLow", device.minPressure * 10);
        values.put("alarmPressureHigh", device.maxPressure * 10);
        values.put("alarmBin1Time", (float) device.alarmBin1Time);
        values.put("alarmBin2Time", (float) device.alarmBin2Time);
        values.put("resultFlags", device.flags);
        values.put("inputTypes", device.presentFlags);
        database.update("device", values, "deviceId = ?", new String[]{String.valueOf(device.sensorId)});
    }

    /**
     * SQLite averages the stored tenths and the result is divided back into units; for example,
     * 215 and 220 give 217.5, which becomes 21.75. With no rows in the range avg is NULL and the
     * method returns Float.MAX_VALUE. Both bounds are inclusive.
     */
    public float getAverage(String deviceName, int deviceId, int inputType, int startTimestamp, int endTimestamp) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT avg(value) FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value",
                new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)});
        cursor.moveToFirst();
        float result = Float.MAX_VALUE;
        while (!cursor.isAfterLast()) {
            result = cursor.isNull(0) ? Float.MAX_VALUE : cursor.getFloat(0) / 10f;
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Runs only for live data, because archive packets return at once.
     */
    public void updateFromMeasurement(Device packet, int inputType) {
        if (packet.archiveData) {
            return;
        }
        InputConfig device = findDeviceById(packet.deviceId);
        SQLiteDatabase database = getWritableDatabase();
        if (device != null) {
            boolean isSameName = TextUtils.equals(packet.name, device.deviceName);
            // When the names match, the device's alarm thresholds are taken from the packet, while
            // its flags keep their stored values. When the packet carries a new name, updateDevice
            // writes that name together with the stored thresholds.
            if (isSameName) {
                ContentValues values = new ContentValues();
                values.put("alarmTemperatureLow1", packet.alarmTempLow * 10);
                values.put("alarmTemperatureHigh1", packet.alarmTempHigh * 10);
                values.put("alarmTemperatureLow2", packet.alarmTempLowExt1 * 10);
                values.put("alarmTemperatureHigh2", packet.alarmTempHighExt1 * 10);
                values.put("alarmTemperatureLow3", packet.alarmTempLowExt2 * 10);
                values.put("alarmTemperatureHigh3", packet.alarmTempHighExt2 * 10);
                values.put("alarmHumidityLow", packet.alarmHumLow * 10);
                values.put("alarmHumidityHigh", packet.alarmHumHigh * 10);
                values.put("alarmPressureLow", packet.alarmPressureLow * 10);
                values.put("alarmPressureHigh", packet.alarmPressureHigh * 10);
                values.put("alarmBin1Time", packet.alarmBin1Time);
                values.put("alarmBin2Time", packet.alarmBin2Time);
                values.put("resultFlags", device.flags);
                values.put("inputTypes", device.presentFlags);
                database.update("device", values, "deviceId = ?", new String[]{String.valueOf(packet.deviceId)});
            } else {
                device.deviceName = packet.name;
                updateDevice(device);
            }
            // After a sensor changes name, any other sensor whose name carries an id suffix gets
            // its base name back when no other live device still uses that base name.
            ArrayList devices = getAllDevices();
            for (Object o : devices) {
                InputConfig d = (InputConfig) o;
                if (d.nameHasId() && d.sensorId != device.sensorId) {
                    int instances = 0;
                    for (Object o1 : devices) {
                        InputConfig dd = (InputConfig) o1;
                        if (!dd.removed && dd.sensorId != d.sensorId && TextUtils.equals(dd.deviceName, d.getBaseName())) {
                            instances++;
                        }
                    }
                    if (instances == 0) {
                        d.deviceName = d.getBaseName();
                        updateDevice(d);
                    }
                }
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("alarmTemperatureLow1", packet.alarmTempLow * 10);
            values.put("alarmTemperatureHigh1", packet.alarmTempHigh * 10);
            values.put("alarmTemperatureLow2", packet.alarmTempLowExt1 * 10);
            values.put("alarmTemperatureHigh2", packet.alarmTempHighExt1 * 10);
            values.put("alarmTemperatureLow3", packet.alarmTempLowExt2 * 10);
            values.put("alarmTemperatureHigh3", packet.alarmTempHighExt2 * 10);
            values.put("alarmPressureLow", packet.alarmPressureLow * 10);
            values.put("alarmPressureHigh", packet.alarmPressureHigh * 10);
            values.put("alarmBin1Time", packet.alarmBin1Time);
            values.put("alarmBin2Time", packet.alarmBin2Time);
            values.put("alarmHumidityLow", packet.alarmHumLow * 10);
            values.put("alarmHumidityHigh", packet.alarmHumHigh * 10);
            values.put("name", packet.name);
            database.update("device", values, "deviceId = ?", new String[]{String.valueOf(packet.deviceId)});
        }
    }

    /**
     * Values are narrowed to short, so a stored tenths value only survives if it lies within
     * -32768..32767, that is -3276.8 to 3276.7 units.
     */
    public final SensorRecord readRecord(Cursor cursor) {
        SensorRecord result = new SensorRecord();
        result.timestamp = cursor.getInt(0);
        result.value = (short) cursor.getInt(1);
        result.step = (short) cursor.getInt(2);
        result.altTemp = (short) cursor.getInt(3);
        result.battery = (short) cursor.getInt(4);
        return result;
    }

    /**
     * Upgrade step with two passes over the table. The first strips the suffix after the last '_'
     * from each name, so "Fridge_5" becomes "Fridge"; an update that fails, for example on a key
     * clash in report, leaves that row's name as it was. The second deletes every row whose name
     * still contains "_" plus its deviceId; contains also matches longer numbers, so deviceId 1
     * matches "A_10".
     */
    public final void cleanTableNames(SQLiteDatabase database, String table) {
        Cursor cursor = database.rawQuery("SELECT rowid, name FROM " + table, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                String stripped = stripTableSuffix(name);
                if (!stripped.equals(name)) {
                    ContentValues values = new ContentValues();
                    values.put("name", stripped);
                    try {
                        database.update(table, values, "rowid = ?", new String[]{String.valueOf(id)});
                    } catch (Exception ignored) {
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        cursor = database.rawQuery("SELECT rowid, name, deviceId FROM " + table, null);
        if (cursor.moveToFirst()) {
            do {
                int rowid = cursor.getInt(0);
                String name = cursor.getString(1);
                int deviceId = cursor.getInt(2);
                if (name.contains("_" + deviceId)) {
                    database.delete(table, "rowid = ?", new String[]{String.valueOf(rowid)});
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Both bounds are inclusive, and each record is tagged with the input type it came from. Any
     * failure, such as a missing table, is logged and the records read so far are returned.
     */
    public ArrayList<SensorRecord> getRecordsInRange(String deviceName, int deviceId, int inputType, int startTimestamp, int endTimestamp) {
        ArrayList result = new ArrayList();
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.rawQuery(
                    "SELECT timestamp, value, step, isAltTemp, battery FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " AS t WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp",
                    new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SensorRecord record = readRecord(cursor);
                record.inputType = inputType;
                result.add(record);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        return result;
    }

    /**
     * A sensor can have one row per deviceType, and the last one read is returned. Returns null
     * when there is none.
     */
    public InputConfig findDeviceById(int deviceId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + deviceColumns + " FROM device WHERE deviceId = ?", new String[]{String.valueOf(deviceId)});
        cursor.moveToFirst();
        InputConfig result = null;
        while (!cursor.isAfterLast()) {
            result = readDevice(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * A null or empty name skips the whole packet. The packet's deviceType decides which inputs
     * are saved: 0 saves temperature, 1 saves temperature and humidity, 2 saves the two external
     * temperatures, 3 decides by flags, and any other value saves nothing. A sample that isMissing
     * reports as missing is skipped.
     */
    public void saveMeasurements(Device packet) {
        if (TextUtils.isEmpty(packet.name)) {
            return;
        }

        SQLiteDatabase database = getWritableDatabase();
        int inputType = packet.deviceType;

        for (int i = 0; i < packet.measurement; i++) {
            if (inputType == 0) {
                if (!packet.isMissing(packet.temperature[i])) {
                    insertRecord(database, 1, packet, i);
                }
            } else if (inputType == 1) {
                if (!packet.isMissing(packet.temperature[i])) {
                    insertRecord(database, 1, packet, i);
                }
                if (!packet.isMissing(packet.humidity[i])) {
                    insertRecord(database, 3, packet, i);
                }
            } else if (inputType == 2) {
                if (!packet.isMissing(packet.ext1Temperature[i])) {
                    insertRecord(database, 5, packet, i);
                }
                if (!packet.isMissing(packet.ext2Temperature[i])) {
                    insertRecord(database, 6, packet, i);
                }
            } else if (inputType == 3) {
                // For type 3, an analog input is saved only when the resultFlags bit for its model
                // variant (H, B or T) and its inputTypes presence bit are both set. The binary
                // inputs 7 and 8 need only their presence bits.
                if (InputConfig.Companion.hasTypeFlag(DeviceType.LB512_H_FLAG, packet.resultFlags)) {
                    if (InputConfig.Companion.hasPresentFlag(PresenceFlags.TEMPERATURE_PRESENT, packet.inputTypes) && !packet.isMissing(packet.temperature[i])) {
                        insertRecord(database, 1, packet, i);
                    }
                    if (InputConfig.Companion.hasPresentFlag(PresenceFlags.HUMIDITY_PRESENT, packet.inputTypes) && !packet.isMissing(packet.humidity[i])) {
                        insertRecord(database, 3, packet, i);
                    }
                }
                if (InputConfig.Companion.hasTypeFlag(DeviceType.LB512_B_FLAG, packet.resultFlags) && InputConfig.Companion.hasPresentFlag(PresenceFlags.PRESSURE_PRESENT, packet.inputTypes) && !packet.isMissing(packet.pressure[i])) {
                    insertRecord(database, 4, packet, i);
                }
                if (InputConfig.Companion.hasTypeFlag(DeviceType.LB512_T_FLAG, packet.resultFlags)) {
                    if (InputConfig.Companion.hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_1_PRESENT, packet.inputTypes) && !packet.isMissing(packet.ext1Temperature[i])) {
                        insertRecord(database, 5, packet, i);
                    }
                    if (InputConfig.Companion.hasPresentFlag(PresenceFlags.EXT_TEMPERATURE_2_PRESENT, packet.inputTypes) && !packet.isMissing(packet.ext2Temperature[i])) {
                        insertRecord(database, 6, packet, i);
                    }
                }
                if (InputConfig.Companion.hasPresentFlag(PresenceFlags.BIN_1_PRESENT, packet.inputTypes) && !packet.isMissing(packet.bin1[i])) {
                    insertRecord(database, 7, packet, i);
                }
                if (InputConfig.Companion.hasPresentFlag(PresenceFlags.BIN_2_PRESENT, packet.inputTypes) && !packet.isMissing(packet.bin2[i])) {
                    insertRecord(database, 8, packet, i);
                }
            }
        }
    }

    /**
     * Indexes follow deviceColumns; index 11 (id) is skipped. Thresholds stored in tenths come
     * back as units, so 55 becomes 5.5.
     */
    public final InputConfig readDevice(Cursor cursor) {
        InputConfig result = new InputConfig();
        result.sensorId = cursor.getInt(0);
        result.subType = cursor.getInt(1);
        result.deviceName = cursor.getString(2);
        result.minTemperature = cursor.getInt(3) / 10f;
        result.maxTemperature = cursor.getInt(4) / 10f;
        result.minHumidity = cursor.getInt(5) / 10f;
        result.maxHumidity = cursor.getInt(6) / 10f;
        result.modelName = cursor.getString(7);
        result.removed = cursor.getInt(8) == 1;
        result.presentFlags = cursor.getInt(9);
        result.flags = cursor.getInt(10);
        result.minExtTemperature1 = cursor.getInt(12) / 10f;
        result.maxExtTemperature1 = cursor.getInt(13) / 10f;
        result.minExtTemperature2 = cursor.getInt(14) / 10f;
        result.maxExtTemperature2 = cursor.getInt(15) / 10f;
        result.minPressure = cursor.getInt(16) / 10f;
        result.maxPressure = cursor.getInt(17) / 10f;
        result.alarmBin1Time = cursor.getInt(18);
        result.alarmBin2Time = cursor.getInt(19);
        return result;
    }

    /**
     * saveDevice uses this to find whether any row, even one from another sensor, already uses a
     * name. When several rows match, the last one read is returned.
     */
    public final InputConfig findDeviceByName(String name) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + deviceColumns + " FROM device WHERE name = ?",
                new String[]{name});
        cursor.moveToFirst();
        InputConfig result = null;
        while (!cursor.isAfterLast()) {
            result = readDevice(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    @Override
    public synchronized void close() {
        super.close();
        // Methods that use context, such as createRecordTable and the MainActivity requests, must
        // not run after close.
        context = null;
    }

    public void saveDevice(InputConfig device) {
        // Names are resolved first, so the record tables, report rows and device row all use the
        // de-duplicated name. A null deviceName or modelName would throw in the checks below.
        resolveNames(device);

        removedFlags.append(device.sensorId, false);

        // Record tables are made only for a known model with a real subType and a name that
        // contains no "null" and no id suffix.
        if (!device.deviceName.contains("null") && !device.modelName.equals("UNKNOWN_BLE") && device.subType != -1) {
            if (!device.nameHasId()) {
                createTables(device);
            }
        }

        SQLiteDatabase database = getWritableDatabase();
        InputConfig otherDevice = findDeviceByName(device.deviceName);

        // Calls MainActivity.requestConfigIdStatic when the resolved name still matches a row
        // owned by another sensor.
        if (otherDevice != null && otherDevice.sensorId != device.sensorId) {
            MainActivity.requestConfigIdStatic(context);
        }

        ContentValues values = new ContentValues();
        values.put("deviceId", device.sensorId);
        values.put("deviceType", device.subType);
        values.put("name", device.deviceName);
        values.put("typeName", device.modelName);
        values.put("alarmTemperatureLow1", device.minTemperature * 10);
        values.put("alarmTemperatureHigh1", device.maxTemperature * 10);
        values.put("alarmTemperatureLow2", device.minExtTemperature1 * 10);
        values.put("alarmTemperatureHigh2", device.maxExtTemperature1 * 10);
        values.put("alarmTemperatureLow3", device.minExtTemperature2 * 10);
        values.put("alarmTemperatureHigh3", device.maxExtTemperature2 * 10);
        values.put("alarmHumidityLow", device.minHumidity * 10);
        values.put("alarmHumidityHigh", device.maxHumidity * 10);
        values.put("alarmPressureLow", device.minPressure * 10);
        values.put("alarmPressureHigh", device.maxPressure * 10);
        values.put("alarmBin1Time", (float) device.alarmBin1Time);
        values.put("alarmBin2Time", (float) device.alarmBin2Time);
        values.put("resultFlags", device.flags);
        values.put("inputTypes", device.presentFlags);

        // A placeholder row with deviceType -1 for this sensor is deleted before the real row is
        // written.
        database.delete("device", "deviceId = ? AND deviceType = -1", new String[]{String.valueOf(device.sensorId)});

        // The device key is (deviceId, deviceType), so when that pair already exists the insert is
        // ignored and returns -1, and the same row is then updated. Either way one row per pair
        // remains.
        if (database.insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
            database.update("device",
                    values,
                    "deviceId = ? AND deviceType = ?",
                    new String[]{String.valueOf(device.sensorId), String.valueOf(device.subType)});
        }
    }

    /**
     * Reads SELECT * columns by position, skipping indexes 9 and 10.
     */
    public ArrayList<InputConfig> getTrackDevices(int trackId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery("SELECT * FROM trackDevice WHERE trackId = ?", new String[]{String.valueOf(trackId)});
        } catch (SQLiteException e) {
            // Dropped at version 18, as getReportsByTrack says.
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        ArrayList result = new ArrayList();
        while (!cursor.isAfterLast()) {
            InputConfig device = new InputConfig();
            device.trackId = cursor.getInt(0);
            device.sensorId = cursor.getInt(1);
            device.deviceName = cursor.getString(2);
            device.minTemperature = cursor.getInt(3) / 10f;
            device.maxTemperature = cursor.getInt(4) / 10f;
            device.minHumidity = cursor.getInt(5) / 10f;
            device.maxHumidity = cursor.getInt(6) / 10f;
            device.subType = cursor.getInt(7);
            device.modelName = cursor.getString(8);
            device.presentFlags = cursor.getInt(11);
            device.flags = cursor.getInt(12);
            device.minExtTemperature1 = cursor.getInt(13) / 10f;
            device.maxExtTemperature1 = cursor.getInt(14) / 10f;
            device.minExtTemperature2 = cursor.getInt(15) / 10f;
            device.maxExtTemperature2 = cursor.getInt(16) / 10f;
            device.minPressure = cursor.getInt(17) / 10f;
            device.maxPressure = cursor.getInt(18) / 10f;
            device.alarmBin1Time = cursor.getInt(19);
            device.alarmBin2Time = cursor.getInt(20);
            result.add(device);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Calls createRecordTable with consecutive table indexes for the inputs present. For example,
     * subType 3 with temperature and pressure gives (0, type 1), (1, type 4), (2, type 7) and (3,
     * type 8). Type 3 always gets the two binary tables, and any subType other than 0 to 3 gets
     * none.
     */
    public final void createTables(InputConfig device) {
        if (device.subType == 0) {
            createRecordTable(device, 0, 1);
        } else if (device.subType == 1) {
            createRecordTable(device, 0, 1);
            createRecordTable(device, 1, 3);
        } else if (device.subType == 2) {
            if (device.hasExtTemperature1()) {
                createRecordTable(device, 0, 5);
            }
            if (device.hasExtTemperature2()) {
                createRecordTable(device, 1, 6);
            }
        } else if (device.subType == 3) {
            int position = 0;
            if (device.hasTemperature()) {
                createRecordTable(device, position, 1);
                position++;
            }
            if (device.hasHumidity()) {
                createRecordTable(device, position, 3);
                position++;
            }
            if (device.hasPressure()) {
                createRecordTable(device, position, 4);
                position++;
            }
            if (device.hasExtTemperature1()) {
                createRecordTable(device, position, 5);
                position++;
            }
            if (device.hasExtTemperature2()) {
                createRecordTable(device, position, 6);
                position++;
            }
            createRecordTable(device, position, 7);
            position++;
            createRecordTable(device, position, 8);
        }
    }

    /**
     * Same as getAllDevices, except that the type list is the caller's and removed sensors are
     * included.
     */
    public ArrayList<InputConfig> getDevicesByTypes(String[] types) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + deviceColumns + " FROM device WHERE typeName IN " + buildInList(types) + " GROUP BY deviceId ORDER BY id",
                new String[]{});
        cursor.moveToFirst();
        ArrayList result = new ArrayList();
        while (!cursor.isAfterLast()) {
            result.add(readDevice(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public final void createRecordTable(InputConfig device, int tableIndex, int reportType) {
        if (device.nameHasId()) {
            return;
        }
        SQLiteDatabase database = getWritableDatabase();

        // The table is named in the same "<name>_<type>" form as buildTableName, with quotes
        // doubled. Its timestamp key is what lets insertRecord replace existing rows, and IF NOT
        // EXISTS makes a repeated call harmless.
        database.execSQL(String.format(Locale.US,
                "CREATE TABLE IF NOT EXISTS '%s_%d' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, 'isAltTemp' integer DEFAULT 0, 'battery' integer DEFAULT 0, PRIMARY KEY (timestamp));",
                device.deviceName.replace("'", "''"), reportType));

        ContentValues reportValues = new ContentValues();
        reportValues.put("name", device.deviceName);
        reportValues.put("input", tableIndex);
        reportValues.put("deviceId", device.sensorId);
        reportValues.put("inputType", reportType);
        // inputPosition is always 0, so the report key (name, inputType, inputPosition) allows one
        // row per name and input type.
        reportValues.put("inputPosition", 0);
        reportValues.put("deviceType", device.subType);
        reportValues.put("alarmTemperatureLow1", device.minTemperature * 10);
        reportValues.put("alarmTemperatureHigh1", device.maxTemperature * 10);
        reportValues.put("alarmTemperatureLow2", device.minExtTemperature1 * 10);
        reportValues.put("alarmTemperatureHigh2", device.maxExtTemperature1 * 10);
        reportValues.put("alarmTemperatureLow3", device.minExtTemperature2 * 10);
        reportValues.put("alarmTemperatureHigh3", device.maxExtTemperature2 * 10);
        reportValues.put("alarmHumidityLow", device.minHumidity * 10);
        reportValues.put("alarmHumidityHigh", device.maxHumidity * 10);
        reportValues.put("alarmPressureLow", device.minPressure * 10);
        reportValues.put("alarmPressureHigh", device.maxPressure * 10);
        reportValues.put("alarmBin1Time", (float) device.alarmBin1Time);
        reportValues.put("alarmBin2Time", (float) device.alarmBin2Time);
        reportValues.put("tableName", buildTableName(device.sensorId, device.deviceName, reportType));
        reportValues.put("deviceTypeName", device.modelName);

        // The report row is written with replace, which removes the old row and inserts a new one.
        // Copying the existing id and configId keeps them, where a plain replace would reset
        // configId to its default of 0.
        int existingReportId = findReportId(device.deviceName, reportType);
        if (existingReportId > 0) {
            int configId = getConfigId(existingReportId);
            reportValues.put("id", existingReportId);
            reportValues.put("configId", configId);
        } else {
            SharedPreferences prefs = context.getSharedPreferences(SettingsManager.getPrefsName(), Context.MODE_PRIVATE);

            // A new id is the highest existing id plus 1. If the table is empty, the last id saved
            // in preferences is used instead, so ids keep rising after every report has been
            // deleted; for example, an empty table with a stored 41 gives 42, which is saved back.
            int newReportId = findLastReportId();
            if (newReportId == 0) {
                newReportId = prefs.getInt("reportId", 0);
            }
            newReportId++;
            reportValues.put("id", newReportId);

            MainActivity.requestLogIdStatic(context);
            MainActivity.requestLogVersionStatic(context);
            MainActivity.requestConfigIdStatic(context);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("reportId", newReportId);
            editor.apply();
        }

        database.replace("report", null, reportValues);
    }

    /**
     * Returns the oldest visible timestamp, or 0 for an empty table.
     */
    public int getFirstTimestamp(String deviceName, int deviceId, int inputType) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor c = database.rawQuery("SELECT timestamp FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " WHERE hide = 0 ORDER BY timestamp ASC LIMIT 1", null);
        c.moveToFirst();
        int min = 0;
        while (!c.isAfterLast()) {
            min = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return min;
    }

    /**
     * First pass: when another live device has exactly this name, and the name contains no "null",
     * appendIdToName is called. Second pass: other live devices with the same base name are
     * counted, and a name that has an id but no remaining rival is set back to its base name. Both
     * passes change only the object; callers save it.
     */
    public final void resolveNames(InputConfig device) {
        ArrayList devices = getAllDevices();
        boolean shouldAppendId = false;
        for (Object o : devices) {
            InputConfig d = (InputConfig) o;
            if (!d.removed && d.sensorId != device.sensorId && !device.deviceName.contains("null") && TextUtils.equals(d.deviceName, device.deviceName)) {
                shouldAppendId = true;
                break;
            }
        }
        if (shouldAppendId) {
            device.appendIdToName();
        }

        devices = getAllDevices();
        int instances = 0;
        for (Object o : devices) {
            InputConfig d = (InputConfig) o;
            if (!d.removed && d.sensorId != device.sensorId && TextUtils.equals(d.getBaseName(), device.getBaseName())) {
                instances++;
            }
        }

        if (device.nameHasId() && instances == 0) {
            device.deviceName = device.getBaseName();
        }
    }

    /**
     * An aggregate always returns one row, and when nothing matches its NULL reads as 0.
     */
    public int getMinTimestamp(String tableName, int startTimestamp) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor c = database.rawQuery("SELECT min(timestamp) FROM " + quoteIdentifier(tableName) + " WHERE hide = 0 AND timestamp >= ?", new String[]{String.valueOf(startTimestamp)});
        c.moveToFirst();
        int min = 0;
        while (!c.isAfterLast()) {
            min = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return min;
    }

    /**
     * Fresh files get only the device and report tables. The track queries below then hit their
     * SQLiteException branches.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The device key (deviceId, deviceType) is what saveDevice's insert-or-ignore depends on.
        database.execSQL("CREATE TABLE 'device' ('name' text ,'deviceId' integer, 'deviceType' integer, 'alarmTemperatureLow1' integer, 'alarmTemperatureHigh1' integer, 'alarmTemperatureLow2' integer, 'alarmTemperatureHigh2' integer, 'alarmTemperatureLow3' integer, 'alarmTemperatureHigh3' integer, 'alarmTemperatureLow4' integer, 'alarmTemperatureHigh4' integer, 'alarmHumidityLow' integer, 'alarmHumidityHigh' integer, 'alarmDoor1' integer, 'alarmDoor2' integer, 'typeName' text, 'id' integer, 'removed' integer DEFAULT 0, 'ipAddress' text, 'inputConfigs' integer, 'inputTypes' integer, 'resultFlags' integer, 'alarmPressureLow' integer, 'alarmPressureHigh' integer, 'alarmBin1Time' integer, 'alarmBin2Time' integer, PRIMARY KEY (deviceId,deviceType));");
        database.execSQL("CREATE TABLE 'report' ('name' text, 'input' integer, 'deviceId' integer, 'inputType' integer, 'inputPosition' integer, 'deviceType' integer, 'id' integer, 'tableName' text, 'alarmTemperatureLow1' integer, 'alarmTemperatureHigh1' integer, 'alarmTemperatureLow2' integer, 'alarmTemperatureHigh2' integer, 'alarmTemperatureLow3' integer, 'alarmTemperatureHigh3' integer, 'alarmTemperatureLow4' integer, 'alarmTemperatureHigh4' integer, 'alarmHumidityLow' integer, 'alarmHumidityHigh' integer, 'alarmDoor1' integer, 'alarmDoor2' integer, 'configId' integer DEFAULT 0, 'deviceTypeName' text, 'alarmPressureLow' integer, 'alarmPressureHigh' integer, 'alarmBin1Time' integer, 'alarmBin2Time' integer, PRIMARY KEY (name, inputType, inputPosition));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each step is a separate if, so a file of any older version runs every later step in
        // order; a version-2 file, for example, runs them all.
        if (oldVersion < 3) {
            database.execSQL("ALTER TABLE 'device' ADD 'removed' integer DEFAULT 0;");
        }
        if (oldVersion < 5) {
            database.execSQL("ALTER TABLE 'report' ADD 'alarmDoor' integer DEFAULT 0;");
        }
        if (oldVersion < 6) {
            database.execSQL("ALTER TABLE 'report' ADD 'deviceTypeName' text;");
        }
        if (oldVersion < 7) {
            database.execSQL("ALTER TABLE 'device' ADD 'ipAddress' text;");
        }
        if (oldVersion < 8) {
            database.execSQL("CREATE TABLE 'gpsTrack' ('trackId' integer, 'lat' real, 'lng' real, 'timestamp' integer, PRIMARY KEY (timestamp, trackId));");
        }
        if (oldVersion < 9) {
            database.execSQL("ALTER TABLE 'track' ADD 'gpsDistance' integer DEFAULT 0;");
        }
        if (oldVersion < 10) {
            database.execSQL("ALTER TABLE 'device' ADD 'deviceTypeName' text;");
        }
        if (oldVersion < 11) {
            database.execSQL("ALTER TABLE 'device' ADD 'temperature' float;");
            database.execSQL("ALTER TABLE 'device' ADD 'humidity' float;");
        }
        if (oldVersion < 12) {
            // Version 12 adds the isAltTemp and battery columns to every table whose name contains
            // "_1" or "_3".
            Cursor c = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String name = c.getString(0);
                    if (name.contains("_1") || name.contains("_3")) {
                        database.execSQL("ALTER TABLE " + quoteIdentifier(name) + " ADD 'isAltTemp' integer DEFAULT 0;");
                        database.execSQL("ALTER TABLE " + quoteIdentifier(name) + " ADD 'battery' integer DEFAULT 0;");
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
        if (oldVersion < 13) {
            database.execSQL("ALTER TABLE 'device' ADD 'inputTypes' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'device' ADD 'resultFlags' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'inputTypes' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'resultFlags' integer DEFAULT 0;");
        }
        if (oldVersion < 14) {
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmLowExt1' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmHighExt1' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmLowExt2' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'tempAlarmHighExt2' integer DEFAULT 0;");
        }
        if (oldVersion < 15) {
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'pressureAlarmLow' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'pressureAlarmHigh' integer DEFAULT 0;");
        }
        if (oldVersion < 16) {
            database.execSQL("ALTER TABLE 'device' ADD 'alarmPressureLow' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'device' ADD 'alarmPressureHigh' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'report' ADD 'alarmPressureLow' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'report' ADD 'alarmPressureHigh' integer DEFAULT 0;");
        }
        if (oldVersion < 17) {
            database.execSQL("ALTER TABLE 'device' ADD 'alarmBin1Time' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'device' ADD 'alarmBin2Time' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'alarmBin1Time' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'trackDevice' ADD 'alarmBin2Time' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'report' ADD 'alarmBin1Time' integer DEFAULT 0;");
            database.execSQL("ALTER TABLE 'report' ADD 'alarmBin2Time' integer DEFAULT 0;");
        }
        // Order matters: tables are renamed before "_0" leftovers are dropped, and the device and
        // report names are cleaned after that. The track tables are dropped last.
        if (oldVersion < 18) {
            renameTables(database);
            dropOldTables(database);

            cleanTableNames(database, "device");
            cleanTableNames(database, "report");

            database.execSQL("DROP TABLE 'trackDevice';");
            database.execSQL("DROP TABLE 'track';");
            database.execSQL("DROP TABLE 'gpsTrack';");
        }
    }

    /**
     * Runs only when the given device's name has no id suffix. The first other live device with a
     * suffixed name of the same base gets the base name back; only one device is changed, because
     * the loop stops there.
     */
    public final void renameRemovedDuplicate(InputConfig device) {
        if (!device.nameHasId()) {
            ArrayList devices = getAllDevices();
            for (Object o : devices) {
                InputConfig d = (InputConfig) o;
                if (!d.removed && d.sensorId != device.sensorId && d.nameHasId() && TextUtils.equals(d.getBaseName(), device.getBaseName())) {
                    d.deviceName = d.getBaseName();
                    updateDevice(d);
                    break;
                }
            }
        }
    }

    /**
     * Columns are read by position as trackId, lat, lng, timestamp. Seconds become milliseconds
     * with a long multiply, because 3,000,000 s × 1000 would already overflow an int.
     */
    public ArrayList<Location> getGpsLocations(int startTime, int endTime) {
        ArrayList locations = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        try {
            c = db.rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? AND timestamp <= ?", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        } catch (SQLiteException e) {
            // Dropped at version 18, as getReportsByTrack says.
            return locations;
        }
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Location loc = new Location("GPS");
            loc.setLatitude(c.getDouble(1));
            loc.setLongitude(c.getDouble(2));
            loc.setTime(c.getInt(3) * 1000L);
            locations.add(loc);
            c.moveToNext();
        }
        c.close();
        return locations;
    }

    /**
     * Returns up to maxCount visible rows, newest first. Any failure returns the rows read so far,
     * which may be none.
     */
    public ArrayList getLatestRecords(String deviceName, int deviceId, int inputType, int maxCount) {
        ArrayList result = new ArrayList();
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.rawQuery(
                    "SELECT timestamp, value, step, isAltTemp, battery FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " WHERE hide = 0 GROUP BY timestamp ORDER BY timestamp DESC LIMIT ?",
                    new String[]{String.valueOf(maxCount)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(readRecord(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Builds a quoted SQL list with quotes doubled, so {"A", "B'C"} becomes ('A','B''C'). It needs
     * at least one item: with none there is no comma, and substring(0, -1) throws.
     */
    public final String buildInList(String[] items) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (String item : items) {
            builder.append("'").append(item.replace("'", "''")).append("'").append(",");
        }
        String result = builder.toString();
        return result.substring(0, result.lastIndexOf(",")) + ")";
    }

    /**
     * Rows come newest first and the loop keeps the last one read, so the result is the report
     * with the smallest id at or above reportId. For example, with ids 5, 7 and 9 and reportId 6,
     * the result is 7. Returns null when none qualifies.
     */
    public DeviceReport getLatestReportFrom(int reportId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + reportColumns + " FROM report WHERE id >= ? ORDER BY id DESC", new String[]{String.valueOf(reportId)});
        cursor.moveToFirst();
        DeviceReport result = null;
        while (!cursor.isAfterLast()) {
            result = readReport(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the newest visible timestamp, or 0 for an empty table. A missing table throws, since
     * nothing is caught here.
     */
    public int getLastTimestamp(String deviceName, int deviceId, int inputType) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor c = database.rawQuery("SELECT timestamp FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " WHERE hide = 0 ORDER BY timestamp DESC LIMIT 1", null);
        c.moveToFirst();
        int max = 0;
        while (!c.isAfterLast()) {
            max = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return max;
    }

    /**
     * As with getMinTimestamp, a range with no rows gives 0.
     */
    public int getMaxTimestamp(String tableName, int endTimestamp) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor c = database.rawQuery("SELECT max(timestamp) FROM " + quoteIdentifier(tableName) + " WHERE hide = 0 AND timestamp <= ?", new String[]{String.valueOf(endTimestamp)});
        c.moveToFirst();
        int max = 0;
        while (!c.isAfterLast()) {
            max = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return max;
    }

    /**
     * Hidden rows are deleted too. A table that fails, such as a missing one, is logged and
     * skipped, and the sweep goes on.
     */
    public void deleteOldRecords(int timestamp) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            // Record tables are found through report.tableName, and rows strictly older than the
            // given time are deleted.
            Cursor cursor = database.rawQuery("SELECT tableName FROM report", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    database.delete(quoteIdentifier(cursor.getString(0)), "timestamp < ?", new String[]{String.valueOf(timestamp)});
                } catch (Exception e) {
                    Logger.log(e.toString());
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the track with the highest id, or null.
     */
    public FileReport getLastTrack() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery("SELECT * FROM track ORDER BY id DESC limit 1", new String[]{});
        } catch (SQLiteException e) {
            // Dropped at version 18, as getReportsByTrack says.
            return null;
        }
        cursor.moveToFirst();
        FileReport result = null;
        while (!cursor.isAfterLast()) {
            result = readTrack(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the highest stored value in range, in units. Float.MAX_VALUE means no rows, the same
     * sentinel getMinValue and getAverage use.
     */
    public float getMaxValue(String deviceName, int deviceId, int inputType, int startTimestamp, int endTimestamp) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT value FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1",
                new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)});
        cursor.moveToFirst();
        float result = Float.MAX_VALUE;
        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0) / 10f;
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Removes every row of the sensor but leaves its record tables and report rows in place. The
     * cache is set to not removed, which matches what isDeviceRemoved gives for a sensor with no
     * row.
     */
    public void deleteDevice(InputConfig device) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("device", "deviceId = ?", new String[]{String.valueOf(device.sensorId)});
        removedFlags.append(device.sensorId, false);
        renameRemovedDuplicate(device);
    }

    /**
     * Returns the lowest stored value in range, in units, with Float.MAX_VALUE when there are no
     * rows.
     */
    public float getMinValue(String deviceName, int deviceId, int inputType, int startTimestamp, int endTimestamp) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT value FROM " + quoteIdentifier(buildTableName(deviceId, deviceName, inputType)) + " WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1",
                new String[]{String.valueOf(startTimestamp), String.valueOf(endTimestamp)});
        cursor.moveToFirst();
        float result = Float.MAX_VALUE;
        while (!cursor.isAfterLast()) {
            result = cursor.getInt(0) / 10f;
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    public void deleteReport(String deviceName) {
        latestTimestamps.remove(deviceName);
        SQLiteDatabase database = getWritableDatabase();
        // Tries to drop "<name>_0" through "<name>_9", which covers input types 1 to 8. Tables
        // that do not exist throw, and those failures are ignored.
        for (int i = 0; i < 10; i++) {
            try {
                database.execSQL("DROP TABLE " + quoteIdentifier(deviceName + "_" + i));
            } catch (Exception ignored) {
            }
        }
        database.delete("report", "name = ?", new String[]{deviceName});
        MainActivity.requestConfigIdStatic(context);
    }

    /**
     * Returns null when no report has that id.
     */
    public DeviceReport getReportById(int reportId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT " + reportColumns + " FROM report WHERE id = ?", new String[]{String.valueOf(reportId)});
        cursor.moveToFirst();
        DeviceReport result = null;
        while (!cursor.isAfterLast()) {
            result = readReport(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }
}
