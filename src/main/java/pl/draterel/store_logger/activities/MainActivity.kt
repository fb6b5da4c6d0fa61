/*
 * Runs the main screen of the logger: a drawer and toolbar around a grid of monitored devices
 * whose contents and visibility follow the AppState pushed in through StatusHub and the broadcasts
 * from StoreDataService. User actions become intents. Commands such as start, stop, alarm-off,
 * getStatus and new-config go to StoreDataService through startService, and other screens open
 * with slide animations. A one-minute Bluetooth LE search stores newly advertised sensors in the
 * database. A background thread repeats a name lookup once a minute to help choose the connection
 * icon. The companion object holds the last status and the link flags that the receivers, the
 * thread and the menu share, and within this class only applyStatus assigns currentStatus.
 */
package pl.draterel.store_logger.activities

import android.animation.Animator
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.navigation.NavigationView
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.Date
import javax.inject.Inject
import pl.draterel.store_logger.R
import pl.draterel.store_logger.dialogs.MessageDialog
import pl.draterel.store_logger.manager.StoreDataService
import pl.draterel.store_logger.viewmodel.ConfigViewModel
import unnamed.AlarmConfig2
import unnamed.AlarmEvent
import unnamed.ScanManager
import unnamed.AppState
import unnamed.AppStateListener
import unnamed.AppUtils
import unnamed.BeaconUtils
import unnamed.ItemAdapter
import unnamed.DeviceTypes
import unnamed.DialogCallback
import unnamed.FileReport
import unnamed.InputConfig
import unnamed.Device
import unnamed.LocationEvent
import unnamed.LocationRequirement
import unnamed.MessageDialogs
import unnamed.Logger
import unnamed.MainBinding
import unnamed.PasswordDialog
import unnamed.PasswordManager
import unnamed.SensorDatabase
import unnamed.SettingsManager
import unnamed.SpinnerItem
import unnamed.StatusHub
import unnamed.StringIds
import unnamed.TrackInputDialogFragment
import unnamed.ViewAnimations
import unnamed.ViewIds

/**
 * Receivers are registered in onCreate and released in onDestroy, and the StatusHub listener
 * follows the same pair, so most work that touches binding runs between those two calls. Grid
 * taps, drags and the alarm and location highlight events all go through dataAdapter. While a drag
 * is in progress the highlight events are dropped, and the item list is rebuilt from the status
 * once the drag ends.
 */
