/*
 * Covers sensor decoding and display in three places: InputConfig parses a CRC-format and a legacy
 * advertisement from raw bytes, Device applies its temperature alarm limits, and ItemAdapter keeps
 * its tile order across instances. Advertisements go to InputConfig.Companion.parseScan with a
 * Robolectric Bluetooth device and an RSSI of -70. The boolean argument is true in the CRC test
 * and false in the legacy test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Arrays;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorModelTest {
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");

    /**
     * Takes ints so that values above 0x7F can be written without casts; each is narrowed to its
     * low byte, e.g. 0x96 becomes the byte -106.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** LB-512 id 4660, battery-low alert, 3.0 V, T 21.5, RH 45.5, P 1013.2, CRC E0 09. */
    private static final byte[] LB512 = bytes(0x32, 0, 0x34, 0x12, 0x04, 0x0B, 0, 0, 0, 0x96, 0x07,
            0x67, 0x02, 0xC7, 0x01, 0xF4, 0x17, 0xE0, 0x09);

    @Test
    public void crcAdvertisementIsDecodedAndABadCrcIsRejected() {
        InputConfig c = InputConfig.Companion.parseScan(LB512, device, -70, true, null);
        // The stored id, 50004660, differs from the printed 4660; getNormalizedId gives the
        // printed one back.
        assertEquals(50004660, c.sensorId);
        assertEquals(4660, c.getNormalizedId());
        assertEquals("LB-512", c.modelName);
        assertEquals(3, c.subType);
        assertEquals(21.5f, c.temperature, 0.001f);
        assertEquals(45.5f, c.humidity, 0.001f);
        assertEquals(1013.2f, c.pressure, 0.001f);
        assertEquals(3.0f, c.batteryVoltage, 0.001f);
        assertTrue(c.hasTemperature() && c.hasHumidity() && c.hasPressure());
        assertFalse(c.hasExtTemperature1() || c.hasBin1());
        assertTrue(c.alertFlags[AlertType.BAT_LOW.ordinal()]);
        assertTrue(c.hasAlert());

        byte[] corrupt = Arrays.copyOf(LB512, LB512.length);
        // Changing this one payload byte makes the CRC check fail, and parseScan returns null.
        corrupt[11]++;
        assertNull(InputConfig.Companion.parseScan(corrupt, device, -70, true, null));
    }

    @Test
    public void legacyAdvertisementIsDecoded() {
        // LB-518 (0x3901), id 123456 written as hex digits, 90 %, -5.25 C (sign bit 6), 45.00 %RH
        byte[] data = bytes(0, 0x39, 0x01, 0, 0x00, 0x12, 0x34, 0x56, 90, 0, 0x42, 0x0D, 0x11, 0x94);
        InputConfig c = InputConfig.Companion.parseScan(data, device, -70, false, null);
        assertEquals(123456, c.sensorId);
        assertEquals("LB-518", c.modelName);
        assertEquals(1, c.subType);
        assertEquals(90, c.batteryLevel);
        assertEquals(-5.25f, c.temperature, 0.001f);
        assertEquals(45.0f, c.humidity, 0.001f);
        // a sensor that advertises no name gets the "null" marker the search list checks for
        assertEquals("null", c.deviceName);
        assertFalse(c.nameHasId());
    }

    @Test
    public void alarmLimitsAreInclusiveAndOnlyPresentInputsAlarm() {
        Device d = new Device();
        d.deviceType = 3;
        d.resultFlags = DeviceType.LB512_H_FLAG.getValue();
        d.inputTypes = PresenceFlags.TEMPERATURE_PRESENT.getValue();
        d.alarmTempLow = 2f;
        d.alarmTempHigh = 8f;
        d.temperature[0] = 8f;
        // Limits are inclusive: 8.0 at a high limit of 8 is in range, while 8.1 is out.
        assertFalse(d.isTempOutOfRange());
        d.temperature[0] = 8.1f;
        assertTrue(d.isTempOutOfRange());
        d.humidity[0] = 99f;
        // Only temperature is marked present in inputTypes, so even 99 % humidity raises no alarm.
        assertFalse(d.isHumidityOutOfRange());
        d.inputTypes = 0;
        // With no inputs present, the 8.1 reading no longer alarms.
        assertFalse(d.isTempOutOfRange());
    }

    /**
     * A minimal tile: only the id and name are set, which is enough for the adapter tests.
     */
    private static Device tile(int id) {
        Device d = new Device();
        d.deviceId = id;
        d.name = "S" + id;
        return d;
    }

    private static int[] ids(ItemAdapter adapter) {
        int[] out = new int[adapter.getItemCount()];
        for (int i = 0; i < out.length; i++) out[i] = adapter.getItem(i).deviceId;
        return out;
    }

    @Test
    public void gridKeepsTheDraggedOrderAndPutsNewSensorsLast() {
        Context context = RuntimeEnvironment.getApplication();
        // The Kotlin click callback returns Unit, so the Java lambda must return Unit.INSTANCE.
        ItemAdapter adapter = new ItemAdapter(item -> Unit.INSTANCE);
        adapter.setItems(context, Arrays.asList(tile(1), tile(2), tile(3)));
        // Moving position 0 to position 2 in [1, 2, 3] takes 1 out and puts it last: [2, 3, 1].
        adapter.moveItem(context, 0, 2);
        assertArrayEquals(new int[]{2, 3, 1}, ids(adapter));

        // A fresh adapter on the same context gets the dragged order back, so the order outlives
        // the adapter. Sensor 4 is listed first but is unknown to that order, so it goes to the
        // end.
        ItemAdapter reopened = new ItemAdapter(item -> Unit.INSTANCE);
        reopened.setItems(context, Arrays.asList(tile(4), tile(1), tile(2), tile(3)));
        assertArrayEquals(new int[]{2, 3, 1, 4}, ids(reopened));
    }
}
