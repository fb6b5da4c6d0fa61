package pl.draterel.store_logger.manager

import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import javax.inject.Inject
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import unnamed.AlarmConfig2
import unnamed.AlarmEvent
import unnamed.AlarmNotifier
import unnamed.AppState
import unnamed.AppUtils
import unnamed.ArchiveManager
import unnamed.BeaconUtils
import unnamed.DataRepository
import unnamed.Device
import unnamed.FileReport
import unnamed.InputConfig
import unnamed.LbxDataSender
import unnamed.Logger
import unnamed.SensorDatabase
import unnamed.SettingsManager
import unnamed.StatusHub

/**
 * The logging service. Every screen talks to it through the extra "command". While started it scans the
 * registered sensors, keeps their readings (SensorDatabase), raises and clears their alarms (AlarmNotifier),
 * sends the data to the LBX server (LbxDataSender) and publishes its status on the StatusHub.
 */
class StoreDataService : Hilt_StoreDataService(), LbxDataSender.Listener {
    @Inject
    lateinit var archiveManager: ArchiveManager

    @Inject
    lateinit var dataDBHelper: SensorDatabase

    @Inject
    lateinit var settingsManager: SettingsManager

    @Inject
    lateinit var dataRepository: DataRepository

    private val handler = Handler(Looper.getMainLooper())
    private val devices = LinkedHashMap<Int, Device>()
    private val activeAlarms = HashSet<Int>()
    private var running = false
    private var alarm = false
    private var report: FileReport? = null
    private var alarmNotifier: AlarmNotifier? = null
    private var lbxDataSender: LbxDataSender? = null
    private var lbxLinked = false
    private var lbxTimestamp = 0L

