/*
 * Runs a Bluetooth printer picker. Constructing it registers discoveryReceiver at once, and the
 * receiver stays registered until stopListening runs. startScan enables the adapter, starts
 * discovery, seeds the list with the saved bonded printer and shows a DevicesDialogFragment.
 * Discovery broadcasts add printer-like devices to foundDevices, with duplicates removed by
 * address, and refresh the dialog. Picking a bonded device reports it to DeviceSelectionListener
 * straight away. Picking an unbonded one starts pairing; bond-state broadcasts then show or
 * dismiss a progress dialog and report the device once it is bonded.
 */
package unnamed;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.dialogs.DevicesDialogFragment;
import pl.draterel.store_logger.dialogs.DevicesDialogListener;

public class PrinterDiscovery {
    /**
     * Context for receiver registration, permission checks, preferences, strings, dialogs and the
     * fragment manager.
     */
    public final AppCompatActivity activity;

    public final DeviceSelectionListener listener;
    public final boolean filterEnabled;
    /**
     * Set by startScan. The dialog callbacks and the bonded branch of the receiver dereference it,
     * so they depend on startScan having got a non-null adapter.
     */
    public BluetoothAdapter bluetoothAdapter;
    public ProgressDialog progressDialog;
    /**
     * Snapshot of paired devices. It decides whether a selection goes straight to the listener or
     * through pairing, and is refreshed on rescan and after each bond completes.
     */
    public Set bondedDevices;
    /**
     * Raw BluetoothDevice objects, at most one per address. They are converted to PrinterDevice
     * entries by toDeviceInfos before display.
     */
    public ArrayList foundDevices;
    public DevicesDialogFragment deviceDialog;

    /**
     * Tracks registration so unregisterReceiver runs at most once per registration.
     */
    public boolean receiverRegistered = false;

    /**
     * Registration happens here, before any scan, so bond and discovery broadcasts are heard from
     * construction onward.
     */
    public PrinterDiscovery(AppCompatActivity activityContext,
                            DeviceSelectionListener callback,
                            boolean listPrinters) {
        activity = activityContext;
        listener = callback;
        filterEnabled = listPrinters;
        registerReceiver();
    }

    public void stopListening() {
        unregisterReceiver();
    }

    /**
     * Calls the createBond method through reflection and prints any exception. The bonding outcome
     * arrives later as ACTION_BOND_STATE_CHANGED in discoveryReceiver, not through the return
     * value.
     */
    public boolean pairDevice(BluetoothDevice bluetoothDevice) {
        try {
            Method m = bluetoothDevice.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Applies isPrinterDevice again and copies name, address and device into PrinterDevice
     * entries, with a null or empty name becoming "". On API 31+ without BLUETOOTH_CONNECT the
     * result is empty. For example, a device named "DPP-250" plus a headset yields one entry.
     */
    public final ArrayList toDeviceInfos(ArrayList devices) {
        ArrayList list = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return list;
            }

        }
        Iterator it = devices.iterator();
        while (it.hasNext()) {
            BluetoothDevice device = (BluetoothDevice) it.next();
            if (!isPrinterDevice(device)) {
                continue;
            }
            PrinterDevice deviceInfo = new PrinterDevice();
            deviceInfo.name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
            deviceInfo.address = device.getAddress();
            deviceInfo.device = device;
            list.add(deviceInfo);
        }
        return list;
    }

