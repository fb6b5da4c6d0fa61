/*
 * Shows a recorded track on a Google map, with one pin per kept GPS point. Each pin's colour shows
 * whether sensor records near that point's time stayed within each device's limits. onCreate
 * decodes the track from the intent and requests the map. onMapReady sets up the listeners and
 * starts loadTrackData, which reads locations, drops stationary points, loads and caches each
 * device's records in routeCache, and matches them to points through findMatchingPoint. The camera
 * idle listener thins the pins through refreshMarkers, and tapping a pin reruns the matching to
 * fill a report dialog.
 */
package pl.draterel.store_logger.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.SphericalUtil
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import pl.draterel.store_logger.R
import pl.draterel.store_logger.common.MMBitmapUtils
import pl.draterel.store_logger.dialogs.GPSReportDialog
import pl.draterel.store_logger.model.GPSMarker
import unnamed.AppUtils
import unnamed.FileReport
import unnamed.InputConfig
import unnamed.SensorDatabase
import unnamed.SensorRecord

@AndroidEntryPoint
class MapsActivity: Hilt_MapsActivity(), OnMapReadyCallback {

    /**
     * Injected by Hilt, so it is only usable once super.onCreate has run.
     */
    @Inject
    lateinit var dataDBHelper: SensorDatabase
    private var map: GoogleMap? = null
    /**
     * Set in onCreate; every other method dereferences it with !!, relying on the activity
     * finishing when it is null.
     */
    private var track: FileReport? = null
    /**
     * Null until loadTrackData runs, then holds the track's points after stationary ones are
     * removed. GPSMarker.position and findMatchingPoint's index both refer to positions in this
     * filtered list.
     */
    private var locations: ArrayList<Location>? = null

    private val polylines = ArrayList<Polyline>()
    /**
     * Holds each device's records keyed by sensorId and is shared by loadTrackData and
     * onMarkerClick. findMatchingPoint sorts these lists in place, so after the first match they
     * are no longer in time order.
     */
    private val routeCache = SparseArray<ArrayList<SensorRecord>>()
    private val dateFormat = SimpleDateFormat( "dd MMM yyyy, HH:mm", Locale.getDefault())
    /**
     * Markers currently on the map; refreshMarkers removes and rebuilds this list on each call.
     */
    private val markers = ArrayList<Marker>()
    /**
     * markerOptions and markerInfos are appended together, so entry i of each describes the same
     * point, which refreshMarkers relies on when re-adding pins.
     */
    private val markerOptions = ArrayList<MarkerOptions>()
    private val markerInfos = ArrayList<GPSMarker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // The extra carries the track as JSON; a missing extra leaves track null.
        track = intent.getStringExtra("track")?.let {
            Json.decodeFromString<FileReport?>(it)
        }

