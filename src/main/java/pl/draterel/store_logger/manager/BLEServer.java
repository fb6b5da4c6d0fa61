/*
 * Listens to BLE advertisements from temperature and humidity loggers, turns each into an LBData
 * reading for the server listener, and opens short GATT sessions to push configuration, change the
 * device password or download stored records. Scanning runs in 30-second windows that the
 * main-looper handler schedules; decodeData and parseData decide per advertisement whether to
 * report, ignore or connect. Inside a session each confirmed read or write in
 * bluetoothGattCallback triggers the next step, and a step that finds nothing more to do
 * disconnects, with a timed stop task as backstop. Per-address state lives in maps shared by the
 * scan path, the GATT callbacks and handler tasks, and settings persist in the "bleDevices"
 * SharedPreferences under a key prefix plus a MAC address or device number.
 */
package pl.draterel.store_logger.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pl.draterel.store_logger.StoreLoggerApplication;
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.common.Utils;
import pl.draterel.store_logger.model.AlarmConfig;
import pl.draterel.store_logger.model.LBData;
import pl.draterel.store_logger.model.LBDevice;

public class BLEServer {
    /**
     * Seconds (24 * 3600) after the last completed configuration sync before parseData connects to
     * the device again to resync.
     */
    private final static int TIME_CONFIG_CHECK = 86400;
    /**
     * Cap on open GATT connections, checked in parseData and connectToDevice; at 1 a second device
     * has to wait until the current session ends.
     */
    private static int MAX_CONN = 1;
    /**
     * Used both as the service-data key in the scan filter and advertisements and as the service
     * that findCharacteristic searches.
     */
    public static final String SERVICE_UUID = "";
    //gatt broadcast interval
    public static final String GATT_BROADCAST_INTERVAL = "27763b12-999c-4d6a-9fc4-c7272be10900";
    //gatt power
    public static final String GATT_POWER = "27763b14-999c-4d6a-9fc4-c7272be10900";
    //gatt alarm settings
    public static final String GATT_ALARM = "27763b19-999c-4d6a-9fc4-c7272be10900";
    //gatt password
    public static final String GATT_PASSWORD = "27763b13-999c-4d6a-9fc4-c7272be10900";
    //gatt saved count
    public static final String GATT_SAVED_COUNT = "27763b18-999c-4d6a-9fc4-c7272be10900";
    //gatt route
    public static final String GATT_ROUTE = "27763b22-999c-4d6a-9fc4-c7272be10900";
    //gatt saved interval
    public static final String GATT_SAVE_INTERVAL = "27763b16-999c-4d6a-9fc4-c7272be10900";
    //gatt device name
    public static final String GATT_NAME = "27763b40-999c-4d6a-9fc4-c7272be10900";
    //gatt time
    public static final String GATT_TIME = "27763b20-999c-4d6a-9fc4-c7272be10900";
    //shared preferences
    private static final String SP_NAME = "bleDevices";
    /**
     * Key prefixes: the device and name keys are suffixed with the device number, the remaining
     * ones with the MAC address.
     */
    private static final String BLE_DEVICE = "device_";
    private static final String BLE_NAME = "name_";
    /**
     * Single counter of monitored device numbers, read by isAnyDeviceMonitoring.
     */
    private static final String BLE_COUNT = "count";
    private static final String BLE_SAVE_INTERVAL = "save_interval_";
    private static final String BLE_ALARM_TL = "alarm_tl_";
    private static final String BLE_ALARM_TH = "alarm_th_";
    private static final String BLE_ALARM_HL = "alarm_hl_";
    private static final String BLE_ALARM_HH = "alarm_hh_";
    private static final String BLE_PASSWORD = "password_";
    //archive error codes
    private static final int MSG_ARCHIVE_ERROR_CONNECT = 1;
    private static final int MSG_ARCHIVE_ERROR = 2;
    private static final int MSG_ARCHIVE_ERROR_LOCKED = 3;
    private static final int MSG_ARCHIVE_ERROR_EMPTY = 4;
    //alarm types
    private static final int ALARM_TEMP_LOW = 0;
    private static final int ALARM_TEMP_HIGH = 1;
    private static final int ALARM_HUM_LOW = 2;
    private static final int ALARM_HUM_HIGH = 3;
    /**
     * Device numbers admitted by decodeData, each stored with the value 1; its size is held to
     * maxDevices.
     */
    public SparseIntArray devices = new SparseIntArray();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private int maxDevices;
    private boolean working = false;
    /**
     * Runs scan restarts, stop tasks and listener deliveries on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from handler because archiveDataReceived clears everything posted here to cancel
     * the 60-second archive timeout, which must not drop scan or stop tasks.
     */
    private Handler handlerArchive = new Handler(Looper.getMainLooper());
    /**
     * Set on each advertisement carrying service data and used only to print elapsed milliseconds
     * in logs.
     */
    private long timeStart;
    private UDPServer.ServerListener callback;
    private BLEChangePasswordListener callbackPassword;
    /**
     * Open GATT clients by address; it is touched from Bluetooth stack callbacks and handler
     * tasks, and its size gates new connections against MAX_CONN.
     */
    private ConcurrentHashMap<String, BluetoothGatt> listBluetoothGatt = new ConcurrentHashMap<>();
    /**
     * Services from the latest successful discovery; every read and write helper looks
     * characteristics up here, so it reflects the most recently connected device.
     */
    private List<BluetoothGattService> gattServices;
    /**
     * Set to true when a route read completes a sync; while an address is absent here and not
     * locked, parseData keeps trying to connect to it.
     */
    private HashMap<String, Boolean> devicesConfigSet = new HashMap<>();
    /**
     * Forces the next advertisement of an address through the 10-second reporting throttle in
     * parseData.
     */
    private HashMap<String, Boolean> devicesForceSend = new HashMap<>();
    /**
     * Last live reading per address; archive requests need it, parseArchiveData copies identity
     * and protocol version from it, and parseData reads its alarm flags for hysteresis.
     */
    private HashMap<String, LBData> devicesLastData = new HashMap<>();
    /**
     * Epoch seconds per address; parseData treats 0 as a request to connect, and
     * checkDevicesStatus counts entries older than 120 s as stale.
     */
    private HashMap<String, Integer> devicesTimestamps = new HashMap<>();
    /**
     * When a reading for the address was last forwarded, for the 10-second throttle.
     */
    private HashMap<String, Integer> devicesSendTimestamps = new HashMap<>();
    /**
     * Epoch seconds of the last completed sync; older than TIME_CONFIG_CHECK triggers a reconnect.
     */
    private HashMap<String, Integer> devicesLastSyncConfigTimestamps = new HashMap<>();
    /**
     * Present with true once the device refused the stored password; reported as isLocked and
     * turns the session into a read-only pass.
     */
    private HashMap<String, Boolean> devicesLocked = new HashMap<>();
    /**
     * Per-read decision whether onCharacteristicRead ends the session after handling the value.
     */
    private HashMap<String, Boolean> disconnectList = new HashMap<>();
    /**
     * Pending timeout runnables per address, so removeStopTask can cancel them.
     */
    private HashMap<String, Runnable> tasksStopGatt = new HashMap<>();
    /**
     * Configuration being pushed to a device, keyed by address; it stays here from changeAlarms
     * until the time write finishes the push.
     */
    private HashMap<String, AlarmConfig> btDevicesAlarmsConfiguration = new HashMap<>();
    /**
     * Configurations queued by changeAlarmsConfig, keyed by device number, until changeAlarms sees
     * an advertisement from that number.
     */
    private SparseArray<AlarmConfig> devicesAlarmsConfiguration = new SparseArray<>();
    /**
     * False while an archive download for the address runs; a missing entry counts as ended.
     */
    private HashMap<String, Boolean> devicesArchiveEnded = new HashMap<>();
    /**
     * A requested download for activeArchiveAddress; consumed when the password write for that
     * address succeeds.
     */
    private boolean getArchiveDataEnable = false;
    /**
     * Address whose archive notifications are enabled; getArchiveData(gatt) refuses a second
     * download while it is set.
     */
    private String addressArchiveDevice;
    private String activeArchiveAddress;
    /**
     * Total records announced by the device, used as the progress maximum, while countArchiveData
     * counts down as packets arrive.
     */
    private int readCountArchiveData = 0;
    private int countArchiveData = 0;
    /**
     * Received-record counter for the current download, stepping by 2 per packet.
     */
    private int idxArchived = 0;
    private ArrayList<byte[]> archivedBLEData = new ArrayList<>();
    /**
     * Pending password change; status 0 means the stored password is being sent to unlock, 1 means
     * the new password has been sent.
     */
    private PasswordStatus passwordStatus;
    private int trackId;
    private long timestampStartArchive;
    /**
     * Set by getArchiveData(String, boolean); when true the download ends with a route write
     * instead of a plain disconnect.
     */
    private boolean clear;
    private ScanCallback scanCallback;
    private StoreDataService context;
    /**
     * Consecutive scan attempts that found the adapter disabled; the tenth calls onServerStopped.
     */
    private int btError = 0;
    /**
     * Milliseconds when device status last looked fine or Bluetooth was last switched off; 0 until
     * the first check.
     */
    private long lastTimeBt = 0;
    /**
     * Drives a session as a chain: each completion below issues the next request, and branches
     * that do not continue fall through to disconnect.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        // On an error disconnect a running archive and a password change whose new password was
        // already sent both fail; statuses 133 and 13 drop the pending push and set the timestamp
        // to 1; connect starts discovery and disconnect releases the client.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();

            log(address + " Status " + getStatus(status) + " " + getState(newState) + " " + (System.currentTimeMillis() - timeStart) + "");
            if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!TextUtils.isEmpty(addressArchiveDevice) && TextUtils.equals(addressArchiveDevice, address) && callback != null) {
                    archiveDataError(MSG_ARCHIVE_ERROR, address);
                }
                if (passwordStatus != null) {
                    if (TextUtils.equals(gatt.getDevice().getAddress(), passwordStatus.address)) {
                        if (passwordStatus.status == 1) {
                            passwordStatus = null;
                            if (callbackPassword != null) callbackPassword.endChangePassword(1);
                        }
                    }
                }
            }
            // 133 is the status that getStatus labels GATT_TIMEOUT; the push is dropped so
            // changeAlarms can rebuild it from a fresh advertisement.
            if (status == 133) {
                btDevicesAlarmsConfiguration.remove(address);
                devicesTimestamps.put(address, 1);
                log("GATT connection error TIMEOUT");
            }
            // Handled the same way as 133.
            if (status == 13) {
                btDevicesAlarmsConfiguration.remove(address);
                devicesTimestamps.put(address, 1);
                log("GATT WRITE error --> password ?");
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                log("Connected to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log("Disconnected from GATT server.");
                if (!TextUtils.isEmpty(addressArchiveDevice) && TextUtils.equals(addressArchiveDevice, address)) {
                    archiveDataError(MSG_ARCHIVE_ERROR, address);
                }
                // Removing one address and then clearing the whole map frees the single MAX_CONN
                // slot whichever address is being torn down.
                listBluetoothGatt.remove(address);
                listBluetoothGatt.clear();
                removeStopTask(address);
                // The map entry is already gone, so close() on this instance later cannot reach
                // this client again.
                gatt.close();
            }
        }

        // On failure gattServices keeps the previous list. Every session then writes the stored
        // password (default "000000"); its write result in onCharacteristicWrite chooses between
        // unlock, password change, archive, config push or the read pass.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered received: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattServices = gatt.getServices();
                log("onServicesDiscovered count: " + gattServices.size());
            }

            String password = readPassword(gatt.getDevice().getAddress());

            writePassword(gatt, password);
        }

        // The read pass goes broadcast interval, save interval, power, name, alarms, then a time
        // write and a route read; each case issues the next read, and the saved-count case starts
        // the archive.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int value;
            byte[] data = characteristic.getValue();
            String address = gatt.getDevice().getAddress();
            // Reset before the switch so an unknown UUID or null data leaves false, and the final
            // lookup cannot be null.
            disconnectList.put(address, false);

            if (data != null) {
                switch (characteristic.getUuid().toString()) {
                    case GATT_BROADCAST_INTERVAL:
                        // Little-endian 16 bits: bytes 0x2C, 0x01 give 44 + 256 = 300.
                        value = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " READ GATT_BROADCAST_INTERVAL " + value);
                        readSaveInterval(gatt);
                        break;
                    case GATT_SAVED_COUNT:
                        // Little-endian record count; readCountArchiveData keeps the total for
                        // progress while countArchiveData is decremented per packet.
                        countArchiveData = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        readCountArchiveData = countArchiveData;
                        log(gatt.getDevice() + " READ GATT_SAVED_COUNT " + countArchiveData);
                        if (countArchiveData > 0) {
                            getArchiveData(gatt);
                            disconnectList.put(address, false);
                        } else {
                            archiveDataError(MSG_ARCHIVE_ERROR_EMPTY, address);
                            disconnectList.put(address, false);
                        }
                        break;
                    case GATT_POWER:
                        // Signed byte, only logged before moving on to the name read.
                        int power = data[0];
                        log(gatt.getDevice() + " READ GATT_POWER " + power);
                        readName(gatt);
                        break;
                    case GATT_ALARM:
                        // Signed bytes, so 0xEC reads as -20; stored as float limits that getAlarm
                        // returns for later readings.
                        int tl = data[0];
                        int th = data[1];

                        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat(BLE_ALARM_TL + address, tl);
                        editor.putFloat(BLE_ALARM_TH + address, th);
                        editor.apply();

                        log(gatt.getDevice() + " GATT_ALARM READ <" + tl + " " + th + ">");
                        // For a locked device the session ends here; otherwise the timestamp is
                        // set to 1 and the clock is written next.
                        if (!devicesLocked.containsKey(address)) {
                            devicesTimestamps.put(address, 1);
                        }
                        if (devicesLocked.containsKey(address)) {
                            disconnectList.put(address, true);
                        } else writeTime(gatt);
                        break;
                    case GATT_ROUTE:
                        // Reaching the route read completes a sync, so the address is marked
                        // configured, its next advertisement is forced through and the
                        // TIME_CONFIG_CHECK window restarts.
                        int route = data[0];
                        log(gatt.getDevice() + " READ GATT_ROUTE " + route);
                        devicesConfigSet.put(address, true);
                        devicesForceSend.put(address, true);
                        devicesLastSyncConfigTimestamps.put(address, (int) (System.currentTimeMillis() / 1000));

                        // A route value of 1 ends the session; any other value is followed by a
                        // route write whose result arrives in onCharacteristicWrite.
                        if (route == 1) {
                            disconnectList.put(address, true);
                        } else {
                            writeRoute(gatt, true);
                            disconnectList.put(address, false);
                        }
                        break;
                    case GATT_SAVE_INTERVAL:
                        // Same little-endian decode as above; the value is persisted for
                        // getDeviceSaveInterval, which parseData divides by 60 for step.
                        int si = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " GATT_SAVE_INTERVAL WRITE " + Utils.byteArrayToHexString(data, 0, data.length, true) + " = " + si);
                        setDeviceSaveInterval(context, address, si);
                        readPower(gatt);
                        break;
                    case GATT_NAME:
                        log(gatt.getDevice() + " READ GATT_NAME " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        readAlarms(gatt);
                        break;
                }
            }
            // Ends the session when a case above asked for it; otherwise the next read keeps it
            // open.
            if (disconnectList.get(address)) disconnect(gatt.getDevice());

        }

        // Every notification is treated as an archive packet, since the only notification enabled
        // here is set up in getArchiveData(gatt).
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            archiveDataReceived(gatt, data);
        }

        // The push pass goes alarms, broadcast interval, name (when a config exists), power, save
        // interval (when a config exists), time, then a route read; a case that returns keeps the
        // session open, anything else reaches the disconnect at the end.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] data = characteristic.getValue();
            String address = gatt.getDevice().getAddress();

            if (data != null) {
                switch (characteristic.getUuid().toString()) {
                    case GATT_SAVE_INTERVAL:
                        // Decoded like the read case and persisted, then the clock is written.
                        int si = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                        log(gatt.getDevice() + " GATT_SAVE_INTERVAL WRITE " + Utils.byteArrayToHexString(data, 0, data.length, true) + " = " + si);
                        setDeviceSaveInterval(context, address, si);
                        writeTime(gatt);
                        return;
                    case GATT_BROADCAST_INTERVAL:
                        log(gatt.getDevice() + " GATT_BROADCAST_INTERVAL WRITE " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        String addr = gatt.getDevice().getAddress();
                        // With a pending config the name is written next; without one the name
                        // step is skipped.
                        AlarmConfig con = btDevicesAlarmsConfiguration.get(addr);
                        if (con != null) {
                            writeName(gatt, con.name);
                        } else writePower(gatt);

                        return;
                    case GATT_POWER:
                        log(gatt.getDevice() + " GATT_POWER WRITE " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        // The save interval comes from the pending config; without one the chain
                        // skips straight to the time write.
                        AlarmConfig config = btDevicesAlarmsConfiguration.get(address);

                        if (config != null) {
                            int interval = config.saveInterval;
                            writeSaveInterval(gatt, interval);
                        } else writeTime(gatt);
                        return;
                    case GATT_ALARM:
                        // Signed bytes as written by writeAlarms; the timestamp is set to 1 before
                        // continuing with the broadcast interval.
                        int tl = data[0];
                        int th = data[1];
                        log(gatt.getDevice() + " GATT_ALARM WRITE <" + tl + " " + th + ">");
                        devicesTimestamps.put(gatt.getDevice().getAddress(), 1);
                        writeBroadcastInterval(gatt);
                        return;
                    case GATT_PASSWORD:
                        log(gatt.getDevice() + " GATT_PASSWORD WRITE");
                        // A successful write means the device accepted the password that was sent.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Status 0: the stored password unlocked the device, so the requested
                            // password is written next and the status moves to 1.
                            if (passwordStatus != null && TextUtils.equals(address, passwordStatus.address) && passwordStatus.status == 0) {
                                log(passwordStatus.address + " START WRITE PASSWORD");
                                passwordStatus.status = 1;
                                writePassword(gatt, passwordStatus.password);
                                return;
                            } else if (passwordStatus != null && TextUtils.equals(address, passwordStatus.address) && passwordStatus.status == 1) {

                                // The new password is persisted before the echo check, so later
                                // sessions use it whatever the result.
                                setDevicePassword(passwordStatus.address, passwordStatus.password);
                                // Compares the first six echoed bytes with the encoded password;
                                // copyOf pads a shorter echo with zeros, which then fails the
                                // match unless those digits were 0.
                                byte[] id = Arrays.copyOf(data, 6);

                                if (Arrays.equals(id, stringPasswordToByte(passwordStatus.password))) {
                                    if (callbackPassword != null) callbackPassword.endChangePassword(0);
                                    log("WRITE");
                                } else {
                                    if (callbackPassword != null) callbackPassword.endChangePassword(1);
                                    log("WRITE ERROR");
                                }
                                passwordStatus = null;
                            }
                            // A queued archive request for this address wins over configuration:
                            // the request is consumed and the saved-record count is read.
                            if (getArchiveDataEnable && TextUtils.equals(activeArchiveAddress, address)) {
                                getArchiveDataEnable = false;
                                activeArchiveAddress = null;
                                readSavedCount(gatt);
                            } else {
                                // A device that was locked is now open, so its last reading is
                                // sent again with isLocked false ahead of queued work.
                                Boolean lock = devicesLocked.get(address);
                                if (lock != null && lock == true) {
                                    LBData data1 = devicesLastData.get(address);
                                    if (data1 != null) {
                                        data1.isLocked = false;
                                        handler.postAtFrontOfQueue(() -> {
                                            if (callback != null) {
                                                callback.onDataReceive(data1);
                                            }
                                        });
                                    }
                                }
                                devicesLocked.remove(address);
                                // Without a pending config the read pass starts; with one the
                                // first temperature limits, truncated to int, are written.
                                AlarmConfig conf = btDevicesAlarmsConfiguration.get(address);
                                if (conf == null) {
                                    readBroadcastInterval(gatt);
                                } else {
                                    writeAlarms(gatt, (int) conf.alarmTemperatureLow[0], (int) conf.alarmTemperatureHigh[0]);
                                }
                            }
                            return;
                        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                            log("GATT_WRITE_NOT_PERMIT");
                            devicesLocked.put(address, true);
                            devicesTimestamps.put(address, 1);

                            // With a download under way the locked error is reported and the
                            // session ends; otherwise the read-only pass runs.
                            if (!TextUtils.isEmpty(addressArchiveDevice)) {
                                archiveDataError(MSG_ARCHIVE_ERROR_LOCKED, address);
                            } else {
                                readBroadcastInterval(gatt);
                                return;
                            }
                        }
                        break;
                    case GATT_NAME:
                        log(gatt.getDevice() + " GATT_NAME WRITE " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        writePower(gatt);
                        return;
                    case GATT_TIME:
                        // Decodes the echo of writeTime: year byte plus 2000, the 1-based month
                        // back to Calendar's 0-based month; only logged.
                        int y = data[0] + 2000;
                        int m = data[1] - 1;
                        int da = data[2];
                        int h = data[3];
                        int i = data[4];
                        int s = data[5];
                        Calendar cal = Calendar.getInstance();
                        cal.set(y, m, da, h, i, s);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        log(gatt.getDevice() + " GATT_TIME WRITE " + df.format(cal.getTime()));
                        String a = gatt.getDevice().getAddress();
                        AlarmConfig c = btDevicesAlarmsConfiguration.get(a);
                        // indexOfValue compares references, so it finds the same AlarmConfig
                        // object that changeAlarms took from this array; both maps drop it, ending
                        // the push.
                        int pos = devicesAlarmsConfiguration.indexOfValue(c);
                        btDevicesAlarmsConfiguration.remove(a);
                        if (pos > -1) {
                            devicesAlarmsConfiguration.removeAt(pos);
                        }
                        readRouteOn(gatt);
                        return;
                    case GATT_ROUTE:
                        log(gatt.getDevice() + " GATT_ROUTE WRITE " + Utils.byteArrayToHexString(data, 0, data.length, true));
                        // In clear mode an echoed route byte of 0 is followed by one more route
                        // write and clear is reset; otherwise the session continues by reading
                        // alarms.
                        if (clear) {
                            if (data[0] == 0) {
                                writeRoute(gatt, true);
                                clear = false;
                                return;
                            }
                        } else {
                            readAlarms(gatt);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reached by a null value, an unhandled UUID or a branch that broke out of the switch.
            disconnect(gatt.getDevice());
        }

    };

    /**
     * Device type is bytes 1-2 big-endian and 0x3901 maps to type 1. The number is bytes 4-7
     * printed as hex and parsed as decimal: 0x00,0x12,0x34,0x56 gives "123456" and 123456; hex
     * letters (including a high first byte) make parseInt throw NumberFormatException.
     */
    public static LBDevice getDevice(byte[] scanRecord, BluetoothDevice device, int rssi) {
        int deviceType2 = ((scanRecord[1] & 0xFF) << 8) + (scanRecord[2] & 0xFF);
        int deviceNumber = Integer.parseInt(Integer.toHexString(((scanRecord[4] & 0xFF) << 24) + ((scanRecord[5] & 0xFF) << 16) + ((scanRecord[6] & 0xFF) << 8) + (scanRecord[7] & 0xFF)));
        LBDevice dev = new LBDevice();

        dev.macAddresss = device.getAddress();
        dev.deviceId = deviceNumber;
        dev.rssi = rssi;
        dev.name = device.getName() + "_" + deviceNumber;
        dev.deviceType = deviceType2 == 0x3901 ? 1 : 0;
        dev.typeName = "";
        return dev;
    }

