/*
 * Exercises SensorDatabase on Robolectric in three ways. It saves a sensor configuration and its
 * measurement packets, then reads them back per input type as integer tenths. It migrates an old
 * table layout through onUpgrade. It checks the static removedFlags cache behind isDeviceRemoved.
 * Each test builds its own SensorDatabase on the test application context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorDatabaseTest {
    /** A saved LB-511 gets its tables; a live packet's readings come back per input as tenths. */
    @Test
    public void saveDeviceThenReadItsRecords() {
        SensorDatabase db = new SensorDatabase(RuntimeEnvironment.getApplication());
        InputConfig sensor = new InputConfig();
        sensor.sensorId = 4660;
        sensor.subType = 1;
        sensor.deviceName = "Fridge";
        sensor.modelName = "LB-511";
        sensor.maxTemperature = 8;
        db.saveDevice(sensor);

        // Whole minutes in Unix seconds, ten minutes back. For example, now = 1,700,000,123 s
        // gives 1,700,000,100, minus 600 is 1,699,999,500. The second packet lands one minute
        // later.
        int ts = (int) (System.currentTimeMillis() / 1000 / 60 * 60) - 600;
        Device packet = new Device();
        packet.deviceId = 4660;
        packet.deviceType = 1;
        packet.name = "Fridge";
        packet.saveInterval = 60;
        packet.measurement = 1;
        packet.batteryVoltage = 3f;
        packet.timestamps = new int[]{ts};
        packet.temperature = new float[]{4.5f};
        packet.humidity = new float[]{55.2f};
        db.saveMeasurements(packet);
        packet.timestamps = new int[]{ts + 60};
        packet.temperature = new float[]{-0.5f};
        // Temperature -0.5 is stored; the humidity of Float.MAX_VALUE is not, as the single
        // humidity record below shows.
        packet.humidity = new float[]{Float.MAX_VALUE};
        db.saveMeasurements(packet);

        // Type 1 is temperature, and both ends of ts..ts+60 are included, so both packets come
        // back: 4.5 → 45, -0.5 → -5, battery 3 V → 300.
        ArrayList<SensorRecord> temperature = db.getRecordsInRange("Fridge", 4660, 1, ts, ts + 60);
        assertEquals(2, temperature.size());
        assertEquals(45, temperature.get(0).value);
        assertEquals(-5, temperature.get(1).value);
        assertEquals(300, temperature.get(0).battery);
        // Type 3 is humidity. A lower bound of 0 covers every time, yet only the 55.2 reading
        // (552) is there.
        ArrayList<SensorRecord> humidity = db.getRecordsInRange("Fridge", 4660, 3, 0, ts + 60);
        assertEquals(1, humidity.size());
        assertEquals(552, humidity.get(0).value);
        assertEquals(2, db.getAllReports().size());
        assertEquals(8f, db.findReportByName("Fridge").alarmTemperatureHigh1, 0f);
        assertEquals("Fridge", db.findDeviceById(4660).deviceName);
        // The average of the two readings in degrees: (4.5 + -0.5) / 2 = 2.
        assertEquals(2f, db.getAverage("Fridge", 4660, 1, ts, ts + 60), 0f);
    }

    /** The upgrade to the one-table-per-input layout moves an old "name_id_type_0" table's readings; the track tables it drops read as empty. */
    @Test
    public void upgradeKeepsTheReadingsOfOldTables() {
        SensorDatabase db = new SensorDatabase(RuntimeEnvironment.getApplication());
        SQLiteDatabase database = db.getWritableDatabase();
        // An old-layout table built by hand on the writable database, holding one reading of 45
        // tenths at step 60.
        database.execSQL("CREATE TABLE 'Fridge_4660_1_0' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, 'isAltTemp' integer DEFAULT 0, 'battery' integer DEFAULT 0, PRIMARY KEY (timestamp))");
        database.execSQL("INSERT INTO 'Fridge_4660_1_0' (timestamp, deviceId, value, step) VALUES (1700000040, 4660, 45, 60)");
        for (String table : new String[]{"track", "trackDevice", "gpsTrack"}) {
            database.execSQL("CREATE TABLE '" + table + "' ('id' integer)");
        }
        // Called directly from version 17 to 18, so only the tables made here take part.
        db.onUpgrade(database, 17, 18);
        assertEquals(45, db.getRecordsInRange("Fridge", 4660, 1, 0, Integer.MAX_VALUE).get(0).value);
        assertTrue(db.getGpsLocations(0, Integer.MAX_VALUE).isEmpty());
        assertTrue(db.getTrackDevices(1).isEmpty());
        assertNull(db.getLastTrack());
    }

    /** A sensor removed in an earlier run reads as removed, also once another sensor's answer is cached. */
    @Test
    public void removedSensorStaysRemovedInTheNextRun() {
        SensorDatabase db = new SensorDatabase(RuntimeEnvironment.getApplication());
        InputConfig kept = new InputConfig();
        kept.sensorId = 4660;
        kept.deviceName = "Fridge";
        InputConfig removed = new InputConfig();
        removed.sensorId = 4661;
        removed.deviceName = "Freezer";
        db.saveDevice(kept);
        db.saveDevice(removed);
        db.removeDevice(removed);
        SensorDatabase.removedFlags.clear(); // the next run starts with an empty cache
        // This call fills the cache with 4660's answer; 4661 must then still read as removed from
        // what removeDevice stored.
        assertFalse(db.isDeviceRemoved(4660));
        assertTrue(db.isDeviceRemoved(4661));
    }
}
