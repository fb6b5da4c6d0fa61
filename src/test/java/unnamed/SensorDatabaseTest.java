package unnamed;

import static org.junit.Assert.assertEquals;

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
        packet.humidity = new float[]{Float.MAX_VALUE};
        db.saveMeasurements(packet);

        ArrayList<SensorRecord> temperature = db.getRecordsInRange("Fridge", 4660, 1, ts, ts + 60);
        assertEquals(2, temperature.size());
        assertEquals(45, temperature.get(0).value);
        assertEquals(-5, temperature.get(1).value);
        assertEquals(300, temperature.get(0).battery);
        ArrayList<SensorRecord> humidity = db.getRecordsInRange("Fridge", 4660, 3, 0, ts + 60);
        assertEquals(1, humidity.size());
        assertEquals(552, humidity.get(0).value);
        assertEquals(2, db.getAllReports().size());
        assertEquals(8f, db.findReportByName("Fridge").alarmTemperatureHigh1, 0f);
        assertEquals("Fridge", db.findDeviceById(4660).deviceName);
        assertEquals(2f, db.getAverage("Fridge", 4660, 1, ts, ts + 60), 0f);
    }
}