    /** The action a screen asked the LBX server for ("sendToLBX"); answered on "event-lbx" when the exchange ends. */
    private var lbxAction: String? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val record = result.scanRecord ?: return
            // The same two paths as the main screen's search: CBFF service data, else the first manufacturer data (CRC checked).
            val serviceData = record.getServiceData(ParcelUuid.fromString("0000cbff-0000-1000-8000-00805f9b34fb"))
            val reading = if (serviceData != null) {
                InputConfig.parseScan(serviceData, result.device, result.rssi, false, record)
            } else if (record.manufacturerSpecificData.size() != 0) {
                InputConfig.parseScan(record.manufacturerSpecificData.valueAt(0), result.device, result.rssi, true, record)
            } else null
            if (reading != null) onReading(reading)
        }

        override fun onScanFailed(errorCode: Int) {
            send(Intent("event-data").putExtra("command", "error").putExtra("btError", true))
        }
    }

    /** Checks every minute for sensors that went silent (timeout alarm). */
    private val tick = object : Runnable {
        override fun run() {
            for (device in devices.values) alarm(device, 4, device.isStale())
            publish()
            handler.postDelayed(this, 60000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("[StoreDataService] " + intent?.getStringExtra("command"))
        when (intent?.getStringExtra("command")) {
            "start" -> start(intent)
            "stop" -> stop(intent.getBooleanExtra("close", false))
            "getStatus" -> publish()
            "alarm-off" -> {
                alarm = false
                StatusHub.getInstance().getAlarmEvent().postValue(null)
                publish()
            }
            "new-config" -> newConfig(intent.getStringExtra("config"))
            "name" -> lbxDataSender?.setLabel(intent.getStringExtra("name"))
            "configId" -> {
                configId++
                loadDevices()
            }
            "logId" -> oldLogId = logId++
            "logVersion" -> logVersion++
            "block", "restore" -> loadDevices()
            // No code in this generation reaches a sensor over GATT (see the README): the device cannot be connected.
            "ble-password", "ble-password-change" -> send(Intent("event-change-password").putExtra("command", "end").putExtra("status", 1))
            "getArchiveData" -> send(Intent("event-archive").putExtra("command", "error").putExtra("value", 1))
            "sendToLBX" -> {
                val sender = lbxDataSender
                if (sender == null) {
                    send(Intent("event-lbx").putExtra("action", intent.getStringExtra("action")).putExtra("error", true))
                } else {
                    lbxAction = intent.getStringExtra("action")
                    sender.setSuspendedState(false, false)
                }
            }
        }
        if (!running) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running) stop(false)
        super.onDestroy()
    }

    private fun start(intent: Intent) {
        if (!running) {
            running = true
            val close = PendingIntent.getService(
                this, 1, Intent(this, StoreDataService::class.java).putExtra("command", "stop").putExtra("close", true),
                AppUtils.getPendingIntentFlags()
            )
            startForeground(
                1, NotificationCompat.Builder(this, "general").setSmallIcon(R.drawable.ic_connected_bg)
                    .setContentTitle(getString(R.string.app_name)).setOngoing(true)
                    .addAction(0, getString(R.string.end_app), close).build()
            )
            report = FileReport().apply {
                name = intent.getStringExtra("car")
                description = intent.getStringExtra("route")
                comment = intent.getStringExtra("courier")
                startTimestamp = (intent.getLongExtra("timestampStart", System.currentTimeMillis()) / 1000).toInt()
                inProgress = 1
            }
            alarmNotifier = AlarmNotifier(this, settingsManager)
            loadDevices()
            // Without an LBX address and port (the defaults) logging runs without the upload.
            lbxDataSender = try {
                LbxDataSender(this, this, dataDBHelper, this, settingsManager, LinkedHashMap(devices))
            } catch (e: NumberFormatException) {
                null
            }
            val scanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
            if (scanner == null) {
                send(Intent("event-data").putExtra("command", "error").putExtra("btError", true))
            } else {
                scanner.startScan(BeaconUtils.createScanFilters(), ScanSettings.Builder().build(), scanCallback)
            }
            handler.postDelayed(tick, 60000L)
        }
        publish()
    }

    private fun stop(close: Boolean) {
        send(Intent("event-data").putExtra("command", "start-ending"))
        if (running) {
            running = false
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner?.stopScan(scanCallback)
            handler.removeCallbacks(tick)
            lbxDataSender?.releaseResources()
            lbxDataSender = null
            alarmNotifier?.shutdown()
            alarmNotifier = null
            devices.clear()
            activeAlarms.clear()
            alarm = false
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        publish()
        send(Intent("event-data").putExtra("command", "end-ending"))
        if (close) {
            send(Intent("event-close"))
            send(Intent("close-logger"))
        }
    }

    /** The registered sensors (the device table's active rows) with their alarm limits; readings already kept stay. */
    private fun loadDevices() {
        if (!running) return
        val sensors = dataDBHelper.getActiveDevices()
        val ids = HashSet<Int>()
        for (item in sensors) {
            val sensor = item as InputConfig
            ids.add(sensor.sensorId)
            val device = devices.getOrPut(sensor.sensorId) { Device() }
            device.deviceId = sensor.sensorId
            device.name = sensor.deviceName
            device.setDeviceName(sensor.modelName)
            device.deviceType = sensor.subType
            device.inputTypes = sensor.presentFlags
            device.resultFlags = sensor.flags
            device.alarmTempLow = sensor.minTemperature
            device.alarmTempHigh = sensor.maxTemperature
            device.alarmTempLowExt1 = sensor.minExtTemperature1
            device.alarmTempHighExt1 = sensor.maxExtTemperature1
            device.alarmTempLowExt2 = sensor.minExtTemperature2
            device.alarmTempHighExt2 = sensor.maxExtTemperature2
            device.alarmHumLow = sensor.minHumidity
            device.alarmHumHigh = sensor.maxHumidity
            device.alarmPressureLow = sensor.minPressure
            device.alarmPressureHigh = sensor.maxPressure
            device.alarmBin1Time = sensor.alarmBin1Time
            device.alarmBin2Time = sensor.alarmBin2Time
            // The interval set on the sensor screen is kept per sensor in "bleDevices"; 60 s when never set.
            device.saveInterval = settingsManager.bleDevicesPrefs.getInt("save_interval_" + sensor.sensorId, 60)
            // This generation keeps a sensor's configuration in the device table: loaded, it counts as read.
            device.bleConfigReadEnded = true
            lbxDataSender?.addData(device)
        }
        val removed = devices.values.filter { !ids.contains(it.deviceId) }
        for (device in removed) {
            devices.remove(device.deviceId)
            lbxDataSender?.removeData(device)
        }
        publish()
    }

    /** One advertisement of a sensor: into its Device, the database, the alarm checks and the LBX data. */
    private fun onReading(reading: InputConfig) {
        // A sensor registered while logging (My devices, Nearby devices) is loaded at its first reading.
        if (!devices.containsKey(reading.sensorId) && settingsManager.hasDevice(reading.sensorId) && !dataDBHelper.isDeviceRemoved(reading.sensorId)) loadDevices()
        val device = devices[reading.sensorId] ?: return
        // A sensor added by its code (My devices) is stored without a type: its first reading gives it, with its tables.
        if (device.deviceType == -1) dataDBHelper.findDeviceById(reading.sensorId)?.let {
            it.subType = reading.subType
            it.modelName = reading.modelName
            it.flags = reading.flags
            it.presentFlags = reading.presentFlags
            dataDBHelper.saveDevice(it)
        }
        // The legacy (LB-518) advertisement carries no time: its reading is kept at the time it was received.
        if (reading.lastReadTimestamp == 0) reading.lastReadTimestamp = (System.currentTimeMillis() / 1000).toInt()
        device.timestamps[0] = reading.lastReadTimestamp
        device.lastReadTimestamp = reading.lastReadTimestamp
        device.temperature[0] = reading.temperature
        device.humidity[0] = reading.humidity
        device.pressure[0] = reading.pressure
        device.ext1Temperature[0] = reading.extTemperature1
        device.ext2Temperature[0] = reading.extTemperature2
        device.bin1[0] = reading.bin1.toFloat()
        device.bin2[0] = reading.bin2.toFloat()
        device.bin1Alarm = if (reading.bin1Alarm) 1 else 0
        device.bin2Alarm = if (reading.bin2Alarm) 1 else 0
        device.batteryLevel = reading.batteryLevel
        device.batteryVoltage = reading.batteryVoltage
        device.rssi = reading.rssi
        device.macAddress = reading.macAddress
        device.lbDeviceErrors = reading.alertFlags
        device.alarmBattery = device.isBatteryLow()
        device.deviceType = reading.subType
        device.inputTypes = reading.presentFlags
        device.resultFlags = reading.flags
        device.measurement = 1
        dataDBHelper.saveMeasurements(device)
        alarm(device, 0, device.isTempOutOfRange())
        alarm(device, 5, device.isExt1TempOutOfRange())
        alarm(device, 6, device.isExt2TempOutOfRange())
        alarm(device, 1, device.isHumidityOutOfRange())
        alarm(device, 7, device.isPressureOutOfRange())
        alarm(device, 8, device.isBin1AlarmActive() || device.isBin2AlarmActive())
        alarm(device, 3, device.isBatteryLow())
        alarm(device, 4, device.isStale())
        lbxDataSender?.addData(device)
        publish()
        send(Intent("event-refresh-logs"))
    }

    /** Alarm type (as AlarmConfig numbers them) of one sensor entering or leaving its state: the notice on or off. */
    private fun alarm(device: Device, type: Int, on: Boolean) {
        val key = device.deviceId * 10 + type
        if (on == activeAlarms.contains(key)) return
        if (on) {
            activeAlarms.add(key)
            alarm = true
            StatusHub.getInstance().getAlarmEvent().postValue(AlarmEvent(device.deviceId))
            alarmNotifier?.notifyOn(device, settingsManager.name, type, 0)
        } else {
            activeAlarms.remove(key)
            alarmNotifier?.notifyOff(device, settingsManager.name, type, 0)
        }
    }

    /** A sensor's new name, limits and interval from the sensor screen: kept in the device table and "bleDevices". */
    private fun newConfig(json: String?) {
        val config = Json.decodeFromString(AlarmConfig2.serializer().nullable, json ?: return) ?: return
        val sensor = dataDBHelper.findDeviceById(config.deviceId) ?: return
        sensor.deviceName = config.getName()
        sensor.minTemperature = config.alarmTemperatureLow
        sensor.maxTemperature = config.alarmTemperatureHigh
        sensor.minHumidity = config.alarmHumidityLow
        sensor.maxHumidity = config.alarmHumidityHigh
        dataDBHelper.saveDevice(sensor)
        settingsManager.bleDevicesPrefs.edit().putInt("save_interval_" + config.deviceId, config.saveInterval).apply()
        loadDevices()
    }

    /** Snapshot for the screens, logging or not (the main screen offers "search and add" only while stopped). */
    private fun publish() {
        StatusHub.getInstance().post(AppState().also {
            it.running = running
            it.ready = true
            it.lbxLinked = lbxLinked
            it.lbxTimestamp = lbxTimestamp
            it.alarm = alarm
            it.syncDisabled = lbxDataSender == null
            it.devices = ArrayList(devices.values.filter { d -> d.lastReadTimestamp != 0 }.map { d -> d.copy() })
            it.report = report
        })
    }

    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /** Archive download of a sensor in progress holds its data back from the LBX server. */
    fun isDeviceAllowed(deviceId: Int): Boolean = devices[deviceId]?.archiveEnded ?: true

    // LbxDataSender.Listener: called on the sender's thread.
    override fun onResponse(sent: Boolean, lastActionTime: Long) {
        handler.post {
            lbxLinked = sent
            lbxTimestamp = lastActionTime
            send(Intent("event-data").putExtra("command", "lbx_status").putExtra("lbxConnected", sent).putExtra("lbxTimestamp", lastActionTime))
            publish()
        }
    }

    override fun onSleep() {
        handler.post {
            lbxAction?.let { send(Intent("event-lbx").putExtra("action", it)) }
            lbxAction = null
        }
    }

    override fun onTimeout() {
        handler.post { lbxFailed() }
    }

    override fun onFailure() {
        handler.post {
            lbxDataSender = null
            lbxFailed()
        }
    }

    override fun onRelease() {
    }

    private fun lbxFailed() {
        lbxAction?.let { send(Intent("event-lbx").putExtra("action", it).putExtra("error", true)) }
        lbxAction = null
        lbxLinked = false
        send(Intent("event-data").putExtra("command", "lbx_status").putExtra("lbxConnected", false).putExtra("lbxTimestamp", lbxTimestamp))
        publish()
    }

    companion object {
        /** Counters sent in the LBX data frame; the screens and SensorDatabase step them with the commands of the same names. */
        var configId = 0
        var logId = 0
        var oldLogId = 0
        var logVersion = 0
    }
}