        if (track != null) {
            title = track!!.name + "/" + track!!.description
            val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
            mapFragment?.getMapAsync(this)
        } else {
            // Goes through the overridden finish, so the slide-out animation also plays here.
            finish()
        }
    }

    @SuppressLint("PotentialBehaviorOverride")
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        // Hides the map toolbar that the Maps SDK would otherwise show when a marker is tapped.
        map?.uiSettings?.setMapToolbarEnabled(false)
        map?.setOnMarkerClickListener { marker ->
            onMarkerClick(marker)
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        map!!.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            // Remembers the last spacing between idle events, so markers are only rebuilt when the
            // spacing value changes; it starts at 0, so an initial span under 20 m triggers
            // nothing.
            var zoom = 0
            override fun onCameraIdle() {
                // Minimum marker spacing derived from the distance between the visible corner and the camera target
                val span = SphericalUtil.computeDistanceBetween(map!!.projection.visibleRegion.farLeft, map!!.cameraPosition.target).toInt()
                // Converts the span in metres into a minimum pin spacing in metres; a 10,000 m
                // span gives 500.
                val newZoom = span / 20
                if (zoom != newZoom) {
                    refreshMarkers(newZoom)
                }
                zoom = newZoom

            }
        })

        // Runs after the map is stored, because loadTrackData adds markers and a polyline to it.
        loadTrackData()
    }

    override fun finish() {
        super.finish()
        // Applied after super.finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_from_left_to_center,R.anim.slide_from_center_to_right)
    }

    private fun onMarkerClick(marker: Marker): Boolean {
        // Markers without a GPSMarker tag open no dialog.
        val item = marker.tag as GPSMarker? ?: return false
        val recordList = ArrayList<SensorRecord>()

        // Devices are read again on each tap, while their record lists come from routeCache when
        // already loaded.
        val devices = dataDBHelper.getTrackDevices(track!!.id)

        devices.forEach {
            var routes = routeCache.get(it.sensorId)
            if (routes == null) {
                try {
                    // If loading fails, routes stays null and findMatchingPoint returns null for
                    // that device.
                    routes = loadRoutes(it)
                    routeCache.put(it.sensorId, routes)
                } catch (e: Exception) {}
            }

            findMatchingPoint(routes, item.position, item.timestamp)?.let {
                recordList.add(it)
            }
        }

        // The dialog title is the pin's minute-truncated time formatted with dateFormat;
        // recordList holds at most one record per device.
        GPSReportDialog(null, dateFormat.format(Date(item.timestamp)),track!!.name + "/" + track!!.description ,recordList, getString(R.string.ok)).show(supportFragmentManager, "Dialog")
        return false
    }

    private fun loadRoutes(it: InputConfig): ArrayList<SensorRecord> {

        val dataPairList = ArrayList<SensorRecord>()
        try {
            // subType picks which record input types are read. Types 1, 5 and 6 are requested
            // depending on the device's flag and sensor checks, and each query covers the same
            // track time range.
            when (it.subType) {
                0, 1 -> {
                    // An endTimestamp equal to startTimestamp is treated as open, and interval becomes
                    // the upper bound.
                    dataPairList.addAll(dataDBHelper.getRecordsInRange("", it.sensorId, 1, track!!.startTimestamp, if (track!!.endTimestamp == track!!.startTimestamp) track!!.interval else track!!.endTimestamp))
                }
                2 -> {
                    if (it.hasTemperatureFlag()) {
                        dataPairList.addAll(dataDBHelper.getRecordsInRange("", it.sensorId, 5, track!!.startTimestamp, if (track!!.endTimestamp == track!!.startTimestamp) track!!.interval else track!!.endTimestamp))
                    }
                    if (it.hasTemperatureSensor()) {
                        dataPairList.addAll(dataDBHelper.getRecordsInRange("", it.sensorId, 6, track!!.startTimestamp, if (track!!.endTimestamp == track!!.startTimestamp) track!!.interval else track!!.endTimestamp))
                    }
                }
                3 -> {
                    if (it.hasHumiditySensor()) {
                        dataPairList.addAll(dataDBHelper.getRecordsInRange("", it.sensorId, 1, track!!.startTimestamp, if (track!!.endTimestamp == track!!.startTimestamp) track!!.interval else track!!.endTimestamp))
                    }
                    if (it.hasTemperatureFlag()) {
                        dataPairList.addAll(dataDBHelper.getRecordsInRange("", it.sensorId, 5, track!!.startTimestamp, if (track!!.endTimestamp == track!!.startTimestamp) track!!.interval else track!!.endTimestamp))
                    }
                    if (it.hasTemperatureSensor()) {
                        dataPairList.addAll(dataDBHelper.getRecordsInRange("", it.sensorId, 6, track!!.startTimestamp, if (track!!.endTimestamp == track!!.startTimestamp) track!!.interval else track!!.endTimestamp))
                    }
                }
            }
        } catch (e: Exception) {

        }

        if (dataPairList.size > 1) {
            // Sorted by ascending timestamp using TimeComparator.
            dataPairList.sortWith(TimeComparator())
        }

        return dataPairList
    }

    /**
     * index is a position in locations and time is the pin's timestamp in milliseconds. time is
     * only used to pick the nearest record; the acceptance window comes from the neighbouring
     * locations.
     */
    private fun findMatchingPoint(records: ArrayList<SensorRecord>?, index: Int, time: Long): SensorRecord? {
        if (records.isNullOrEmpty()) {
            return null
        }

        // With a single location none of the three branches applies, so a one-point track never
        // matches.
        if (locations!!.isEmpty()) {
            return null
        }

        // Record closest in time to the marker comes first
        Collections.sort(records!!, DistanceComparator(time / 1000))
        // Record times are in seconds, as DistanceComparator is given time / 1000, so closestRecordMillis is the
        // closest record's time in milliseconds.
        val closestRecordMillis = records[0].timestamp * 1000L

        // For the first point, the match depends only on the record not being later than halfway
        // to the next point.
        if (index == 0 && locations!!.size > 1) {
            // Truncates to the whole minute in milliseconds, the same unit as GPSMarker.timestamp;
            // 125_432 ms becomes 120_000.
            val time1 = locations!![index].time / 1000 / 60 * 60 * 1000
            val time2 = locations!![index + 1].time / 1000 / 60 * 60 * 1000

            val diff = (time2 - time1) / 2

            // The first point has no lower bound: any record up to half the gap to the next
            // point matches.
            return if (time1 + diff >= closestRecordMillis) {
                records[0]
            } else {
                null
            }
        }

        // For the last point, the window runs from halfway back to the previous point up to the
        // point's own minute, with nothing accepted after it.
        if (index > 0 && locations!!.size - 1 == index) {
            val time1 = locations!![index].time / 1000 / 60 * 60 * 1000
            val time2 = locations!![index - 1].time / 1000 / 60 * 60 * 1000

            val diff = (time1 - time2) / 2

            if (closestRecordMillis >= time1 - diff && closestRecordMillis <= time1) {
                return records[0]
            } else {
                return null
            }
        }

        // For a middle point, with the previous point at 0 ms, this one at 600_000 and the next at
        // 1_800_000, the window is 300_000 to 1_200_000 ms.
        if (locations!!.size > 1) {
            val time = locations!![index].time / 1000 / 60 * 60 * 1000
            val time1 = locations!![index - 1].time / 1000 / 60 * 60 * 1000
            val time2 = locations!![index + 1].time / 1000 / 60 * 60 * 1000

            val diff1 = (time - time1) / 2
            val diff2 = (time2 - time) / 2

            if (closestRecordMillis >= time - diff1 && closestRecordMillis <= time + diff2) {
                return records[0]
            } else {
                return null
            }
        }

        return null
    }

    /**
     * Out-of-range indices and a null list are both caught and reported as null.
     */
    fun getNextLocation(index: Int): Location? {
        return try {
            locations!![index + 1]
        } catch (e: Exception) {
            null
        }
    }

    // First location at least maxIndex points and the given number of seconds after index, or the last one
    fun getFarLocation(index: Int, maxIndex: Int, seconds: Int): Location {
        // Location.time is in milliseconds, hence seconds * 1000L. For example, with maxIndex 5
        // and 300 seconds, the walk starts five points ahead and moves forward until 300 s have
        // passed since index.
        val base = locations!![index]
        try {
            var location = locations!![index + maxIndex]
            var idx = index + maxIndex
            while (location.time - base.time < seconds * 1000L) {
                idx ++
                location = locations!![idx]
            }
            return location
        } catch (e: Exception) {}

        return locations!![locations!!.size - 1]
    }

    /**
     * A point counts as stationary when the points about 5 minutes and about 10 minutes ahead are
     * both within 0.008 of it. Distance is measured as the sum of the absolute latitude and
     * longitude differences in degrees.
     */
    private fun isStationary(l: Location?, index: Int): Boolean {
        if (l == null) return false

        val location2 = getFarLocation(index, 5, 300)
        // When the far point is the point itself or the one right after index, there is too
        // little track ahead to judge, so the point is kept.
        if (location2 == l || location2 == getNextLocation(index)) return false

        val lat1 = l.latitude
        val lng1 = l.longitude

        val lat2 = location2.latitude
        val lng2 = location2.longitude

        // With a latitude difference of 0.005 and a longitude difference of 0.002, the sum is
        // 0.007, which counts as close.
        if (abs(lat2 - lat1) + abs(lng2 - lng1) > 0.008) {
            return false
        }

        val location3 = getFarLocation(index, 10, 600)
        val lat3 = location3.latitude
        val lng3 = location3.longitude

        return !(abs(lat3 - lat1) + abs(lng3 - lng1) > 0.008)
    }

    /**
     * Runs on the lifecycle scope so the work is cancelled with the activity. Database reads run
     * on Dispatchers.IO, while map calls are sent back to the main thread.
     */
    fun loadTrackData() = lifecycleScope.launch {
        showLoader(getString(R.string.loading))

        var lastLatLng: LatLng? = null
        var boundsBuilder : LatLngBounds.Builder? = null
        var polylineOptions : PolylineOptions? = null

        withContext(Dispatchers.IO) {
            markers.clear()
            markerOptions.clear()
            markerInfos.clear()

            val start = track!!.startTimestamp
            // Timestamps here are in seconds; an end equal to start means the track is still open,
            // so the current time is used as the end.
            val end = if (track!!.endTimestamp == track!!.startTimestamp) System.currentTimeMillis() / 1000 else track!!.endTimestamp.toLong()



            locations = dataDBHelper.getGpsLocations(start, end.toInt())
            var locSize = locations?.size ?: 0

            // Drop points where the position stays the same for a while
            if (locSize > 2) {
                val trashLocs = ArrayList<Location>()
                // Stationary points are only collected during the loop and removed afterwards, so
                // every isStationary call sees the unfiltered list and its indices.
                for (i in 0 until locSize) {
                    val location = locations?.get(i)
                    if (isStationary(location, i)) {
                        location?.let {
                            trashLocs.add(it)
                        }
                    }
                }

                // removeAll compares by equality, so any location equal to a collected one is also
                // removed.
                locations?.removeAll(trashLocs.toSet())
            }

            val devices = dataDBHelper.getTrackDevices(track!!.id)
            boundsBuilder = LatLngBounds.Builder()

            // Clears the line from a previous load so repeated calls do not stack polylines.
            polylines.forEach {
                it.remove()
            }
            polylines.clear()

            polylineOptions = PolylineOptions()
            polylineOptions!!.width(3f)
            polylineOptions!!.color(Color.DKGRAY)

            locSize = locations?.size ?: 0
            for (i in 0 until locSize) {
                val loc = locations!![i]
                lastLatLng = LatLng(loc.latitude, loc.longitude)
                val info = GPSMarker()
                // Truncates to the whole minute in milliseconds, the same truncation
                // findMatchingPoint uses for its window bounds.
                info.timestamp = (loc.time / 1000 / 60) * 60 * 1000
                info.position = i

                var matched = false
                var outOfRange = false

                for (device in devices) {

                    var routes = routeCache.get(device.sensorId)
                    if (routes == null) {
                        try {
                            routes = loadRoutes(device)
                            routeCache.put(device.sensorId, routes)
                        } catch (e: Exception) {}
                    }

                    if (!routes.isNullOrEmpty()) {

                    } else {
                        continue
                    }

                    findMatchingPoint(routes, i, info.timestamp)?.let {
                        // Record input type 5 is checked against the device temperature limits,
                        // type 6 against the pressure limits, and any other type against the
                        // humidity limits.
                        when (it.inputType) {
                            5 -> {
                                it.minValue = device.minTemperature
                                it.maxValue = device.maxTemperature
                            }
                            6 -> {
                                it.minValue = device.minPressure
                                it.maxValue = device.maxPressure
                            }
                            else -> {
                                it.minValue = device.minHumidity
                                it.maxValue = device.maxHumidity
                            }
                        }
                        it.deviceName = device.deviceName
                        matched = true

                        // Stored values are compared after division by 10; for example, a value of
                        // 253 becomes 25.3.
                        if (it.value / 10f < it.minValue || it.value / 10f > it.maxValue) {
                            outOfRange = true
                        }
                    }
                }

                val finalLoc = lastLatLng!!

                // Marker creation has to run on the main thread, so each point's marker is posted
                // there. The bounds and polyline points are gathered inside the same posted block.
                MainScope().launch {
                    val icon = if (!matched) {
                        BitmapDescriptorFactory.fromBitmap(MMBitmapUtils.getBitmap(applicationContext, R.drawable.ic_pin_gray))
                    } else {
                        // Grey means no device had a matching record, red means at least one
                        // matched value was out of range, and green means all matched values were
                        // within range.
                        BitmapDescriptorFactory.fromBitmap(MMBitmapUtils.getBitmap(applicationContext, if(outOfRange) R.drawable.ic_pin_red else R.drawable.ic_pin_green))
                    }

                    val options = MarkerOptions().position(finalLoc).icon(icon)
                    val marker = (map)!!.addMarker(options)!!
                    marker.setTag(info)
                    markers.add(marker)
                    markerOptions.add(options)
                    markerInfos.add(info)

                    boundsBuilder!!.include(finalLoc)
                    polylineOptions!!.add(finalLoc)
                }

            }
        }

        // The polyline is drawn from whatever points polylineOptions holds when this line runs.
        if (polylineOptions != null) {
            val polyline = map?.addPolyline(polylineOptions!!)
            if (polyline != null) {
                polylines.add(polyline)
            }
        }

        if (locations!!.size > 0) {
            // Five or more points are framed with 40 dp padding. Fewer points centre on the last
            // point at zoom 14, and failures from either camera update are ignored.
            if (locations!!.size > 4) {
                try {
                    val bounds = boundsBuilder!!.build()
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, AppUtils.dpToPx(applicationContext, 40))
                    map?.moveCamera(cu)
                } catch (e: Exception) {}
            } else {
                try {
                    val cu = CameraUpdateFactory.newLatLngZoom(lastLatLng!!, 14f)
                    map?.moveCamera(cu)
                } catch (e: Exception) {}
            }
        }

        dismissLoader()
    }

    // Shows the first and last markers and any marker at least the given distance from the last one shown
    private fun refreshMarkers(zoom: Int) {
        markers.forEach {
            it.remove()
        }
        markers.clear()

        var lastLat: MarkerOptions? = null
        for (i in 0 until markerOptions.size) {
            val item = markerOptions[i]

            // The empty branch covers middle entries, which are shown only by the spacing check
            // below.
            if (i != 0 && i != markerOptions.size - 1) {

            } else {
                markers.add(map!!.addMarker(item)!!.apply {
                    setTag(markerInfos[i])
                })
            }

            if (lastLat != null && i != markerOptions.size - 1) {
                val distance = SphericalUtil.computeDistanceBetween(lastLat.position, item.position).toInt()
                if (distance < zoom) {
                    // Skipping here leaves lastLat on the last shown marker, so distances add up
                    // until one reaches the threshold.
                    continue
                } else {
                    markers.add(map!!.addMarker(item)!!.apply {
                        setTag(markerInfos[i])
                    })
                }
            }

            lastLat = item

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up button closes the activity with the same slide animation as finish.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else
            super.onOptionsItemSelected(item)
    }

    private class TimeComparator : Comparator<SensorRecord> {
        override fun compare(o1: SensorRecord, o2: SensorRecord): Int {
            return o1.timestamp.compareTo(o2.timestamp)
        }
    }

    /**
     * time must be in the same unit as SensorRecord.timestamp; a smaller absolute gap sorts first.
     */
    class DistanceComparator(private val time: Long) : Comparator<SensorRecord> {
        /**
         * With time 1000, records at 990 and 1020 have gaps of 10 and 20, so the one at 990 sorts
         * first.
         */
        override fun compare(o1: SensorRecord, o2: SensorRecord): Int {
            val t1 = abs(o1.timestamp - time)
            val t2 = abs(o2.timestamp - time)
            return t1.compareTo(t2)
        }
    }
}
