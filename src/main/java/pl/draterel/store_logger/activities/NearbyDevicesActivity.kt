/*
 * Screen that scans for nearby Bluetooth LE devices, parses their advertisements into InputConfig
 * entries and lets the user save them. onCreate builds the ScanCallback, starts a low-power scan
 * and binds a NearbyDevicesAdapter. Each result is parsed from service data, or else from the
 * first manufacturer entry, marked active if the database knows its sensorId, and stored by
 * address in the devices map. The main-thread handler runs a loop of 10 s of scanning, a stop, a
 * 500 ms pause and a restart, and every exit path stops the scan and clears pending callbacks.
 */
package pl.draterel.store_logger.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import pl.draterel.store_logger.R
import pl.draterel.store_logger.dialogs.MessageDialog
import unnamed.AppUtils
import unnamed.BeaconUtils
import unnamed.DialogCallback
import unnamed.InputConfig
import unnamed.ActivityNearbyDevicesBinding
import unnamed.Logger
import unnamed.NearbyDevicesAdapter
import unnamed.ProgressBarAnimator
import unnamed.SensorDatabase
import unnamed.SettingsManager
import unnamed.MessageDialogs
import unnamed.StringIds
import unnamed.DeviceTypes
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.random.Random

@AndroidEntryPoint
class NearbyDevicesActivity : Hilt_NearbyDevicesActivity(),
    NearbyDevicesAdapter.DeviceActionListener {

    @Inject
    lateinit var dataDBHelper: SensorDatabase

    @Inject
    lateinit var settingManager: SettingsManager

    private lateinit var binding: ActivityNearbyDevicesBinding
    private var bluetoothManager: BluetoothManager? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private lateinit var scanCallback: ScanCallback
    private var adapter: NearbyDevicesAdapter? = null
    /**
     * Time of the last list rebuild in epoch milliseconds; it starts at 0, so the first refresh
     * passes the 5-second check.
     */
    private var lastRefreshTime: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by Bluetooth address, so repeated advertisements from one device replace its entry
     * instead of adding duplicates.
     */
    val devices = ConcurrentHashMap<String, InputConfig>()

    /**
     * The manager is fetched once and the adapter read from it; a null adapter makes scanLeDevice
     * return at once.
     */
    private fun initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = this.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        }
        val mgr = bluetoothManager
        bluetoothAdapter = mgr?.adapter
    }

    private fun logDebug(msg: String) {
        Logger.log("[NearbyDevicesActivity] $msg")
    }

    // Updates the list at most once every 5 seconds
    private fun refreshDeviceList() {
        // Example: after a refresh at t=10000 ms, a result at 13000 is only stored in the map,
        // while one at 15000 rebuilds the list; entries stored in between wait for the next result
        // after the window.
        if (System.currentTimeMillis() - this.lastRefreshTime >= 5000) {
            this.lastRefreshTime = System.currentTimeMillis()
            val sortedDevices =
                devices.values.toMutableList().sortedWith(DeviceNameComparator())
            adapter?.items = sortedDevices
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Both starting and stopping give up silently when there is no adapter or, on Android 12 and
     * later, when BLUETOOTH_SCAN permission is missing.
     */
    private fun scanLeDevice(enable: Boolean) {
        logDebug("scanLeDevice $enable")
        val adapter = bluetoothAdapter ?: return
        if (!adapter.isEnabled) {
            // Turn Bluetooth on and retry later
            AppUtils.setBluetoothEnabled(applicationContext, true)
            // The retry reuses the same enable flag, so a stop request made while Bluetooth is off
            // also turns Bluetooth on and stops again 10 s later.
            this.handler.postDelayed({
                this.scanLeDeviceDelayed(enable)
            }, 10000)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.BLUETOOTH_SCAN"
                ) != PackageManager.PERMISSION_GRANTED
            ) return
        }
        if (enable) {
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()
            val localAdapter = bluetoothAdapter
            // Low-power mode gives fewer results for less battery use; the filters come from
            // BeaconUtils.
            localAdapter?.bluetoothLeScanner?.startScan(
                BeaconUtils.createScanFilters(),
                settings,
                scanCallback
            )
            // After 10 s, cycleScan stops and restarts the scan, so scanning runs in 10-second
            // windows until handler callbacks are cleared.
            this.handler.postDelayed({
                this.cycleScan()
            }, 10000)
            return
        }
        val localAdapter2 = bluetoothAdapter
        // Stopping matches on the scanCallback object, which must be the same instance that was
        // passed to startScan.
        localAdapter2?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    private fun scanLeDeviceDelayed(z: Boolean) {
        scanLeDevice(z)
    }

    // Restarts the scan after a short pause
    private fun cycleScan() {
        scanLeDevice(false)
        // Each restart posts the next cycleScan, which closes the loop.
        this.handler.postDelayed({
            this.startScanCycle()
        }, 500)
    }

    private fun startScanCycle() {
        scanLeDevice(true)
    }

    /**
     * Positive opens the system location settings and negative closes the screen. Coming back from
     * settings triggers onResume, which checks location again.
     */
    private fun showLocationDialog() {
        MessageDialog(
            object : DialogCallback {
                override fun onNeutral() {}

                override fun onNegative() {
                    finish()
                }

                override fun onPositive() {
                    startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
                }
            }, getString(StringIds.dialog_gps_required),
            getString(StringIds.cancel),
            getString(StringIds.go_to_settings)
        ).show(supportFragmentManager, "Dialog")
    }

    /**
     * Scanning needs location on; without it the dialog is shown instead.
     */
    fun startScanIfLocationOn() {
        if (!AppUtils.isGpsEnabled(this)) {
            showLocationDialog()
            return
        }
        // Stop, clear, start: removing all pending retries and cycles first leaves only one scan
        // loop running.
        scanLeDevice(false)
        this.handler.removeCallbacksAndMessages(null)
        scanLeDevice(true)
    }

    /**
     * Stopping and clearing before closing keeps a delayed restart from running after the screen
     * is gone. The exit animation is set after super.finish().
     */
    override fun finish() {
        scanLeDevice(false)
        this.handler.removeCallbacksAndMessages(null)
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.binding = ActivityNearbyDevicesBinding.inflate(this.layoutInflater)
        setContentView(this.binding.root)
        val localActionBar = this.supportActionBar
        localActionBar?.setDisplayHomeAsUpEnabled(true)
        val actionbar = this.supportActionBar
        actionbar?.setHomeButtonEnabled(true)
        setTitle(StringIds.nearby_devices)
        // Bluetooth is requested on early; if it is still off, scanLeDevice below retries after 10
        // s.
        AppUtils.setBluetoothEnabled(this, true)
        // The callback must exist before scanLeDevice runs, since that passes it to startScan and
        // stopScan.
        this.scanCallback = object : ScanCallback() {

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                super.onBatchScanResults(results)
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                val scanRecord = result.scanRecord ?: return
                // Service data under the fixed UUID is tried first; a failed lookup counts as no
                // service data.
                val serviceData: ByteArray? = try {
                    scanRecord.getServiceData(
                        ParcelUuid.fromString("0000cbff-0000-1000-8000-00805f9b34fb")
                    )
                } catch (e: Exception) {
                    null
                }
                if (serviceData != null) {
                    InputConfig.parseScan(
                        serviceData, result.device,
                        result.rssi, false, scanRecord
                    )?.let { device ->
                        device.active =
                            dataDBHelper.findDeviceById(device.sensorId) != null
                        // A null parse result drops the advertisement; a parsed one replaces any
                        // earlier entry for the same address.
                        devices[result.device.address] = device
                        refreshDeviceList()
                    }
                } else {
                    // Fall back to the first manufacturer-specific data entry
                    try {
                        val manufacturerData = scanRecord.manufacturerSpecificData
                        if (manufacturerData.size() != 0) {
                            // Only entry index 0 is parsed, with true passed instead of false; any
                            // exception here is printed and the result dropped.
                            val data = scanRecord.manufacturerSpecificData.valueAt(0) as ByteArray
                            InputConfig.parseScan(
                                data, result.device,
                                result.rssi, true, scanRecord
                            )?.let { device ->
                                device.active =
                                    dataDBHelper.findDeviceById(device.sensorId) != null
                                devices[result.device.address] = device
                                refreshDeviceList()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        initBluetooth()
        scanLeDevice(true)
        // The first list comes from whatever the map holds now; later results reach the adapter
        // through refreshDeviceList.
        val sorted =
            devices.values.toMutableList().sortedWith(DeviceNameComparator())
        this.adapter = NearbyDevicesAdapter(sorted, this)
        this.binding.listView.adapter = this.adapter
        this.refreshDeviceList()
        // extraInfoView shows only when MainActivity's current status exists and has showExtraInfo
        // set; a null status hides it.
        if (MainActivity.currentStatus?.showExtraInfo == true) {
            this.binding.extraInfoView.visibility = View.VISIBLE
        } else {
            this.binding.extraInfoView.visibility = View.GONE
        }
        // Repeated taps on the progress bar add a simulated device
        ProgressBarAnimator.onRepeatedTap(binding.progressBar, 5) {
            this.addSimulatedDevice()
        }
    }

    /**
     * Example of the limit: with 30 Bluetooth devices stored, 30 + 1 > 30 shows the limit dialog;
     * with 29, the device is saved to settings and the database and the list is redrawn.
     */
    override fun onDeviceAction(device: InputConfig) {
        device?.let {
            val used =
                dataDBHelper.getDevicesByTypes(DeviceTypes.BLUETOOTH)
                    .size
            if (used + 1 > 30) {
                MessageDialogs.show(
                    this, message = getString(StringIds.dialog_to_many_devices_added, 30)
                )
            } else {
                settingManager.saveDevice(device.sensorId)
                dataDBHelper.saveDevice(device)
                this.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * An OK-only dialog with no callback shows the given text.
     */
    override fun onDeviceInfoAction(text: String) {
        MessageDialog(
            null,
            text,
            null,
            getString(StringIds.ok)
        ).show(supportFragmentManager, "Dialog")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the up button is handled here, and it closes through the overridden finish so
        // scanning stops.
        if (item.itemId != android.R.id.home) {
            return super.onOptionsItemSelected(item)
        }
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Each resume restarts the scan loop after the location check.
        startScanIfLocationOn()
    }

    override fun onDestroy() {
        // Scanning is stopped and callbacks cleared here too, for destruction that does not pass
        // through finish.
        scanLeDevice(false)
        this.handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun addSimulatedDevice() {
        // The number lies in 400..999 because the upper bound is exclusive. It serves as both
        // sensorId and the name suffix. The device goes through onDeviceAction, so the 30-device
        // limit applies, but it is never put in the devices map and so does not show in the scan
        // list.
        val number = Random.nextInt(400, 1000)
        val device = InputConfig()
        device.deviceName = "LB-511 $number"
        device.modelName = "LB-511"
        device.sensorId = number
        onDeviceAction(device)
    }
}
