package unnamed;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth printer as the device list shows it and ReportActivity connects to it.
 */
public class PrinterDevice {
    public String name;
    public String address;
    public BluetoothDevice device;
}
