/*
 * Shows the device reports stored for one track and lets the user open a graph, a map or a
 * custom-range report for them, or share them as PDFs. The track arrives as nullable JSON in the
 * "track" extra, is decoded once in onCreate and is re-encoded into every activity this screen
 * starts. loadReports fills the shared reports list off the main thread and then hands it to the
 * adapter. sendReports walks that same list, narrows each report's time window with the pickup and
 * delivery addresses, queries sensor records by device type, writes one PDF per report and offers
 * the files through a send chooser.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import pl.draterel.store_logger.adapters.ReportsAdapter
import unnamed.AddressType
import unnamed.DataRepository
import unnamed.DeviceReport
import unnamed.FileReport
import unnamed.PdfReportWriter
import unnamed.ReportDateRangeDialog
import unnamed.SensorDatabase
import unnamed.SensorRecord
import unnamed.StringIds
import unnamed.ViewIds

/**
 * Hilt injects both database helpers before onCreate runs, so they are usable from the first
 * lifecycle callback on.
 */
@AndroidEntryPoint
class ReportsDetailActivity : Hilt_ReportsDetailActivity(), ReportsAdapter.ReportActionListener<DeviceReport> {
    @Inject lateinit var dataDBHelper: SensorDatabase
    @Inject lateinit var dbRepository: DataRepository