@SuppressLint("DefaultLocale")
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate before anything else reads it; the receivers, the menu code and applyStatus
     * all reach the views through it.
     */
    lateinit var binding: MainBinding
    var gridLayoutManager: GridLayoutManager? = null
    /**
     * Holds Device rows: real ones from the status plus placeholder rows built by mergeDevices. A
     * tap on a row reaches openSensorIfReady.
     */
    var dataAdapter: ItemAdapter? = null
    private val viewModel: ConfigViewModel by viewModels()

    @Inject
    lateinit var dataDBHelper: SensorDatabase

    @Inject
    lateinit var settingManager: SettingsManager

    /**
     * Used here only as a boolean preference store, for the drag-and-drop tip flag and the opt-out
     * of the autostart dialog.
     */
    @Inject
    lateinit var appPrefManager: ScanManager
    /**
     * Lets receivers and onActivityResult hand work to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stored devices of supported models, reloaded on an IO thread in every onResume. mergeDevices
     * turns the ones missing from the status into placeholder rows.
     */
    var foundDevices = emptyList<InputConfig>()
    /**
     * Filled once in onCreate from mergeDevices(null), which returns an empty list for a null
     * argument.
     */
    private var usedDevices = ArrayList<Device>()

    /**
     * Mode saved by startScanWithMode; showTrackDialog later passes it to the track input dialog.
     */
    private var pendingRequest: Int = 0

    private var dataPrefs: SharedPreferences? = null

    /**
     * Start time of the connection thread's last one-second pass. It lives on the activity, not on
     * the thread, so a new thread keeps the pacing of the previous one.
     */
    private var lastTickMillis: Long = 0

    /**
     * Volatile because the UI thread clears it in stopConnectionThread while the connection thread
     * polls it at the top of each pass.
     */
    @Volatile
    private var connThreadRunning: Boolean = false
    private var connThread: Thread? = null

    /**
     * Gate for the sync-error dialog in lbxEventReceiver. The flag is cleared before the dialog is
     * built, so one broadcast shows at most one dialog.
     */
    private var lbxError: Boolean = false

    /**
     * Keeps showDragAndDropTipView from stacking a second tip over one that is already on screen.
     */
    var tapTargetShowing: Boolean = false

    /**
     * The running one-minute search. It is cancelled before a new search starts and by the
     * loader's end button.
     */
    private var searchJob: Job? = null

    /**
     * Handles event-lbx broadcasts. The action extra selects the track dialog, and the error extra
     * together with lbxError selects a sync-error dialog.
     */
    private val lbxEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The loader is dismissed for every event-lbx broadcast, whatever its action.
            this@MainActivity.dismissLoader()
            val action: String? = intent.getStringExtra("action")
            if (action != null) {
                try {
                    // Only getConfigFromLbx has a handler; other actions fall through, and the try
                    // swallows any exception from showing the dialog.
                    when (action) {
                        "getConfigFromLbx" -> {
                            this@MainActivity.showTrackDialog()
                        }
                    }
                } catch (_: Exception) {
                }
            }
            if (this@MainActivity.lbxError) {
                this@MainActivity.lbxError = false
                try {
                    // The dialog text exists only when the intent carries an error extra; the
                    // value of that extra is never read.
                    val getString: String? = if (intent.hasExtra("error")) {
                        this@MainActivity.getString(StringIds.lbx_sync_error)
                    } else {
                        null
                    }
                    if (getString != null) {
                        MessageDialog(
                            null, getString, null, this@MainActivity.getString(
                                StringIds.ok
                            )
                        ).show(this@MainActivity.supportFragmentManager, "Dialog")
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Any event-close broadcast finishes the activity, which also plays the closing slide defined
     * in finish.
     */
    private val closeEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            this@MainActivity.finish()
        }
    }

    /**
     * Reacts to event-data broadcasts from the service, keyed by the command extra: loader on and
     * off, the link status, and a Bluetooth error.
     */
    private val dataEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing command becomes an empty string, which matches no branch.
            val stringExtra = intent.getStringExtra("command") ?: ""
            when (stringExtra) {
                "start-ending" -> {
                    // Posted to the main handler instead of running inline, so the loader is
                    // always touched from the main thread.
                    this@MainActivity.mainHandler.post {
                        this@MainActivity.showLoader(
                            this@MainActivity.getString(StringIds.sending)
                        )
                    }
                }

                "end-ending" -> {
                    this@MainActivity.mainHandler.post {
                        this@MainActivity.dismissLoader()
                    }
                    // Runs right away rather than inside the post, so it reads the link flags as
                    // they are at broadcast time.
                    this@MainActivity.updateConnectionIcon()
                }

                "lbx_status" -> {
                    // The shared flags are written first so that updateConnectionIcon reads the
                    // new values. Missing extras give false and 0, which select the yellow
                    // unlinked icon while a run is active.
                    MainActivity.setLbxLinkedStatic(intent.getBooleanExtra("lbxConnected", false))
                    MainActivity.setLbxTimestampStatic(intent.getLongExtra("lbxTimestamp", 0L))

                    this@MainActivity.updateConnectionIcon()

                }

                "error" -> if (intent.getBooleanExtra(
                        "btError",
                        false
                    ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ) this@MainActivity.resumeLoader()
            }
        }
    }

    /**
     * Keeps the Bluetooth menu item in step with the adapter. State 10 or 13 shows the item and 11
     * or 12 hides it, matching what onResume and onCreateOptionsMenu derive from isEnabled.
     * btMenuItem is null until the options menu exists, so broadcasts that arrive earlier change
     * nothing.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == null || !action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                return
            }
            // A missing state extra gives Integer.MIN_VALUE, which lands in the empty else branch.
            when (intent.getIntExtra(
                "android.bluetooth.adapter.extra.STATE",
                Integer.MIN_VALUE
            )) {
                10 -> this@MainActivity.btMenuItem?.setVisible(true)
                11 -> this@MainActivity.btMenuItem?.setVisible(false)
                12 -> this@MainActivity.btMenuItem?.setVisible(false)
                13 -> this@MainActivity.btMenuItem?.setVisible(true)
                else -> {
                }
            }
        }
    }
    /**
     * Spinner lists filled by the view model observers in onCreate and handed to the track dialog.
     * Each stays null until its first value arrives.
     */
    private var cars: List<SpinnerItem>? = null
    private var routes: List<SpinnerItem>? = null
    private var couriers: List<SpinnerItem>? = null
    /**
     * Added to StatusHub in onCreate and removed in onDestroy; every status it receives goes
     * through applyStatus.
     */
    private val stateListener = AppStateListener { status ->
        applyStatus(status)
    }

    /**
     * These menu items are null until onCreateOptionsMenu runs, so every use goes through a safe
     * call.
     */
    private var lbxMenuItem: MenuItem? = null
    private var mapMenuItem: MenuItem? = null
    private var btMenuItem: MenuItem? = null

    /**
     * True while ItemTouchHelper reports a drag. Alarm and location highlight updates are skipped
     * until it turns false.
     */
    var dragging: Boolean = false

    /**
     * Length of one search. Divided by 1000 it gives the 60 seconds shown in the loader text.
     */
    private val searchTimeoutMillis = 60000L

    /**
     * Readings found in the current search, kept unique by sensorId. Cleared each time a search
     * job starts.
     */
    val scanResults: ArrayList<InputConfig> = ArrayList<InputConfig>()

    /**
     * Tries service data under the fixed UUID first, and parses the first manufacturer-specific
     * entry only when that service data is absent. parseScan gets false for service data and true
     * for manufacturer data. Either path adds a reading only when parseScan returns non-null.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Results without a scan record are ignored.
            val scanRecord = result.scanRecord
            if (scanRecord != null) {
                var serviceData: ByteArray? = null
                try {
                    // This is the 16-bit service UUID CBFF written on the Bluetooth base UUID. An
                    // exception here leaves serviceData null, so the advertisement falls through to the
                    // manufacturer-data path.
                    serviceData = scanRecord.getServiceData(
                        ParcelUuid.fromString("0000cbff-0000-1000-8000-00805f9b34fb")
                    )
                } catch (_: Exception) {
                }
                if (serviceData != null) {
                    val device = result.device
                    val reading = InputConfig.parseScan(
                        serviceData,
                        device,
                        result.rssi,
                        false,
                        scanRecord
                    )
                    if (reading != null) {
                        addDeviceIfNew(reading)
                    }
                } else {
                    try {
                        // valueAt(0) reads only the first manufacturer entry; later entries in the
                        // same record are never parsed.
                        if (scanRecord.manufacturerSpecificData.size() != 0) {
                            val manufacturerData = scanRecord.manufacturerSpecificData.valueAt(0)
                            val dev = result.device
                            val reading = InputConfig.parseScan(
                                manufacturerData,
                                dev,
                                result.rssi,
                                true,
                                scanRecord
                            )
                            if (reading != null) {
                                addDeviceIfNew(reading)
                            }
                        }
                    } catch (e: Exception) {
                        // A failure on the manufacturer-data path is printed and that result is
                        // dropped; scanning goes on.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Builds the UI, wires the observers, receivers and click handlers, then picks the first
     * screen state from the shared currentStatus. Because currentStatus is static, it can already
     * hold a status from an earlier instance. StatusHub is joined last, so a status delivered
     * through the listener finds binding and dataAdapter already set.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // From O_MR1 on, the activity shows over the lock screen and turns the screen on. Older
        // releases add a fixed set of window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(6815873)
        }

        // The casts accept whatever list the view model emits; these lists feed the track dialog.
        viewModel.getCarName().observe(this) {
            cars = it as List<SpinnerItem>?
        }
        viewModel.getRouteName().observe(this) {
            routes = it as List<SpinnerItem>?
        }
        viewModel.getCourierName().observe(this) {
            couriers = it as List<SpinnerItem>?
        }
        // Alarm and location events only move the adapter's selection and highlight, and a null
        // event passes -1 to clear them.
        viewModel.getAlarmEvent().observe(this) { event ->
            updateAlarmForDevice(event)
        }
        viewModel.getLocationEvent().observe(this) { event ->
            updateLocationForDevice(event)
        }

        dataPrefs = getSharedPreferences("DATA", Context.MODE_PRIVATE)
        // Receivers are registered before the views are set up. Their handlers reach menu items
        // only through null-safe calls, so early broadcasts do no harm.
        registerReceivers()

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        setTitle("")

        // firstLaunch is written as false on every creation, not just the first.
        val appSettings = getSharedPreferences("settings", Context.MODE_PRIVATE)
        val editor = appSettings.edit()
        editor.putBoolean("firstLaunch", false)
        editor.apply()

        binding.content.textViewStatus.visibility = View.GONE
        // The shared lastTimestamps cache is cleared on each creation of the screen.
        SensorDatabase.lastTimestamps.clear()

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(StringIds.app_name)

        val actionBarDrawerToggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            toolbar,
            StringIds.navigation_drawer_open,
            StringIds.navigation_drawer_close
        )
        binding.drawerLayout.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()

        binding.navView.setNavigationItemSelectedListener(this)

        binding.navView.menu.findItem(ViewIds.nav_stop).isVisible = false
        binding.navView.menu.findItem(ViewIds.nav_start).isVisible = true

        binding.content.buttonSearch.visibility = View.GONE


        // The grid starts with four columns.
        gridLayoutManager = GridLayoutManager(this, 4)

        binding.content.gridView.layoutManager = gridLayoutManager
        binding.content.gridView.setHasFixedSize(false)

        // Taps go through openSensorIfReady, which ignores placeholder rows and taps made while
        // the grid is not fully shown.
        dataAdapter = ItemAdapter {
            openSensorIfReady(it as Device?)
        }

        binding.content.gridView.adapter = dataAdapter
        setupItemTouchHelper()
        binding.content.buttonSettings.setOnClickListener(View.OnClickListener { view -> openSettingsClick(view) })

        binding.content.buttonStart.setOnClickListener(View.OnClickListener { view -> onStartButtonClick(view) })

        binding.content.buttonAlarmOff.setOnClickListener(View.OnClickListener { view -> onAlarmOffClick(view) })

        usedDevices = mergeDevices(null)
        // The grid starts fully transparent. openSensorIfReady and applyStatus both test this
        // alpha, so taps are ignored until a running status fades the grid in.
        binding.content.gridView.alpha = 0.0f
        val status = currentStatus

        // No status and a stopped status both hide the start button. Only a running status shows
        // the grid, hides the start button by alpha and swaps the drawer entries.
        if (status == null) {
            binding.content.buttonStart.visibility = View.GONE
        } else if (status.running) {
            binding.content.gridView.alpha = 1.0f
            binding.content.buttonStart.alpha = 0.0f
            binding.navView.menu.findItem(ViewIds.nav_stop).isVisible = true
            binding.navView.menu.findItem(ViewIds.nav_start).isVisible = false
        } else {
            binding.content.buttonStart.visibility = View.GONE
        }

        // nav_start is hidden whichever branch ran above.
        binding.navView.menu.findItem(ViewIds.nav_start).isVisible = false

        binding.content.buttonNearbyDevices.setOnClickListener(View.OnClickListener { view -> onDevicesButtonClick(view) })

        binding.content.buttonSearch.setOnClickListener(View.OnClickListener { view ->
            startBarcodeScan(view)
        })


        // Runs on every creation, so the battery dialog comes back each time while the app is
        // still under battery optimisation.
        checkBatteryOptimization()

        // The notification permission is requested with code 1, the same code the location and
        // Bluetooth requests use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppUtils.hasPermission(
                this,
                "android.permission.POST_NOTIFICATIONS"
            )
        ) {
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
        }

        Logger.trimLogs(this, 3)
        Logger.trimArchives(this, 1)

        binding.content.buttonSearchAndAdd.setOnClickListener(View.OnClickListener { view ->
            onScanButtonClick(
                view
            )
        })

        checkXiaomiAutostart()

        // Registered last; onDestroy removes the listener before it releases the receivers.
        StatusHub.getInstance().addListener(stateListener)
    }

    /**
     * Removes the status listener first, so no status reaches applyStatus once the receivers are
     * gone, and then lowers the connection thread's run flag.
     */
    public override fun onDestroy() {
        super.onDestroy()
        StatusHub.getInstance().removeListener(stateListener)
        unregisterReceivers()
        stopConnectionThread()
    }

    /**
     * Sends the device as JSON and waits on request code 100. onActivityResult reacts only when
     * both the request code and the result code are 100.
     */
    fun openSensor(device: Device) {
        val intent = Intent(this, SensorActivity::class.java)
        intent.putExtra("data", Json.encodeToString(Device.serializer(), device))
        startActivityForResult(intent, 100)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Refreshes state that may have changed while paused: Bluetooth state for the menu item, a
     * fresh status from the service, the name-based visibility and the stored device list.
     */
    public override fun onResume() {
        super.onResume()
        val item = this.btMenuItem
        if (item != null) {
            val systemService = getSystemService("bluetooth")
            val adapter =
                if (systemService is BluetoothManager) systemService.getAdapter() else null
            val z = adapter != null && adapter.isEnabled()
            item.setVisible(!z)
        }
        resumeLoader()
        requestStatus()
        updateViewVisibility()
        // The device list is read on IO. The grid job and the nearby-devices button then run back
        // on the main thread with the new list, and the button shows only when no supported device
        // is stored.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                foundDevices = dataDBHelper.getDevicesByTypes(DeviceTypes.supportedModels)
            }

            startBackgroundJob(currentStatus, this@MainActivity.resources.configuration)

            binding.content.buttonNearbyDevices.visibility =
                if (foundDevices.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * An open drawer is closed first; only a press with the drawer closed leaves the activity.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout? = findViewById(ViewIds.drawer_layout)
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Rebuilds the grid for the new configuration, such as a rotation, using the current status.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        startBackgroundJob(currentStatus, newConfig)
    }

    /**
     * Keeps the menu items for later icon and visibility updates. The map item starts hidden, and
     * the Bluetooth item shows when the adapter is off or missing.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_connection, menu)

        lbxMenuItem = menu.findItem(ViewIds.nav_lbx)
        mapMenuItem = menu.findItem(ViewIds.nav_map)

        btMenuItem = menu.findItem(ViewIds.nav_bt)
        mapMenuItem?.setVisible(false)
        val item = btMenuItem
        if (item != null) {
            val systemService = getSystemService("bluetooth")
            item.setVisible(
                !((systemService as? BluetoothManager)?.adapter?.isEnabled()
                    ?: false)
            )
        }
        updateConnectionIcon()
        return true
    }

    /**
     * Home finishes the activity. The Bluetooth item starts an enable request and then falls
     * through to the super call for its return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId != android.R.id.home) {
            if (itemId == ViewIds.nav_lbx) {
                openStatus()
                return true
            } else if (itemId == ViewIds.nav_map) {
                openMap()
                return true
            } else if (itemId == ViewIds.nav_bt) {
                requestBluetoothEnable()
            }
        } else {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Code 1 is shared by the notification, Bluetooth and fine-location requests, so a grant under
     * any of them can lead on to the background-location request.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 2 is the background-location request. If it was denied, the user is
        // sent to the app's system settings page.
        if (requestCode != 1) {
            if (requestCode == 2 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                openAppSettings()
                return
            }
            return
        }
        // The background request follows only when the first result is granted, location is
        // required, the release is newer than P and background location is not held yet. Any
        // failing test ends the chain.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED || !LocationRequirement.isRequired() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || AppUtils.hasPermission(
                this,
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            )
        ) {
            return
        }
        requestPermissions(arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"), 2)
    }

    /**
     * Handles two sources: a barcode result from IntentIntegrator under any request code, and the
     * return from SensorActivity under request code 100 and result code 100.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val alarmConfig2: AlarmConfig2?
        super.onActivityResult(requestCode, resultCode, data)
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanResult != null && scanResult.getContents() != null) {
            // Posted to the main handler, so the sensor lookup runs after onActivityResult has
            // returned.
            mainHandler.post { handleScanResult(scanResult) }
        }
        if (requestCode != 100 || resultCode != 100) {
            return
        }
        // The edited alarm config arrives as JSON; when it is absent, null is passed on to the
        // service.
        val extras = data!!.getStringExtra("alarmConfig")
        if (extras != null) {
            alarmConfig2 = Json.decodeFromString(
                AlarmConfig2.serializer(),
                extras
            )
        } else {
            alarmConfig2 = null
        }
        val intExtra = data.getIntExtra("deviceId", 0)


        // The config goes to the service before the grid label changes.
        sendNewConfig(alarmConfig2)

        val size: Int = dataAdapter?.itemCount ?: 0
        if (size < 0) {
            return
        }
        // Relabels only the first row whose deviceId equals the returned id and stops there. A
        // missing deviceId extra defaults to 0, so it can match only a row with id 0.
        for (position in 0 until size) {
            val device: Device = dataAdapter?.getItem(position) ?: return
            if (device.deviceId == intExtra) {
                device.name = "" + alarmConfig2?.getName()
                dataAdapter?.notifyItemChanged(position)
                return
            }
        }
    }

    /**
     * Every finish, including the one triggered by event-close, plays the backward slide
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.slide_from_left_to_center,
            R.anim.slide_from_center_to_right
        )
    }

    /**
     * Routes drawer entries to their screens or actions. Stop sends the stop command, and settings
     * and alarms may first pass a password dialog.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId

        if (itemId == ViewIds.nav_devices) {
            openDevices()
        } else if (itemId == ViewIds.nav_stop) {
            stopStoreService()

            // The stop entry is hidden after 50 ms on MainScope, outside the lifecycle scope. The
            // rest of the UI changes when the next status reaches applyStatus.
            MainScope().launch {
                delay(50)
                binding.navView.menu.findItem(ViewIds.nav_stop).isVisible = false
            }
        } else if (itemId != ViewIds.nav_start) {
            if (itemId == ViewIds.nav_archive_data) {
                openGraphArchive()
            } else if (itemId == ViewIds.nav_settings) {
                // Settings and alarms are guarded by PasswordManager when a password is set. A
                // wrong entry shows a toast and opens nothing.
                val passwordChecker = PasswordManager(this)
                if (passwordChecker.hasPassword()) {
                    PasswordDialog.newInstance(
                        { z: Boolean ->
                            openSettingsAfterPassword(
                                z
                            )
                        },
                        passwordChecker.getPassword()
                    ).show(this.supportFragmentManager, "Dialog")
                } else {
                    openSettings()
                }
            } else if (itemId == ViewIds.nav_alarms) {
                val passwordChecker2 = PasswordManager(this)
                if (passwordChecker2.hasPassword()) {
                    PasswordDialog.newInstance(
                        { z: Boolean ->
                            openAlarmsAfterPassword(
                                z
                            )
                        },
                        passwordChecker2.getPassword()
                    ).show(this.supportFragmentManager, "Dialog")
                } else {
                    openAlarms()
                }
            } else if (itemId == ViewIds.nav_reports) {
                openReports()
            } else if (itemId == ViewIds.nav_privacy) {
                openPrivacy()
            } else if (itemId == ViewIds.nav_info) {
                openStatus()
            } else if (itemId == ViewIds.nav_about_app) {
                openAboutApp()
            } else if (itemId == ViewIds.nav_instruction) {
                openInstructions()
            } else if (itemId == ViewIds.nav_contact) {
                openContact()
            } else if (itemId == ViewIds.nav_log) {
                sendLogs()
            }
        }
        (findViewById<DrawerLayout>(ViewIds.drawer_layout)).closeDrawer(8388611)
        // Every drawer selection closes the drawer and is reported as handled.
        return true
    }

    /**
     * Password dialog callback: true opens settings, and false shows the incorrect-password toast.
     */
    private fun openSettingsAfterPassword(z: Boolean) {
        if (z) {
            openSettings()
        } else {
            Toast.makeText(
                this,
                getString(StringIds.alert_password_incorrect),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openAlarmsAfterPassword(z: Boolean) {
        if (z) {
            openAlarms()
        } else {
            Toast.makeText(
                this,
                getString(StringIds.alert_password_incorrect),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * HelpActivity gets a title and the name of an HTML file to show; openPrivacy follows the same
     * pattern with a different file.
     */
    fun openAboutApp() {
        val intent = Intent(this, HelpActivity::class.java)
        intent.putExtra("title", getString(StringIds.main_about_app))
        intent.putExtra("file", "about_app.html")
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    fun openAlarms() {
        val intent = Intent(this, AlarmsActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }


    fun openInstructions() {
        val intent = Intent(this, HelpListActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }


    fun openPrivacy() {
        val intent = Intent(this, HelpActivity::class.java)
        intent.putExtra("title", getString(StringIds.main_privacy_policy))
        intent.putExtra("file", "privacy.html")
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    fun openReports() {
        val intent = Intent(this, ReportsActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Encodes with the nullable serializer, so a null config is still sent and arrives as JSON
     * null.
     */
    fun sendNewConfig(alarmConfig: AlarmConfig2?) {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "new-config")
        intent.putExtra(
            "config",
            Json.encodeToString(
                AlarmConfig2.serializer().nullable,
                alarmConfig
            )
        )
        startService(intent)
    }

    fun openContact() {
        val intent = Intent(this, ContactActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Checks fine location when it is required, then the Bluetooth permissions. If either check
     * fails, its own prompt appears and the device list does not open.
     */
    fun openDevices() {
        if (!AppUtils.hasPermission(
                this,
                "android.permission.ACCESS_FINE_LOCATION"
            ) && LocationRequirement.isRequired()
        ) {
            showLocationRequiredDialog()
            return
        }
        if (!checkBluetoothPermissions()) {
            return
        }

        val intent = Intent(this, DevicesActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Shows a toast, then opens the system details page for this package, where the user can grant
     * permissions by hand.
     */
    fun openAppSettings() {

        Toast.makeText(this, getString(StringIds.add_permissions), Toast.LENGTH_SHORT).show()


        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")

        val fromParts = Uri.fromParts("package", packageName, null)

        intent.setData(fromParts)
        startActivity(intent)
    }

    fun openGraphArchive() {
        val intent = Intent(this, GraphActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    fun openStatus() {
        val intent = Intent(this, StatusActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Opens the map only when there is a status and that status has a report; otherwise nothing
     * happens.
     */
    fun openMap() {
        val status = currentStatus
        if (status != null) {
            val report: FileReport? = status.getReport()
            if (report != null) {
                val intent = Intent(this, MapsActivity::class.java)
                intent.putExtra(
                    "track",
                    Json.encodeToString(
                        FileReport.serializer(),
                        report
                    )
                )
                startActivityForResult(intent, 0)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
            }
        }
    }

    fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Only the positive button does anything: it opens the location source settings.
     */
    fun showGpsRequiredDialog() {
        MessageDialog(object : DialogCallback {
            override fun onNegative() {
            }

            override fun onNeutral() {
            }

            override fun onPositive() {
                startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
            }
        }, getString(StringIds.dialog_gps_required), getString(StringIds.cancel), getString(
            StringIds.go_to_settings
        )).show(supportFragmentManager, "Dialog")
    }

    /**
     * Placeholder rows (isEmpty) are ignored, and so are taps while the grid alpha is not exactly
     * 1, so a row does not open while the grid is fading.
     */
    private fun openSensorIfReady(device: Device?) {
        if (device != null && !device.isEmpty()) {
            if (binding.content.gridView.alpha == 1.0f) {
                openSensor(device)
            }
        }
    }

    /**
     * Process-wide state. currentStatus is the last running status, and applyStatus sets it back
     * to null when a run stops. The link, timestamp and lookup flags are written by receivers,
     * applyStatus and the connection thread and read by updateConnectionIcon. The request helpers
     * only post command intents to StoreDataService.
     */
    companion object ServiceCommands {
        @JvmField
        var currentStatus: AppState? = null
        /**
         * Written from applyStatus and from lbx_status broadcasts; within this class it is read
         * only through its getter.
         */
        private var lbxTimestamp: Long = 0
        private var internetLookupFailed: Boolean = false
        /**
         * Starts as true, so before any status arrives a running state would show the linked icon.
         */
        private var lbxLinked: Boolean = true

        /**
         * Sends the name command with the given name, which may be null, to StoreDataService.
         */
        fun sendDeviceName(context: Context, name: String?) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "name")
            intent.putExtra("name", name)
            context.startService(intent)
        }

        fun setLbxLinkedStatic(z: Boolean) {
            lbxLinked = z
        }

        fun isLbxLinkedStatic(): Boolean {
            return lbxLinked
        }

        fun getLbxTimestampStatic(): Long {
            return lbxTimestamp
        }

        fun setLbxTimestampStatic(j: Long) {
            lbxTimestamp = j
        }

        /**
         * These three helpers differ only in the command string they send.
         */
        @JvmStatic
        fun requestConfigIdStatic(context: Context) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "configId")
            context.startService(intent)
        }

        @JvmStatic
        fun requestLogIdStatic(context: Context) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "logId")
            context.startService(intent)
        }

        @JvmStatic
        fun requestLogVersionStatic(context: Context) {
            val intent = Intent(context, StoreDataService::class.java)
            intent.putExtra("command", "logVersion")
            context.startService(intent)
        }

        fun setInternetLookupFailedStatic(z: Boolean) {
            internetLookupFailed = z
        }

        fun isInternetLookupFailedStatic(): Boolean {
            return internetLookupFailed
        }
    }

    /**
     * Without a saved name, the grid stays laid out but invisible and the settings button is shown
     * in its place.
     */
    fun updateViewVisibility() {
        val hasName = settingManager.hasName()

        if (!hasName) {
            binding.content.buttonSettings.visibility = View.VISIBLE
            binding.content.gridView.visibility = View.INVISIBLE
        } else {
            binding.content.buttonSettings.visibility = View.GONE
            binding.content.gridView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the GPS dialog and returns false when location services are off; callers stop their
     * flow on false.
     */
    fun checkLocationEnabled(): Boolean {
        if (!AppUtils.isGpsEnabled(this)) {
            showGpsRequiredDialog()
            return false
        }
        return true
    }

    /**
     * Ignores a sensorId already found in this search. Otherwise it hides the nearby-devices
     * button and, while there is room, records the reading and refreshes the loader text with the
     * running list.
     */
    fun addDeviceIfNew(reading: InputConfig) {
        val first = scanResults.firstOrNull { it.sensorId == reading.sensorId }
        if (first != null) {
            return
        }
        binding.content.buttonNearbyDevices.visibility = View.GONE
        // The cap counts devices already stored plus this one. With 29 stored, 29 + 1 = 30 passes;
        // with 30 stored, 31 fails and the reading is dropped. The button above is hidden in both
        // cases.
        if (dataDBHelper.getDevicesByTypes(DeviceTypes.supportedModels).size + 1 <= 30) {
            scanResults.add(reading)

            updateLoaderMessage(
                getString(StringIds.searching_devices) + "\n" + getString(
                    StringIds.search_time,
                    searchTimeoutMillis / 1000
                )
                        + "\n\n" + getString(StringIds.founded_devices) + " (" + scanResults.size + ")\n" + buildDeviceListText()
            )

            // Saved to both settings and the database, so the next call's count includes this
            // device.
            settingManager.saveDevice(reading.sensorId)
            dataDBHelper.saveDevice(reading)
        }
    }

    /**
     * Checked only from S on; older releases always pass. A missing permission returns false after
     * either prompting with code 1 or opening app settings.
     */
    fun checkBluetoothPermissions(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!AppUtils.hasPermission(
                    this,
                    "android.permission.BLUETOOTH_CONNECT"
                ) || !AppUtils.hasPermission(this, "android.permission.BLUETOOTH_SCAN")
            ) {
                // When the system would show a rationale, the user is sent to app settings instead
                // of getting a new prompt.
                if (!shouldShowRequestPermissionRationale("android.permission.BLUETOOTH_CONNECT")) {
                    requestPermissions(
                        arrayOf(
                            "android.permission.BLUETOOTH_CONNECT",
                            "android.permission.BLUETOOTH_SCAN"
                        ), 1
                    )
                } else {
                    openAppSettings()
                }
                return false
            }
        }
        return true
    }

    /**
     * Uses the same location gate as startScanWithMode, then checks Bluetooth permissions and GPS,
     * makes sure Bluetooth is on and asks for confirmation before a clear-and-scan search. A
     * failed location gate shows the location dialog.
     */
    fun startBleScanFlow() {
        if (AppUtils.hasPermission(
                this,
                "android.permission.ACCESS_FINE_LOCATION"
            ) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || AppUtils.hasPermission(
                this,
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            ))
            || !LocationRequirement.isRequired()
        ) {
            if (checkBluetoothPermissions() && checkLocationEnabled()) {
                val systemService = getSystemService("bluetooth")
                var adapter = null as BluetoothAdapter?

                if (systemService is BluetoothManager) {
                    adapter = systemService.adapter

                }

                // With Bluetooth off on TIRAMISU and later, the enable request opens and the flow
                // ends, so the user has to start the search again. Older releases switch the
                // adapter on through AppUtils and go straight on to the dialog.
                if (adapter == null || !adapter.isEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        val intent =
                            Intent("android.bluetooth.adapter.action.REQUEST_ENABLE")
                        if (ContextCompat.checkSelfPermission(
                                this,
                                "android.permission.BLUETOOTH_CONNECT"
                            ) != 0
                        ) {
                            return
                        }
                        startActivity(intent)
                        return
                    }
                    AppUtils.setBluetoothEnabled(this, true)
                }
                // Confirming cancels any running search before starting a fresh one.
                MessageDialogs.show(
                    this,
                    message = getString(StringIds.alert_clear_and_scan),
                    negativeText = getString(StringIds.no),
                    positiveText = getString(StringIds.yes),
                    onPositive = {
                        searchJob?.cancel()
                        searchJob = startSearchJob()
                    })
                return
            }
            return
        }
        showLocationRequiredDialog()
    }

    fun startSearchFromButton() {
        startScanWithMode(0)
    }

    /**
     * Shows a loader with an end button, clears earlier results, scans for searchTimeoutMillis on
     * the IO dispatcher and then lists what was found.
     */
    fun startSearchJob(): Job {
        return this.lifecycleScope.launch {
            showLoader(
                getString(StringIds.searching_devices) + "\n" + getString(
                    StringIds.search_time,
                    searchTimeoutMillis / 1000
                ),
                getString(StringIds.end2)
            ) {
                // The end button cancels the job, stops scanning and shows the results itself,
                // because a cancelled job never reaches the calls after the finally block.
                searchJob?.cancel()
                searchJob = null
                setBleScanning(false)
                showFoundDevices()
                dismissLoader()
            }
            // Runs after the loader is shown and before scanning starts, so each search lists only
            // its own finds.
            scanResults.clear()
            try {
                withContext(Dispatchers.IO) {
                    // scan for the whole search time, then stop below
                    setBleScanning(true)
                    delay(searchTimeoutMillis)
                }
            } finally {
                setBleScanning(false)
            }
            showFoundDevices()
            dismissLoader()
        }
    }

    /**
     * Each call launches a new job in lifecycleScope and does not cancel earlier ones, so several
     * grid updates can be queued.
     */
    fun startBackgroundJob(
        status: AppState?,
        configuration: Configuration?
    ): Job {
        return this.lifecycleScope.launch {
            updateGrid(status, configuration)
        }
    }

    private suspend fun updateGrid(status: AppState?, configuration: Configuration?) {
        UpdateGridLayoutCoroutine(status, configuration)
    }

    private fun onStartButtonClick(view: View) {
        startSearchFromButton()
    }

    /**
     * Shows a dialog while battery optimisation still applies to this package; OK opens the system
     * request screen for it.
     */
    fun checkBatteryOptimization() {
        val appPackage = packageName
        val manager = getSystemService("power") as? PowerManager
        if (manager != null && !manager.isIgnoringBatteryOptimizations(appPackage)) {
            MessageDialog(object : DialogCallback {
                override fun onNegative() {
                }

                override fun onNeutral() {
                }

                override fun onPositive() {
                    val intent = Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    intent.data = Uri.parse("package:$appPackage")
                    startActivity(intent)
                }
            }, getString(StringIds.alert_battery_optimizations), null, getString(StringIds.ok))
                .show(supportFragmentManager, "Dialog")
        }
    }

    /**
     * Lists the search results sorted by sensorId with two-digit numbers. For example, three
     * results give lines starting 01., 02. and 03., and trim drops the final newline.
     */
    fun buildDeviceListText(): String {
        val sb = StringBuilder()
        var index = 1
        for (read in scanResults.sortedWith(compareBy { it.sensorId })) {
            val text = (try {
                read.deviceName
            } catch (_: Exception) {
                read.modelName
            })

            // A name that contains the text "null" is replaced by the model name plus SN and the
            // normalised id.
            val text2 = if (text.contains("null")) read.modelName + " SN: " + read.getNormalizedId() else text

            sb.append(String.format("%02d", index)).append(". ").append(text2).append("\n")
            index++
        }
        return sb.toString().trim()
    }

    /**
     * Shows the same sorted list as the loader, with the count in brackets.
     */
    fun showFoundDevices() {
        val text = getString(StringIds.founded_devices) + " (" + scanResults.size + ")\n\n" + buildDeviceListText()
        MessageDialogs.show(this, message = text.trim())
    }

    /**
     * Scans QR codes only, with orientation locked and a beep; the result comes back through
     * onActivityResult.
     */
    private fun startBarcodeScan(view: View) {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setPrompt("")
        integrator.setOrientationLocked(true)
        integrator.setBeepEnabled(true)
        integrator.initiateScan()
    }

    private fun onAlarmOffClick(view: View) {
        sendAlarmOff()
    }

    private fun onDevicesButtonClick(view: View) {
        openDevices()
    }

    private fun onScanButtonClick(view: View) {
        startBleScanFlow()
    }

    /**
     * Opens settings directly, without the password check that the drawer entry applies.
     */
    private fun openSettingsClick(view: View) {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivityForResult(intent, 0)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Only asks the service to silence the alarm; the alarm button is hidden or shown by the next
     * status.
     */
    fun sendAlarmOff() {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "alarm-off")
        startService(intent)
    }

    private fun stopStoreService() {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "stop")
        startService(intent)
    }

    /**
     * The Next button walks the permission steps one at a time, so the user may have to open this
     * dialog again for the background step.
     */
    fun showLocationRequiredDialog() {

        val string = getString(StringIds.dialog_location_required2)
        MessageDialog(object : DialogCallback {
            override fun onNegative() {
            }

            override fun onNeutral() {
            }

            override fun onPositive() {
                // Up to P only fine location is needed. It is requested, or app settings open when
                // a rationale applies.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (AppUtils.hasPermission(
                            this@MainActivity,
                            "android.permission.ACCESS_FINE_LOCATION"
                        )
                    ) {
                        return
                    }
                    if (!shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                        requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 1)
                        return
                    }
                    openAppSettings()
                    return
                }
                // On newer releases fine location comes first. Once it is held, the next tap on
                // Next asks for background location with code 2.
                if (!AppUtils.hasPermission(
                        this@MainActivity,
                        "android.permission.ACCESS_FINE_LOCATION"
                    )
                ) {
                    if (!shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                        requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 1)
                        return
                    }
                    openAppSettings()
                    return
                }
                if (AppUtils.hasPermission(
                        this@MainActivity,
                        "android.permission.ACCESS_BACKGROUND_LOCATION"
                    )
                ) {
                    return
                }
                requestPermissions(arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"), 2)
            }
        }, string, getString(StringIds.cancel), getString(StringIds.next)).show(
            supportFragmentManager,
            "Dialog"
        )
    }

    /**
     * Shares the location gate of startBleScanFlow. When the gate passes, the mode is kept for the
     * track dialog and the tracking service starts at once, stamped with the current time.
     */
    fun startScanWithMode(mode: Int) {
        if (AppUtils.hasPermission(
                this,
                "android.permission.ACCESS_FINE_LOCATION"
            ) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || AppUtils.hasPermission(
                this,
                "android.permission.ACCESS_BACKGROUND_LOCATION"
            ))
            || !LocationRequirement.isRequired()
        ) {
            this.pendingRequest = mode
            startTrackingService("", "", "", Date())
            return
        }
        showLocationRequiredDialog()
    }

    /**
     * The dialog is not cancelable, so it closes only through its own controls. Its callback
     * starts tracking with the chosen values, and the last flag is true only when dataFromLbx
     * equals 1.
     */
    fun showTrackDialog() {
        val dialog = TrackInputDialogFragment.create(
            pendingRequest,
            cars,
            routes,
            couriers,
            settingManager.dataFromLbx == 1
        ) { car, route, courier, date ->
            startTrackingService(car, route, courier, date)
        }
        dialog.isCancelable = false
        dialog.show(this.supportFragmentManager, "TrackDialog")
    }

    /**
     * Highlights the given view's on-screen bounds once. Tapping the target stores showDragAndDrop
     * as false, while a dismissal only clears the showing flag.
     */
    fun showDragAndDropTipView(view: View?) {
        if (this.tapTargetShowing) {
            return
        }
        if (view != null) {
            this.tapTargetShowing = true
            val globalVisibleRect = Rect()
            view.getGlobalVisibleRect(globalVisibleRect)
            TapTargetView.showFor(
                this, TapTarget.forBounds(
                    globalVisibleRect,
                    getString(StringIds.drag_and_drop_title),
                    getString(StringIds.drag_and_drop_message)
                ).cancelable(false).tintTarget(true).drawShadow(true).transparentTarget(true),
                object : TapTargetView.Listener() {
                    override fun onTargetClick(tapTargetView: TapTargetView) {
                        super.onTargetClick(tapTargetView)
                        tapTargetShowing = false
                        appPrefManager.putBoolean("showDragAndDrop", false)
                    }

                    override fun onTargetDismissed(tapTargetView: TapTargetView, z: Boolean) {
                        super.onTargetDismissed(tapTargetView, z)
                        tapTargetShowing = false
                    }
                })
        }
    }

    /**
     * Allows dragging in all four directions and no swiping (swipe flags 0), so onSwiped never
     * acts.
     */
    fun setupItemTouchHelper() {
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Adapter positions at drag time; moveItem reorders the rows between them, and
                // returning true accepts every move.
                val adapterPosition = viewHolder.adapterPosition
                val adapterPosition2 = target.adapterPosition
                (recyclerView.adapter as ItemAdapter).moveItem(
                    this@MainActivity,
                    adapterPosition,
                    adapterPosition2
                )
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}

            // dragging is true only for state value 2. Any other state, including the end of a
            // drag, rebuilds the list from the current status plus placeholders.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, i: Int) {
                super.onSelectedChanged(viewHolder, i)
                dragging = i == 2
                if (!dragging) {
                    dataAdapter?.setItems(
                        this@MainActivity, mergeDevices(
                            currentStatus?.getDevices()
                        )
                    )
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.content.gridView)
    }

    /**
     * Without BLUETOOTH_SCAN on S and later, both start and stop do nothing. A missing adapter or
     * scanner is skipped through safe calls.
     */
    fun setBleScanning(
        z: Boolean
    ) {
        val systemService = getSystemService("bluetooth")
        var adapter = null as BluetoothAdapter?

        if (systemService is BluetoothManager) {
            adapter = systemService.adapter
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                this,
                "android.permission.BLUETOOTH_SCAN"
            ) == 0
        ) {
            if (z) {
                // Low-power mode with BeaconUtils filters; results arrive in scanCallback.
                val build = ScanSettings.Builder().setScanMode(
                    ScanSettings.SCAN_MODE_LOW_POWER
                ).build()

                adapter?.bluetoothLeScanner?.startScan(
                    BeaconUtils.createScanFilters(), build, scanCallback
                )
                return
            }
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        }
    }

    /**
     * Zips the log files into one archive in app storage and offers it to a mail app through the
     * FileProvider authority. A null file list or a failed zip shows a toast and stops.
     */
    fun sendLogs() {
        val intent = Intent("android.intent.action.SEND_MULTIPLE")
        intent.setType("message/rfc822")
        intent.putExtra("android.intent.extra.EMAIL", arrayOf("support@vendor.example"))
        intent.putExtra(
            "android.intent.extra.SUBJECT",
            "[" + getString(StringIds.app_name) + "] logi"
        )
        // The same archive path is rewritten on every call.
        val filesDir = File(getFilesDir(), "/temp/logs.zip")
        val listOfFiles = Logger.getLogFiles(this)
        if (listOfFiles == null) {
            Toast.makeText(this, getString(StringIds.no_logs), Toast.LENGTH_SHORT).show()
            return
        }
        if (!AppUtils.zipFiles(listOfFiles.map { it.absolutePath }.toTypedArray(), filesDir)) {
            Toast.makeText(this, getString(StringIds.error_file_save), Toast.LENGTH_SHORT).show()
            return
        }
        val arrayList = java.util.ArrayList<Uri?>()
        arrayList.add(
            FileProvider.getUriForFile(
                this,
                "pl.draterel.store_logger.provider",
                filesDir
            )
        )
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList)
        // The share starts only if some app can handle it; otherwise the zip is written and
        // nothing else happens.
        if (intent.resolveActivity(this.packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Sets the run flag and creates a thread only when none is stored. Calling it again while one
     * exists just keeps the flag true, and applyStatus calls it for every running status.
     */
    fun startConnectionThread() {
        this.connThreadRunning = true
        if (this.connThread == null) {
            val thread: Thread = object : Thread() {
                var lastLookupMillis: Long = 0

                override fun run() {
                    while (true) {
                        try {
                            if (!this@MainActivity.connThreadRunning) {
                                break
                            }
                            val currentTimeMillis = System.currentTimeMillis()
                            val elapsedMillis = currentTimeMillis - this@MainActivity.lastTickMillis
                            this@MainActivity.lastTickMillis = currentTimeMillis
                            // Paces passes to about one second. If the last pass began 300 ms ago,
                            // the thread sleeps 700 ms; on the first pass lastTickMillis is 0, so
                            // it does not sleep.
                            if (elapsedMillis < 1000) {
                                sleep(1000 - elapsedMillis)
                            }
                        } catch (e: InterruptedException) {
                            break
                        }
                        // internet check once a minute
                        try {
                            val currentTimeMillis = System.currentTimeMillis()
                            // lastLookupMillis starts at 0, so the first lookup runs at once. It moves
                            // forward only when the lookup succeeds, so after a failure the lookup
                            // is retried on the next one-second pass rather than a minute later.
                            if (currentTimeMillis - this.lastLookupMillis > 60000) {
                                InetAddress.getByName(
                                    URL("https://google.pl").host
                                )
                                this.lastLookupMillis = currentTimeMillis
                                // A successful lookup clears internetLookupFailed and a failed one
                                // (caught below) sets it; updateConnectionIcon then shows the
                                // disconnected icon.
                                MainActivity.setInternetLookupFailedStatic(false)
                            }
                        } catch (e: Exception) {
                            MainActivity.setInternetLookupFailedStatic(true)
                        }
                    }
                    // Runs once after the loop ends, so the icon reflects the last lookup result.
                    this@MainActivity.runOnUiThread { this@MainActivity.updateConnectionIcon() }
                }
            }
            this.connThread = thread
            thread.name = "MainConnThread"
            this.connThread?.start()
        }
    }

    /**
     * The thread is not interrupted. It leaves at its next flag check at the top of the loop, and
     * clearing the reference lets the next start create a new thread.
     */
    fun stopConnectionThread() {
        connThreadRunning = false
        connThread = null
    }

    /**
     * Grey means no running status or no server address. A running status gets the linked or
     * yellow icon from lbxLinked, and a failed lookup or lack of network turns it into the
     * disconnected icon.
     */
    fun updateConnectionIcon() {
        val status = currentStatus
        // ipLbx?.isEmpty() != false is true for both null and empty: null gives null != false,
        // which is true.
        if (status == null || !status.running || settingManager.ipLbx?.isEmpty() != false) {
            lbxMenuItem?.setIcon(R.drawable.ic_connected_grey)
            mapMenuItem?.setVisible(false)
        } else {
            if (lbxLinked) {
                lbxMenuItem?.setIcon(R.drawable.ic_connected_bg)
            } else {
                lbxMenuItem?.setIcon(R.drawable.ic_connected_yellow)
            }

            // If the lookup has not failed and the device is online, the linked or unlinked icon
            // set above stays. Otherwise the disconnected icon replaces it.
            if (!internetLookupFailed && AppUtils.isNetworkAvailable(this)) {
                return
            }
            lbxMenuItem?.setIcon(R.drawable.ic_disconnected_bg)
        }
    }

    /**
     * Applies a status pushed by StatusHub: it refreshes the link flags and icon, shows the alarm
     * and search buttons, then either enters the running layout and starts the connection thread
     * or enters the stopped layout and stops it.
     */
    fun applyStatus(status: AppState?) {
        val previous = currentStatus
        // Regrids early when the first status arrives or the running flag changes. For example, a
        // previous running status followed by a stopped one compares true with false and regrids.
        if (previous == null && status != null || previous?.running != status?.running) {
            startBackgroundJob(status, resources.configuration)
        }
        lbxLinked = status?.isLbxLinked() ?: false
        lbxTimestamp = status?.getLbxTimestamp() ?: 0L
        // The icon is updated before currentStatus is replaced, so it reads the previous status's
        // running state together with the new link flags.
        updateConnectionIcon()
        currentStatus = status
        if (status != null && status.hasAlarm()) {
            binding.content.buttonAlarmOff.visibility = View.VISIBLE
        } else {
            binding.content.buttonAlarmOff.visibility = View.GONE
        }
        binding.content.buttonSearch.visibility = View.GONE
        val shown = currentStatus
        // The search-and-add button shows for a stopped status only when autoSearch is 1, and it
        // stays visible after currentStatus is cleared below.
        binding.content.buttonSearchAndAdd.visibility =
            if (shown != null && !shown.running && settingManager.autoSearch == 1) View.VISIBLE else View.GONE
        val active = currentStatus
        if (active != null && active.running) {
            startConnectionThread()
            binding.navView.menu.findItem(ViewIds.nav_stop).isVisible = true
            binding.navView.menu.findItem(ViewIds.nav_start).isVisible = false
            // The start button fades out only if it is visible, and becomes GONE when the fade
            // ends.
            if (binding.content.buttonStart.visibility == View.VISIBLE) {
                ViewAnimations.fadeOut(binding.content.buttonStart, object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                    override fun onAnimationStart(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {
                        binding.content.buttonStart.visibility = View.GONE
                    }
                })
            }
            // The grid fades in only from full transparency, so repeated running statuses do not
            // replay the animation.
            if (binding.content.gridView.alpha == 0.0f) {
                ViewAnimations.fadeIn(binding.content.gridView, null)
            }
        } else {
            binding.content.textViewEmpty.visibility = View.GONE
            binding.content.textViewStatus.visibility = View.GONE
            // A stopped status hides the status texts, stops the connection thread and brings back
            // the start button.
            stopConnectionThread()
            binding.content.buttonStart.visibility = View.VISIBLE
            if (binding.content.buttonStart.alpha == 0.0f) {
                ViewAnimations.fadeIn(binding.content.buttonStart, null)
            }
            if (binding.content.gridView.alpha == 1.0f) {
                ViewAnimations.fadeOut(binding.content.gridView, null)
            }
            // A stopped status is not kept; currentStatus returns to null, which the other checks
            // treat the same as no status.
            currentStatus = null
        }
        // Always regrids at the end with a null configuration, in addition to any regrid started
        // above.
        startBackgroundJob(currentStatus, null)
    }

    /**
     * Three local receivers for service events plus one system receiver for adapter state;
     * unregisterReceivers undoes all four.
     */
    fun registerReceivers() {

        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            this.dataEventReceiver,
            IntentFilter("event-data")
        )
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            this.closeEventReceiver,
            IntentFilter("event-close")
        )
        // getInstance keeps one instance per process whichever context is passed, so this
        // registration pairs with the applicationContext unregister below.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            this.lbxEventReceiver,
            IntentFilter("event-lbx")
        )
        // Registered with the system, not the local manager, because adapter state changes are
        // system broadcasts.
        registerReceiver(
            this.bluetoothStateReceiver,
            IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED")
        )
    }

    fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(this.dataEventReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(this.closeEventReceiver)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(this.lbxEventReceiver)
        unregisterReceiver(this.bluetoothStateReceiver)
    }

    // Adds placeholder entries for stored devices that the given list does not contain yet
    fun mergeDevices(list: ArrayList<Device>?): ArrayList<Device> {
        // A null list gives a new empty list and no placeholders, because the filter below only
        // runs on a non-null list. Otherwise the passed list itself is extended and returned: with
        // status devices 5 and 7 and stored devices 5, 7 and 9, one placeholder for 9 is appended.
        val safeList = if (list == null) arrayListOf() else list
        val newDevices = ArrayList<InputConfig>()
        foundDevices.forEach { foundItem ->
            if (list != null && list.none { it.deviceId == foundItem.sensorId }) {
                newDevices += foundItem
            }
        }
        val iterator: Iterator<InputConfig> = newDevices.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // Placeholders take the stored id, name and model. openSensorIfReady ignores them
            // because isEmpty is set.
            val emptyDevice = Device()
            emptyDevice.setEmpty(true)
            emptyDevice.deviceId = next.sensorId
            emptyDevice.name = next.deviceName
            emptyDevice.setDeviceName(next.modelName)
            safeList.add(emptyDevice)
        }

        return safeList
    }

    /**
     * Skipped while dragging; a null event or id passes -1.
     */
    private fun updateAlarmForDevice(o: AlarmEvent?) {
        if (dragging) {
            return
        }
        dataAdapter?.setSelectedId(o?.getDeviceId() ?: -1)
    }

    private fun updateLocationForDevice(event: LocationEvent?) {
        if (dragging) {
            return
        }
        dataAdapter?.setHighlightedId(event?.getDeviceId() ?: -1)
    }

    /**
     * Stops when GPS is off or a Bluetooth permission is missing. Otherwise it sends the start
     * command with the trip fields and start time, then swaps the start button for the grid right
     * away, without waiting for the service's status.
     */
    fun startTrackingService(
        car: String,
        route: String,
        courier: String,
        date: Date
    ) {
        if (!checkLocationEnabled() || !checkBluetoothPermissions()
        ) {
            return
        }

        // Called before the start command is sent, so it still reflects the state from before this
        // run.
        updateConnectionIcon()
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "start")
        intent.putExtra("car", car)
        intent.putExtra("route", route)
        intent.putExtra("courier", courier)
        intent.putExtra("timestampStart", date.time)

        startService(intent)
        ViewAnimations.fadeOut(binding.content.buttonStart, object : Animator.AnimatorListener {
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                binding.content.buttonStart.visibility = View.GONE
            }

        })
        ViewAnimations.fadeIn(binding.content.gridView, null)
    }

    /**
     * Asks the service for a status; the answer is expected back through StatusHub and
     * applyStatus.
     */
    fun requestStatus() {
        val intent = Intent(this, StoreDataService::class.java)
        intent.putExtra("command", "getStatus")
        startService(intent)
    }

    /**
     * From TIRAMISU on, the system enable dialog needs BLUETOOTH_CONNECT; without it, the
     * permission check prompts instead. Older releases switch the adapter on directly.
     */
    fun requestBluetoothEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    "android.permission.BLUETOOTH_CONNECT"
                ) == 0
            ) {
                startActivityForResult(
                    Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"),
                    123
                )
                return
            }
            checkBluetoothPermissions()

            return
        }
        AppUtils.setBluetoothEnabled(this, true)
    }

    /**
     * A plain number is used as the serial. Otherwise the text must be exactly one supported model
     * and a number separated by a space. Any parse error is swallowed and nothing opens.
     */
    private fun handleScanResult(it: IntentResult) {
        try {
            val content = it.getContents()!!
            if (content.toIntOrNull() != null) {
                openSensorBySerial(content.toInt())
                return
            }
            val parts =
                content.split(" ")
            // The two special-cased models move their printed number into separate ranges: 123
            // becomes 50000123 or 10000123. Other supported models use the number as printed.
            if (parts.size == 2 && DeviceTypes.supportedModels.contains(parts[0])) {

                // LB-5xx numbers duplicates
                val serial = if (parts[0] == "LB-512") {
                    parts[1].toInt() + 50000000
                } else if (parts[0] == "LB-509") {
                    parts[1].toInt() + 10000000
                } else {
                    parts[1].toInt()
                }

                openSensorBySerial(serial)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Searches only the devices in the current status, so nothing opens when there is no status or
     * no id matches.
     */
    fun openSensorBySerial(sensorId: Int) {
        var targetDevice: Device? = null
        for (device in currentStatus?.getDevices() ?: return) {
            if (device.deviceId == sensorId) {
                targetDevice = device
                break
            }
        }
        if (targetDevice != null) {
            openSensor(targetDevice)
        }
    }

    /**
     * Offers a specific vendor's autostart settings screen only if that activity exists on the
     * device and the user has not chosen never to see the dialog again. Failures to query or open
     * it are swallowed.
     */
    fun checkXiaomiAutostart() {
        if (!appPrefManager.getBoolean("hideXiaomiDialog")) {
            try {
                val intent = Intent()
                intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
                val list = packageManager.queryIntentActivities(intent, 0)
                if (list.size > 0) {
                    MessageDialogs.show(
                        this,
                        message = getString(StringIds.xiaomi_security_alert),
                        negativeText = getString(StringIds.no),
                        positiveText = getString(StringIds.yes),
                        neutralText = getString(StringIds.never_show_again),
                        onPositive = {
                            try {
                                startActivity(intent)
                            } catch (_: Exception) {
                            }
                        },
                        onNeutral = {
                            appPrefManager.putBoolean("hideXiaomiDialog", true)
                        })
                }
            } catch (_: Exception) {
            }
        }
    }
}
