// Stand-in for a BLE temperature / humidity / pressure sensor (a device): sends its advertisements to the app's scan callbacks.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * TEST STAND-IN for a BLE sensor (LB-509, LB-511, LB-512, legacy LB-518): builds the advertisement
 * it would send for the readings set on it and hands it, as a ScanResult, to every ScanCallback the
 * app has registered with the Bluetooth LE scanner (Robolectric's ShadowBluetoothLeScanner).
 * CRC format (LB-5xx, manufacturer data of company 0xFFFF): header, 0, id LE, alert bits, seconds
 * since 2020-01-01, battery byte, readings (14-bit LE), CRC-16 LE. Legacy LB-518: service data of
 * UUID 0xCBFF. A null reading is not sent.
 */
public final class BleSensor {
    public final String model;
    public final int number;
    public final String mac;
    public String name;
    public Float temperature, humidity, pressure, ext1, ext2;
    public Integer bin1, bin2;
    public float batteryVolts = 3.0f;
    /** LB-518 only: it sends its battery as a percentage. */
    public int batteryPercent = 90;
    public int alerts;
    public int rssi = -60;
    /** Measurement time (Unix s); null: the last whole minute, as a sensor measuring every minute. */
    public Long measuredAt;

    /** number: the serial as printed on the sensor (no model offset). */
    public BleSensor(String model, int number, String mac, String name) {
        this.model = model;
        this.number = number;
        this.mac = mac;
        this.name = name;
    }

    /** The manufacturer data (LB-5xx) or service data (LB-518) bytes, CRC included. */
    public byte[] payload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (model.equals("LB-518")) {
            out.write(0);
            out.write(0x39);
            out.write(0x01);
            out.write(0);
            int bcd = Integer.parseInt(Integer.toString(number), 16);
            for (int shift = 24; shift >= 0; shift -= 8) out.write(bcd >> shift);
            out.write(batteryPercent);
            out.write(0);
            int t = Math.round(Math.abs(temperature) * 100);
            out.write((t >> 8 & 0x3F) | (temperature < 0 ? 0x40 : 0));
            out.write(t);
            int h = humidity != null ? Math.round(humidity * 100) : 0;
            out.write(h >> 8);
            out.write(h);
            return out.toByteArray();
        }
        int header;
        int flags = 0;
        if (model.equals("LB-509")) {
            header = 5;
        } else if (model.equals("LB-511")) {
            header = humidity != null ? 1 : 1 | 0x08;
        } else {
            header = 2 | (temperature != null || humidity != null ? 0x10 : 0) | (pressure != null ? 0x20 : 0)
                    | (ext1 != null || ext2 != null ? 0x08 : 0);
        }
        out.write(header);
        out.write(0);
        out.write(number);
        out.write(number >> 8);
        out.write(alerts);
        long time = measuredAt != null ? measuredAt : System.currentTimeMillis() / 1000 / 60 * 60;
        int seconds = (int) (time - 1577836800L);
        for (int shift = 24; shift >= 0; shift -= 8) out.write(seconds >> shift);
        out.write(Math.round((batteryVolts - 1.5f) * 100));
        ArrayList<Integer> values = new ArrayList<>();
        if (model.equals("LB-509")) {
            values.add(ext1 != null ? Math.round(ext1 * 10) + 2000 : 0x3FFF);
            if (ext2 != null) values.add(Math.round(ext2 * 10) + 2000);
        } else if (model.equals("LB-511")) {
            values.add(Math.round(temperature * 10) + 400);
            if (humidity != null) values.add(Math.round(humidity * 10));
        } else {
            if (temperature != null) { flags |= 1; values.add(Math.round(temperature * 10) + 400); }
            if (humidity != null) { flags |= 2; values.add(Math.round(humidity * 10)); }
            if (pressure != null) { flags |= 4; values.add(Math.round(pressure * 10) - 4000); }
            if (ext1 != null) { flags |= 8; values.add(Math.round(ext1 * 10) + 2000); }
            if (ext2 != null) { flags |= 16; values.add(Math.round(ext2 * 10) + 2000); }
            if (bin1 != null) flags |= 32;
            if (bin2 != null) flags |= 64;
            out.write(flags);
        }
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
        }
        if (bin1 != null || bin2 != null) {
            int bits = bin1 != null ? bin1 : 0;
            if (bin2 != null) bits |= bin1 != null ? bin2 << 2 : bin2;
            out.write(bits);
        }
        byte[] data = out.toByteArray();
        int crc = crc16(data);
        out.write(crc);
        out.write(crc >> 8);
        return out.toByteArray();
    }

    /** The whole scan record: flags, then the payload as manufacturer data or service data. */
    public byte[] scanRecord() {
        byte[] payload = payload();
        boolean legacy = model.equals("LB-518");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(payload.length + 3);
        out.write(legacy ? 0x16 : 0xFF);
        out.write(0xFF);
        out.write(legacy ? 0xCB : 0xFF);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Sends one advertisement to every scan callback registered now; returns how many got it. */
    public int advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime());
        int count = 0;
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            count++;
        }
        return count;
    }

    /** CRC-16 (polynomial 0x1021, start 0xFFFF), then XOR 0x4C42, as the sensors send it. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (crc & 0xFFFF) ^ 0x4C42;
    }
}