    /**
     * Replaced as a whole by loadReports. Both the row-click handler and sendReports read from it,
     * so it has to hold the same list the adapter shows.
     */
    private var reports: ArrayList<DeviceReport> = ArrayList()
    private var adapter: ReportsAdapter? = null
    private var listView: ListView? = null
    private var track: FileReport? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reports)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // The serializer is nullable, so a JSON null yields a null track. Later code treats a null
        // track as track id 0 when loading or opening the dialog, and sendReports stops without
        // doing anything.
        track = Json.decodeFromString(
            FileReport.serializer().nullable,
            intent.getStringExtra("track") ?: ""
        )

        title = intent.getStringExtra("name")
        listView = findViewById(ViewIds.listViewReports)
        // At this point reports is still empty, so the adapter starts with no rows until
        // loadReports assigns the loaded list.
        adapter = ReportsAdapter(
            reports.sortedWith { p1, p2 ->
                compareValues(p1.name, p2.name)
            }, false, this
        )

        listView?.adapter = adapter
        listView?.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // The position is used directly as an index into reports, which works because loadReports
        // gives the adapter that very list.
        listView?.setOnItemClickListener { parent, view, position, id ->
            val device = reports[position]
            val intent = Intent(this, GraphActivity::class.java)
            intent.putExtra("isReport", true)
            intent.putExtra("deviceName", device.name)
            intent.putExtra("deviceId", device.deviceId)
            // The track is passed on in the same nullable JSON form it arrived in, so the next
            // screen can decode it the same way.
            intent.putExtra("track", Json.encodeToString(FileReport.serializer().nullable, track))
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
        }

        loadReports()

        // If the layout has no send button, the safe call skips the wiring and sending can't be
        // triggered from this screen.
        findViewById<MaterialButton>(ViewIds.buttonSend)?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener {
                sendReports()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_map, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After opening the map this branch falls through to the superclass call instead of
            // returning true.
            ViewIds.nav_map -> openMap()
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openMap() {
        val intent = Intent(this, MapsActivity::class.java)
        intent.putExtra("track", Json.encodeToString(FileReport.serializer().nullable, track))
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Every close, including the up button handled above, plays the reverse slide of the one used
     * when opening screens.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }


    /**
     * Returns the launched Job. The query and the field assignment run on the IO dispatcher, while
     * the adapter update after withContext runs back on the lifecycle scope's main-thread
     * dispatcher.
     */
    fun loadReports() = lifecycleScope.launch {
        showLoader(getString(StringIds.loading))
        withContext(Dispatchers.IO) {
            // Without a track the lookup uses track id 0.
            val reports = dataDBHelper.getReportsByTrack(track?.id ?: 0)
            this@ReportsDetailActivity.reports = reports
        }
        dismissLoader()
        adapter?.reports = reports
        adapter?.notifyDataSetChanged()
    }

    fun sendReports() = lifecycleScope.launch {
        val files = ArrayList<File>()
        // With no track there is no id or time range to build from, so the coroutine ends before
        // the loader is shown.
        val fileReport = track ?: return@launch

        showLoader(getString(StringIds.in_progress))
        withContext(Dispatchers.IO) {
            for (report in reports) {
                val name = report.name

                // Checking for boundaries
                val pickUpBoundary = dbRepository.getTrackAddress(fileReport.id, report.deviceId, AddressType.PICKUP)
                val deliveryBoundary = dbRepository.getTrackAddress(fileReport.id, report.deviceId, AddressType.DELIVERY)

                // Each report starts from the track's full range and is only ever narrowed. For
                // example, with a track range of 1000..5000, a pickup at 1500 and a delivery at
                // 6000, the range becomes 1500..5000. A boundary timestamp of 0 counts as not set.
                var startTimestamp = fileReport.startTimestamp
                var endTimestamp = fileReport.endTimestamp

                if (pickUpBoundary != null && pickUpBoundary.timestamp() != 0 && startTimestamp < pickUpBoundary.timestamp()) {
                    startTimestamp = pickUpBoundary.timestamp()
                }
                if (deliveryBoundary != null && deliveryBoundary.timestamp() != 0 && endTimestamp > deliveryBoundary.timestamp()) {
                    endTimestamp = deliveryBoundary.timestamp()
                }

                val db = dataDBHelper
                // Codes that the device type does not query stay as empty lists. Humidity stays
                // null unless it is queried.
                var temperatureRecords: List<SensorRecord> = ArrayList()
                var ext1Records: List<SensorRecord> = ArrayList()
                var ext2Records: List<SensorRecord> = ArrayList()
                var pressureRecords: List<SensorRecord> = ArrayList()
                var humidityRecords: List<SensorRecord>? = null

                var hasHumidity = false

                // The report type picks which data codes are queried; any type outside 0..3
                // reaches the generator with empty lists and null humidity records.
                when (report.deviceType) {
                    0 -> {
                        temperatureRecords = db.getRecordsInRange(name, report.deviceId, 1, startTimestamp, endTimestamp)
                    }
                    1 -> {
                        temperatureRecords = db.getRecordsInRange(name, report.deviceId, 1, startTimestamp, endTimestamp)
                        humidityRecords = db.getRecordsInRange(name, report.deviceId, 3, startTimestamp, endTimestamp)
                        // hasHumidity is true only when the humidity query returned at least one
                        // record.
                        hasHumidity = !(humidityRecords.isNullOrEmpty())
                    }
                    2 -> {
                        ext1Records = db.getRecordsInRange(name, report.deviceId, 5, startTimestamp, endTimestamp)
                        ext2Records = db.getRecordsInRange(name, report.deviceId, 6, startTimestamp, endTimestamp)
                    }
                    3 -> {
                        temperatureRecords = db.getRecordsInRange(name, report.deviceId, 1, startTimestamp, endTimestamp)
                        pressureRecords = db.getRecordsInRange(name, report.deviceId, 4, startTimestamp, endTimestamp)
                        ext1Records = db.getRecordsInRange(name, report.deviceId, 5, startTimestamp, endTimestamp)
                        ext2Records = db.getRecordsInRange(name, report.deviceId, 6, startTimestamp, endTimestamp)
                        humidityRecords = db.getRecordsInRange(name, report.deviceId, 3, startTimestamp, endTimestamp)
                        hasHumidity = !(humidityRecords.isNullOrEmpty())
                    }
                }

                // A new writer is created for each report. A null result means that report
                // produced no file, and it is left out of the share list.
                val reportGenerator = PdfReportWriter()
                val file = reportGenerator.buildPdf(applicationContext, db, filesDir, track, report, name, startTimestamp, endTimestamp,
                    pickUpBoundary, deliveryBoundary, hasHumidity, temperatureRecords, ext1Records, ext2Records, humidityRecords, pressureRecords, true)
                if (file != null) {
                    files.add(file)
                }
            }
        }

        val uris = ArrayList<Uri>()

        // getUriForFile only maps files that lie inside paths configured for a FileProvider under
        // this authority, so each PDF written under filesDir must be covered by that
        // configuration.
        withContext(Dispatchers.IO) {
            for (file in files) {
                val uri = FileProvider.getUriForFile(
                    this@ReportsDetailActivity,
                    "pl.draterel.store_logger.provider",
                    file
                )
                uris.add(uri)
            }
        }

        // The loader is dismissed on every path that gets here, including when the list ends up
        // empty.
        dismissLoader()

        // If no file was produced, the chooser does not open.
        if (uris.isEmpty()) return@launch
        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list of content URIs lets the chosen app
        // receive all the PDFs at once.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = "application/pdf"

        startActivity(Intent.createChooser(intent, getString(StringIds.send_report)))

    }

    /**
     * A long press opens a dialog for picking a custom range rather than sharing the whole track.
     */
    override fun onReportLongClick(item: DeviceReport?) {
        showCreateReportDialog(item)
    }

    private fun showCreateReportDialog(report: DeviceReport?) {
        val listener = ReportDateRangeDialog.OnRangeSelectedListener { name, startTimestamp, endTimestamp ->
            startReportActivity(report, name, startTimestamp, endTimestamp)
        }
        // A null report is passed as device id -1 and a null track as id 0, matching the fallback
        // loadReports uses.
        val dialog = ReportDateRangeDialog.newInstance(listener,
            getString(StringIds.create_the_report), getString(StringIds.cancel),
            getString(StringIds.create),report?.name,report?.deviceId ?: -1, track?.id ?: 0)
        dialog.show(supportFragmentManager, "Dialog")
    }

    /**
     * The dialog's chosen name and timestamps are forwarded unchanged. A null report puts a null
     * deviceId extra.
     */
    private fun startReportActivity(report: DeviceReport?, name: String, startTimestamp: Int, endTimestamp: Int) {
        val intent = Intent(this, ReportActivity::class.java)
        intent.putExtra("reportName", name)
        intent.putExtra("deviceId", report?.deviceId)
        intent.putExtra("track", Json.encodeToString(FileReport.serializer().nullable, track))
        intent.putExtra("startTimestamp", startTimestamp)
        intent.putExtra("endTimestamp", endTimestamp)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Plain clicks are handled by the ListView item listener in onCreate, so this callback does
     * nothing.
     */
    override fun onReportClick(item: DeviceReport?) {}
}
