/*
 * Shows a stored sensor report for one device and time window, and exports it as a PDF, a
 * semicolon-separated CSV or a printout. onCreate narrows the intent's window to the track's
 * pickup and delivery times. loadReport then fills five sample lists on the IO dispatcher and
 * builds the on-screen rows. populateInfoViews, buildCsvReport and printReportText render the same
 * summary, each gated on which lists are non-empty and on humAlarmEnabled. Printing uses either a
 * raw RFCOMM socket wrapped by PrinterProtocol and PrinterStreams, or BluetoothPrinterConnection
 * reporting to printerHandler; writeBytes sends to whichever is open.
 */
package pl.draterel.store_logger.activities

import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import unnamed.AddressType
import unnamed.AppUtils
import unnamed.BeaconUtils
import unnamed.BluetoothPrinterConnection
import unnamed.DataRepository
import unnamed.DeviceReport
import unnamed.FileReport
import unnamed.PdfReportWriter
import unnamed.PrinterDevice
import unnamed.PrinterDiscovery
import unnamed.PrinterProtocol
import unnamed.PrinterStreams
import unnamed.ReportBinding
import unnamed.SensorDatabase
import unnamed.SensorRecord
import unnamed.SettingsManager
import unnamed.StringIds
import unnamed.TrackAddress
import unnamed.ViewIds
import unnamed.hasAddress
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject

@AndroidEntryPoint
class ReportActivity : Hilt_ReportActivity() {
    /**
     * Inflated in onCreate before anything else touches views. Snackbars raised from the printer
     * paths also anchor on binding.root.
     */
    lateinit var binding: ReportBinding

    /**
     * Used only in onCreate, to fetch the track's pickup and delivery addresses by track id and
     * the deviceId extra.
     */
    @Inject
    lateinit var dbRepository: DataRepository

    /**
     * Supplies the report row, the per-type sample lists, the humidity aggregates and the purge of
     * old records. It is also handed to PdfReportWriter.
     */
    @Inject
    lateinit var dataDBHelper: SensorDatabase

    /**
     * Read once in onCreate, for clearIntervalDays, which sets the age cutoff passed to
     * deleteOldRecords.
     */
    @Inject
    lateinit var settingManager: SettingsManager

    /**
     * Samples of input type 1, as getRecordsInRange returns them. Each value holds tenths, so a
     * stored 215 is shown as 21.5. loadReport replaces the whole list rather than appending to it.
     */
    var temperatureSamples: ArrayList<SensorRecord> = ArrayList()
    /**
     * Samples of input type 5, rendered as the second temperature block with the sensor's second
     * set of alarm limits.
     */
    var secondTemperatureSamples: ArrayList<SensorRecord> = ArrayList()
    /**
     * Samples of input type 6, rendered as the third temperature block with the third set of alarm
     * limits.
     */
    var thirdTemperatureSamples: ArrayList<SensorRecord> = ArrayList()
    /**
     * Samples of input type 4. They are scaled by ten like the temperatures and shown in hPa.
     */
    var pressureSamples: ArrayList<SensorRecord> = ArrayList()
    /**
     * Samples of input type 3. Unlike the other lists it is nullable and stays null until
     * loadReport assigns it. The CSV table substitutes an empty list for null.
     */
    var humiditySamples: ArrayList<SensorRecord>? = null
    /**
     * Report row found by reportName in onCreate. When none exists the activity finishes before
     * loadReport or any button listener is set up. The many sensorInfo!! uses below rely on that.
     */
    var sensorInfo: DeviceReport? = null
    /**
     * Decoded from the "track" extra. When it is null, no addresses are fetched and the window is
     * left as the intent gave it.
     */
    var trackData: FileReport? = null
    /**
     * Window start in Unix seconds, from the intent and possibly raised to the pickup timestamp.
     * It is multiplied by 1000L, not 1000, when turned into a Date, so the product is a Long. For
     * example, 1,700,000,000 × 1000 would overflow Int.
     */
    var startTime: Int = 0
    /**
     * Window end in Unix seconds, from the intent and possibly lowered to the delivery timestamp;
     * it is scaled to milliseconds the same way as startTime.
     */
    var endTime: Int = 0
    /**
     * Set in loadReport. It is read by populateInfoViews, buildCsvReport, printReportText and
     * PdfReportWriter to decide whether the humidity block appears.
     */
    var humAlarmEnabled: Boolean = false
    /**
     * Key for findReportByName. It is also the first argument of every record query and aggregate,
     * and is passed to the PDF writer.
     */
    var reportName: String? = null

    /**
     * Handler-route connection. connectPrinter creates a fresh one on every attempt, and
     * writeBytes falls back to it whenever printerStreams is null.
     */
    private var printerConnection: BluetoothPrinterConnection? = null
    /**
     * Set true when printerHandler sees the connected state. While it is set, chooseDeviceAndPrint
     * and connectPrinter reprint straight away instead of scanning or connecting. Handler messages
     * 5 and 6 clear it.
     */
    private var printing = false
    /**
     * Address of the last selected device. connectPrinter saves it to the "printer" preferences,
     * and connectSavedDevice and connectToDevice use it to resolve the remote device.
     */
    private var deviceAddress: String? = null
    /**
     * Name of the last selected device, saved next to the address in the "printer" preferences.
     */
    private var deviceName: String? = null
    /**
     * Set true in onDeviceSelected before each handler-route connect, so that a later message 6
     * shows the connect error snackbar. No method in this class sets it back to false.
     */
    private var connectFailed = false

    /**
     * Set only on the socket route, by initPrinterStreams. closePrinterStreams releases it after
     * closing the streams built on it.
     */
    private var printerProtocol: PrinterProtocol? = null
    /**
     * Non-null only after initPrinterStreams. From then on writeBytes prefers it over
     * printerConnection for every byte.
     */
    private var printerStreams: PrinterStreams? = null
    /**
     * RFCOMM socket of the socket route. closeSocket reads and nulls it under the activity's
     * monitor.
     */
    private var bluetoothSocket: BluetoothSocket? = null

    /**
     * Fetched in onCreate when a track is present. A non-zero timestamp here raises startTime, and
     * an address adds a start-address row in every rendering.
     */
    private var pickupAddress: TrackAddress? = null
    /**
     * Counterpart of pickupAddress: a non-zero timestamp lowers endTime, and an address adds a
     * stop-address row after the end time.
     */
    private var deliveryAddress: TrackAddress? = null

