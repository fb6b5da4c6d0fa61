/*
 * Lets the user pick a printer-like Bluetooth device, pairing it first when needed, and reports
 * the choice through BluetoothDeviceDialogListener. The constructor registers a broadcast receiver
 * at once. scanForBluetoothDevices then turns the adapter on, starts discovery, preloads the
 * bonded device whose address is saved under the "printer" preferences, and opens a
 * DevicesDialogFragment. The receiver adds each discovered printer, unique by address, and
 * refreshes that dialog. Bond-state broadcasts show or hide a pairing progress dialog; once a
 * device is bonded it is reported. close() unregisters the receiver and is called before every
 * report.
 */
package pl.draterel.store_logger.common;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.DevicesDialogFragment;
import pl.draterel.store_logger.dialogs.DevicesDialogListener;
import pl.draterel.store_logger.model.Device;

/**
 * Custom bluetooth device scan dialog
 */
public class BluetoothDeviceDialog {
    private AppCompatActivity appCompatActivity;
    /**
     * Devices collected in the current scan, unique by address; replaced with a new list on every
     * scan and rescan.
     */
    private ArrayList<BluetoothDevice> devices;
    private ProgressDialog progressDialog;
    private DevicesDialogFragment devicesDialog;
    public BluetoothAdapter bluetoothAdapter;
    private BluetoothDeviceDialogListener listener;
    /**
     * Snapshot of the adapter's bonded devices, used by onSelectDeviceClick to decide between
     * reporting a device and requesting a bond.
     */
    private Set<BluetoothDevice> devicesBonded;
    /**
     * Passed through unchanged to the DevicesDialogFragment constructor.
     */
    private boolean showDefault;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered, so close() can run more than once.
     */
    private boolean isBTReciverRegister = false;
    /**
     * Bluetooth functions
     */
    private final BroadcastReceiver bluetoothRevicer = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent inte) {

            // Only the four actions added in registerBluetoothReciver reach this method.
            String action = inte.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // nothing to do when discovery starts
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Null when discovery finishes before scanForBluetoothDevices has built the
                // dialog.
                if (devicesDialog != null) {
                    devicesDialog.stopRefreshing();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = inte.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // setup printers list
                boolean isPrinter = isPrinterClass(device);

                // Non-printers are dropped before they touch the list, so the dialog only ever
                // shows printer-like devices.
                if (!isPrinter) {
                    return;
                }

                if (devices == null) {
                    devices = new ArrayList<>();
                }
                // Discovery can report the same device more than once; addresses are compared as
                // strings and a repeat is not added again.
                boolean isInList = false;
                for (BluetoothDevice dev : devices) {
                    if (dev.getAddress().compareTo(device.getAddress()) == 0) {
                        isInList = true;
                        break;
                    }
                }

                if (!isInList) {
                    devices.add(device);
                }

                if (devicesDialog != null) {
                    // The whole list is converted and sent each time, so the dialog always
                    // receives the complete set rather than just the new device.
                    ArrayList<Device> devs = getDevicesFromBluetoothDevices(devices);
                    devicesDialog.refreshDevices(devs);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Any exception thrown while handling a bond change is caught and ignored.
                try {
                    BluetoothDevice device = inte.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        // unpairing
                        hideProgressPairing();

                    }

                    if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                        // pairing
                        showProgressPairing();

                    }

                    // The bonded snapshot is refreshed before reporting, and close() unregisters
                    // the receiver first so no further broadcasts reach this instance after the
                    // listener is called.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        hideProgressPairing();
                        devicesBonded = bluetoothAdapter.getBondedDevices();

                        Device dev = new Device();
                        // A device without a name is shown with an empty string instead of null.
                        dev.name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
                        dev.address = device.getAddress();
                        dev.object = device;

                        close();

                        listener.onDeviceSelected(dev);
                    }
                } catch (Exception e) {
                }

            }

        }

    };


    /**
     * Registration happens here, not in scanForBluetoothDevices, so a caller that never scans must
     * still call close().
     */
    public BluetoothDeviceDialog(AppCompatActivity activity, BluetoothDeviceDialogListener listener, boolean showDefault) {
        this.appCompatActivity = activity;
        this.listener = listener;
        this.showDefault = showDefault;
        registerBluetoothReciver();
    }

    public void close() {
        unregisterBluetoothReciver();
    }

    /**
     * Only one progress dialog exists at a time, so repeated BOND_BONDING broadcasts do not stack
     * dialogs; it cannot be cancelled and goes away only on BOND_NONE or BOND_BONDED.
     */
    private void showProgressPairing() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(appCompatActivity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(appCompatActivity.getString(R.string.pairing));
            progressDialog.show();
        }
    }

    private void hideProgressPairing() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The name test runs first and ignores case: "Mobile PRINTER" matches by name alone. A null
     * name falls through to the class test alone.
     */
    private boolean isPrinterClass(BluetoothDevice device) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        int majorDevCl = bluetoothClass.getMajorDeviceClass();
        int deviceCl = bluetoothClass.getDeviceClass();
        String name = device.getName();

        if (name != null && (name.toLowerCase().contains("printer") || name.toLowerCase().contains("dpp-250"))) {
            return true;
        }

        // 1664 (0x680) is the imaging printer device class
        return majorDevCl == BluetoothClass.Device.Major.IMAGING || deviceCl == 1664;
    }

    /**
     * Adds the receiver for discovery and bonding actions to the activity and records that it is
     * registered.
     */
    public void registerBluetoothReciver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        appCompatActivity.registerReceiver(bluetoothRevicer, filter);

        isBTReciverRegister = true;
    }

    public void unregisterBluetoothReciver() {
        if (isBTReciverRegister) {
            isBTReciverRegister = false;
            appCompatActivity.unregisterReceiver(bluetoothRevicer);
        }
    }

    /**
     * Calls BluetoothDevice.createBond through reflection and ignores its result; failures are
     * only printed. The method returns false in every case, and the outcome of pairing arrives
     * later as ACTION_BOND_STATE_CHANGED.
     */
    public boolean createBond(BluetoothDevice b) {
        try {
            Method m = b.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(b, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Applies isPrinterClass again, so a saved bonded device that does not look like a printer is
     * left out of what the dialog shows.
     */
    private ArrayList<Device> getDevicesFromBluetoothDevices(ArrayList<BluetoothDevice> devices) {
        ArrayList<Device> iDevices = new ArrayList<>();
        for (BluetoothDevice dev : devices) {
            if (!isPrinterClass(dev)) {
                continue;
            }

            Device iDev = new Device();
            iDev.name = TextUtils.isEmpty(dev.getName()) ? "" : dev.getName();
            iDev.address = dev.getAddress();
            iDev.object = dev;
            iDevices.add(iDev);
        }

        return iDevices;
    }

    /**
     * Returns without showing anything when the device has no Bluetooth adapter.
     */
    public void scanForBluetoothDevices() {
        bluetoothAdapter = initBluetooth();
        if (bluetoothAdapter == null) {
            return;
        }

        bluetoothAdapter.startDiscovery();

        devices = new ArrayList<>();
        devicesBonded = bluetoothAdapter.getBondedDevices();

        SharedPreferences prefs = appCompatActivity.getSharedPreferences("printer", Context.MODE_PRIVATE);
        prefs.getString("name", null);
        // Only the saved address is used to choose which bonded device appears before discovery
        // results arrive.
        String address = prefs.getString("address", null);

        int len = devicesBonded.size();
        // A null saved address matches no device, because TextUtils.equals returns false when
        // exactly one side is null, so the list starts empty.
        for (int i = 0; i < len; i++) {
            BluetoothDevice dev = (BluetoothDevice) devicesBonded.toArray()[i];
            if(TextUtils.equals(address, dev.getAddress())){
                devices.add(dev);
            }
        }

        ArrayList<Device> iDevices = getDevicesFromBluetoothDevices(devices);
        devicesDialog = new DevicesDialogFragment(appCompatActivity.getString(R.string.select_device), iDevices, true, new DevicesDialogListener() {
            @Override
            public void onCancelClick() {
                // Cancel stops discovery and unregisters the receiver; no device is reported.
                bluetoothAdapter.cancelDiscovery();
                close();
            }

            @Override
            public void onScanClick() {
                // A rescan clears the collected devices and refreshes the bonded snapshot before
                // discovery restarts.
                devices = new ArrayList<>();
                devicesBonded = bluetoothAdapter.getBondedDevices();
                bluetoothAdapter.startDiscovery();

            }

            @Override
            public void onSelectDeviceClick(Device dev) {
                BluetoothDevice device = dev.object;

                boolean isPaired = false;
                // A device counts as paired only if its address appears in the last bonded
                // snapshot.
                for (BluetoothDevice d : devicesBonded) {
                    if (d.getAddress().compareTo(device.getAddress()) == 0) {
                        isPaired = true;
                        break;
                    }
                }

                if (isPaired) {
                    close();
                    listener.onDeviceSelected(dev);
                } else {
                    // The dialog stays open while pairing; the BOND_BONDED branch of the receiver
                    // reports the device when pairing completes.
                    createBond(device);
                }

            }
        }, showDefault);
        // Uses the framework fragment manager, not the support one.
        devicesDialog.show(appCompatActivity.getFragmentManager(), "DevicesDialog");
    }

    /**
     * enable() only requests that Bluetooth turn on and does not wait for it to finish.
     */
    private BluetoothAdapter initBluetooth() {
        BluetoothAdapter adp = BluetoothAdapter.getDefaultAdapter();
        if (adp == null) {
            return null;
        }

        if (!adp.isEnabled()) {
            adp.enable();
        }

        return adp;
    }

    /**
     * Receives the chosen device together with its display name and address.
     */
    public interface BluetoothDeviceDialogListener {
        void onDeviceSelected(Device device);
    }
}