    //save device settings
    public static void addDeviceToMonitoring(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(BLE_DEVICE + value, value).apply();

        int count = preferences.getInt(BLE_COUNT, 0);
        preferences.edit().putInt(BLE_COUNT, count + 1).apply();

    }

    /**
     * Removes both keys and decrements the count even when the number was not stored, so the count
     * can drop below zero.
     */
    public static void removeDeviceFromMonitoring(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(BLE_DEVICE + value).apply();
        preferences.edit().remove(BLE_NAME + value).apply();

        int count = preferences.getInt(BLE_COUNT, 0);
        preferences.edit().putInt(BLE_COUNT, count - 1).apply();
    }

    public static boolean isDeviceMonitoring(Context context, int value) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.contains(BLE_DEVICE + value);
    }

    /**
     * Looks only at the counter, not at the stored keys.
     */
    public static boolean isAnyDeviceMonitoring(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(BLE_COUNT, 0) > 0;


    }
    /**
     * Legacy scan path: searches the raw record for the byte pair 0xFF 0xCB and decodes the 17
     * bytes after it; copyOfRange pads with zeros past the end, and at the last index the i + 1
     * read throws, which the catch absorbs.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = (device, rssi, scanRecord)

            -> {
        for (int i = 0; i < scanRecord.length; i++) {
            try {

                if ((scanRecord[i] & 0xFF) == 0xFF && (scanRecord[i + 1] & 0xFF) == 0xCB) {
                    decodeData(Arrays.copyOfRange(scanRecord, i + 2, i + 2 + 17), device, rssi);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //solve checksum (byte sum of all but the last byte)
    private static boolean checkSum(byte[] dataStr) {

        byte sum = 0;

        for (int i = 0; i < dataStr.length - 1; i++)

            sum += dataStr[i];

        return sum == dataStr[dataStr.length - 1];

    }

    /**
     * @param context         Context
     * @param maxDevices      max devices
     * @param trackId         track id
     * @param callback        callback - data & error
     * @param callbackPassord callback on password change
     */
    BLEServer(StoreDataService context, int maxDevices, int trackId, UDPServer.ServerListener callback, BLEChangePasswordListener callbackPassord) {
        this.context = context;

        this.maxDevices = maxDevices;
        this.trackId = trackId;
        this.callback = callback;
        this.callbackPassword = callbackPassord;

        // Keeps only results whose record carries service data for SERVICE_UUID; batch results and
        // scan failures are passed to the superclass and nothing else.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord != null) {
                        byte[] data = scanRecord.getServiceData(ParcelUuid.fromString(SERVICE_UUID));
                        if (data != null) {
                            timeStart = System.currentTimeMillis();
                            decodeData(data, result.getDevice(), result.getRssi());
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }
        // Order matters: Bluetooth is switched on before initialize looks up the adapter, scanning
        // starts even if initialize failed (scanLeDevice then logs the missing adapter), and the
        // watchdog thread runs only while working is true.
        Utils.setBluetoothOnOff(context, true);
        working = initialize();
        scanLeDevice(true);

        TestThread testThread = new TestThread();
        testThread.setPriority(10);
        testThread.setName("BLEThread");
        testThread.start();
    }

    /**
     * begin fires when changePassword queues a change; end receives 0 on a matching echo and 1 on
     * a mismatch, a dropped link or a timeout.
     */
    interface BLEChangePasswordListener {
        void beginChangePassword();

        void endChangePassword(int s);
    }

    /**
     * Watchdog: wakes every 30 s and logs when more than 35 s passed since the last wake, meaning
     * the thread ran over 5 s late; it exits within one sleep after working turns false.
     */
    private class TestThread extends Thread {
        private long time = 0;

        @Override
        public void run() {
            super.run();
            while (working) {
                long ms = System.currentTimeMillis();
                if (ms - time > 35000 && time != 0) {
                    log("TO LONG " + (ms - time));
                }

                time = ms;
                try {
                    sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void log(String s) {
        MMLogManager.writeLog("[BLEServer] " + s);
    }

    /**
     * Caches the BluetoothManager across calls; returns false when either the manager or its
     * adapter is unavailable, and the result becomes working.
     */
    private boolean initialize()

    {

        // For API level 18 and above, get a reference to BluetoothAdapter
        // through BluetoothManager.
        if (bluetoothManager == null) {

            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }

        return true;
    }

    /**
     * Closes copies of the open clients, stops the watchdog loop and the scan, and drops every
     * pending task on handler, including stop tasks and scan restarts.
     */
    public void close()

    {
        log("BLE close");
        ArrayList<BluetoothGatt> bluetoothGatts = new ArrayList<>(listBluetoothGatt.values());
        try {
            for (BluetoothGatt gatt : bluetoothGatts) {
                gatt.close();
            }
        } catch (Exception ignore) {

        }
        working = false;
        scanLeDevice(false);
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Without location permission nothing is scheduled. A disabled adapter is switched on and
     * retried every 10 s until the tenth consecutive failure stops the server. An enabled adapter
     * either starts a 30-second window or stops the scan.
     */
    private void scanLeDevice(final boolean enable) {

        if (!Utils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("scanLeDevice no permission ACCESS_FINE_LOCATION");
            return;
        }

        if (bluetoothAdapter == null) {
            log("scanLeDevice error bluetoothAdapter " + enable);

        } else if (!bluetoothAdapter.isEnabled()) {
            log("scanLeDevice set enable BT " + enable + " " + btError);
            btError++;
            if (btError == 10) {
                callback.onServerStopped();
                return;
            }
            Utils.setBluetoothOnOff(context, true);

            handler.postDelayed(() -> {
                scanLeDevice(enable);
            }, 10000);

        } else {
            btError = 0;
            // Starts the scan and schedules its stop after 30 s; if checkDevicesStatus just
            // switched Bluetooth off the restart waits 10 s, otherwise 1.1 s, and the
            // disabled-adapter branch turns Bluetooth back on.
            if (enable) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    List<ScanFilter> filters = new ArrayList<>();
                    ParcelUuid parcelUuid = ParcelUuid.fromString(SERVICE_UUID);
                    ScanFilter filter = new ScanFilter.Builder().setServiceData(parcelUuid, null).build();
                    filters.add(filter);

                    ScanSettings settings =
                            new ScanSettings.Builder().setScanMode(
                                    ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                    bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
                    log("scanLeDevice " + enable);
                } else {
                    // When the legacy scan cannot start, Bluetooth is switched off and the scan
                    // retried in 10 s; the 30-second stop below is scheduled regardless.
                    if (!bluetoothAdapter.startLeScan(mLeScanCallback)) {
                        Utils.setBluetoothOnOff(context, false);

                        handler.postDelayed(() -> {

                            scanLeDevice(enable);
                        }, 10000);

                    }
                }


                handler.postDelayed(() -> {
                    scanLeDevice(false);
                    if (checkDevicesStatus()) {
                        handler.postDelayed(() -> {
                            scanLeDevice(enable);
                        }, 10000);
                    } else {
                        handler.postDelayed(() -> {
                            scanLeDevice(true);
                        }, 1100);
                    }
                }, 30000);

            } else {
                log("scanLeDevice " + enable);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                } else {
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
    }

    /**
     * Advertisement layout: bytes 1-2 type, 3 protocol version, 4-7 device number as in getDevice,
     * 8 battery, 10-11 temperature with the sign in bit 6 of byte 10 and the magnitude in
     * hundredths in the low 14 bits. Example: 0x41, 0x2C gives 300, so -3.00. Returns null for
     * short records, unmonitored numbers and throttled readings.
     */
    private LBData parseData(byte[] scanRecord, BluetoothDevice device, int rssi)

    {
        LBData data = null;
        String address = device.getAddress();

        // Twelve bytes cover temperature; humidity bytes 12-13 are read only when the record has
        // at least 14.
        if (scanRecord != null && scanRecord.length >= 12) {
            int deviceNumber = Integer.parseInt(Integer.toHexString(((scanRecord[4] & 0xFF) << 24) + ((scanRecord[5] & 0xFF) << 16) + ((scanRecord[6] & 0xFF) << 8) + (scanRecord[7] & 0xFF)));

            if (!BLEServer.isDeviceMonitoring(context, deviceNumber)) {
                return null;
            }

            int battery = scanRecord[8] & 0xFF;

            int temPositive = (scanRecord[10] >> 6) & 0x01;

            int temParam1 = ((scanRecord[10] & 0x3F) << 8) + (scanRecord[11] & 0xFF);

            float temperature = ((float) temParam1) / 100.0F;
            if (temPositive == 1) temperature = -temperature;

            long timestampNow = System.currentTimeMillis();
            int deviceType2 = ((scanRecord[1] & 0xFF) << 8) + (scanRecord[2] & 0xFF);

            float humidity = 0;
            int protocolVersion = (scanRecord[3] & 0xFF);

            int timestamp;
            if (devicesTimestamps.get(address) != null) {
                timestamp = devicesTimestamps.get(address);
            } else {
                timestamp = 0;
            }
            int timestampLastSyncConfig;
            if (devicesLastSyncConfigTimestamps.get(address) != null) {
                timestampLastSyncConfig = devicesLastSyncConfigTimestamps.get(address);
            } else {
                timestampLastSyncConfig = 0;
            }
            // A device seen for the first time counts as just synced, so diff starts at 0.
            if (timestampLastSyncConfig == 0) timestampLastSyncConfig = (int) (timestampNow / 1000);
            int diff = (int) (timestampNow / 1000 - timestampLastSyncConfig);

            PasswordStatus passwordStatus = this.passwordStatus;
            boolean passwordWrite = false;
            if (passwordStatus != null && TextUtils.equals(address, passwordStatus.address)) {
                passwordWrite = true;
            }
            int timestampCurrent = (int) (timestampNow / 1000);
            // Connections are attempted only while StoreLoggerApplication.countLive is above zero,
            // no client exists for the address and a slot is free, and then only for a pending
            // password change, a timestamp of 0, a sync older than a day, or a device never
            // configured and not locked.
            if (StoreLoggerApplication.countLive > 0) {
                if(!listBluetoothGatt.containsKey(address)) {
                    boolean b1 = !devicesConfigSet.containsKey(address) && !devicesLocked.containsKey(address);
                    if (passwordWrite || timestamp == 0 || diff > TIME_CONFIG_CHECK || b1) {
                        if (listBluetoothGatt.size() < MAX_CONN) {
                            // The timestamp is set to now before connecting, so a connection
                            // attempt clears the 0 request.
                            devicesTimestamps.put(address, timestampCurrent);
                            connectToDevice(device);
                            log("parseData try connect " + device.getName() + " " + address);
                        }
                    }
                }
            }
            int temp = devicesSendTimestamps.get(address) == null ? 0 : devicesSendTimestamps.get(address);
            int diffsend = (int) (timestampNow / 1000 - temp);

            // A reading forwarded less than 10 s ago is skipped unless forced: last sent at 100 s
            // and seen at 105 s gives 5, so null is returned.
            if (!(diffsend < 10 && !devicesForceSend.containsKey(address))) {
                devicesForceSend.remove(address);
                devicesSendTimestamps.put(address, (int) (System.currentTimeMillis() / 1000));
                if ((deviceType2 == 0x3901 || deviceType2 == 0x3903) && scanRecord.length >= 14) {
                    // 14 bits in hundredths: 0x13, 0x88 is 5000, so 50.00 %.
                    int humid1 = ((scanRecord[12] & 0x3F) << 8) + (scanRecord[13] & 0xFF);
                    humidity = humid1 * 0.01F;
                }

                devicesTimestamps.put(address, (int) (timestampNow / 1000));

                data = new LBData();
                data.deviceName = "";
                data.protocolVersion = protocolVersion;
                data.macAddress = address;
                data.number = deviceNumber;
                String name = device.getName();
                if (name == null) {
                    name = "name not available";
                }
                // A null name becomes "name not available"; an empty one becomes the last seven
                // digits of the number, so 123456789 gives "3456789_123456789".
                if (name.compareTo("") == 0) {
                    name = deviceNumber + "";
                    if (name.length() > 7) {
                        name = name.substring(name.length() - 7, name.length());
                    }
                }
                data.name = name + "_" + deviceNumber;
                data.deviceType = deviceType2 == 0x3901 || deviceType2 == 0x3903 ? 1 : 0;
                data.moduleType = 1;
                data.saveInterval = getDeviceSaveInterval(context, address);
                data.step = data.saveInterval / 60;
                data.samp = data.saveInterval / 60;
                data.wakeUp = 60000;
                data.timestamp = (int) (timestampNow / 1000);
                // The int cast truncates toward zero to one decimal: 23.47 becomes 23.4 and -3.05
                // becomes -3.0.
                data.humidity = (int) (humidity * 10) / 10f;

                data.currentValue[0] = (int) (temperature * 10) / 10f;
                data.measurement = 1;
                data.temperatureEnable[0] = true;
                data.timestamps[0] = (int) (timestampNow / 1000);

                data.inputT1[0] = data.currentValue[0];
                data.inputB1[0] = data.humidity;

                data.alarmTempLow[0] = getAlarm(address, ALARM_TEMP_LOW);
                data.alarmTempHigh[0] = getAlarm(address, ALARM_TEMP_HIGH);
                data.isTimeWakeUp = true;
                data.rssi = rssi;

                // Alarm flags of the previous reading drive the hysteresis below; prevAlarmH holds
                // alarmHLow and prevAlarmBat holds alarmHHigh.
                boolean prevAlarmL0 = false, prevAlarmH0 = false, prevAlarmH = false, prevAlarmBat = false;
                int alarmTidx = 0;
                LBData lastData = devicesLastData.get(address);
                if (lastData != null) {
                    prevAlarmL0 = lastData.alarmTLow[alarmTidx];
                    prevAlarmH0 = lastData.alarmTHigh[alarmTidx];
                    prevAlarmH = lastData.alarmHLow;
                    prevAlarmBat = lastData.alarmHHigh;
                }
                // hysteresis: an active alarm stays on until the value moves back past the limit
                float temp_hist = 0.1f;
                // With a low limit of -20 an inactive alarm needs -20.1 or lower and an active one
                // holds down to -20.0; the high side mirrors this, so a limit of 8 needs 8.1 to
                // trigger and holds while 8.0 or higher.
                if (data.currentValue[0] <= (data.alarmTempLow[alarmTidx] - (prevAlarmL0 ? 0.0f : temp_hist))) {
                    data.alarmTLow[alarmTidx] = true;
                }

                if (data.currentValue[0] >= (data.alarmTempHigh[alarmTidx] + (!prevAlarmH0 ? temp_hist : 0.0f))) {
                    data.alarmTHigh[alarmTidx] = true;
                }
                if (deviceType2 == 0x3901 || deviceType2 == 0x3903) {
                    data.alarmHumLow = getAlarm(address, ALARM_HUM_LOW);
                    data.alarmHumHigh = getAlarm(address, ALARM_HUM_HIGH);

                    // Strict comparisons with a 0.9 margin: with a low limit of 30 an inactive
                    // alarm needs below 29.1, an active one stays while below 30.
                    if (data.humidity < (data.alarmHumLow - (prevAlarmH ? 0.0 : 0.9))) {
                        data.alarmHLow = true;
                    }
                    if (data.humidity > (data.alarmHumHigh + (!prevAlarmBat ? 0.9 : 0.0))) {
                        data.alarmHHigh = true;
                    }
                }
                data.batteryLevel = (int) (battery);
                // Battery byte values below 10 raise the battery alarm.
                data.alarmBattery = data.batteryLevel < 10;

                Boolean lock = devicesLocked.get(address);
                data.isLocked = lock != null && lock == true;

                Boolean configRead = devicesConfigSet.get(address);
                data.bleConfigReadEnded = configRead != null && configRead == true;
            }


        }


        return data;
    }

    /**
     * Opens a database helper per call; any exception is treated as not deleted.
     */
    private boolean isDeviceDeleted(int deviceNumber) {
        try {
            DataDBHelper dataDBHelper = new DataDBHelper(context);
            boolean b = dataDBHelper.isDeviceDeleted(deviceNumber);
            dataDBHelper.close();
            return b;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Filters readings before they reach the listener: new numbers whose name clashes with a known
     * one are reported and dropped, deleted numbers are removed, the maxDevices cap applies, a
     * pending config swallows the reading, and a queued archive request triggers a connection.
     */
    private void decodeData(final byte[] scanRecord, final BluetoothDevice device, int rssi) {
        String address = device.getAddress();
        final LBData ds = parseData(scanRecord, device, rssi);
        if (ds == null) return;

        int tmpID = devices.get(ds.number, -1);
        // The clash check runs only for a number not yet admitted while room remains, comparing
        // against names held by StoreDataService.devicesLastData.
        if (tmpID == -1 && devices.size() < maxDevices) {
            for (int i = 0; i < StoreDataService.devicesLastData.size(); i++) {
                LBData dx = StoreDataService.devicesLastData.valueAt(i);
                if (TextUtils.equals(ds.name, dx.name)) {
                    callback.onDeviceNameError(ds.name, ds.number);
                    return;
                }
            }
        }

        if (isDeviceDeleted(ds.number)) {
            devices.delete(ds.number);
            return;
        }
        if (devices.size() >= maxDevices && devices.get(ds.number, -1) == -1) {
            return;
        }

        if (devices.size() < maxDevices && devices.get(ds.number, -1) == -1) {
            devices.put(ds.number, 1);
        }
        if (!ds.isArchiveData) {
            if (changeAlarms(ds, device)) return;
        }
        // connectToDevice returns at once when a client for the address exists or the slot is
        // taken.
        if (getArchiveDataEnable && TextUtils.equals(activeArchiveAddress, address)) {
            connectToDevice(device);
        }

        devicesLastData.put(device.getAddress(), ds);

        // Posted at the front so readings go ahead of delayed scan tasks; archiveEnded is
        // evaluated at delivery time.
        handler.postAtFrontOfQueue(() -> {
            if (callback != null) {
                ds.archiveEnded = isArchiveDataEnded(address);
                callback.onDataReceive(ds);
            }
        });
    }

    /**
     * Only queues the config; it is applied when the next advertisement from that device number
     * reaches changeAlarms.
     */
    void changeAlarmsConfig(AlarmConfig config) {
        devicesAlarmsConfiguration.put(config.deviceId, config);
        devicesTimestamps.put(config.macAddress, 1);
    }

    /**
     * A missing entry counts as ended, so devices never downloaded report true.
     */
    boolean isArchiveDataEnded(String address) {
        Boolean aBoolean = devicesArchiveEnded.get(address);
        return aBoolean == null || aBoolean;
    }

    /**
     * Defaults to 60 for an address never read or written.
     */
    private int getDeviceSaveInterval(Context context, String address) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(BLE_SAVE_INTERVAL + address, 60);
    }

    private void setDeviceSaveInterval(Context context, String address, int value) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(BLE_SAVE_INTERVAL + address, value);
        editor.apply();
    }

    /**
     * Returns true when the live reading must not be forwarded: either a push is already running
     * over an open connection, or a queued config was found and is now persisted to preferences
     * and the database before connecting to push it.
     */
    private boolean changeAlarms(LBData lbData, BluetoothDevice device) {
        AlarmConfig config2 = devicesAlarmsConfiguration.get(lbData.number);
        AlarmConfig configOld = btDevicesAlarmsConfiguration.get(device.getAddress());
        if (configOld != null && listBluetoothGatt.containsKey(device.getAddress())) {
            return true;
        }
        if (config2 != null) {
            // On a name change the stored last archive timestamps are dropped for keys number + i
            // * 10000000, so number 123 clears 123, 10000123 up to 50000123.
            if (!TextUtils.equals(LBData.getName(1, lbData.name), config2.name)) {
                // name changed: drop stored archive timestamps of this device
                for (int i = 0; i < 6; i++) {
                    DataDBHelper.lastTimestampBLE.delete(lbData.number + i * 10000000);
                }

            }
            // Clearing the sync time lets the next sync start a fresh TIME_CONFIG_CHECK window.
            devicesLastSyncConfigTimestamps.remove(device.getAddress());
            btDevicesAlarmsConfiguration.put(device.getAddress(), config2);

            SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat(BLE_ALARM_TL + device.getAddress(), config2.alarmTemperatureLow[0]);
            editor.putFloat(BLE_ALARM_TH + device.getAddress(), config2.alarmTemperatureHigh[0]);
            editor.putFloat(BLE_ALARM_HL + device.getAddress(), config2.alarmHumidityLow);
            editor.putFloat(BLE_ALARM_HH + device.getAddress(), config2.alarmHumidityHigh);
            editor.apply();

            DataDBHelper dataDBHelper1 = new DataDBHelper(context);
            lbData.alarmTempLow[0] = config2.alarmTemperatureLow[0];
            lbData.alarmTempHigh[0] = config2.alarmTemperatureHigh[0];
            lbData.alarmHumLow = config2.alarmHumidityLow;
            lbData.alarmHumHigh = config2.alarmHumidityHigh;

            dataDBHelper1.updateDeviceConfig(lbData, trackId);
            dataDBHelper1.close();

            context.increaseConfigId();
            connectToDevice(device);
            return true;
        }
        return false;
    }

    /**
     * Defaults apply before a device's limits are first stored: -20 and 120 for temperature, 0 and
     * 100 for humidity; an unknown selector returns 0.
     */
    private float getAlarm(String address, int alarm) {
        SharedPreferences preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        switch (alarm) {
            case ALARM_TEMP_LOW:
                return preferences.getFloat(BLE_ALARM_TL + address, -20f);
            case ALARM_TEMP_HIGH:
                return preferences.getFloat(BLE_ALARM_TH + address, 120f);
            case ALARM_HUM_LOW:
                return preferences.getFloat(BLE_ALARM_HL + address, 0f);
            case ALARM_HUM_HIGH:
                return preferences.getFloat(BLE_ALARM_HH + address, 100f);
        }
        return 0;
    }

    /**
     * Searches only the SERVICE_UUID service in gattServices and returns null before any discovery
     * or when nothing matches.
     */
    private BluetoothGattCharacteristic findCharacteristic(String uuid) {
        if (gattServices == null) return null;
        for (BluetoothGattService gattService : gattServices) {
            String uuid1 = gattService.getUuid().toString();
            if (uuid1.compareTo(SERVICE_UUID) == 0) {
                List<BluetoothGattCharacteristic> chars = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : chars) {
                    String uuid2 = characteristic.getUuid().toString();
                    if (uuid2.compareTo(uuid) == 0) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pattern shared by the helpers below: issue one GATT request whose result arrives in
     * bluetoothGattCallback, or disconnect when the characteristic is missing, which ends the
     * chain.
     */
    private void readBroadcastInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void writeBroadcastInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            characteristic.setValue(new byte[]{});
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * Writes the value twice, little-endian: 300 becomes 2C 01 2C 01; values above 65535 lose
     * their high bits.
     */
    private void writeSaveInterval(BluetoothGatt gatt, int value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            byte[] data = new byte[4];
            data[0] = (byte) (value & 0xFF);
            data[1] = (byte) ((value >> 8) & 0xFF);
            data[2] = (byte) (value & 0xFF);
            data[3] = (byte) ((value >> 8) & 0xFF);
            characteristic.setValue(data);


            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readSaveInterval(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readPower(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * Writes the fixed single byte 0x02.
     */
    private void writePower(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            byte[] data = new byte[1];
            data[0] = (byte) 0x02;

            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * Subtracts '0' from each character into six bytes: "123456" gives {1, 2, 3, 4, 5, 6}; shorter
     * strings are zero-padded and more than six characters throw ArrayIndexOutOfBoundsException.
     */
    private byte[] stringPasswordToByte(String pass) {
        byte[] data = new byte[6];
        int length = pass.length();
        for (int i = 0; i < length; i++) {
            char c = pass.charAt(i);
            data[i] = (byte) (c - 48);
        }

        return data;
    }

    /**
     * The write result comes back in the password case of onCharacteristicWrite, which decides the
     * rest of the session.
     */
    private void writePassword(BluetoothGatt gatt, String pass) {
        byte[] password = stringPasswordToByte(pass);

        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            characteristic.setValue(password);
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readAlarms(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * The byte casts wrap limits outside -128..127: 200 becomes -56.
     */
    private void writeAlarms(BluetoothGatt gatt, int tl, int th) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            byte[] data = new byte[2];
            data[0] = (byte) tl;
            data[1] = (byte) th;
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readName(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * Writes a length byte followed by the name bytes; if encoding throws, ir stays empty and only
     * a zero length byte is sent.
     */
    private void writeName(BluetoothGatt gatt, String name) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            byte[] ir = new byte[0];
            try {
                ir = name.getBytes("");

            } catch (Exception ex) {

            }
            byte[] data = new byte[ir.length + 1];

            data[0] = (byte) ir.length;

            int j = 1;
            for (byte b : ir) {
                data[j++] = b;
            }

            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * Sends the current UTC time as six bytes: year minus 2000, month converted to 1-based, then
     * day, hour, minute and second; the echo is decoded in onCharacteristicWrite.
     */
    private void writeTime(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            byte[] data = new byte[6];
            data[0] = (byte) (calendar.get(Calendar.YEAR) - 2000);
            data[1] = (byte) (calendar.get(Calendar.MONTH) + 1);
            data[2] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
            data[3] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            data[4] = (byte) calendar.get(Calendar.MINUTE);
            data[5] = (byte) calendar.get(Calendar.SECOND);
            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readRouteOn(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void writeRoute(BluetoothGatt gatt, boolean on) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            byte[] data = new byte[0];

            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    private void readSavedCount(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else disconnect(gatt.getDevice());
    }

    /**
     * Refuses while another download owns addressArchiveDevice; otherwise claims it, cancels the
     * connection stop task (archiveDataReceived adds a shorter one on the first packet) and
     * enables notifications through the first descriptor; without a descriptor it falls back to
     * the alarm read.
     */
    private void getArchiveData(BluetoothGatt gatt) {
        log("getArchiveData");
        if (addressArchiveDevice != null) {
            log("getArchiveData device not null");
            return;
        }
        idxArchived = 0;
        addressArchiveDevice = gatt.getDevice().getAddress();
        removeStopTask(gatt.getDevice().getAddress());
        BluetoothGattCharacteristic characteristic = findCharacteristic("");
        if (characteristic != null) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            String uuid = null;
            if (characteristic.getDescriptors().size() > 0) {
                uuid = characteristic.getDescriptors().get(0).getUuid().toString();
            }

            if (uuid != null) {

                gatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(uuid));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            } else readAlarms(gatt);
        }
    }


    /**
     * autoConnect is false and LE transport is requested on M and later; a 60-second stop task is
     * added even when connectGatt returns null.
     */
    private void connectToDevice(BluetoothDevice device) {
        String address = device.getAddress();

        if (listBluetoothGatt.size() >= MAX_CONN) {
            log(address + " ERROR too many connections");
            return;
        }
        if (bluetoothAdapter == null) {
            log("connectToDevice bluetoothAdapter");
            return;
        }
        BluetoothGatt bluetoothGatt = listBluetoothGatt.get(address);
        if (bluetoothGatt == null) {
            log("connectToDevice " + address + " " + device.getName() + " " + (System.currentTimeMillis() - timeStart) + "");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback);
            }
            if (bluetoothGatt != null) {
                listBluetoothGatt.put(address, bluetoothGatt);
            }
            addStopTask(address, 60);
        } else {
            log(address + " connection exists");
            return;
        }

    }

    /**
     * Only requests the disconnect; map removal and close happen when onConnectionStateChange
     * reports STATE_DISCONNECTED.
     */
    private void disconnect(BluetoothDevice device)

    {
        String address = device.getAddress();
        if (bluetoothAdapter == null) {

            log("BluetoothAdapter not initialized");
            return;
        }

        BluetoothGatt bluetoothGatt = listBluetoothGatt.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();

            log("GATT close " + address + " "+ (System.currentTimeMillis() - timeStart) + "");
        }

    }

    /**
     * A timestamp of 0 makes parseData connect on the next advertisement from the address.
     */
    private void forceConnection(String address) {
        devicesTimestamps.put(address, 0);
    }

    private String getState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return state + "";
        }
    }

    private String getStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 133:
                return "GATT_TIMEOUT";
            default:
                return status + "";
        }
    }

    /**
     * Backstop after the given seconds (60 gives 60000 ms): frees the connection slot,
     * disconnects, fails a running archive and fails a password change for this address.
     */
    private void addStopTask(final String address, int seconds) {
        log("Add stop task " + address);
        Runnable r = () -> {
            log("Stop task EXECUTE close gatt " + address);
            BluetoothGatt bluetoothGatt = listBluetoothGatt.get(address);
            listBluetoothGatt.remove(address);
            listBluetoothGatt.clear();
            if (bluetoothGatt != null) bluetoothGatt.disconnect();
            tasksStopGatt.remove(address);
            if (!TextUtils.isEmpty(addressArchiveDevice)) {
                archiveDataError(MSG_ARCHIVE_ERROR, address);
            }
            PasswordStatus passwordStatus = this.passwordStatus;
            if (passwordStatus != null && TextUtils.equals(address, passwordStatus.address)) {
                this.passwordStatus = null;
                if (callbackPassword != null) callbackPassword.endChangePassword(1);
            }
        };
        tasksStopGatt.put(address, r);
        handler.postDelayed(r, seconds * 1000);
    }

    /**
     * Cancels and forgets the pending stop task for the address, if one exists.
     */
    private void removeStopTask(String address) {
        log("Remove stop task " + address);
        Runnable runnable = tasksStopGatt.get(address);
        if (runnable != null) {
            tasksStopGatt.remove(address);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Counts addresses whose timestamp is more than 120 s old; when all are stale and the last
     * good state or toggle was more than 120 s ago (for example 150 s), Bluetooth is switched off
     * and true returned so scanLeDevice delays the restart.
     */
    private boolean checkDevicesStatus() {
        int notOk = 0;
        for (String key : devicesTimestamps.keySet()) {
            int time = devicesTimestamps.get(key);
            if (time + 120 < System.currentTimeMillis() / 1000) {
                notOk++;
            }
        }
        if (lastTimeBt == 0) lastTimeBt = System.currentTimeMillis();
        if (devicesTimestamps.size() > 0 && notOk == devicesTimestamps.size()) {
            int diff2;
            diff2 = (int) ((System.currentTimeMillis() - lastTimeBt) / 1000);
            log("Device status something wrong " + diff2);
            if (diff2 > 120) {
                log("Device status something wrong OFF BT");
                Utils.setBluetoothOnOff(context, false);
                lastTimeBt = System.currentTimeMillis();
                return true;
            }
        } else {
            log("Device status OK");
            lastTimeBt = System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Queues a download for an address that has a live reading; the connection is made in
     * decodeData on its next advertisement, and a 60-second timeout on handlerArchive fails the
     * request unless the first packet cancels it.
     */
    void getArchiveData(String macAddress, boolean clear) {
        log("getArchiveData " + macAddress);
        this.clear = clear;
        getArchiveDataEnable = true;
        activeArchiveAddress = macAddress;
        LBData lbData = devicesLastData.get(macAddress);
        if (lbData == null) {
            archiveDataError(MSG_ARCHIVE_ERROR_CONNECT, macAddress);
            getArchiveDataEnable = false;
            activeArchiveAddress = null;
            addressArchiveDevice = null;
            return;
        }

        devicesArchiveEnded.put(macAddress, false);
        if (callback != null) {
            callback.onDataArchiveBegin(lbData);

        }
        // Timeout path: a request still pending is reported as a connect error, the flags are
        // cleared and any open client for the address is disconnected.
        handlerArchive.postDelayed(() -> {
            if (!TextUtils.isEmpty(addressArchiveDevice) || !TextUtils.isEmpty(activeArchiveAddress)) {
                archiveDataError(MSG_ARCHIVE_ERROR_CONNECT, macAddress);
            }
            devicesArchiveEnded.put(macAddress, true);
            getArchiveDataEnable = false;
            activeArchiveAddress = null;
            addressArchiveDevice = null;
            BluetoothGatt bluetoothGatt = listBluetoothGatt.get(macAddress);
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
            }
        }, 60000);
    }

    /**
     * On the first packet the buffer is reset, a 15-second stop task replaces the connection one
     * and the 60-second timeout is cancelled. Each packet counts as two records: with 7 announced,
     * the fourth packet brings the remainder to -1 and the download ends with parsing and either a
     * disconnect or a route write.
     */
    private void archiveDataReceived(BluetoothGatt gatt, byte[] dataBytes) {
        if (dataBytes != null && dataBytes.length > 0) {
            if (idxArchived == 0) {
                timestampStartArchive = System.currentTimeMillis();

                archivedBLEData.clear();
                addStopTask(gatt.getDevice().getAddress(), 15);
                handlerArchive.removeCallbacksAndMessages(null);
            }
            byte sum = 0;
            int i = 0;
            for (i = 0; i < dataBytes.length - 1; i++) {
                sum += dataBytes[i];
            }
            // Same wrapping byte sum as checkSum; a bad packet is dropped without advancing the
            // counters.
            if (sum != dataBytes[i]) {
                log("archiveDataReceived WRONG SUM");
                return;
            }

            archivedBLEData.add(dataBytes);
            idxArchived += 2;

            // Progress goes out every 5 packets, and the stop task is renewed every 250 packets so
            // long downloads keep a 15-second idle limit.
            if (idxArchived % 10 == 0) {
                if (callback != null) {
                    handler.postAtFrontOfQueue(() -> {
                        callback.onDataArchiveProgressChanged(idxArchived, readCountArchiveData);
                    });
                }
            }
            if ((idxArchived % 500) == 0) {
                String address = gatt.getDevice().getAddress();
                removeStopTask(address);
                addStopTask(address, 15);
            }
            countArchiveData -= 2;
            if (countArchiveData <= 0) {
                handler.postAtFrontOfQueue(() -> {
                    callback.onDataArchiveProgressChanged(readCountArchiveData, readCountArchiveData);
                });
                parseArchiveData();
                if (!clear) {
                    gatt.disconnect();
                } else {
                    writeRoute(gatt, false);
                }
                log(gatt.getDevice().getAddress() + " END after " + (System.currentTimeMillis() - timestampStartArchive) / 1000 + "");
            }
        }
    }

    /**
     * Clears only addressArchiveDevice; the request flags are cleared by the callers or the
     * timeout.
     */
    private void archiveDataError(int msg, String address) {
        log("archiveDataError " + msg + " " + address);
        addressArchiveDevice = null;
        if (!TextUtils.isEmpty(address)) {
            devicesArchiveEnded.put(address, true);
        }

        if (callback != null) {
            callback.onDataArchiveError(msg);
        }

    }

    /**
     * Uses the last live reading for identity and protocol version. Protocol 35 uses 7-byte
     * records with a checksum per packet; other versions use 6-byte records with a packed
     * timestamp that lacks the year. Records are sent in batches of up to 127, then a gap up to
     * now may be filled.
     */
    private void parseArchiveData() {
        LBData lastData = devicesLastData.get(addressArchiveDevice);
        if (lastData == null) {
            log("parseArchiveData lastData is null");
            archivedBLEData.clear();
            archiveDataError(MSG_ARCHIVE_ERROR, activeArchiveAddress);
            return;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH);

        int measurement = 0;
        int size = archivedBLEData.size();
        LBData bleData = null;

        for (int i = 0; i < size; i++) {
            byte[] data = archivedBLEData.get(i);

            // Integer division ignores trailing bytes: a 20-byte packet holds 2 seven-byte records
            // and 6 leftover bytes.
            int count = lastData.protocolVersion == 35 ? data.length / 7 : data.length / 6;
            if (lastData.protocolVersion == 35 && !checkSum(data)) {
                log("WRONG CHECK SUM");
                continue;
            }
            for (int j = 0; j < count; j++) {
                if (measurement == 0) {
                    bleData = new LBData();
                    bleData.isArchiveData = true;
                    bleData.deviceName = lastData.deviceName;
                    bleData.number = lastData.number;
                    bleData.name = lastData.name;
                    if (!bleData.name.contains(bleData.number + "")) {
                        bleData.name = lastData.name + "_" + lastData.number;
                    }
                    bleData.deviceType = lastData.deviceType;
                    bleData.moduleType = 1;
                    bleData.saveInterval = lastData.saveInterval;
                    bleData.step = getDeviceSaveInterval(context, addressArchiveDevice) / 60;
                    bleData.samp = bleData.step;
                    bleData.wakeUp = 60000;
                }
                LBData finalBleData = bleData;
                float temp = 0;
                float humid = 0;


                if (lastData.protocolVersion == 35) {
                    // Only device type 1 is decoded under protocol 35; other types keep 0 values
                    // and the calendar's previous time.
                    if (lastData.deviceType == 1) {

                        // Four big-endian bytes of epoch seconds.
                        int ts = ((data[j * 7] & 0xFF) << 24) + ((data[j * 7 + 1] & 0xFF) << 16) + ((data[j * 7 + 2] & 0xFF) << 8) + (data[j * 7 + 3] & 0xFF);
                        calendar.setTimeInMillis(ts * 1000L);

                        int k1 = data[j * 7 + 4] & 0xFF;
                        int k2 = data[j * 7 + 5] & 0xFF;

                        // Addition binds tighter than the mask, so the top 10 of 16 bits are kept:
                        // 0x7D, 0x00 gives 500, so 50.0 %.
                        humid = ((k1 << 8) + k2 & 0xFFC0) >> 6;
                        humid /= 10f;
                        k1 = data[j * 7 + 5] & 0xFF;
                        k2 = data[j * 7 + 6] & 0xFF;
                        // Bits 13..3 of bytes 5-6 form an 11-bit value in tenths; 1250 or more
                        // wraps negative: 235 gives 23.5 and 2000 gives -48, so -4.8.
                        temp = ((k1 << 8) + k2 & 0x3FF8) >> 3;
                        if (!(temp < 1250)) {
                            temp = temp - 2048;
                        }
                        temp /= 10f;

                    }
                } else {
                    int ts = ((data[j * 6] & 0xFF) << 24) + ((data[j * 6 + 1] & 0xFF) << 16) + ((data[j * 6 + 2] & 0xFF) << 8) + (data[j * 6 + 3] & 0xFF);
                    // Bit fields from the top: month 4 bits (1-based), day 5, hour 5, minute 6,
                    // second 6; the low 6 bits are not used for time.
                    int month = (ts >> 28) & 0x0F;
                    month -= 1;
                    int day = (ts >> 23) & 0x1F;
                    int hour = (ts >> 18) & 0x1F;
                    int min = (ts >> 12) & 0x3F;
                    int sec = (ts >> 6) & 0x3F;
                    int y;
                    // records carry no year: a month later than the current one belongs to last year
                    if (month > currentMonth) {
                        y = currentYear - 1;
                    } else y = currentYear;
                    calendar.set(y, month, day, hour, min, sec);
                    if (finalBleData.deviceType == 1) {
                        // Humidity is the low 7 bits of byte 4 in whole percent and temperature a
                        // signed byte in whole degrees, so 0xF6 is -10.
                        humid = data[j * 6 + 4] & 0x7F;
                        temp = data[j * 6 + 5];
                    } else {
                        int k1 = ((data[j * 6 + 3] & 0xFF) << 16) + ((data[j * 6 + 4] & 0xFF) << 8) + (data[j * 6 + 5] & 0xFF);
                        // Eleven bits spanning bytes 3-5, with the same 1250 wrap rule as protocol
                        // 35.
                        temp = (k1 >> 4) & 0x7FF;
                        if (!(temp < 1250)) {
                            temp = temp - 2048;
                        }
                        temp /= 10f;
                    }
                }
                Date d = calendar.getTime();
                // After storing index 126 the counter reaches 127 and the batch is posted; the
                // next record starts a new LBData, so the posted batch is not overwritten.
                bleData.measurement = measurement + 1;
                bleData.timestamps[measurement] = (int) (d.getTime() / 1000);
                bleData.inputT1[measurement] = ((int) (temp * 10)) / 10f;
                bleData.inputB1[measurement] = ((int) (humid * 10)) / 10f;
                measurement++;
                if (measurement > 126) {
                    LBData finalBleData1 = bleData;
                    handler.post(() -> {
                        if (callback != null) {
                            callback.onDataReceive(finalBleData1);
                        }
                    });
                    measurement = 0;
                }
            }
        }
        // The last partial batch is delivered directly rather than posted.
        if (measurement > 0) {
            callback.onDataReceive(bleData);
            int intervalSeconds = getDeviceSaveInterval(context, addressArchiveDevice);
            int lastIndex = bleData.measurement - 1;
            if (lastIndex >= 0) {
                int lastTimestamp = bleData.timestamps[lastIndex];
                float temp = bleData.inputT1[lastIndex];
                float bit = bleData.inputB1[lastIndex];
                int timestampCurrent = (int) (System.currentTimeMillis() / 1000);
                int samples;
                // Gap filling applies when the last record is more than 60 s and under 6 minutes
                // old: 250 s gives 4 one-minute samples at last, last+60, last+120 and last+180,
                // each repeating the last values.
                if (((timestampCurrent - lastTimestamp) / 60) < 6) {
                    samples = (timestampCurrent - lastTimestamp) / 60;
                    if (lastTimestamp + 60 < timestampCurrent) {
                        // fill the gap up to now with the last known values
                        LBData finalBleData = new LBData();
                        finalBleData.isArchiveData = true;
                        finalBleData.deviceName = bleData.deviceName;
                        finalBleData.number = bleData.number;
                        finalBleData.name = bleData.name;
                        if (!finalBleData.name.contains(finalBleData.number + "")) {
                            finalBleData.name = bleData.name + "_" + bleData.number;
                        }
                        finalBleData.deviceType = bleData.deviceType;
                        finalBleData.moduleType = 1;
                        finalBleData.samp = finalBleData.step = intervalSeconds / 60;
                        finalBleData.wakeUp = 60000;
                        finalBleData.measurement = samples;
                        for (int i = 0; i < samples; i++) {
                            finalBleData.timestamps[i] = lastTimestamp + 60 * i;
                            finalBleData.inputT1[i] = temp;
                            finalBleData.inputB1[i] = bit;
                        }
                        if (callback != null) {
                            callback.onDataReceive(finalBleData);
                        }
                    }
                }
            }
        }


        // Clearing addressArchiveDevice here lets the next getArchiveData(gatt) start a new
        // download.
        archivedBLEData.clear();
        addressArchiveDevice = null;
        activeArchiveAddress = null;
        if (callback != null) {
            LBData finalBleData2 = lastData;
            // The 5-second delay lets the posted batches reach the listener before the end is
            // reported and the address marked ended.
            handler.postDelayed(() -> {
                log("archive END " + finalBleData2.macAddress);
                devicesArchiveEnded.put(finalBleData2.macAddress, true);
                callback.onDataArchiveReceiveEnded(finalBleData2);
            }, 5000);
        }
    }

    /**
     * Persisting also sets the timestamp to 0, so the device is reconnected on its next
     * advertisement.
     */
    void setDevicePassword(String address, String pass) {
        SharedPreferences preferences = this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(BLE_PASSWORD + address, pass).apply();
        forceConnection(address);
    }

    private String readPassword(String address) {
        SharedPreferences preferences = this.context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Devices without a stored password get "000000".
        return preferences.getString(BLE_PASSWORD + address, "000000");
    }

    /**
     * Only queues the change, replacing any earlier one; parseData connects when this address
     * advertises, and onCharacteristicWrite moves the status from 0 to 1.
     */
    void changePassword(String address, String pass) {
        if (callbackPassword != null) callbackPassword.beginChangePassword();
        passwordStatus = new PasswordStatus();
        passwordStatus.address = address;
        passwordStatus.password = pass;
        passwordStatus.status = 0;
    }

    /**
     * State of the single pending password change; see the passwordStatus field for the status
     * values.
     */
    private class PasswordStatus {
        public String address;
        public String password;
        public int status;
    }
}