    public final void dismissProgress() {
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field lets showProgressBar create a new dialog on the next bonding.
            progressDialog = null;
        }
    }

    /**
     * Returns null when the device has no Bluetooth. enable() is attempted below API 31, or on
     * API 31+ with BLUETOOTH_CONNECT granted; otherwise the adapter is returned as it is.
     */
    public final BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null) {
            return null;
        }
        if (!defaultAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                defaultAdapter.enable();
            }
        }
        return defaultAdapter;
    }

    /**
     * On API 31+ without BLUETOOTH_CONNECT every device is treated as a printer. Otherwise a match
     * is made on the name or on the device class.
     */
    public final boolean isPrinterDevice(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
        int deviceClass = bluetoothClass.getDeviceClass();

        String deviceName = bluetoothDevice.getName();
        // The name is lowercased first. "Office Printer" matches "printer", "DPP-250 X" matches
        // "dpp-250", and a null name falls through to the class checks.
        if (deviceName != null && (deviceName.toLowerCase().contains("printer") || deviceName.toLowerCase().contains("dpp-250"))) {
            return true;
        } else if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING
                || deviceClass == 1664) {
            return true;
        }

        return false;
    }

    /**
     * Listens for found devices, discovery start and finish, and bond state changes on the
     * activity's context.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        activity.registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;
    }

    public final BroadcastReceiver discoveryReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String str = intent.getAction();

                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(str)) {
                        // Nothing to do when discovery starts.
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(str)) {
                        // When discovery ends the dialog is told to stop its refresh indicator;
                        // the dialog is null before startScan.
                        if (deviceDialog != null) {
                            deviceDialog.stopRefreshing();
                        }
                    } else if (BluetoothDevice.ACTION_FOUND.equals(str)) {
                        BluetoothDevice found =
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        // Devices that fail the printer test are dropped before any list changes,
                        // so the dialog is not refreshed for them.
                        if (isPrinterDevice(found)) {
                            if (foundDevices == null) {
                                foundDevices = new ArrayList();
                            }
                            // Compares addresses with every stored device. Any equal address marks
                            // the new device as a duplicate, so rediscovering a device leaves the
                            // list unchanged.
                            boolean exists = false;

                            for (Object device : foundDevices) {
                                if (((BluetoothDevice) device)
                                        .getAddress()
                                        .compareTo(found.getAddress())
                                        == 0) {
                                    exists = true;
                                }
                            }

                            if (!exists) {
                                foundDevices.add(found);
                            }

                            // The dialog always receives the whole converted list, not just the
                            // new device.
                            if (deviceDialog != null) {
                                ArrayList devices = toDeviceInfos(foundDevices);
                                deviceDialog.refreshDevices(devices);
                            }
                        }

                    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(str)) {
                        try {
                            // Bond details are read only below API 31 or with BLUETOOTH_CONNECT
                            // granted. Any exception here is swallowed by the catch.
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                                    || (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                                    == PackageManager.PERMISSION_GRANTED)) {
                                BluetoothDevice newDevice =
                                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                // The three bond states are checked separately, so exactly one
                                // branch acts per broadcast.
                                if (newDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                                    dismissProgress();
                                }

                                if (newDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                                    showProgressBar();
                                }
                                if (newDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    dismissProgress();
                                    // Refreshing the paired set means a later selection of this
                                    // device takes the direct, already-bonded path.
                                    bondedDevices = bluetoothAdapter.getBondedDevices();

                                    PrinterDevice di = new PrinterDevice();
                                    di.name = TextUtils.isEmpty(newDevice.getName()) ? "" : newDevice.getName();
                                    di.address = newDevice.getAddress();
                                    di.device = newDevice;

                                    // Unregistering before notifying ensures no further broadcasts
                                    // reach this instance after the listener acts.
                                    stopListening();
                                    listener.onDeviceSelected(di);
                                }
                            }
                        } catch (Exception e) {
                            // Failures while handling bond state changes are ignored.
                        }
                    }
                }
            };

    /**
     * Does nothing on API 31+ without BLUETOOTH_CONNECT or when the device has no adapter.
     * Otherwise it starts discovery, resets the found list and builds the dialog.
     */
    public void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        bluetoothAdapter.startDiscovery();

        foundDevices = new ArrayList();

        bondedDevices = bluetoothAdapter.getBondedDevices();

        // Only the bonded device whose address equals the saved "address" in the "printer"
        // preferences is pre-listed. With nothing saved the lookup returns null, and
        // TextUtils.equals(null, address) is false for any real address, so nothing is added.
        SharedPreferences bluetoothSettings = activity.getSharedPreferences("printer", Context.MODE_PRIVATE);
        String deviceAddress = bluetoothSettings.getString("address", null);
        int count = bondedDevices.size();
        for (int i = 0; i < count; i++) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) bondedDevices.toArray()[i];

            if (TextUtils.equals(deviceAddress, bluetoothDevice.getAddress())) {
                foundDevices.add(bluetoothDevice);
            }
        }

        ArrayList devices = toDeviceInfos(foundDevices);
        deviceDialog = new DevicesDialogFragment(activity.getString(R.string.select_device), devices, true, new DevicesDialogListener() {
            @Override
            public void onSelectDeviceClick(PrinterDevice deviceInfo) {
                BluetoothDevice device = deviceInfo.device;

                boolean alreadyBonded = false;
                // Compares by address against the snapshot taken at scan or rescan time.
                for (BluetoothDevice d : (Set<BluetoothDevice>) bondedDevices) {
                    if (d.getAddress().compareTo(device.getAddress()) == 0) {
                        alreadyBonded = true;
                        break;
                    }
                }
                if (alreadyBonded) {
                    stopListening();
                    listener.onDeviceSelected(deviceInfo);
                } else {
                    // Unbonded devices are not reported here. The receiver reports them once the
                    // bond state reaches BOND_BONDED.
                    pairDevice(device);
                }
            }

            @Override
            public void onScanClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // A rescan starts from an empty list and a fresh bonded snapshot before discovery
                // restarts.
                foundDevices = new ArrayList();
                bondedDevices = bluetoothAdapter.getBondedDevices();
                bluetoothAdapter.startDiscovery();
            }

            @Override
            public void onCancelClick() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Cancelling stops discovery and unregisters the receiver without notifying the
                // listener.
                bluetoothAdapter.cancelDiscovery();
                stopListening();
            }
        }, false);
        deviceDialog.show(activity.getSupportFragmentManager(), "DevicesDialog");
    }

    public final void showProgressBar() {
        // Creates and shows the dialog only if none is showing. It is not cancelable, so the user
        // must wait for a bond state change.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(activity.getString(R.string.pairing));
            progressDialog.show();
        }
    }

    /**
     * The flag makes repeated calls harmless, since Context.unregisterReceiver throws for a
     * receiver that is not registered.
     */
    public void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            activity.unregisterReceiver(discoveryReceiver);
        }
    }

    /**
     * Receives the chosen device; by then the receiver has already been unregistered.
     */
    public interface DeviceSelectionListener {
        public void onDeviceSelected(PrinterDevice di);
    }

}