    /**
     * Bound to the main looper, so handleMessage, and the printReportText(false) it triggers, run
     * on the UI thread. connectPrinter passes this handler into BluetoothPrinterConnection, which
     * sends it state messages.
     */
    private val printerHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // state change; arg1 == 3 means the printer is connected
                1 -> if (msg.arg1 == 3) {
                    // Hides the connecting loader that onDeviceSelected showed before the
                    // handler-route connect.
                    this@ReportActivity.dismissLoader()
                    // The flag is set before printing, so later presses of the print button
                    // reprint over the open connection without a new scan.
                    printing = true
                    // Runs on the main thread and writes through printerConnection, because
                    // printerStreams stays null on this route.
                    printReportText(false)
                }
                // Message 5 only clears the flag, so the next print press goes back through device
                // selection.
                5 -> printing = false
                // connection lost or failed: offer the device list again
                6 -> {
                    this@ReportActivity.dismissLoader()
                    printing = false
                    // connectFailed is set before every handler-route connect, so on that route
                    // this branch shows the error for each message 6.
                    if (connectFailed) {
                        AppUtils.showSnackbar(applicationContext, binding.root, StringIds.error_connect_with_printer)
                    }
                    // The retry is posted on this same handler 500 ms later. Because printing was
                    // just cleared, chooseDeviceAndPrint always starts a new scan rather than
                    // reprinting.
                    postDelayed({ chooseDeviceAndPrint() }, 500)
                }
            }
        }
    }

    /**
     * Started by the socket route once its streams are ready. lifecycleScope runs the loader calls
     * on the main thread, while printReportText(true) and its blocking writes run on the IO
     * dispatcher. The coroutine is cancelled when the lifecycle is destroyed.
     */
    private fun printingCoroutine(): Job {
        return lifecycleScope.launch {
            showLoader(getString(StringIds.printing))
            withContext(Dispatchers.IO) {
                printReportText(true)
            }
            dismissLoader()
        }
    }

    /**
     * The File returned by buildCsvReport is ignored here. buildCsvReport raises its own error
     * toasts and calls the media scan itself.
     */
    private fun saveCsvReport(): Job {
        return lifecycleScope.launch {
            showLoader(getString(StringIds.saving))
            withContext(Dispatchers.IO) {
                buildCsvReport()
            }
            dismissLoader()
        }
    }

    /**
     * Unlike the CSV path, the null check and error toast happen here, after withContext has
     * returned to the main thread.
     */
    private fun savePdfReport(): Job {
        return lifecycleScope.launch {
            showLoader(getString(StringIds.saving))
            val file = withContext(Dispatchers.IO) {
                buildPdfReport()
            }
            dismissLoader()
            if (file == null) {
                Toast.makeText(this@ReportActivity, getString(StringIds.error_file_save), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Called by the print button and by the handler's retry. When a handler-route connection is
     * already printing, it reprints at once and skips the scan.
     */
    private fun chooseDeviceAndPrint() {
        if (printing) {
            printReportText(false)
            return
        }
        // The lambda adapts PrinterDiscovery's listener to onDeviceSelected; the third constructor
        // argument is passed as given.
        val onDeviceSelected = PrinterDiscovery.DeviceSelectionListener { device: PrinterDevice -> this.onDeviceSelected(device) }
        PrinterDiscovery(this, onDeviceSelected, true).startScan()
    }

    private fun onDeviceSelected(device: PrinterDevice) {
        // Both fields are stored before branching, so either route can use them.
        deviceAddress = device.address
        deviceName = device.name
        // this model is printed through its own protocol over a raw RFCOMM socket
        if (device.name.compareTo("DPP-250") == 0) {
            // The socket route shows its own loader and does not touch connectFailed or
            // printerConnection.
            connectToDevice(deviceAddress)
            return
        }
        // Every other device name takes the handler route: show the loader, mark connectFailed,
        // then connect.
        showLoader(getString(StringIds.connecting_with_printer))
        connectFailed = true
        connectPrinter()
    }

    /**
     * Reached only from onDeviceSelected. The printing check repeats the one in
     * chooseDeviceAndPrint, so a live connection is reused rather than replaced.
     */
    private fun connectPrinter() {
        if (printing) {
            printReportText(false)
            return
        }

        try {
            // A new connection object is made per attempt; any previous one is replaced without
            // being stopped here.
            printerConnection = BluetoothPrinterConnection(this, printerHandler)
            // When Bluetooth is unavailable the method returns with only the snackbar. The loader
            // shown by onDeviceSelected is not dismissed on this path.
            if (!printerConnection!!.isAvailable()) {
                AppUtils.showSnackbar(applicationContext, binding.root, StringIds.error_bluetooth_not_supported)
                return
            }

            // The name and address are persisted with apply(), which writes in the background,
            // before connecting. Exceptions anywhere in this block are swallowed by the outer
            // catch.
            if (!deviceAddress.isNullOrEmpty()) {
                val prefs: SharedPreferences = getSharedPreferences("printer", MODE_PRIVATE)
                val editor: SharedPreferences.Editor = prefs.edit()
                editor.putString("name", deviceName)
                editor.putString("address", deviceAddress)
                editor.apply()
                connectSavedDevice()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Resolves the saved address and starts the connect. An exception thrown here hides the loader
     * and shows the connect error. Outcomes reported later arrive through printerHandler.
     */
    private fun connectSavedDevice() {
        try {
            val device = printerConnection!!.getRemoteDevice(deviceAddress)
            printerConnection!!.connect(device)
        } catch (e: Exception) {
            dismissLoader()
            AppUtils.showSnackbar(applicationContext, binding.root, StringIds.error_connect_with_printer)
        }
    }

    /**
     * Called from finish. When printerConnection was never created, the !! throws and the empty
     * catch ignores it, so finishing without having printed is quiet.
     */
    private fun disconnectPrinter() {
        try {
            printerConnection!!.stop()
        } catch (e: Exception) {
        }
    }

    @Synchronized
    private fun closeConnection() {
        releaseResources()
    }

    /**
     * Runs on the connect thread right after socket.connect. When the protocol is enabled, status
     * events become toasts and text goes through channel 1; otherwise the raw streams are used. In
     * both cases printerStreams ends up non-null, which moves writeBytes onto this route.
     */
    private fun initPrinterStreams(inputStream: InputStream, outputStream: OutputStream) {
        printerProtocol = PrinterProtocol(inputStream, outputStream)
        if (printerProtocol!!.isProtocolEnabled()) {
            printerProtocol!!.setPrinterListener(object : PrinterProtocol.PrinterListener {
                // Each listener callback shows a toast only on the bad state; recovery events are
                // ignored.
                override fun onBatteryStateChanged(low: Boolean) {
                    if (low) showToast("LOW BATTERY")
                }

                override fun onPaperStateChanged(noPaper: Boolean) {
                    if (noPaper) showToast("PAPER OUT")
                }

                override fun onThermalHeadStateChanged(overheated: Boolean) {
                    if (overheated) showToast("OVERHEATED")
                }
            })
            // Channel 1 is used as given. Its input and output streams become the ones
            // printReportText writes to.
            val protocolStreams = printerProtocol!!.getChannel(1)
            printerStreams = PrinterStreams(protocolStreams.inputStream(), protocolStreams.outputStream())
        } else {
            printerStreams = PrinterStreams(printerProtocol!!.rawInputStream(), printerProtocol!!.rawOutputStream())
        }

        // A disconnect from either stream pair calls onPrinterDisconnected, which tears down the
        // socket route.
        printerStreams!!.setDisconnectListener { this@ReportActivity.onPrinterDisconnected() }
    }

    /**
     * Closes the streams before releasing the protocol under them. Both calls are null-safe, so on
     * the handler route nothing happens.
     */
    @Synchronized
    private fun closePrinterStreams() {
        printerStreams?.close()
        printerProtocol?.release()
    }

    /**
     * Hides the content, fetches on IO, then populates the rows and fades them in. The five
     * queries share reportName, the sensor's deviceId and the clamped window, and differ only in
     * input type. The list fields are assigned inside withContext and read only after it returns.
     */
    private fun loadReport(): Job {
        return lifecycleScope.launch {
            binding.contentLayout.alpha = 0f
            showLoader(getString(StringIds.loading))
            withContext(Dispatchers.IO) {
                // Non-null here because onCreate finishes and returns before calling loadReport
                // when the report is missing.
                val sensor = sensorInfo!!
                temperatureSamples = dataDBHelper.getRecordsInRange(reportName, sensor.deviceId, 1, startTime, endTime)
                secondTemperatureSamples = dataDBHelper.getRecordsInRange(reportName, sensor.deviceId, 5, startTime, endTime)
                thirdTemperatureSamples = dataDBHelper.getRecordsInRange(reportName, sensor.deviceId, 6, startTime, endTime)
                humiditySamples = dataDBHelper.getRecordsInRange(reportName, sensor.deviceId, 3, startTime, endTime)
                pressureSamples = dataDBHelper.getRecordsInRange(reportName, sensor.deviceId, 4, startTime, endTime)
                // Humidity rows in the UI, CSV and printout are gated on this flag: on only when the
                // window holds humidity samples, as a sensor without humidity has no table for the
                // database aggregates to read.
                humAlarmEnabled = !humiditySamples.isNullOrEmpty()
            }
            // Back on the main thread after withContext, which is required before views can be
            // added.
            populateInfoViews()
            // The rows exist before the 0 to 1 alpha animation starts, so they fade in together
            // over 500 ms.
            val animator = ObjectAnimator.ofFloat(binding.contentLayout, "alpha", 0f, 1f)
            animator.duration = 500L
            animator.start()
            this@ReportActivity.dismissLoader()
        }
    }

    /**
     * Appends rows to infoContainer and never clears it, so it must run only once; loadReport is
     * its only caller. Each measurement block is skipped when its list is empty. The row passed
     * true is the one whose divider line is shown.
     */
    private fun populateInfoViews() {
        // Dates are built from seconds × 1000L; for example, startTime 1,000,000,000 becomes
        // 1,000,000,000,000 ms, which is beyond Int range.
        val sdfPrint = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        // numer + nazwa urządzenia
        binding.infoContainer.addView(
            createInfoRow(
                getString(StringIds.sensor_number),
                sensorInfo!!.getNormalizedId().toString(),
                false
            )
        )
        binding.infoContainer.addView(
            createInfoRow(
                getString(StringIds.sensor_name),
                sensorInfo!!.name,
                false
            )
        )

        // czas rozpoczęcia
        binding.infoContainer.addView(
            createInfoRow(
                getString(StringIds.beginning),
                sdfPrint.format(Date(startTime * 1000L)),
                false
            )
        )

        // adresy z trasy przejazdu - miejsce załadunku
        if (pickupAddress.hasAddress()) {
            // hasAddress is called on the nullable field itself. The ?: "" only guards the text in
            // case address() yields null.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.address_start),
                    pickupAddress?.address() ?: "",
                    false
                )
            )
        }

        // czas zakończenia i adres z trasy przejazdu - miejsce dostawy
        if (deliveryAddress.hasAddress()) {
            // With a delivery address, the end-time row is not last: the stop-address row below
            // carries the divider. Only one of the two end-time variants draws it.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.end),
                    sdfPrint.format(Date(endTime * 1000L)),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.address_stop),
                    deliveryAddress?.address() ?: "",
                    true
                )
            )
        } else {
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.end),
                    sdfPrint.format(Date(endTime * 1000L)),
                    true
                )
            )
        }

        // zebrane dane z sensora - pierwszy kanał
        if (temperatureSamples.isNotEmpty()) {
            // computeMin and computeMax read the first element unconditionally, so they are only
            // called inside these isNotEmpty guards.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_bottom_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureLow1),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_top_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureHigh1),
                    false
                )
            )
            // timeOutOfRange compares each sample with this channel's low and high limits;
            // formatDuration turns its result into display text.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.total_time_temp_alarm),
                    AppUtils.formatDuration(
                        BeaconUtils.timeOutOfRange(
                            temperatureSamples,
                            sensorInfo!!.alarmTemperatureLow1,
                            sensorInfo!!.alarmTemperatureHigh1
                        )
                    ),
                    false
                )
            )

            // Unlike max and avg below, the minimum is shown without the Float.MAX_VALUE no-data
            // check.
            val min: Float = computeMin(temperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.min_temp),
                    String.format(Locale.getDefault(), "%.1f°C", min),
                    false
                )
            )

            val max: Float = computeMax(temperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.max_temp),
                    if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", max
                    ),
                    false
                )
            )

            // Over a non-empty list the average is finite; for example, 200, 210 and 220 give
            // 21.0.
            val avg: Float = computeAverage(temperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.avg_temp),
                    if ((avg == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", avg
                    ),
                    false
                )
            )

            // BeaconUtils' estimate is compared with Double.MAX_VALUE, which this code treats as
            // its no-data result.
            var mkt: Double = BeaconUtils.calculateTemperatureEstimate(temperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.mkt_temp),
                    if ((mkt == Double.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", mkt
                    ),
                    true
                )
            )
        }

        // zebrane dane z sensora - drugi kanał

        if (secondTemperatureSamples.isNotEmpty()) {
            // Same seven rows as the first channel, using the second set of alarm limits; the mkt
            // row again closes the block with a divider.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_bottom_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureLow2),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_top_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureHigh2),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.total_time_temp_alarm),
                    AppUtils.formatDuration(
                        BeaconUtils.timeOutOfRange(
                            secondTemperatureSamples,
                            sensorInfo!!.alarmTemperatureLow2,
                            sensorInfo!!.alarmTemperatureHigh2
                        )
                    ),
                    false
                )
            )

            val min: Float = computeMin(secondTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.min_temp),
                    String.format(Locale.getDefault(), "%.1f°C", min),
                    false
                )
            )

            val max: Float = computeMax(secondTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.max_temp),
                    if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", max
                    ),
                    false
                )
            )

            val avg: Float = computeAverage(secondTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.avg_temp),
                    if ((avg == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", avg
                    ),
                    false
                )
            )

            var mkt: Double = BeaconUtils.calculateTemperatureEstimate(secondTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.mkt_temp),
                    if ((mkt == Double.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", mkt
                    ),
                    true
                )
            )
        }

        // zebrane dane z sensora - trzeci kanał
        if (thirdTemperatureSamples.isNotEmpty()) {
            // Same rows again for the third channel, with the third set of alarm limits.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_bottom_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureLow3),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_top_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureHigh3),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.total_time_temp_alarm),
                    AppUtils.formatDuration(
                        BeaconUtils.timeOutOfRange(
                            thirdTemperatureSamples,
                            sensorInfo!!.alarmTemperatureLow3,
                            sensorInfo!!.alarmTemperatureHigh3
                        )
                    ),
                    false
                )
            )

            val min: Float = computeMin(thirdTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.min_temp),
                    String.format(Locale.getDefault(), "%.1f°C", min),
                    false
                )
            )

            val max: Float = computeMax(thirdTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.max_temp),
                    if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", max
                    ),
                    false
                )
            )

            val avg: Float = computeAverage(thirdTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.avg_temp),
                    if ((avg == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", avg
                    ),
                    false
                )
            )

            var mkt: Double = BeaconUtils.calculateTemperatureEstimate(thirdTemperatureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.mkt_temp),
                    if ((mkt == Double.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f°C", mkt
                    ),
                    true
                )
            )
        }

        // zebrane dane z sensora - wilgotnosc
        if (humAlarmEnabled) {
            // The limits and out-of-range time come from humiditySamples. The minimum, maximum and
            // average are instead queried from the database for type 3 over the same window, on
            // the main thread here.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_bottom_alarm_hum),
                    String.format(Locale.getDefault(), "%.1f%%", sensorInfo!!.alarmHumidityLow),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_top_alarm_hum),
                    String.format(Locale.getDefault(), "%.1f%%", sensorInfo!!.alarmHumidityHigh),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.total_time_temp_alarm_hum),
                    AppUtils.formatDuration(
                        BeaconUtils.timeOutOfRange(
                            humiditySamples,
                            sensorInfo!!.alarmHumidityLow,
                            sensorInfo!!.alarmHumidityHigh
                        )
                    ),
                    false
                )
            )

            // A Float.MAX_VALUE result from the aggregate queries is treated as no data.
            val min: Float = dataDBHelper.getMinValue(
                reportName,
                sensorInfo!!.deviceId,
                3,
                startTime,
                endTime
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.min_hum),
                    if ((min == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f%%", min
                    ),
                    false
                )
            )

            val max: Float = dataDBHelper.getMaxValue(
                reportName,
                sensorInfo!!.deviceId,
                3,
                startTime,
                endTime
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.max_hum),
                    if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f%%", max
                    ),
                    false
                )
            )

            var avg: Float = dataDBHelper.getAverage(
                reportName,
                sensorInfo!!.deviceId,
                3,
                startTime,
                endTime
            )
            // When the minimum reports no data, the average is forced to the same marker, so both
            // rows show no_data together.
            if (min == Float.MAX_VALUE) avg = Float.MAX_VALUE
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.avg_hum),
                    if ((avg == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f%%", avg
                    ),
                    true
                )
            )
        }

        // zebrane dane z sensora - cisnienie
        if (pressureSamples.isNotEmpty()) {
            // Pressure mirrors the temperature blocks without the mkt row. No row here is passed
            // true, so this block shows no divider.
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_bottom_alarm_pressure),
                    String.format(
                        Locale.getDefault(),
                        "%.1f hPa",
                        sensorInfo!!.alarmPressureLow
                    ),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.limit_top_alarm_pressure),
                    String.format(
                        Locale.getDefault(),
                        "%.1f hPa",
                        sensorInfo!!.alarmPressureHigh
                    ),
                    false
                )
            )
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.total_time_temp_alarm_pressure),
                    AppUtils.formatDuration(
                        BeaconUtils.timeOutOfRange(
                            pressureSamples,
                            sensorInfo!!.alarmPressureLow,
                            sensorInfo!!.alarmPressureHigh
                        )
                    ),
                    false
                )
            )

            val min: Float = computeMin(pressureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.min_pressure),
                    String.format(Locale.getDefault(), "%.1f hPa", min),
                    false
                )
            )

            val max: Float = computeMax(pressureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.max_pressure),
                    if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f hPa", max
                    ),
                    false
                )
            )

            val avg: Float = computeAverage(pressureSamples)
            binding.infoContainer.addView(
                createInfoRow(
                    getString(StringIds.avg_pressure),
                    if ((avg == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                        Locale.getDefault(), "%.1f hPa", avg
                    ),
                    false
                )
            )
        }
    }

    /**
     * Posts the toast through runOnUiThread, so worker threads such as the connect thread and the
     * IO dispatcher can call it.
     */
    private fun showMessageOnUi(message: String?) {
        this.runOnUiThread {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * super.finish runs first, then the handler-route printer is stopped and the slide-out
     * transition is set. onCreate also reaches this method when no report is found.
     */
    override fun finish() {
        super.finish()
        disconnectPrinter()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    /**
     * Order matters: the window must be clamped and the report found before the purge and
     * loadReport use them. The buttons are wired only after the null check, so no renderer can run
     * without sensorInfo.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ReportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val actionBar: ActionBar? = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        // The track extra is JSON decoded with kotlinx.serialization into a nullable FileReport.
        // Missing int extras default to 0, for the timestamps as well as the device id.
        trackData = intent.getStringExtra("track")?.let { Json.decodeFromString<FileReport?>(it) }
        reportName = intent.getStringExtra("reportName")
        startTime = intent.getIntExtra("startTimestamp", 0)
        endTime = intent.getIntExtra("endTimestamp", 0)
        // This deviceId is used only for the address lookups; record queries use
        // sensorInfo.deviceId instead.
        val deviceId = intent.getIntExtra("deviceId", 0)
        trackData?.let {
            pickupAddress = dbRepository.getTrackAddress(it.id, deviceId, AddressType.PICKUP)
            deliveryAddress = dbRepository.getTrackAddress(it.id, deviceId, AddressType.DELIVERY)
            // A pickup timestamp can only raise startTime, and 0 means unset. With start 1000 and
            // pickup 1200 the window starts at 1200; with pickup 800 it stays at 1000.
            pickupAddress?.let { addr ->
                if (addr.timestamp() != 0 && startTime < addr.timestamp()) {
                    startTime = addr.timestamp()
                }
            }
            // A delivery timestamp can only lower endTime. With end 5000 and delivery 4800 the
            // window ends at 4800; a delivery of 0 or 5200 leaves it unchanged.
            deliveryAddress?.let { addr ->
                if (addr.timestamp() != 0 && endTime > addr.timestamp()) {
                    endTime = addr.timestamp()
                }
            }
        }

        // The report row is found by name, not by the deviceId extra.
        sensorInfo = dataDBHelper.findReportByName(reportName)
        if (sensorInfo == null) {
            finish()
            return
        }
        // The cutoff is in Unix seconds. With clearIntervalDays 30 it is now minus 2,592,000 s.
        // The purge runs before loadReport, so removed rows never reach the report.
        dataDBHelper.deleteOldRecords((System.currentTimeMillis() / 1000 - settingManager.clearIntervalDays * 86400).toInt())
        binding.buttonSavePdf.setOnClickListener { savePdfReport() }
        binding.buttonSaveCsv.setOnClickListener { saveCsvReport() }
        binding.buttonPrint.setOnClickListener { chooseDeviceAndPrint() }

        // Runs last, after the buttons are wired; the buttons read whatever the lists hold at that
        // moment.
        loadReport()
    }

    /**
     * Releases the socket route's streams and socket. The handler route is stopped in finish
     * instead.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseResources()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The action bar's up arrow goes through finish, so it gets the same printer stop and
        // transition as any other close.
        if (menuItem.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Streams are closed before the socket they were built on. Both steps are null-safe, so
     * calling this twice is harmless.
     */
    @Synchronized
    private fun releaseResources() {
        closePrinterStreams()
        closeSocket()
    }

    /**
     * The field is read and set to null before closing, so a later call finds null and does
     * nothing. A close error is only logged.
     */
    @Synchronized
    private fun closeSocket() {
        val socket = bluetoothSocket
        bluetoothSocket = null
        if (socket != null) {
            try {
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It writes key;value summary rows, a block per non-empty channel,
     * and then a table with one row per timestamp. It returns the file, or null after a toast on
     * any failure.
     */
    private fun buildCsvReport(): File? {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // File-name pattern with underscores between the time fields.
        val sdfss: Format = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault())

        // Name shape: raport_<sensor name>_<start>-<end>.csv. The same report and window always
        // give the same name, and FileOutputStream without append overwrites the earlier export.
        val name = "raport_" + sensorInfo!!.name + "_" + sdfss.format(startTime * 1000L) + "-" +
                sdfss.format(endTime * 1000L) + ".csv"
        // mkdir creates only the temp level under filesDir. When temp is missing and cannot be
        // created, the export stops with a toast before any file is opened.
        val dir = File(filesDir, "temp")
        if (!dir.exists() && !dir.mkdir()) {
            showMessageOnUi(getString(StringIds.error_file_save))
            return null
        }
        val file = File("$filesDir/temp/$name")
        var osw: OutputStreamWriter? = null

        try {
            // Windows-1250 encoding, ';' separators and CRLF line ends. Closing the PrintWriter
            // later also closes this writer and the file stream.
            osw = OutputStreamWriter(FileOutputStream(file), "Windows-1250")
            val pw = PrintWriter(osw)

            // The header rows mirror populateInfoViews, but the end time always appears and the
            // address rows are optional.
            writeCsvRow(pw, getString(StringIds.sensor_number), sensorInfo!!.getNormalizedId().toString())
            writeCsvRow(pw, getString(StringIds.sensor_name), sensorInfo!!.name)
            writeCsvRow(pw, getString(StringIds.beginning), sdf.format(Date(startTime * 1000L)))
            if (pickupAddress.hasAddress()) {
                writeCsvRow(pw, getString(StringIds.address_start), pickupAddress?.address() ?: "")
            }
            writeCsvRow(pw, getString(StringIds.end), sdf.format(Date(endTime * 1000L)))
            if (deliveryAddress.hasAddress()) {
                writeCsvRow(pw, getString(StringIds.address_stop), deliveryAddress?.address() ?: "")
            }

            /* --- pierwszy kanał temp. --- */
            if (temperatureSamples.isNotEmpty()) {
                // A CRLF before each block leaves a blank line between it and the rows above.
                pw.write("\r\n")
                writeCsvRow(pw, getString(StringIds.limit_bottom_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureLow1))
                writeCsvRow(pw, getString(StringIds.limit_top_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureHigh1))
                writeCsvRow(pw, getString(StringIds.total_time_temp_alarm),
                    AppUtils.formatDuration(BeaconUtils.timeOutOfRange(temperatureSamples, sensorInfo!!.alarmTemperatureLow1, sensorInfo!!.alarmTemperatureHigh1)))
                writeCsvRow(pw, getString(StringIds.min_temp),
                    String.format(Locale.getDefault(), "%.1f°C", computeMin(temperatureSamples)))
                val max = computeMax(temperatureSamples)
                writeCsvRow(pw, getString(StringIds.max_temp),
                    if (max == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", max))
                val avg = computeAverage(temperatureSamples)
                writeCsvRow(pw, getString(StringIds.avg_temp),
                    if (avg == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", avg))
                val mkt = BeaconUtils.calculateTemperatureEstimate(temperatureSamples)
                writeCsvRow(pw, getString(StringIds.mkt_temp),
                    if (mkt == Double.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", mkt))
            }

            /* --- drugi kanał temp. --- */
            if (secondTemperatureSamples.isNotEmpty()) {
                pw.write("\r\n")
                writeCsvRow(pw, getString(StringIds.limit_bottom_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureLow2))
                writeCsvRow(pw, getString(StringIds.limit_top_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureHigh2))
                writeCsvRow(pw, getString(StringIds.total_time_temp_alarm),
                    AppUtils.formatDuration(BeaconUtils.timeOutOfRange(secondTemperatureSamples, sensorInfo!!.alarmTemperatureLow2, sensorInfo!!.alarmTemperatureHigh2)))
                writeCsvRow(pw, getString(StringIds.min_temp),
                    String.format(Locale.getDefault(), "%.1f°C", computeMin(secondTemperatureSamples)))
                val max = computeMax(secondTemperatureSamples)
                writeCsvRow(pw, getString(StringIds.max_temp),
                    if (max == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", max))
                val avg = computeAverage(secondTemperatureSamples)
                writeCsvRow(pw, getString(StringIds.avg_temp),
                    if (avg == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", avg))
                val mkt = BeaconUtils.calculateTemperatureEstimate(secondTemperatureSamples)
                writeCsvRow(pw, getString(StringIds.mkt_temp),
                    if (mkt == Double.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", mkt))
            }

            /* --- trzeci kanał temp. --- */
            if (thirdTemperatureSamples.isNotEmpty()) {
                pw.write("\r\n")
                writeCsvRow(pw, getString(StringIds.limit_bottom_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureLow3))
                writeCsvRow(pw, getString(StringIds.limit_top_alarm),
                    String.format(Locale.getDefault(), "%.1f°C", sensorInfo!!.alarmTemperatureHigh3))
                writeCsvRow(pw, getString(StringIds.total_time_temp_alarm),
                    AppUtils.formatDuration(BeaconUtils.timeOutOfRange(thirdTemperatureSamples, sensorInfo!!.alarmTemperatureLow3, sensorInfo!!.alarmTemperatureHigh3)))
                writeCsvRow(pw, getString(StringIds.min_temp),
                    String.format(Locale.getDefault(), "%.1f°C", computeMin(thirdTemperatureSamples)))
                val max = computeMax(thirdTemperatureSamples)
                writeCsvRow(pw, getString(StringIds.max_temp),
                    if (max == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", max))
                val avg = computeAverage(thirdTemperatureSamples)
                writeCsvRow(pw, getString(StringIds.avg_temp),
                    if (avg == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", avg))
                val mkt = BeaconUtils.calculateTemperatureEstimate(thirdTemperatureSamples)
                writeCsvRow(pw, getString(StringIds.mkt_temp),
                    if (mkt == Double.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f°C", mkt))
            }

            /* --- wilgotność --- */
            if (humAlarmEnabled) {
                pw.write("\r\n")
                writeCsvRow(pw, getString(StringIds.limit_bottom_alarm_hum),
                    String.format(Locale.getDefault(), "%.1f%%", sensorInfo!!.alarmHumidityLow))
                writeCsvRow(pw, getString(StringIds.limit_top_alarm_hum),
                    String.format(Locale.getDefault(), "%.1f%%", sensorInfo!!.alarmHumidityHigh))
                writeCsvRow(pw, getString(StringIds.total_time_temp_alarm_hum),
                    AppUtils.formatDuration(BeaconUtils.timeOutOfRange(humiditySamples, sensorInfo!!.alarmHumidityLow, sensorInfo!!.alarmHumidityHigh)))
                // The humidity aggregates are queried here on the IO dispatcher, with the same
                // type 3 and window as on screen.
                val min = dataDBHelper.getMinValue(reportName, sensorInfo!!.deviceId, 3, startTime, endTime)
                writeCsvRow(pw, getString(StringIds.min_hum),
                    if (min == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f%%", min))
                val max = dataDBHelper.getMaxValue(reportName, sensorInfo!!.deviceId, 3, startTime, endTime)
                writeCsvRow(pw, getString(StringIds.max_hum),
                    if (max == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f%%", max))
                var avg = dataDBHelper.getAverage(reportName, sensorInfo!!.deviceId, 3, startTime, endTime)
                if (min == Float.MAX_VALUE) avg = Float.MAX_VALUE
                writeCsvRow(pw, getString(StringIds.avg_hum),
                    if (avg == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f%%", avg))
            }

            /* --- ciśnienie --- */
            if (pressureSamples.isNotEmpty()) {
                pw.write("\r\n")
                writeCsvRow(pw, getString(StringIds.limit_bottom_alarm_pressure),
                    String.format(Locale.getDefault(), "%.1f hPa", sensorInfo!!.alarmPressureLow))
                writeCsvRow(pw, getString(StringIds.limit_top_alarm_pressure),
                    String.format(Locale.getDefault(), "%.1f hPa", sensorInfo!!.alarmPressureHigh))
                writeCsvRow(pw, getString(StringIds.total_time_temp_alarm_pressure),
                    AppUtils.formatDuration(BeaconUtils.timeOutOfRange(pressureSamples, sensorInfo!!.alarmPressureLow, sensorInfo!!.alarmPressureHigh)))
                // In the CSV the pressure minimum also gets the no-data check, and the average is
                // forced to no data with it, as for humidity.
                val min = computeMin(pressureSamples)
                writeCsvRow(pw, getString(StringIds.min_pressure),
                    if (min == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f hPa", min))
                val max = computeMax(pressureSamples)
                writeCsvRow(pw, getString(StringIds.max_pressure),
                    if (max == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f hPa", max))
                var avg = computeAverage(pressureSamples)
                if (min == Float.MAX_VALUE) avg = Float.MAX_VALUE
                writeCsvRow(pw, getString(StringIds.avg_pressure),
                    if (avg == Float.MAX_VALUE) getString(StringIds.no_data)
                    else String.format(Locale.getDefault(), "%.1f hPa", avg))
            }

            /* --------------- tabela danych ---------------------------------- */
            pw.write("\r\n\r\n")
            // Kept in the same order as the mergeChannelReadings arguments, so index i of each
            // values row belongs to seriesList[i]. Both the header and the rows skip empty series,
            // which keeps the columns aligned.
            val seriesList = listOf(
                temperatureSamples,
                secondTemperatureSamples,
                thirdTemperatureSamples,
                humiditySamples ?: emptyList(),
                pressureSamples
            )

            // timestamp -> wartości kolejnych serii
            val data = BeaconUtils.mergeChannelReadings(
                temperatureSamples,
                secondTemperatureSamples,
                thirdTemperatureSamples,
                humiditySamples,
                pressureSamples
            )

            // nagłówek
            val header = StringBuilder()
            // The first column is always the date, even when every series is empty.
            header.append(getString(StringIds.date))
            header.append(";")
            for (series in seriesList) {
                if (series.isEmpty()) continue
                // The column name comes from the first sample's inputType: 1, 5 and 6 are
                // temperature, 3 is humidity and 4 is pressure.
                val type = series.firstOrNull()?.inputType
                if (type == 5 || type == 6 || type == 1) {
                    header.append(getString(StringIds.temperature))
                    header.append(";")
                } else if (type == 3) {
                    header.append(getString(StringIds.humidity))
                    header.append(";")
                } else if (type == 4) {
                    header.append(getString(StringIds.pressure2))
                    header.append(";")
                }
            }
            // substringBeforeLast drops the trailing ';', so "Date;Temp;Hum;" becomes
            // "Date;Temp;Hum". With no series the header is just the date label.
            pw.write(header.toString().substringBeforeLast(";") + "\r\n")

            // wiersze danych
            for ((timestamp, values) in data) {
                // One line per entry of data, in the order mergeChannelReadings yields them.
                val line = StringBuilder()
                // The timestamp is in seconds and is scaled to milliseconds before formatting, as
                // in the summary rows.
                line.append(sdf.format(timestamp * 1000L))
                line.append(";")
                values.forEachIndexed { idx, value ->
                    if (!seriesList.getOrNull(idx).isNullOrEmpty()) {
                        // A series with no reading at this timestamp gives null and an empty cell,
                        // which keeps later columns in place. For example, values 21.5, null, 55.0
                        // become "…;21,5;;55,0".
                        if (value == null) {
                            line.append("")
                        } else {
                            // Decimal points become commas in the cell text: a value printing as
                            // 21.5 is written as 21,5.
                            line.append(value.toString().replace(".", ","))
                        }
                        line.append(";")
                    }
                }
                // As in the header, the last column's ';' is dropped.
                pw.write(line.toString().substringBeforeLast(";") + "\r\n")
            }
            // Flushed and closed before scanMediaFile, so the scan sees the finished file.
            pw.flush()
            pw.close()
            AppUtils.scanMediaFile(applicationContext, file)
            return file
        } catch (ex: Exception) {
            // Only osw needs closing here. It is null when the FileOutputStream itself failed to
            // open, hence the safe call.
            try {
                osw?.close()
            } catch (e: IOException) {
            }
            // This runs on the IO dispatcher, so the toast is posted through MainScope, which uses
            // the main dispatcher.
            MainScope().launch {
                Toast.makeText(this@ReportActivity, getString(StringIds.error_file_save), Toast.LENGTH_LONG).show()
            }
            return null
        }
    }

    /**
     * Hands all loaded state to PdfReportWriter, including the clamped window and both addresses;
     * the final false is passed as given. A null result makes savePdfReport show the save error.
     */
    private fun buildPdfReport(): File? {
        return PdfReportWriter().buildPdf(
            applicationContext,
            dataDBHelper,
            filesDir,
            trackData,
            sensorInfo!!,
            reportName!!,
            startTime,
            endTime,
            pickupAddress,
            deliveryAddress,
            humAlarmEnabled,
            temperatureSamples,
            secondTemperatureSamples,
            thirdTemperatureSamples,
            humiditySamples,
            pressureSamples,
            false
        )
    }

    /**
     * Writes key and value as given, joined by ';' and ended with CRLF, with no quoting.
     */
    private fun writeCsvRow(writer: PrintWriter, key: String, value: String) {
        writer.write("$key;$value\r\n")
    }

    /**
     * Socket route. The blocking connect runs on a new Thread. On success the streams are wrapped,
     * printing is launched and the loader is hidden. An IOException from connecting reports its
     * message, hides the loader and closes everything.
     */
    private fun connectToDevice(address: String?) {
        showLoader(getString(StringIds.connecting_with_printer))
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val finalAdress = address
        Thread {
            try {
                // On API 31 and above the thread returns when BLUETOOTH_SCAN is not granted; below
                // that level no runtime check is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    android.content.pm.PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        this, "android.permission.BLUETOOTH_SCAN"
                    )
                ) return@Thread
                // Discovery is cancelled before connecting, since an ongoing scan slows an RFCOMM
                // connection.
                adapter.cancelDiscovery()
                // The UUID selects the service record that createRfcommSocketToServiceRecord
                // connects to.
                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                val device = adapter.getRemoteDevice(finalAdress)
                val socket = device.createRfcommSocketToServiceRecord(uuid)
                // The socket is stored as soon as it is created, so closeSocket releases it on
                // every failure path.
                bluetoothSocket = socket

                // The same permission check is repeated after the socket exists. Because the
                // socket is already stored, closeConnection closes it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    android.content.pm.PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                        this, "android.permission.BLUETOOTH_SCAN")) {
                    closeConnection()
                    return@Thread
                }

                // Blocks this worker thread until the link is up or an IOException is thrown.
                socket.connect()
                val inputStream = socket.getInputStream()
                val outputStream = bluetoothSocket!!.getOutputStream()

                // A failure while wrapping the streams is reported on its own and does not stop
                // the calls that follow.
                try {
                    initPrinterStreams(inputStream, outputStream)
                } catch (ex: IOException) {
                    showMessageOnUi("FAILED to initiallize: " + ex.message)
                }
                // Launched from this worker thread; lifecycleScope dispatches the coroutine body
                // to the main thread.
                printingCoroutine()
                dismissLoader()
            } catch (ex: IOException) {
                // ex.message can be null, in which case the string "null" is appended.
                showMessageOnUi("FAILED to connect: " + ex.message)
                runOnUiThread { dismissLoader() }
                closeConnection()
            }
        }.also { it.start() }
    }

    /**
     * Called by PrinterStreams' disconnect listener. The close is posted to the UI thread and
     * skipped while finishing, because onDestroy releases the same resources.
     */
    private fun onPrinterDisconnected() {
        showToast("Printer is disconnected")
        runOnUiThread {
            if (!isFinishing) {
                closeConnection()
            }
        }
    }


    /**
     * Inflates a fresh row on each call without a parent; the caller adds it to infoContainer.
     * lastRow makes the divider VISIBLE, and otherwise GONE, which takes no space.
     */
    private fun createInfoRow(title: String, description: String, lastRow: Boolean): View {
        val view = View.inflate(this, R.layout.view_report_info, null)
        val infoTitleView = view.findViewById<TextView>(ViewIds.textViewInfoTitle)
        val infoDescriptionView = view.findViewById<TextView>(ViewIds.textViewInfoDescription)

        infoTitleView.text = title
        infoDescriptionView.text = description

        val line = view.findViewById<FrameLayout>(ViewIds.line)
        line.visibility = if (lastRow) View.VISIBLE else View.GONE

        return view
    }

    /**
     * Funkcja obliczająca średnią wartość z danych
     *
     * @param samples ArrayList<SensorRecord>
     * @return Float
     */
    private fun computeAverage(samples: MutableList<SensorRecord>): Float {
        // Each value is divided by 10.0 in double before summing. For example, 200, 210 and 220
        // give 20 + 21 + 22 = 63, and 63 / 3 = 21.0. An empty list gives 0.0 / 0, which is NaN, so
        // every caller guards with isNotEmpty.
        var sum = 0.0
        for (point in samples) sum += point.value / 10.0
        return (sum / samples.size).toFloat()
    }

    /**
     * Funkcja obliczająca maksymalną wartość z danych
     *
     * @param samples ArrayList<SensorRecord>
     * @return Float
     */
    private fun computeMax(samples: MutableList<SensorRecord>): Float {
        // The first element seeds the maximum, so an empty list makes iterator().next() throw
        // NoSuchElementException. Values are tenths: 215 and 198 give 21.5.
        var max = samples.iterator().next().value / 10f
        for (s in samples) max = Math.max(max, s.value / 10f)
        return max
    }

    /**
     * Funkcja obliczająca minimalną wartość z danych
     *
     * @param samples ArrayList<SensorRecord>
     * @return Float
     */
    private fun computeMin(samples: MutableList<SensorRecord>): Float {
        // The first element seeds the minimum, with the same empty-list exception as computeMax.
        // For example, 215 and 198 give 19.8.
        var min = samples.iterator().next().value / 10f
        for (s in samples) min = Math.min(min, s.value / 10f)
        return min
    }

    /**
     * Posts a short toast through runOnUiThread, so protocol listener callbacks and disconnects on
     * other threads can call it.
     */
    private fun showToast(data: String?) {
        runOnUiThread {
            Toast.makeText(
                applicationContext, data,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Adds one newline and encodes in CP852 before handing the bytes to writeBytes. Characters
     * CP852 cannot represent are replaced by the encoder's default substitute.
     */
    private fun printLine(line: String) {
        try {
            val bytes = (line + "\n").toByteArray(Charset.forName("CP852"))
            writeBytes(bytes)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    /**
     * Called on the UI thread with false by printerHandler, and on the IO dispatcher with true by
     * printingCoroutine. Every line goes through printLine and writeBytes, so the route is chosen
     * per write. With isHtml true the separators become empty lines and the temperature suffix is
     * "oC"; isHtml is also passed to stripDiacritics.
     */
    private fun printReportText(
        isHtml: Boolean
    ) {
        val sdfDate  = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfHours = SimpleDateFormat("HH:mm", Locale.getDefault())
        val tempSuffix: String = if (isHtml) "oC" else "°C"

        // Setup order: the code table command first, then style 2 and alignment 1 for the title,
        // then style 1 and alignment 0 for the body.
        resetPrinter()
        setFontStyle(2)
        setAlignment(1)
        // The title is upper-cased with the default locale and then stripped. The format puts a
        // newline on each side, and printLine adds one more.
        printLine(String.format("\n%s\n", AppUtils.stripDiacritics(getString(StringIds.report_title).uppercase(Locale.getDefault()), isHtml, false)))
        setFontStyle(1)
        setAlignment(0)

        // One row of dashes ending in a newline. With printLine's own newline, a blank line
        // follows each separator.
        val separator = "--------------------------------\n"
        printLine(if (isHtml) "" else separator)

        // Each row is the stripped label plus ':' padded to 20 characters, then the value, so all
        // values start in the same column.
        printLine(
            AppUtils.padRight(AppUtils.stripDiacritics(getString(StringIds.sensor_number), isHtml, false) + ":", 20) + sensorInfo!!.getNormalizedId()
        )
        printLine(
            AppUtils.padRight(AppUtils.stripDiacritics(getString(StringIds.sensor_name), isHtml, false) + ":", 20) + sensorInfo!!.name
        )
        printLine(
            AppUtils.padRight(AppUtils.stripDiacritics(getString(StringIds.beginning), isHtml, false) + ":", 20) + sdfDate.format(
                Date(startTime * 1000L)
            )
        )
        // An empty label padded to 20 places the start time directly under the start date.
        printLine(AppUtils.padRight(AppUtils.stripDiacritics("", isHtml, false), 20) + sdfHours.format(Date(startTime * 1000L)))

        printLine(
            AppUtils.padRight(AppUtils.stripDiacritics(getString(StringIds.end), isHtml, false) + ":", 20) + sdfDate.format(
                Date(endTime * 1000L)
            )
        )

        // The end time likewise goes under the end date on its own line.
        printLine(AppUtils.padRight(AppUtils.stripDiacritics("", isHtml, false), 20) + sdfHours.format(
                Date(
                    endTime * 1000L
                )
            )
        )

        // The printed blocks use the *_short string ids, so labels fit within the 20-character
        // column.
        if (temperatureSamples.isNotEmpty()) {
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.limit_bottom_alarm_short), isHtml, false) + ":",
                    20
                ) + String.format(Locale.getDefault(), "%.1f" + tempSuffix, sensorInfo!!.alarmTemperatureLow1)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.limit_top_alarm_short), isHtml, false) + ":",
                    20
                ) + String.format(Locale.getDefault(), "%.1f" + tempSuffix, sensorInfo!!.alarmTemperatureHigh1)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.total_time_temp_alarm_short), isHtml, false) + ":",
                    20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        temperatureSamples,
                        sensorInfo!!.alarmTemperatureLow1,
                        sensorInfo!!.alarmTemperatureHigh1
                    )
                )
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.min_temp_short), isHtml, false) + ":",
                    20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f" + tempSuffix,
                    computeMin(temperatureSamples)
                )
            )

            // max also holds the average in the next row. Both are compared with Float.MAX_VALUE
            // as the no-data marker.
            var max: Float = computeMax(temperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.max_temp_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, max
                ))
            )

            max = computeAverage(temperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.avg_temp_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, max
                ))
            )

            var mkt: Double = BeaconUtils.calculateTemperatureEstimate(temperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.mkt_temp), isHtml, false) + ":",
                    20
                ) + (if ((mkt == Double.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, mkt
                ))
            )
        }

        if (secondTemperatureSamples.isNotEmpty()) {
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.limit_bottom_alarm_short), isHtml, false) + ":",
                    20
                ) + String.format(Locale.getDefault(), "%.1f" + tempSuffix, sensorInfo!!.alarmTemperatureLow2)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.limit_top_alarm_short), isHtml, false) + ":",
                    20
                ) + String.format(Locale.getDefault(), "%.1f" + tempSuffix, sensorInfo!!.alarmTemperatureHigh2)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.total_time_temp_alarm_short), isHtml, false) + ":",
                    20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        secondTemperatureSamples,
                        sensorInfo!!.alarmTemperatureLow2,
                        sensorInfo!!.alarmTemperatureHigh2
                    )
                )
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.min_temp_short), isHtml, false) + ":",
                    20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f" + tempSuffix,
                    computeMin(secondTemperatureSamples)
                )
            )

            var max: Float = computeMax(secondTemperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.max_temp_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, max
                ))
            )

            max = computeAverage(secondTemperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.avg_temp_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, max
                ))
            )

            var mkt: Double = BeaconUtils.calculateTemperatureEstimate(secondTemperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.mkt_temp), isHtml, false) + ":",
                    20
                ) + (if ((mkt == Double.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, mkt
                ))
            )
        }

        if (thirdTemperatureSamples.isNotEmpty()) {
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.limit_bottom_alarm_short), isHtml, false) + ":",
                    20
                ) + String.format(Locale.getDefault(), "%.1f" + tempSuffix, sensorInfo!!.alarmTemperatureLow3)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.limit_top_alarm_short), isHtml, false) + ":",
                    20
                ) + String.format(Locale.getDefault(), "%.1f" + tempSuffix, sensorInfo!!.alarmTemperatureHigh3)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.total_time_temp_alarm_short), isHtml, false) + ":",
                    20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        thirdTemperatureSamples,
                        sensorInfo!!.alarmTemperatureLow3,
                        sensorInfo!!.alarmTemperatureHigh3
                    )
                )
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.min_temp_short), isHtml, false) + ":",
                    20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f" + tempSuffix,
                    computeMin(thirdTemperatureSamples)
                )
            )

            var max: Float = computeMax(thirdTemperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.max_temp_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, max
                ))
            )

            max = computeAverage(thirdTemperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.avg_temp_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, max
                ))
            )

            var mkt: Double = BeaconUtils.calculateTemperatureEstimate(thirdTemperatureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.mkt_temp), isHtml, false) + ":",
                    20
                ) + (if ((mkt == Double.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f" + tempSuffix, mkt
                ))
            )
        }

        // As on screen, the humidity minimum, maximum and average come from database queries, here
        // run on whichever thread printReportText is on.
        if (humAlarmEnabled) {
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        getString(StringIds.limit_bottom_alarm_hum_short),
                        isHtml,
                        false
                    ) + ":", 20
                ) + String.format(Locale.getDefault(), "%.1f%%", sensorInfo!!.alarmHumidityLow)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        getString(StringIds.limit_top_alarm_hum_short),
                        isHtml,
                        false
                    ) + ":", 20
                ) + String.format(Locale.getDefault(), "%.1f%%", sensorInfo!!.alarmHumidityHigh)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        getString(StringIds.total_time_temp_alarm_hum_short),
                        isHtml,
                        false
                    ) + ":",
                    20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        humiditySamples,
                        sensorInfo!!.alarmHumidityLow,
                        sensorInfo!!.alarmHumidityHigh
                    )
                )
            )

            val min: Float = dataDBHelper.getMinValue(
                reportName,
                sensorInfo!!.deviceId,
                3,
                startTime,
                endTime
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.min_hum_short), isHtml, false) + ":",
                    20
                ) + (if ((min == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f%%", min
                ))
            )

            val max: Float = dataDBHelper.getMaxValue(
                reportName,
                sensorInfo!!.deviceId,
                3,
                startTime,
                endTime
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.max_hum_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f%%", max
                ))
            )

            var avg: Float = dataDBHelper.getAverage(
                reportName,
                sensorInfo!!.deviceId,
                3,
                startTime,
                endTime
            )
            if (min == Float.MAX_VALUE) avg = Float.MAX_VALUE
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.avg_hum_short), isHtml, false) + ":",
                    20
                ) + (if ((avg == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f%%", avg
                ))
            )
        }

        if (pressureSamples.isNotEmpty()) {
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        getString(StringIds.limit_bottom_alarm_pressure_short),
                        isHtml,
                        false
                    ) + ":", 20
                ) + String.format(Locale.getDefault(), "%.1f hPa", sensorInfo!!.alarmPressureLow)
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        getString(StringIds.limit_top_alarm_pressure_short),
                        isHtml,
                        false
                    ) + ":", 20
                ) + String.format(Locale.getDefault(), "%.1f hPa", sensorInfo!!.alarmPressureHigh)
            )
            // The printed pressure out-of-range row uses total_time_alarm_pressure_short, a
            // different id from the screen and CSV label.
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(
                        getString(StringIds.total_time_alarm_pressure_short),
                        isHtml,
                        false
                    ) + ":",
                    20
                ) + AppUtils.formatDuration(
                    BeaconUtils.timeOutOfRange(
                        pressureSamples,
                        sensorInfo!!.alarmPressureLow,
                        sensorInfo!!.alarmPressureHigh
                    )
                )
            )
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.min_pressure_short), isHtml, false) + ":",
                    20
                ) + String.format(
                    Locale.getDefault(),
                    "%.1f hPa",
                    computeMin(pressureSamples)
                )
            )

            var max: Float = computeMax(pressureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.max_pressure_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f hPa", max
                ))
            )

            max = computeAverage(pressureSamples)
            printLine(
                AppUtils.padRight(
                    AppUtils.stripDiacritics(getString(StringIds.avg_pressure_short), isHtml, false) + ":",
                    20
                ) + (if ((max == Float.MAX_VALUE)) getString(StringIds.no_data) else String.format(
                    Locale.getDefault(), "%.1f hPa", max
                ))
            )
        }

        // A fixed legend follows the data. Only the words containing diacritics pass through
        // stripDiacritics; the others are printed as written.
        printLine(if (isHtml) "" else "\n--------------------------------")
        printLine("DL - dolny")
        printLine("GN - " + AppUtils.stripDiacritics("górny", isHtml, false))
        printLine("T  - temperatura")
        printLine("RH - " + AppUtils.stripDiacritics("wilgotność", isHtml, false))
        printLine(if (isHtml) "" else separator)

        // The footer is set to style 1 and alignment 1 before the print date, the signature line
        // and the closing lines.
        setFontStyle(1)
        setAlignment(1)
        val sdfPrint = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // trimIndent drops the leading and trailing blank lines and the common four-space indent.
        // What remains is the label line, the timestamp line and blank feed lines.
        printLine(
            (
                "\n    ${getString(StringIds.report_date_printing)}:\n    ${
                    sdfPrint.format(Date())
                }\n    \n    \n    "
            ).trimIndent()
        )
        // A dotted line with the signature label under it, followed by blank lines left for
        // signing.
        printLine(
            (
                "\n    .............................\n    ${getString(StringIds.signature)}\n    \n    \n    "
            ).trimIndent()
        )
        // Two closing lines framed by <<< and >>>. The last one adds two extra newlines before
        // printLine's own.
        printLine(String.format("<<< %s >>>", getString(StringIds.label_web)))
        printLine(String.format("<<< %s >>>\n\n", getString(StringIds.app_name)))

    }

    // ESC t: select character code table
    private fun resetPrinter() {
        // Sent at the start of every printout with table number 18 as given. The text that follows
        // is the CP852 bytes from printLine.
        writeBytes(byteArrayOf(0x1B, 't'.code.toByte(), 18))
    }

    // ESC a: justification
    private fun setAlignment(alignment: Int) {
        // The Int is narrowed to a single byte and sent as the command's parameter.
        writeBytes(
            byteArrayOf(0x1B, 'a'.code.toByte(), alignment.toByte())
        )
    }

    // ESC !: print mode
    private fun setFontStyle(style: Int) {
        // Maps the three style numbers to the parameter byte: 0 to 1, 1 to 0 and 2 to 16. Any
        // other style leaves the byte at 0, the same as style 1.
        val data = ByteArray(3)
        data[0] = 0x1B
        data[1] = '!'.code.toByte()
        when (style) {
            0 -> data[2] = 1
            1 -> data[2] = 0
            2 -> data[2] = 16
        }
        writeBytes(data)
    }

    /**
     * Every ESC command and text line goes through this method: to the DPP-250's printer streams
     * when that path opened them, else to printerConnection. A failed write is logged and the
     * remaining lines are still attempted.
     */
    private fun writeBytes(data: ByteArray) {
        try {
            // When neither printerStreams nor printerConnection exists, the !! throws and the
            // catch logs it like any failed write.
            printerStreams?.write(data) ?: printerConnection!!.write(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
