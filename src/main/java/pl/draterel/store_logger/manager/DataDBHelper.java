/*
 * Stores logger devices, the report row for each device input, recorded tracks with their GPS
 * points, and measurement samples in one SQLite database. Each input's samples go in their own
 * table, named from the device name, input type and position, for example Fridge_1_0. addDevice
 * registers a device through addReport, which creates the sample tables and report rows; addData
 * and insertData later fill those tables, and the getData, min/max/avg and timestamp queries read
 * them back. Alarm thresholds and sample values are stored as integers scaled by ten and divided
 * by ten when read. Static caches of last sample times and removed flags are shared by all
 * instances, and track numbering survives database recreation through an id kept in shared
 * preferences.
 */
package pl.draterel.store_logger.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.common.Config;
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;
import pl.draterel.store_logger.model.LBReport;
import pl.draterel.store_logger.model.LBSimpleData;
import pl.draterel.store_logger.model.LBTrack;

/**
 * As an SQLiteOpenHelper, it builds the schema in onCreate, migrates it in onUpgrade and patches
 * it in onOpen. Every query method opens the database lazily through getReadableDatabase or
 * getWritableDatabase, so the first call on a fresh install runs onCreate.
 */
public class DataDBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "data.sqlite";
    /**
     * Template for one sample table per input, filled by String.format with the escaped device
     * name, input type and position. timestamp is the primary key, so a table holds at most one
     * sample per timestamp. hide defaults to 0, and every read filters on hide = 0.
     */
    private static final String SQL_CREATE_ENTRIES_DATA = "CREATE TABLE IF NOT EXISTS "
            + "'%s_%d_%d'" + " ("
            + "'timestamp' integer, "
            + "'deviceId' integer, "
            + "'value' integer, "
            + "'step' integer, "
            + "'hide' integer DEFAULT 0, "
            + "PRIMARY KEY (timestamp)"
            + ");";
    /**
     * Devices are keyed by name, not deviceId, so giving a deviceId a new name needs the old row
     * deleted first (see addDevice and updateDeviceConfig). The id column holds the report id
     * returned by addReport, and removed is the flag mirrored in devicesDeleted.
     */
    private static final String SQL_CREATE_ENTRIES_DEVICE = "CREATE TABLE "
            + "'device'" + " ("
            + "'name' text PRIMARY KEY, "
            + "'deviceId' integer, "
            + "'deviceType' integer, "
            + "'alarmTemperatureLow1' integer, "
            + "'alarmTemperatureHigh1' integer, "
            + "'alarmTemperatureLow2' integer, "
            + "'alarmTemperatureHigh2' integer, "
            + "'alarmTemperatureLow3' integer, "
            + "'alarmTemperatureHigh3' integer, "
            + "'alarmTemperatureLow4' integer, "
            + "'alarmTemperatureHigh4' integer, "
            + "'alarmHumidityLow' integer, "
            + "'alarmHumidityHigh' integer, "
            + "'alarmDoor1' integer, "
            + "'alarmDoor2' integer, "
            + "'typeName' text, "
            + "'id' integer, "
            + "'removed' integer DEFAULT 0, "
            + "'ipAddress' text, "
            + "'inputConfigs' integer "
            + ");";
    /**
     * One row per device input. addReport replaces on the key (name, inputType, inputPosition) and
     * getReportId looks it up. tableName holds the unescaped sample table name that
     * deleteDataOlderThen walks.
     */
    private static final String SQL_CREATE_REPORT = "CREATE TABLE "
            + "'report'" + " ("
            + "'name' text, "
            + "'input' integer, "
            + "'deviceId' integer, "
            + "'inputType' integer, "
            + "'inputPosition' integer, "
            + "'deviceType' integer, "
            + "'id' integer, "
            + "'tableName' text, "
            + "'alarmTemperatureLow1' integer, "
            + "'alarmTemperatureHigh1' integer, "
            + "'alarmTemperatureLow2' integer, "
            + "'alarmTemperatureHigh2' integer, "
            + "'alarmTemperatureLow3' integer, "
            + "'alarmTemperatureHigh3' integer, "
            + "'alarmTemperatureLow4' integer, "
            + "'alarmTemperatureHigh4' integer, "
            + "'alarmHumidityLow' integer, "
            + "'alarmHumidityHigh' integer, "
            + "'alarmDoor1' integer, "
            + "'alarmDoor2' integer, "
            + "'configId' integer DEFAULT 0, "
            + "'deviceTypeName' text, "
            + "PRIMARY KEY (name, inputType, inputPosition)"
            + ");";
    /**
     * AUTOINCREMENT makes SQLite keep the highest id in SQLITE_SEQUENCE, which onCreate seeds so
     * new ids continue after the saved last track id. getTrack(Cursor) reads these columns by
     * position, so their order matters.
     */
    private static final String SQL_CREATE_ENTRIES_TRACK = "CREATE TABLE "
            + "'track'" + " ("
            + "'id' integer PRIMARY KEY AUTOINCREMENT, "
            + "'userCarId' text, "
            + "'userTrackId' text, "
            + "'timestampStart' integer, "
            + "'timestamp' integer, "
            + "'timestampEnd' integer, "
            + "'gpsDistance' integer"
            + ")";
    /**
     * Per-track copy of a device's first temperature alarms and humidity alarms. The key lets
     * addDeviceToTrack overwrite a device's row within one track while keeping separate rows for
     * other tracks.
     */
    private static final String SQL_CREATE_ENTRIES_TRACK_DEVICE = "CREATE TABLE "
            + "'trackDevice'" + " ("
            + "'trackId' integer, "
            + "'deviceId' integer, "
            + "'name' text, "
            + "'tempAlarmLow' integer, "
            + "'tempAlarmHigh' integer, "
            + "'humAlarmLow' integer, "
            + "'humAlarmHigh' integer, "
            + "'deviceType2' integer, "
            + "PRIMARY KEY (trackId, deviceId)"
            + ")";
    /**
     * GPS points keyed by timestamp and trackId. getLimitedGPSTrack and getGPSTrack read lat, lng
     * and timestamp at column positions 1 to 3.
     */
    private static final String SQL_CREATE_ENTRIES_TRACK_GPS = "CREATE TABLE "
            + "'gpsTrack'" + " ("
            + "'trackId' integer, "
            + "'lat' real, "
            + "'lng' real, "
            + "'timestamp' integer, "
            + "PRIMARY KEY (timestamp, trackId)"
            + ");";
    /**
     * Column additions that onUpgrade applies according to the old version, except the
     * inputConfigs one, which onOpen attempts on every open.
     */
    private static final String SQL_CREATE_NEW_FIELD_DEVICE = "ALTER TABLE "
            + "'device'" + " ADD "
            + "'removed' integer DEFAULT 0;";
    private static final String SQL_CREATE_NEW_FIELD_REPORT = "ALTER TABLE "
            + "'report'" + " ADD "
            + "'alarmDoor' integer DEFAULT 0;";
    private static final String SQL_CREATE_NEW_FIELD_REPORT2 = "ALTER TABLE "
            + "'report'" + " ADD "
            + "'deviceTypeName' text;";
    private static final String SQL_CREATE_NEW_FIELD_DEVICE2 = "ALTER TABLE "
            + "'device'" + " ADD "
            + "'ipAddress' text;";
    private static final String SQL_CREATE_NEW_FIELD_TRACK1 = "ALTER TABLE "
            + "'track'" + " ADD "
            + "'gpsDistance' integer DEFAULT 0;";
    private static final String SQL_CREATE_NEW_FIELD_DEVICE3 = "ALTER TABLE "
            + "'device'" + " ADD "
            + "'inputConfigs' integer;";
    /**
     * Highest sample timestamp per device name, raised by insertData. deleteReport drops the entry
     * when a device's reports are removed.
     */
    static HashMap<String, Integer> devicesTimestamps = new HashMap<>();
    /**
     * Last stored timestamp per device number and table type, keyed as number + 10000000 * type.
     * insertData uses it to drop live samples closer together than the save interval.
     */
    public static SparseIntArray lastTimestampBLE = new SparseIntArray();
    /**
     * Removed flags by deviceId, written by setDeviceAsRemoved, setDeviceAsNotRemoved,
     * deleteDevice and updateDevice, and consulted by isDeviceDeleted before it queries the table.
     */
    private static SparseBooleanArray devicesDeleted = new SparseBooleanArray();
    /**
     * parseReport reads this column list by index, from id at 0 to deviceTypeName at 20. Adding or
     * moving a column here means changing the indexes there too. inputPosition is not selected.
     */
    private final String reportsFields =
            "report.id, report.name, report.input, report.deviceId, " +
                    "report.inputType, report.deviceType, report.tableName, " +
                    "alarmTemperatureLow1, alarmTemperatureHigh1, " +
                    "alarmTemperatureLow2, alarmTemperatureHigh2, " +
                    "alarmTemperatureLow3, alarmTemperatureHigh3, " +
                    "alarmTemperatureLow4, alarmTemperatureHigh4," +
                    "alarmHumidityLow, alarmHumidityHigh, " +
                    "alarmDoor1, alarmDoor2, configId, deviceTypeName ";
    /**
     * Needed for shared preferences and the MainActivity counters. close sets it to null, so
     * addReport, addDevice and the public addTrack must not run after close.
     */
    private Context context;

    /**
     * The fixed name and version let SQLiteOpenHelper choose between onCreate and onUpgrade on
     * first open by comparing the version with the one stored in the file.
     */
    public DataDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Doubles single quotes so a name can sit inside a single-quoted SQL identifier; for example,
     * Bob's becomes Bob''s. null passes through unchanged. Every dynamic table name in this class
     * goes through here.
     */
    private static String escapeName(String name) {
        return name == null ? null : name.replace("'", "''");
    }

    @Override
    public synchronized void close() {
        // The helper closes first and then drops the context. Preference-based methods called
        // afterwards would reach a null context.
        super.close();
        context = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Sample tables are not created here. They appear later, one per input, through addReport.
        db.execSQL(SQL_CREATE_ENTRIES_DEVICE);
        db.execSQL(SQL_CREATE_REPORT);
        db.execSQL(SQL_CREATE_ENTRIES_TRACK);
        db.execSQL(SQL_CREATE_ENTRIES_TRACK_DEVICE);
        db.execSQL(SQL_CREATE_ENTRIES_TRACK_GPS);

        // Insert and remove a dummy track so that SQLITE_SEQUENCE has a row for 'track'
        int lastTrackId = loadLastTrackId();
        // The private addTrack uses the database being created, because calling
        // getWritableDatabase inside onCreate is rejected as recursive. It also does not save the
        // id to preferences, so the last id read above stays stored.
        LBTrack track = addTrack(db, "1", "1", 0);
        deleteTrack(db, track);

        // Sets the sequence to the saved last id, so the next track gets that id plus one: saved
        // 41 gives track 42. With nothing saved the sequence is 0 and ids start at 1.
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = " + lastTrackId + " WHERE name = 'track';");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so an old database runs every later step in
        // order. A version 4 database, for example, runs the steps for versions 5 through 9 but
        // not the one for 3.
        if (oldVersion < 3) {
            db.execSQL(SQL_CREATE_NEW_FIELD_DEVICE);
        }
        if (oldVersion < 5) {
            db.execSQL(SQL_CREATE_NEW_FIELD_REPORT);
        }
        if (oldVersion < 6) {
            db.execSQL(SQL_CREATE_NEW_FIELD_REPORT2);
        }
        if (oldVersion < 7) {
            db.execSQL(SQL_CREATE_NEW_FIELD_DEVICE2);
        }

        // gpsTrack did not exist before version 8, so it is created here rather than altered.
        if (oldVersion < 8) {
            db.execSQL(SQL_CREATE_ENTRIES_TRACK_GPS);
        }
        if (oldVersion < 9) {
            db.execSQL(SQL_CREATE_NEW_FIELD_TRACK1);
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // No upgrade step adds inputConfigs; databases created with it in the CREATE statement
        // already have the column.
        try {
            // On a database that already has the column, SQLite rejects the duplicate column and
            // the exception is swallowed. This runs on every open, not only after an upgrade.
            db.execSQL(SQL_CREATE_NEW_FIELD_DEVICE3);
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts samples with timestamps between the two bounds, inclusive, in the table named <id>_1.
     * A missing table, or any other error, returns 0 instead of throwing.
     */
    public int getDataSize(int id, int timestampFrom, int timestampTo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT count(*)" +
                    " FROM " + "'" + id + "_1'" +
                    " WHERE timestamp >= ? AND timestamp <= ?";
            Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});
            c.moveToFirst();
            int count = 0;
            // count(*) always yields exactly one row, so the loop assigns once.
            while (!c.isAfterLast()) {
                count = c.getInt(0);
                c.moveToNext();
            }
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Counts every row of the name_inputType_input table. The argument order differs from the name
     * order: ("A", 2, 1) reads table A_1_2. Errors return 0.
     */
    public int getDataSize(String name, int input, int inputType) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT count(*)" +
                    " FROM " + "'" + escapeName(name + "_" + inputType + "_" + input) + "'";
            Cursor c = db.rawQuery(selectQuery, null);
            c.moveToFirst();
            int count = 0;
            while (!c.isAfterLast()) {
                count = c.getInt(0);
                c.moveToNext();
            }
            c.close();
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the id saved by the public addTrack, or 0 when none has been saved. onCreate uses it
     * to resume numbering.
     */
    private int loadLastTrackId() {
        SharedPreferences preferences = context.getSharedPreferences(SettingManager.getSettingsName(), Context.MODE_MULTI_PROCESS);
        int id = preferences.getInt(Config.LAST_TRACK_ID, 0);
        MMLogManager.writeLog("[TRACK ID] load " + id);
        return id;
    }

    private void saveLastTrackId(int id) {
        MMLogManager.writeLog("[TRACK ID] save " + id);
        SharedPreferences preferences = context.getSharedPreferences(SettingManager.getSettingsName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Config.LAST_TRACK_ID, id);
        // commit writes synchronously, so the id is stored before the new track is returned to the
        // caller.
        editor.commit();
    }

    /**
     * Maps a SELECT * row of track by column position. configId becomes 1 while the track is
     * unfinished, meaning its end still equals its start as set on insert. It becomes 0 once
     * finishTrack or closeOldTracks moves the end.
     */
    private LBTrack getTrack(Cursor cursor) {
        LBTrack track = new LBTrack();
        track.id = cursor.getInt(0);
        track.userCarId = cursor.getString(1);
        track.userTrackId = cursor.getString(2);
        track.timestampStart = cursor.getInt(3);
        track.timestamp = cursor.getInt(4);
        track.timestampEnd = cursor.getInt(5);
        track.gpsDistance = cursor.getInt(6);
        track.configId = track.timestampStart == track.timestampEnd ? 1 : 0;
        return track;
    }

    /**
     * Variant that works on a supplied database, for use inside onCreate. ROWID equals the
     * AUTOINCREMENT id, so DESC LIMIT 1 returns the newest track, or null on an empty table.
     */
    private LBTrack getLastTrack(SQLiteDatabase db) {
        String selectQuery = "SELECT * FROM track ORDER BY ROWID DESC limit 1";
        Cursor c = db.rawQuery(selectQuery, new String[]{});
        c.moveToFirst();
        LBTrack track = null;
        while (!c.isAfterLast()) {
            track = getTrack(c);
            c.moveToNext();
        }
        c.close();
        return track;
    }

    /**
     * Same query as the private variant, but it opens its own readable database. The public
     * addTrack uses it to read back the row it just inserted.
     */
    public LBTrack getLastTrack() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM track ORDER BY ROWID DESC limit 1";
        Cursor c = db.rawQuery(selectQuery, new String[]{});
        c.moveToFirst();
        LBTrack track = null;
        while (!c.isAfterLast()) {
            track = getTrack(c);
            c.moveToNext();
        }
        c.close();
        return track;
    }

    /**
     * Returns the track with that id, or null when no row matches.
     */
    public LBTrack getTrack(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM track WHERE id = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(trackId)});
        c.moveToFirst();
        LBTrack track = null;
        while (!c.isAfterLast()) {
            track = getTrack(c);
            c.moveToNext();
        }
        c.close();
        return track;
    }

    /**
     * Inserts with the start, current and end timestamps all equal, which marks the track
     * unfinished, and returns the inserted row through the private getLastTrack.
     */
    private LBTrack addTrack(SQLiteDatabase db, String userCarId, String userTrackId, int timestamp) {
        ContentValues values = new ContentValues();
        values.put("userCarId", userCarId);
        values.put("userTrackId", userTrackId);
        values.put("timestampStart", timestamp);
        values.put("timestamp", timestamp);
        values.put("timestampEnd", timestamp);
        values.put("gpsDistance", 0);

        db.insert("track", null, values);

        return getLastTrack(db);
    }

    /**
     * Unlike the onCreate variant, this one persists the new id, so a recreated database continues
     * numbering after it.
     */
    LBTrack addTrack(String userCarId, String userTrackId, int timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userCarId", userCarId);
        values.put("userTrackId", userTrackId);
        values.put("timestampStart", timestamp);
        values.put("timestamp", timestamp);
        values.put("timestampEnd", timestamp);
        values.put("gpsDistance", 0);

        db.insert("track", null, values);

        // The track is read back by highest ROWID rather than from insert's return value, and its
        // id is then saved and logged.
        LBTrack lastTrack = getLastTrack();
        saveLastTrackId(lastTrack.id);
        MMLogManager.writeLog("[TRACK ID] created " + lastTrack.id);
        return lastTrack;
    }

    /**
     * Changes the current timestamp and GPS distance but not timestampEnd, so the track still
     * counts as unfinished.
     */
    void updateTrack(int trackId, int timestamp, int gpsDistance) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("gpsDistance", gpsDistance);

        db.update("track", values, "id = ?", new String[]{"" + trackId});
    }

    /**
     * Only the end changes. Passing the start timestamp would leave the track counted as
     * unfinished.
     */
    void finishTrack(int trackId, int timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestampEnd", timestamp);

        db.update("track", values, "id = ?", new String[]{"" + trackId});
    }

    /**
     * Ends every track whose end still equals its start, all at the same given timestamp.
     */
    public void finishAllTrack(int timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("timestampEnd", timestamp);

        db.update("track", values, "timestampStart == timestampEnd", null);
    }

    /**
     * order is appended as-is after ORDER BY id, so it must be valid SQL in that position. null
     * gives SQLite's unordered scan.
     */
    public ArrayList<LBTrack> getTracks(String order) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        Cursor c;
        if (order != null) {
            selectQuery = "SELECT * FROM track ORDER BY id " + order;
            c = db.rawQuery(selectQuery, new String[]{});
        } else {
            selectQuery = "SELECT * FROM track";
            c = db.rawQuery(selectQuery, new String[]{});
        }
        c.moveToFirst();

        ArrayList<LBTrack> devices = new ArrayList<>();
        while (!c.isAfterLast()) {
            LBTrack track = getTrack(c);
            devices.add(track);
            c.moveToNext();
        }
        c.close();
        return devices;
    }

    /**
     * An unfinished track is one whose end still equals its start, the state addTrack leaves it
     * in.
     */
    private ArrayList<LBTrack> getNotFinishedTracks() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM track WHERE timestampStart == timestampEnd";
        Cursor c = db.rawQuery(selectQuery, new String[]{});
        c.moveToFirst();

        ArrayList<LBTrack> devices = new ArrayList<>();
        while (!c.isAfterLast()) {
            LBTrack track = getTrack(c);
            devices.add(track);
            c.moveToNext();
        }
        c.close();
        return devices;
    }

    /**
     * Deletes the track and its trackDevice rows on a supplied database. onCreate uses it to
     * remove the dummy track.
     */
    private void deleteTrack(SQLiteDatabase db, LBTrack track) {
        db.delete("track", "id = ?", new String[]{"" + track.id});
        db.delete("trackDevice", "trackId = ?", new String[]{"" + track.id});
    }

    /**
     * Same two deletes as the private variant, on the writable database. gpsTrack rows are not
     * touched.
     */
    public void deleteTrack(LBTrack track) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("track", "id = ?", new String[]{"" + track.id});
        db.delete("trackDevice", "trackId = ?", new String[]{"" + track.id});
    }

    /**
     * Finishes every open track at its last update time. When no update happened (timestamp still
     * equals start), the end becomes start + 1 so that end and start differ. Start 1000 with
     * timestamp 1000 ends at 1001; timestamp 1500 ends at 1500.
     */
    void closeOldTracks() {
        ArrayList<LBTrack> tracks = getNotFinishedTracks();
        for (LBTrack track : tracks) {
            finishTrack(track.id, track.timestampStart == track.timestamp ? track.timestamp + 1 : track.timestamp);
        }

    }

    /**
     * Keeps only the first temperature channel's alarms and the humidity alarms, scaled by ten and
     * truncated: 4.56 becomes 45. replace overwrites an existing row for the same trackId and
     * deviceId.
     */
    void addDeviceToTrack(int trackId, LBDevice device) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trackId", trackId);
        values.put("deviceId", device.deviceId);
        values.put("name", device.name);
        values.put("tempAlarmLow", (int) (device.alarmTemperatureLow[0] * 10));
        values.put("tempAlarmHigh", (int) (device.alarmTemperatureHigh[0] * 10));
        values.put("humAlarmLow", (int) (device.alarmHumidityLow * 10));
        values.put("humAlarmHigh", (int) (device.alarmHumidityHigh * 10));
        values.put("deviceType2", device.deviceType);

        db.replace("trackDevice", null, values);
    }

    /**
     * Reads trackDevice columns by position and divides the alarms by ten. typeName is set to the
     * same constant string for every row, not read from the table. Returns an empty list when the
     * track has no devices.
     */
    public ArrayList<LBDevice> getDevices(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM trackDevice WHERE trackId = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(trackId)});

        c.moveToFirst();

        ArrayList<LBDevice> devices = new ArrayList<>();
        while (!c.isAfterLast()) {
            LBDevice device = new LBDevice();

            device.trackId = c.getInt(0);
            device.deviceId = c.getInt(1);

            device.name = c.getString(2);
            device.alarmTemperatureLow[0] = c.getInt(3) / 10.f;
            device.alarmTemperatureHigh[0] = c.getInt(4) / 10.f;
            device.alarmHumidityLow = c.getInt(5) / 10.f;
            device.alarmHumidityHigh = c.getInt(6) / 10.f;
            device.deviceType = c.getInt(7);
            device.typeName = "LB-518";

            devices.add(device);
            c.moveToNext();
        }

        c.close();

        return devices;
    }

    /**
     * GROUP BY deviceId returns one row per device across all tracks. SQLite takes the remaining
     * columns from one of the grouped rows, so which track's alarms appear is not fixed.
     */
    public ArrayList<LBDevice> getDevices() {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM trackDevice GROUP BY deviceId";

        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();

        ArrayList<LBDevice> devices = new ArrayList<>();
        while (!c.isAfterLast()) {
            LBDevice device = new LBDevice();

            device.trackId = c.getInt(0);
            device.deviceId = c.getInt(1);

            device.name = c.getString(2);
            device.alarmTemperatureLow[0] = c.getInt(3) / 10.f;
            device.alarmTemperatureHigh[0] = c.getInt(4) / 10.f;
            device.alarmHumidityLow = c.getInt(5) / 10.f;
            device.alarmHumidityHigh = c.getInt(6) / 10.f;
            device.deviceType = c.getInt(7);
            device.typeName = "LB-518";

            devices.add(device);
            c.moveToNext();
        }

        c.close();

        return devices;
    }

    /**
     * Creates the sample table for one input, writes its report row and returns the report id. An
     * existing (name, type, position) row keeps its id and configId. Otherwise the new id is the
     * highest report id plus one, or, when the report table is empty, the id stored in preferences
     * plus one: empty table and stored 7 gives 8.
     */
    private int addReport(LBDevice device, int input, int type, int position) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Locale.US keeps the %d digits ASCII, so the created table name matches the names built
        // by plain concatenation elsewhere. IF NOT EXISTS makes a repeat call harmless.
        db.execSQL(String.format(Locale.US, SQL_CREATE_ENTRIES_DATA, escapeName(device.name), type, position));

        ContentValues values = new ContentValues();
        values.put("name", device.name);
        values.put("input", input);
        values.put("deviceId", device.deviceId);
        values.put("inputType", type);
        values.put("inputPosition", position);
        values.put("deviceType", device.deviceType);
        int i;
        for (i = 0; i < 4; i++) {
            // Alarms are scaled by ten and truncated toward zero: -18.55 becomes -185.
            values.put("alarmTemperatureLow" + (i + 1), (int) (device.alarmTemperatureLow[i] * 10));
            values.put("alarmTemperatureHigh" + (i + 1), (int) (device.alarmTemperatureHigh[i] * 10));
        }
        values.put("alarmHumidityLow", (int) (device.alarmHumidityLow * 10));
        values.put("alarmHumidityHigh", (int) (device.alarmHumidityHigh * 10));
        for (i = 0; i < 2; i++) {
            values.put("alarmDoor" + (i + 1), (int) (device.alarmDoor[i] * 10));
        }
        // Stored unescaped; deleteDataOlderThen escapes it before use.
        values.put("tableName", device.name + "_" + type + "_" + position);
        values.put("deviceTypeName", device.typeName);

        // getReportId returns 0 when no row exists, and ids start at 1, so > 0 means the input is
        // already known.
        int reportId = getReportId(device.name, type, position);
        if (reportId > 0) {
            int configId = getReportConfigId(reportId);
            values.put("id", reportId);
            values.put("configId", configId);
        } else {
            SharedPreferences preferences = context.getSharedPreferences(SettingManager.getSettingsName(), Context.MODE_MULTI_PROCESS);
            int lastReportId = getReportLastReportId();
            // The preferences fallback covers an empty report table, so numbering continues after
            // earlier ids instead of restarting at 1.
            if (lastReportId == 0) {
                lastReportId = preferences.getInt("reportId", 0);
            }
            reportId = lastReportId + 1;
            values.put("id", reportId);
            // A new input increments both the log id and the config id. The new id is saved, then
            // exported with the rest of the preferences.
            MainActivity.increaseLogId(context);
            MainActivity.increaseConfigId(context);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("reportId", reportId);
            editor.commit();
            SettingManager.savePreferencesToExternal(preferences);
        }

        // replace matches on the (name, inputType, inputPosition) key, so re-adding a device
        // rewrites its rows instead of duplicating them.
        db.replace("report", null, values);

        return reportId;
    }

    /**
     * Lays out inputs by type name. A typeName containing 533 gets four type-1 tables (positions 0
     * to 3) and two type-10 tables (positions 0 and 1), with inputs 0 to 5. Other devices get type
     * 1 position 0, plus type 10 for deviceType 2 or type 3 for any other nonzero deviceType. The
     * result is the last type-10 report id in the first layout and the type-1 id in the second.
     */
    private int addReport(LBDevice device) {
        int id = 0;

        if (device.typeName.contains("533")) {
            addReport(device, 0, 1, 0);
            addReport(device, 1, 1, 1);
            addReport(device, 2, 1, 2);
            addReport(device, 3, 1, 3);
            addReport(device, 4, 10, 0);
            id = addReport(device, 5, 10, 1);
        } else {
            id = addReport(device, 0, 1, 0);
            if (device.deviceType != 0) {
                addReport(device, 1, device.deviceType == 2 ? 10 : 3, 0);
            }
        }
        return id;
    }

    /**
     * Increments configId in place for one report. reportId is an int, so concatenating it cannot
     * break the statement.
     */
    void increaseReportConfig(int reportId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE report SET configId = configId + 1 WHERE id = " + reportId);
    }

    /**
     * tableName is the device name without suffix. The four type-1 tables are dropped with each
     * error ignored, so missing ones do not stop the rest. deviceTypeEx 1 drops the type-3 table
     * and 2 the type-10 tables. All report rows for that name are then deleted and the config id
     * is incremented.
     */
    public void deleteReport(String tableName, int deviceTypeEx) {
        devicesTimestamps.remove(tableName);
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < 4; i++) {
            try {
                db.execSQL("DROP TABLE '" + escapeName(tableName + "_1_" + i) + "'");
            } catch (Exception ignored) {
            }
        }
        if (deviceTypeEx == 1) {
            db.execSQL("DROP TABLE '" + escapeName(tableName + "_3_0") + "'");
        }
        if (deviceTypeEx == 2) {
            db.execSQL("DROP TABLE '" + escapeName(tableName + "_10_0") + "'");
            for (int i = 0; i < 2; i++) {
                try {
                    db.execSQL("DROP TABLE '" + escapeName(tableName + "_10_" + i) + "'");
                } catch (Exception ignored) {
                }
            }
        }
        // Matching on name alone removes the row for every input of the device at once.
        db.delete("report", "name = ?", new String[]{tableName});
        MainActivity.increaseConfigId(context);
    }

    /**
     * Reads a row selected with reportsFields by index. The four temperature pairs start at offset
     * 7 and advance by two, so the last pair lands at 13 and 14. The scaled values are divided
     * back: 215 becomes 21.5. inputPosition is not read.
     */
    private LBReport parseReport(Cursor c) {
        LBReport report = new LBReport();
        report.reportId = c.getInt(0);
        report.name = c.getString(1);
        report.input = c.getInt(2);
        report.deviceId = c.getInt(3);
        report.inputType = c.getInt(4);
        report.deviceType = c.getInt(5);
        report.tableName = c.getString(6);
        int offset = 7;
        for (int i = 0; i < 4; i++) {
            report.alarmTemperatureLow[i] = c.getInt(offset) / 10.f;
            report.alarmTemperatureHigh[i] = c.getInt(offset + 1) / 10.f;
            offset += 2;
        }
        report.alarmHumidityLow = c.getInt(15) / 10.f;
        report.alarmHumidityHigh = c.getInt(16) / 10.f;
        report.alarmDoor[0] = c.getInt(17) / 10.f;
        report.alarmDoor[1] = c.getInt(18) / 10.f;
        report.configId = c.getInt(19);
        report.deviceTypeName = c.getString(20);

        return report;
    }

    /**
     * Moves to the first row itself but leaves closing the cursor to the caller.
     */
    private ArrayList<LBReport> getReports(Cursor c) {
        ArrayList<LBReport> reports = new ArrayList<>();

        c.moveToFirst();
        while (!c.isAfterLast()) {
            LBReport report = parseReport(c);
            reports.add(report);
            c.moveToNext();
        }
        return reports;
    }

    /**
     * Builds a quoted IN list: {"A", "B'"} gives ('A','B'''). An empty array makes lastIndexOf
     * return -1 and substring throw, so callers must pass at least one type.
     */
    private String createType(String[] type) {
        StringBuilder str = new StringBuilder();

        str.append("(");
        for (String i : type) {
            str.append("'").append(escapeName(i)).append("'").append(",");
        }

        // Cuts off the trailing comma before closing the parenthesis.
        return str.toString().substring(0, str.lastIndexOf(",")) + ")";
    }

    public ArrayList<LBReport> getReports(String[] type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report WHERE deviceTypeName IN " + createType(type) + " ORDER BY id";

        Cursor c = db.rawQuery(selectQuery, new String[]{});

        ArrayList<LBReport> reports = getReports(c);

        c.close();
        return reports;
    }

    /**
     * The WHERE on trackDevice.trackId discards the unmatched rows a LEFT JOIN would keep, so only
     * reports of devices recorded in that track come back.
     */
    public ArrayList<LBReport> getReports(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report LEFT JOIN trackDevice ON report.deviceId = trackDevice.deviceId" +
                " WHERE trackDevice.trackId = ? ORDER BY id";


        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(trackId)});
        ArrayList<LBReport> reports = getReports(c);

        c.close();
        return reports;
    }

    /**
     * name is matched with LIKE, so % and _ inside it act as wildcards.
     */
    public ArrayList<LBReport> getReports(String name, String[] type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report WHERE name LIKE ? AND deviceTypeName IN " + createType(type) +
                " ORDER BY id";


        Cursor c = db.rawQuery(selectQuery, new String[]{name});
        ArrayList<LBReport> reports = getReports(c);

        c.close();
        return reports;
    }

    /**
     * GROUP BY name returns one report row per device name, with the other columns taken from one
     * of its input rows.
     */
    public ArrayList<LBReport> getAllReportsByName(String[] type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report WHERE deviceTypeName IN " + createType(type) +
                " GROUP BY name ORDER BY id";


        Cursor c = db.rawQuery(selectQuery, new String[]{});
        ArrayList<LBReport> reports = getReports(c);

        c.close();
        return reports;
    }

    /**
     * Grouping by trackDevice.deviceId gives one report per device recorded in the track.
     */
    public ArrayList<LBReport> getAllReportsByName(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report LEFT JOIN trackDevice ON report.deviceId = trackDevice.deviceId " +
                "WHERE trackDevice.trackId = ? GROUP BY trackDevice.deviceId ORDER BY id";


        Cursor c = db.rawQuery(selectQuery, new String[]{"" + trackId});
        ArrayList<LBReport> reports = getReports(c);

        c.close();
        return reports;
    }

    /**
     * Returns the report with that id, or null when none exists.
     */
    public LBReport getReport(int reportId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report WHERE id = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(reportId)});

        c.moveToFirst();

        LBReport report = null;
        while (!c.isAfterLast()) {
            report = parseReport(c);
            c.moveToNext();
        }
        c.close();
        return report;
    }

    /**
     * A name has one row per input. The loop keeps the last row the cursor returns, or null when
     * there are none.
     */
    public LBReport getReport(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + reportsFields +
                " FROM report WHERE name = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{name});

        c.moveToFirst();

        LBReport report = null;
        while (!c.isAfterLast()) {
            report = parseReport(c);
            c.moveToNext();
        }
        c.close();
        return report;
    }

    /** Zwraca id istniejacego rekordu lub 0 */
    int getReportId(String name, int inputType, int inputPosition) {
        // The select needs all three key columns, because one name owns several report rows.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT id FROM report WHERE name = ? AND inputType = ? AND inputPosition = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{name, String.valueOf(inputType), String.valueOf(inputPosition)});

        c.moveToFirst();

        int reportId = 0;
        while (!c.isAfterLast()) {
            reportId = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return reportId;
    }

    /** Zwraca configId raportu lub 0 */
    private int getReportConfigId(int reportId) {
        // Used by addReport so a rewritten report row keeps its configId.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT configId FROM report WHERE id = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(reportId)});

        c.moveToFirst();

        int configId = 0;
        while (!c.isAfterLast()) {
            configId = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return configId;
    }

    /** Zwraca najwieksze id raportu lub 0 */
    private int getReportLastReportId() {
        // Returns the highest id, which addReport increments for a new input. 0 for an empty table
        // sends addReport to the preferences fallback.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT id FROM report ORDER BY id DESC LIMIT 1;";

        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();

        int lastId = 0;
        while (!c.isAfterLast()) {
            lastId = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return lastId;
    }

    /**
     * Marks every device row with this deviceId as removed and records true in devicesDeleted, so
     * isDeviceDeleted answers without a query.
     */
    public void setDeviceAsRemoved(int debivceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "UPDATE device SET removed = 1 WHERE deviceId = " + debivceId;

        db.execSQL(selectQuery);
        devicesDeleted.append(debivceId, true);
    }

    /**
     * Clears the removed flag for every row with this deviceId and caches false.
     */
    public void setDeviceAsNotRemoved(int debivceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "UPDATE device SET removed = 0 WHERE deviceId = " + debivceId;

        db.execSQL(selectQuery);
        devicesDeleted.append(debivceId, false);
    }

    /**
     * Report rows and sample tables are written first, so the device row can store the returned
     * report id.
     */
    public void addDevice(LBDevice device) {
        int reportId = addReport(device);

        SQLiteDatabase db = this.getWritableDatabase();

        LBDevice lbDevice = getDevice(device.name);
        // A name already held by a different deviceId increments the config id.
        if (lbDevice != null && lbDevice.deviceId != device.deviceId) {
            MainActivity.increaseConfigId(context);
        }

        // Device rows are keyed by name, so a deviceId that now carries a new name would leave its
        // old-name row behind. That row is deleted before the replace.
        lbDevice = getDevice(device.deviceId);
        if (lbDevice != null && !TextUtils.equals(device.name, lbDevice.name)) {
            deleteDevice(lbDevice.deviceId);
        }

        ContentValues values = new ContentValues();
        values.put("deviceId", device.deviceId);
        values.put("deviceType", device.deviceType);
        values.put("name", device.name);
        values.put("typeName", device.typeName);
        for (int i = 0; i < 4; i++) {
            values.put("alarmTemperatureLow" + (i + 1), (int) (device.alarmTemperatureLow[i] * 10));
            values.put("alarmTemperatureHigh" + (i + 1), (int) (device.alarmTemperatureHigh[i] * 10));
        }
        values.put("alarmHumidityLow", (int) (device.alarmHumidityLow * 10));
        values.put("alarmHumidityHigh", (int) (device.alarmHumidityHigh * 10));
        values.put("alarmDoor1", (int) (device.alarmDoor[0] * 10));
        values.put("alarmDoor2", (int) (device.alarmDoor[1] * 10));
        values.put("id", reportId);
        values.put("ipAddress", device.ipAddress);
        values.put("inputConfigs", device.inputConfigs);

        // replace deletes any row with this name and inserts a new one. Columns not set here
        // return to their defaults, so removed becomes 0.
        db.replace("device", null, values);
    }

    /**
     * The cache records false because no row remains to be marked removed.
     */
    public void deleteDevice(int deviceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("device", "deviceId = ?", new String[]{String.valueOf(deviceId)});
        devicesDeleted.append(deviceId, false);
    }

    /**
     * Writes the whole row, including removed and the stored report id, then aligns the cache with
     * the device's deleted flag.
     */
    private void updateDevice(LBDevice device) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deviceId", device.deviceId);
        values.put("deviceType", device.deviceType);
        values.put("name", device.name);
        values.put("typeName", device.typeName);
        for (int i = 0; i < 4; i++) {
            values.put("alarmTemperatureLow" + (i + 1), (int) (device.alarmTemperatureLow[i] * 10));
            values.put("alarmTemperatureHigh" + (i + 1), (int) (device.alarmTemperatureHigh[i] * 10));
        }
        values.put("alarmHumidityLow", (int) (device.alarmHumidityLow * 10));
        values.put("alarmHumidityHigh", (int) (device.alarmHumidityHigh * 10));
        values.put("alarmDoor1", (int) (device.alarmDoor[0] * 10));
        values.put("alarmDoor2", (int) (device.alarmDoor[1] * 10));
        values.put("id", device.id);
        values.put("ipAddress", device.ipAddress);
        values.put("inputConfigs", device.inputConfigs);
        values.put("removed", device.deleted ? 1 : 0);

        db.replace("device", null, values);
        devicesDeleted.append(device.deviceId, device.deleted);
    }

    /**
     * Ignores archive data. For a known device, the stored alarms are first copied into the track.
     * If the names match, the alarms received in data are stored scaled by ten. If the name
     * changed, the row is moved to the new name and keeps its previously stored alarms.
     */
    void updateDeviceConfig(LBData data, int trackId) {
        if (!data.isArchiveData) {
            LBDevice dev = getDevice(data.number);

            SQLiteDatabase db = this.getWritableDatabase();
            if (dev != null) {
                // The track copy uses the values read before this update, not the newly received
                // ones.
                addDeviceToTrack(trackId, dev);
                if (TextUtils.equals(data.name, dev.name)) {
                    ContentValues values = new ContentValues();
                    for (int i = 0; i < 4; i++) {
                        values.put("alarmTemperatureLow" + (i + 1), (int) (data.alarmTempLow[i] * 10));
                        values.put("alarmTemperatureHigh" + (i + 1), (int) (data.alarmTempHigh[i] * 10));
                    }
                    values.put("alarmHumidityLow", (int) (data.alarmHumLow * 10));
                    values.put("alarmHumidityHigh", (int) (data.alarmHumHigh * 10));
                    // alarmDoorTime is multiplied by ten without a cast, matching the scaling that
                    // the door alarm reads divide out.
                    values.put("alarmDoor1", data.alarmDoorTime[0] * 10);
                    values.put("alarmDoor2", data.alarmDoorTime[1] * 10);

                    db.update("device", values, "deviceId = ?", new String[]{String.valueOf(data.number)});
                } else {
                    dev.name = data.name;
                    // Deleting first is needed because replace keys on name and would otherwise
                    // leave the old-name row in place.
                    deleteDevice(dev.deviceId);
                    updateDevice(dev);
                }
            } else {
                ContentValues values = new ContentValues();
                for (int i = 0; i < 4; i++) {
                    values.put("alarmTemperatureLow" + (i + 1), (int) (data.alarmTempLow[i] * 10));
                    values.put("alarmTemperatureHigh" + (i + 1), (int) (data.alarmTempHigh[i] * 10));
                }
                values.put("alarmHumidityLow", (int) (data.alarmHumLow * 10));
                values.put("alarmHumidityHigh", (int) (data.alarmHumHigh * 10));
                values.put("alarmDoor1", data.alarmDoorTime[0] * 10);
                values.put("alarmDoor2", data.alarmDoorTime[1] * 10);

                db.update("device", values, "deviceId = ?", new String[]{String.valueOf(data.number)});
            }

        }
    }

    /**
     * Returns -1 when no device row exists; addData then falls back to the type carried in the
     * data.
     */
    private int getDeviceType(int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT deviceType FROM device WHERE deviceId = ? LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + deviceId});

        c.moveToFirst();

        int type = -1;
        while (!c.isAfterLast()) {
            type = c.getInt(0);
            c.moveToNext();
        }
        c.close();
        return type;
    }

    /**
     * Returns only devices not marked removed, up to 15 by highest report id. Columns are read by
     * index from offset 3: eight temperature alarms, then humidity at 11 and 12, doors at 13 and
     * 14, typeName at 15, ipAddress at 17 and inputConfigs at 18.
     */
    ArrayList<LBDevice> getDevices(String[] type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " +
                "deviceId, deviceType, name," +
                "alarmTemperatureLow1, alarmTemperatureHigh1," +
                "alarmTemperatureLow2, alarmTemperatureHigh2," +
                "alarmTemperatureLow3, alarmTemperatureHigh3," +
                "alarmTemperatureLow4, alarmTemperatureHigh4," +
                "alarmHumidityLow, alarmHumidityHigh, " +
                "alarmDoor1, alarmDoor2, " +
                "typeName, id, ipAddress, inputConfigs" +
                " FROM device WHERE removed = 0 AND typeName IN " + createType(type) +
                " ORDER BY id DESC LIMIT 15";

        Cursor c = db.rawQuery(selectQuery, new String[]{});

        c.moveToFirst();

        ArrayList<LBDevice> devices = new ArrayList<>();
        while (!c.isAfterLast()) {
            LBDevice device = new LBDevice();

            device.deviceId = c.getInt(0);
            device.deviceType = c.getInt(1);

            device.name = c.getString(2);

            int offset = 3;
            for (int i = 0; i < 4; i++) {
                device.alarmTemperatureLow[i] = c.getInt(offset) / 10.f;
                device.alarmTemperatureHigh[i] = c.getInt(offset + 1) / 10.f;
                offset += 2;
            }
            device.alarmHumidityLow = c.getInt(offset) / 10.f;
            device.alarmHumidityHigh = c.getInt(offset + 1) / 10.f;
            for (int i = 0; i < 2; i++) {
                device.alarmDoor[i] = c.getInt(offset + 2 + i) / 10.f;
            }
            device.typeName = c.getString(offset + 4);
            device.ipAddress = c.getString(offset + 5 + 1);
            device.inputConfigs = c.getInt(offset + 5 + 1 + 1);

            devices.add(device);
            c.moveToNext();
        }

        c.close();

        return devices;
    }

    /**
     * Includes removed devices and sets deleted from the removed column at 17. inputConfigs is not
     * selected, so it stays at its default.
     */
    public ArrayList<LBDevice> getDevicesList(String[] type) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " +
                "deviceId, deviceType, name," +
                "alarmTemperatureLow1, alarmTemperatureHigh1," +
                "alarmTemperatureLow2, alarmTemperatureHigh2," +
                "alarmTemperatureLow3, alarmTemperatureHigh3," +
                "alarmTemperatureLow4, alarmTemperatureHigh4," +
                "alarmHumidityLow, alarmHumidityHigh, " +
                "alarmDoor1, alarmDoor2, " +
                "typeName, id, removed, ipAddress" +
                " FROM device WHERE typeName IN " + createType(type) +
                " GROUP BY deviceId" +
                " ORDER BY id";

        Cursor c = db.rawQuery(selectQuery, new String[]{});

        c.moveToFirst();

        ArrayList<LBDevice> devices = new ArrayList<>();
        while (!c.isAfterLast()) {
            LBDevice device = new LBDevice();

            device.deviceId = c.getInt(0);
            device.deviceType = c.getInt(1);

            device.name = c.getString(2);

            int offset = 3;
            for (int i = 0; i < 4; i++) {
                device.alarmTemperatureLow[i] = c.getInt(offset) / 10.f;
                device.alarmTemperatureHigh[i] = c.getInt(offset + 1) / 10.f;
                offset += 2;
            }
            device.alarmHumidityLow = c.getInt(offset) / 10.f;
            device.alarmHumidityHigh = c.getInt(offset + 1) / 10.f;
            for (int i = 0; i < 2; i++) {
                device.alarmDoor[i] = c.getInt(offset + 2 + i) / 10.f;
            }
            device.typeName = c.getString(offset + 4);
            // offset is 11 after the temperature loop, so offset + 6 is the removed column and
            // offset + 7 is ipAddress.
            device.deleted = c.getInt(offset + 5 + 1) == 1;
            device.ipAddress = c.getString(offset + 5 + 1 + 1);

            devices.add(device);
            c.moveToNext();
        }

        c.close();

        return devices;
    }

    /**
     * Lighter read without id, removed or inputConfigs. addDevice uses it to check whether a name
     * is already taken. Returns null when absent.
     */
    private LBDevice getDevice(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " +
                "deviceId, deviceType, name," +
                "alarmTemperatureLow1, alarmTemperatureHigh1," +
                "alarmTemperatureLow2, alarmTemperatureHigh2," +
                "alarmTemperatureLow3, alarmTemperatureHigh3," +
                "alarmTemperatureLow4, alarmTemperatureHigh4," +
                "alarmHumidityLow, alarmHumidityHigh, " +
                "alarmDoor1, alarmDoor2, " +
                "typeName, ipAddress" +
                " FROM device WHERE name = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{name});

        c.moveToFirst();

        LBDevice device = null;
        while (!c.isAfterLast()) {
            device = new LBDevice();

            device.deviceId = c.getInt(0);
            device.deviceType = c.getInt(1);

            device.name = c.getString(2);

            int offset = 3;
            for (int i = 0; i < 4; i++) {
                device.alarmTemperatureLow[i] = c.getInt(offset) / 10.f;
                device.alarmTemperatureHigh[i] = c.getInt(offset + 1) / 10.f;
                offset += 2;
            }
            device.alarmHumidityLow = c.getInt(offset) / 10.f;
            device.alarmHumidityHigh = c.getInt(offset + 1) / 10.f;
            for (int i = 0; i < 2; i++) {
                device.alarmDoor[i] = c.getInt(offset + 2 + i) / 10.f;
            }
            device.typeName = c.getString(offset + 4);
            // Here ipAddress directly follows typeName, so it sits at offset + 5.
            device.ipAddress = c.getString(offset + 4 + 1);

            c.moveToNext();
        }

        c.close();

        return device;
    }

    /**
     * Full read of one device by deviceId. If several names share the id, the last row the cursor
     * returns wins. Returns null when none exists.
     */
    public LBDevice getDevice(int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " +
                "deviceId, deviceType, name," +
                "alarmTemperatureLow1, alarmTemperatureHigh1," +
                "alarmTemperatureLow2, alarmTemperatureHigh2," +
                "alarmTemperatureLow3, alarmTemperatureHigh3," +
                "alarmTemperatureLow4, alarmTemperatureHigh4," +
                "alarmHumidityLow, alarmHumidityHigh, " +
                "alarmDoor1, alarmDoor2, " +
                "typeName, id, removed, ipAddress, inputConfigs" +
                " FROM device WHERE deviceId = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});

        c.moveToFirst();

        LBDevice device = null;
        while (!c.isAfterLast()) {
            device = new LBDevice();

            device.deviceId = c.getInt(0);
            device.deviceType = c.getInt(1);

            device.name = c.getString(2);

            int offset = 3;
            for (int i = 0; i < 4; i++) {
                device.alarmTemperatureLow[i] = c.getInt(offset) / 10.f;
                device.alarmTemperatureHigh[i] = c.getInt(offset + 1) / 10.f;
                offset += 2;
            }
            device.alarmHumidityLow = c.getInt(offset) / 10.f;
            device.alarmHumidityHigh = c.getInt(offset + 1) / 10.f;
            for (int i = 0; i < 2; i++) {
                device.alarmDoor[i] = c.getInt(offset + 2 + i) / 10.f;
            }
            device.typeName = c.getString(offset + 4);
            // offset + 5 is the id column, which holds the report id stored by addDevice.
            device.id = c.getInt(offset + 5);
            device.deleted = c.getInt(offset + 5 + 1) == 1;
            device.ipAddress = c.getString(offset + 5 + 1 + 1);
            device.inputConfigs = c.getInt(offset + 5 + 1 + 1 + 1);

            c.moveToNext();
        }

        c.close();

        return device;
    }

    /**
     * A cached flag wins over the table, so any flag set through the methods here is returned
     * without a query. An uncached id reads the removed column, and the answer is false when no
     * row exists. A value read from the table is not cached.
     */
    boolean isDeviceDeleted(int deviceId) {
        if (devicesDeleted.indexOfKey(deviceId) >= 0) {
            return devicesDeleted.get(deviceId);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT removed FROM device WHERE deviceId = ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceId)});

        c.moveToFirst();

        boolean removed = false;
        while (!c.isAfterLast()) {
            removed = c.getInt(0) == 1;
            c.moveToNext();
        }

        c.close();

        return removed;
    }

    /**
     * Writes sample i of data into the name_type_subindex table after aligning and throttling it,
     * then raises the device's entry in devicesTimestamps.
     */
    private void insertData(SQLiteDatabase db, int type, LBData data, int i, int subindex) {
        // Align the timestamp to the save interval
        if (data.moduleType == 1) {
            // For module type 1 the time snaps to the nearest multiple of saveInterval. With
            // interval 60, time 985 rounds to 960 (diff 25) and time 1000 rounds to 1020 (diff
            // -20).
            int diff = data.timestamps[i];
            diff -= (int) (Math.round(data.timestamps[i] * 1.0 / data.saveInterval) * data.saveInterval);
            // A sample is dropped when its offset exceeds half the interval or when its snapped
            // time lies after the current wall-clock second.
            if (diff > data.saveInterval / 2 || data.timestamps[i] - diff > System.currentTimeMillis() / 1000) {
                MMLogManager.printLog(data.saveInterval + " DIFF TIME WRONG " + data.timestamps[i] + "   " + (data.timestamps[i] - diff));
                return;
            }
            // The snapped time is written back into data.timestamps, so the later calls for other
            // channels at the same index see an already aligned value with diff 0.
            data.timestamps[i] -= diff;
        }
        if (!data.isArchiveData && data.moduleType == 1) {
            // Scaling the type into the key keeps separate entries per table type for the same
            // number: number 42 and type 10 give 100000042.
            int key = data.number + 10000000 * type;

            int lastTimestamp = lastTimestampBLE.get(key, -1);

            if (lastTimestamp <= 0) {
                // On a miss (-1) or a stored 0, the entry is loaded from the subindex 0 table. The
                // local lastTimestamp keeps the value read before loading, so after a miss the
                // skip test below does not apply to this sample.
                lastTimestampBLE.put(key, getLastTimestamp(data.name, data.number, type, 0));
            }

            int diff = data.timestamps[i] - lastTimestamp;
            // A live sample closer than saveInterval to the last stored one is dropped. Last 1020,
            // new 1050 and interval 60 give diff 30 and a skip.
            if (diff < data.saveInterval && lastTimestamp != -1) {
                MMLogManager.printLog("SKIP " + data.name + " " + diff);
                return;
            }
            // Only a newer time advances the entry, so an out-of-order sample is stored but leaves
            // the entry alone.
            if (lastTimestamp < data.timestamps[i]) {
                lastTimestampBLE.put(key, data.timestamps[i]);
            }
        }
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("deviceId", data.number);
        values.put("timestamp", data.timestamps[i]);
        // Type 1 picks the temperature channel by subindex; other types pick one of the two binary
        // inputs. Values are scaled by ten, so 21.5 is stored as 215. A subindex outside the cases
        // leaves value unset.
        if (type == 1) {
            switch (subindex) {
                case 0:
                    values.put("value", data.inputT1[i] * 10.0F);
                    break;
                case 1:
                    values.put("value", data.inputT2[i] * 10.0F);
                    break;
                case 2:
                    values.put("value", data.inputT3[i] * 10.0F);
                    break;
                case 3:
                    values.put("value", data.inputT4[i] * 10.0F);
                    break;
            }
        } else {
            switch (subindex) {
                case 0:
                    values.put("value", (float) data.inputB1[i] * 10);
                    break;
                case 1:
                    values.put("value", (float) data.inputB2[i] * 10);
                    break;
            }
        }
        values.put("step", data.step);

        String tableName = data.name + "_" + type + "_" + subindex;

        // With CONFLICT_IGNORE the first sample for a timestamp is kept and any later one for the
        // same timestamp is dropped, since timestamp is the table key.
        db.insertWithOnConflict("'" + escapeName(tableName) + "'", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        Integer timestamp = devicesTimestamps.get("" + data.name);
        // Keeps the maximum per name, so older data arriving later does not lower the entry.
        if (timestamp == null || timestamp < data.timestamps[i]) {
            devicesTimestamps.put("" + data.name, data.timestamps[i]);
        }
    }

    /**
     * Skips data without a name. Each measurement index is written to the tables addReport created
     * for the device's layout.
     */
    void addData(LBData data) {
        if (TextUtils.isEmpty(data.name)) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // The stored device type wins over data.deviceType, which is used only when getDeviceType
        // finds no row.
        int type = getDeviceType(data.number);
        if (type == -1) {
            type = data.deviceType;
        }
        for (int i = 0; i < data.measurement; i++) {
            // If deviceName contains the 533 type string, the enabled temperature channels go to
            // type-1 tables and the enabled doors to type-10 tables. Otherwise type 1 position 0
            // is written, plus type 10 for device type 2 or type 3 for any other nonzero type.
            if (data.deviceName.contains("LB-533")) {
                for (int index = 0; index < 4; index++) {
                    if (data.temperatureEnable[index]) {
                        insertData(db, 1, data, i, index);
                    }
                }
                for (int index = 0; index < 2; index++) {
                    if (data.doorEnable[index]) {
                        insertData(db, 10, data, i, index);
                    }
                }
            } else {
                insertData(db, 1, data, i, 0);
                if (type != 0) {
                    int innerType = 3;
                    if (type == 2) innerType = 10;
                    insertData(db, innerType, data, i, 0);
                }
            }
        }
    }

    /**
     * Returns visible samples in the inclusive time range, ordered by time. A midpoint is added
     * before any row that follows a gap of exactly twice its step. The step argument is not read;
     * each row's step column, multiplied by 60, decides. Step 5 gives 300: rows at 1000 and 1600
     * differ by 600, so a point at 1300 carrying the later row's value is inserted first.
     */
    public ArrayList<LBSimpleData> getData(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        ArrayList<LBSimpleData> datas = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT * FROM '" + escapeName(tableName) + "' AS t" +
                " WHERE hide = 0 AND timestamp >= ? AND timestamp <= ?" +
                " ORDER BY timestamp";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        while (!c.isAfterLast()) {
            LBSimpleData data = new LBSimpleData();
            data.timestamp = c.getInt(0);
            data.value = (short) c.getInt(2);
            data.step = (short) c.getInt(3);
            if (!datas.isEmpty()) {
                LBSimpleData lastData = datas.get(datas.size() - 1);
                int diff = data.timestamp - lastData.timestamp;
                int nonZeroStep = data.step * 60;
                // With step 0, gaps of exactly 60 or 20 seconds get a copy of the row placed
                // halfway, 30 or 10 seconds earlier.
                if (nonZeroStep == 0) {
                    if (diff == 60) {
                        LBSimpleData simpleData = new LBSimpleData();
                        simpleData.timestamp = c.getInt(0) - 30;
                        simpleData.value = (short) c.getInt(2);
                        simpleData.step = (short) c.getInt(3);
                        datas.add(simpleData);
                    }
                    if (diff == 20) {
                        LBSimpleData simpleData = new LBSimpleData();
                        simpleData.timestamp = c.getInt(0) - 10;
                        simpleData.value = (short) c.getInt(2);
                        simpleData.step = (short) c.getInt(3);
                        datas.add(simpleData);
                    }
                } else {
                    if (diff == nonZeroStep * 2) {
                        //dodajemy pkt posredni
                        LBSimpleData simpleData = new LBSimpleData();
                        simpleData.timestamp = data.timestamp - nonZeroStep;
                        simpleData.value = (short) c.getInt(2);
                        simpleData.step = (short) c.getInt(3);
                        datas.add(simpleData);
                    }
                }
            }
            // The row itself is always added after any midpoint, so the list stays in time order.
            datas.add(data);
            c.moveToNext();
        }

        c.close();

        return datas;
    }

    /**
     * Returns every visible sample in time order, with no range filter and no midpoint filling.
     */
    ArrayList<LBSimpleData> getAllData(String tableName, int step, int type, int subindex) {
        ArrayList<LBSimpleData> datas = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT * FROM '" + escapeName(tableName) + "' AS t WHERE hide = 0" +
                " ORDER BY timestamp";

        Cursor c = db.rawQuery(selectQuery, new String[]{});

        c.moveToFirst();

        while (!c.isAfterLast()) {
            LBSimpleData data = new LBSimpleData();
            data.timestamp = c.getInt(0);
            data.value = (short) c.getInt(2);
            data.step = (short) c.getInt(3);
            datas.add(data);
            c.moveToNext();
        }

        c.close();

        return datas;
    }

    /**
     * report.tableName stores the full unescaped table name, so it is escaped here. A table that
     * fails, such as a missing one, is skipped and the remaining tables are still pruned.
     */
    public void deleteDataOlderThen(int timestamp) {
        Cursor c = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String selectQuery = "SELECT tableName FROM report";
            c = db.rawQuery(selectQuery, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                try {
                    db.delete("'" + escapeName(c.getString(0)) + "'", "timestamp < ?", new String[]{String.valueOf(timestamp)});
                } catch (Exception ignored) {
                }
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            // An error while opening the database or reading the report table closes the cursor
            // and stops, leaving any remaining tables unpruned.
            if (c != null) {
                c.close();
            }
            return;
        }
    }

    /**
     * Returns up to count visible samples, newest first, one row per timestamp through GROUP BY.
     * Errors such as a missing table are printed and yield an empty or partial list instead of
     * throwing.
     */
    ArrayList<LBSimpleData> getLastData(String tableName, int step, int type, int subindex, int count) {
        ArrayList<LBSimpleData> datas = new ArrayList<>();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT timestamp, value, step FROM '" + escapeName(tableName) + "' WHERE hide = 0" +
                " GROUP BY timestamp" +
                " ORDER BY timestamp DESC LIMIT ?";

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.rawQuery(selectQuery, new String[]{"" + count});

            c.moveToFirst();

            while (!c.isAfterLast()) {
                LBSimpleData data = new LBSimpleData();
                data.timestamp = c.getInt(0);
                data.value = (short) c.getInt(1);
                data.step = (short) c.getInt(2);
                datas.add(data);
                c.moveToNext();
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * Filters on timestampFrom only and returns up to count rows, newest first. Errors are printed
     * and leave the list as built so far.
     */
    ArrayList<LBSimpleData> getLastData(String tableName, int step, int type, int subindex, int count, int timestampFrom, int timestampTo) {
        ArrayList<LBSimpleData> datas = new ArrayList<>();

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            tableName += "_" + type + "_" + subindex;
            String selectQuery = "SELECT timestamp, value, step FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ?" +
                    " ORDER BY timestamp DESC LIMIT ?";

            Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + count});

            c.moveToFirst();

            while (!c.isAfterLast()) {
                LBSimpleData data = new LBSimpleData();
                data.timestamp = c.getInt(0);
                data.value = (short) c.getInt(1);
                data.step = (short) c.getInt(2);
                datas.add(data);
                c.moveToNext();
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * Returns the smallest visible value in the range divided by ten, or Float.MAX_VALUE when no
     * row matches.
     */
    public float getMinTemperature(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT value FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        float value = Float.MAX_VALUE;
        while (!c.isAfterLast()) {
            value = c.getInt(0) / 10.f;
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Returns the largest value through ORDER BY value DESC. Float.MAX_VALUE marks an empty range
     * here as well, so callers must test for it rather than compare.
     */
    public float getMaxTemperature(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT value FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        float value = Float.MAX_VALUE;
        while (!c.isAfterLast()) {
            value = c.getInt(0) / 10.f;
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * avg gives NULL over no rows, which maps to Float.MAX_VALUE. getInt drops the fraction of the
     * average before dividing by ten: an average of 215.6 gives 21.5.
     */
    public float getAvgTemperature(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT avg(value) FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        float value = Float.MAX_VALUE;
        while (!c.isAfterLast()) {
            value = c.isNull(0) ? Float.MAX_VALUE : c.getInt(0) / 10.f;
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Same query as getMinTemperature; only the type and subindex passed in point it at another
     * table.
     */
    public float getMinHumidity(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT value FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        float value = Float.MAX_VALUE;
        while (!c.isAfterLast()) {
            value = c.getInt(0) / 10.f;
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Same query as getMaxTemperature, with Float.MAX_VALUE for an empty range.
     */
    public float getMaxHumidity(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT value FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value DESC LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        float value = Float.MAX_VALUE;
        while (!c.isAfterLast()) {
            value = c.getInt(0) / 10.f;
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Same truncation as getAvgTemperature: the integer part of the average is divided by ten.
     */
    public float getAvgHumidity(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT avg(value) FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ORDER BY value";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        float value = Float.MAX_VALUE;
        while (!c.isAfterLast()) {
            value = c.isNull(0) ? Float.MAX_VALUE : c.getInt(0) / 10.f;
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Returns 0 when no visible row exists. Unlike the getLastData variants, a missing table
     * throws here.
     */
    public int getFirstTimestamp(String tableName, int step, int type, int subindex) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT timestamp FROM '" + escapeName(tableName) + "' WHERE hide = 0 ORDER BY timestamp ASC LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();

        int timestamp = 0;
        while (!c.isAfterLast()) {
            timestamp = c.getInt(0);
            c.moveToNext();
        }
        c.close();

        return timestamp;
    }

    /**
     * insertData uses this to seed lastTimestampBLE, so a 0 there means the table holds no visible
     * sample.
     */
    public int getLastTimestamp(String tableName, int step, int type, int subindex) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT timestamp FROM '" + escapeName(tableName) + "' WHERE hide = 0 ORDER BY timestamp DESC LIMIT 1";

        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();

        int timestamp = 0;
        while (!c.isAfterLast()) {
            timestamp = c.getInt(0);
            c.moveToNext();
        }
        c.close();

        return timestamp;
    }

    /**
     * Sums the door values in the range and divides by ten, undoing the scaling applied in
     * insertData. Returns 0 when the cursor has no row.
     */
    public long getTimeDoorOpened(String tableName, int step, int type, int subindex, int timestampFrom, int timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        tableName += "_" + type + "_" + subindex;
        String selectQuery = "SELECT sum(value) FROM '" + escapeName(tableName) + "' WHERE hide = 0 AND timestamp >= ? AND timestamp <= ? ";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        long timestamp = 0;
        while (!c.isAfterLast()) {
            timestamp = c.getLong(0) / 10;
            c.moveToNext();
        }
        c.close();

        return timestamp;
    }

    /**
     * table is the full table name, with no type or subindex appended. Returns the earliest
     * visible timestamp at or after the given time.
     */
    int getFirstTimestampAfterTime(String table, int timestamp) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT min(timestamp) FROM '" + escapeName(table) + "' WHERE hide = 0 AND timestamp >= ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestamp});

        c.moveToFirst();

        int value = 0;
        while (!c.isAfterLast()) {
            value = c.getInt(0);
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Mirror of getFirstTimestampAfterTime: the latest visible timestamp at or before the given
     * time, on a full table name.
     */
    int getLastTimestampBeforeTime(String table, int timestamp) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT max(timestamp) FROM '" + escapeName(table) + "' WHERE hide = 0 AND timestamp <= ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestamp});

        c.moveToFirst();

        int value = 0;
        while (!c.isAfterLast()) {
            value = c.getInt(0);
            c.moveToNext();
        }
        c.close();

        return value;
    }

    /**
     * Location time is in milliseconds and is stored in seconds. insert, not replace, is used, so
     * a point with the same timestamp and track is not overwritten and SQLiteDatabase.insert
     * returns -1.
     */
    void addGPSEntry(int trackId, Location location) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("trackId", trackId);
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        values.put("timestamp", (int) (location.getTime() / 1000));

        db.insert("gpsTrack", null, values);
    }

    /**
     * Returns points from all tracks at or after timestamp, newest first, with at most limit
     * entries. Columns are read by position, and the stored seconds are converted back to
     * milliseconds.
     */
    ArrayList<Location> getLimitedGPSTrack(int limit, int timestamp) {
        ArrayList<Location> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM gpsTrack WHERE timestamp >= ? ORDER BY timestamp DESC LIMIT ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestamp, "" + limit});

        c.moveToFirst();

        while (!c.isAfterLast()) {
            Location location = new Location("GPS");
            location.setLatitude(c.getDouble(1));
            location.setLongitude(c.getDouble(2));
            location.setTime(c.getInt(3) * 1000L);
            if (list.size() < limit) {
                list.add(location);
            }

            c.moveToNext();
        }

        c.close();

        return list;
    }

    /**
     * Returns points from all tracks in the inclusive range. There is no ORDER BY, so points come
     * in SQLite's scan order.
     */
    public ArrayList<Location> getGPSTrack(int timestampFrom, int timestampTo) {
        ArrayList<Location> list = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT * FROM gpsTrack WHERE timestamp >= ? AND timestamp <= ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{"" + timestampFrom, "" + timestampTo});

        c.moveToFirst();

        while (!c.isAfterLast()) {
            Location location = new Location("GPS");
            location.setLatitude(c.getDouble(1));
            location.setLongitude(c.getDouble(2));
            location.setTime(c.getInt(3) * 1000L);

            list.add(location);

            c.moveToNext();
        }

        c.close();

        return list;
    }
}
