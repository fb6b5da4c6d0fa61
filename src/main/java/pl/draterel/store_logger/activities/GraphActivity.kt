/*
 * Shows a line chart of stored sensor records for every device report the database returns. It
 * also provides an overlay legend that toggles individual lines and an overlay panel that edits
 * axis ranges and the interval. onCreate reads the intent extras, loads the device list, purges
 * old records, wires the views and queues a legend build through refreshChart. loadDataAsync then
 * reads records on the IO dispatcher into pointsByKey and hands them, with maxCount, to the chart
 * on the main thread. Both overlays fade in and out by alpha, and onBackPressed uses that alpha to
 * decide what to close. In report mode the chosen ranges are stored in the "graph" preferences and
 * restored at start.
 */
package pl.draterel.store_logger.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.SparseArray
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.CompoundButtonCompat

import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

import java.util.ArrayList

import pl.draterel.store_logger.R
import pl.draterel.store_logger.view.LineChartView

import unnamed.AppUtils
import unnamed.DataRepository
import unnamed.DeviceReport
import unnamed.FileReport
import unnamed.ReportDateRangeDialog
import unnamed.SensorDatabase
import unnamed.SensorRecord
import unnamed.SettingsManager
import unnamed.StringIds
import unnamed.ViewIds

//WYKRES POMIARU - USTAWIENIA
@AndroidEntryPoint
class GraphActivity : Hilt_GraphActivity() {
    @Inject
	lateinit var dbRepository: DataRepository

    /**
     * Source of device reports, last timestamps and records. It is read on the main thread in
     * onCreate and on the IO dispatcher in loadPoints.
     */
    @Inject
	lateinit var dataDBHelper: SensorDatabase

    /**
     * Only clearIntervalDays is read from it, once in onCreate, to purge old records.
     */
    @Inject
	lateinit var settingManager: SettingsManager

    private var lineChartView: LineChartView? = null //klasa LineChartView ustala parametry wykresu
    private var legendView: RelativeLayout? = null //wyglad tabeli legendy
    private var configView: RelativeLayout? = null //wyglad parametrów
    private var legendContent: LinearLayout? = null
	private var rangeBottomTempInput: EditText? = null
	private var rangeTopTempInput: EditText? = null
	private var rangeBottomHumInput: EditText? = null
	private var rangeTopHumInput: EditText? = null
	private var rangeBottomPressInput: EditText? = null
	private var rangeTopPressInput: EditText? = null
	private var deviceList: ArrayList<DeviceReport>? = null //lista z parametrami

    /**
     * When non-null, only lines of devices with exactly this name start visible. It also prefixes
     * the preference keys in applyConfig and onCreate.
     */
    private var deviceName: String? = null //nazwa urządzenia
    /**
     * Set from the isReport extra. It enables the title, the options menu, and the saving and
     * restoring of range preferences.
     */
    private var isReport = false //flaga do warunku
    /**
     * Largest last timestamp over all devices, found in loadPoints. It starts at 0 and only grows;
     * onResetClick scrolls the chart to it.
     */
    private var maxCount = 0
	private var intervalSpinner: Spinner? = null
	/**
	 * Decoded from the nullable track JSON extra. It is re-encoded for ReportActivity, and its id,
	 * or 0 when null, goes to the report dialog.
	 */
	private var track: FileReport? = null //dane z raportu
    /**
     * -1 when the deviceId extra is missing.
     */
    private var deviceId = 0
	/**
	 * Records per packed device key, filled on the IO thread by loadPoints and then passed to the
	 * chart. Existing lists are reused, so a later load appends to them.
	 */
	private val pointsByKey = SparseArray<ArrayList<SensorRecord>>()
	/**
	 * Runs legend rebuilds and the delayed redraw on the UI thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Plays the slide-out animation after every finish, including the one triggered by the home
     * button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
			R.anim.slide_from_left_to_center,
			R.anim.slide_from_center_to_right
		)
    }

    /**
     * The tag holds the device index set in applyLegend, so each checkbox controls the chart line
     * with the same index.
     */
    private val legendCheckListener = CompoundButton.OnCheckedChangeListener { compoundButton: CompoundButton, b: Boolean ->
		val index = compoundButton.tag as Int
        lineChartView?.setLineVisibility(index, if (b) View.VISIBLE else View.INVISIBLE)
        // Any manual toggle clears the single-device filter, so later legend rebuilds check every
        // entry. The preference keys in applyConfig then use null as well.
        deviceName = null
    }

    /**
     * Maps a spinner position to interval hours; for example, position 2 gives 8, and any unlisted
     * position gives 0. It is the inverse of getIntervalIndex for the five listed values.
     */
    private fun getIntervalHours(spinner: Spinner?): Int {
		return when (spinner!!.selectedItemPosition) {
			0 -> 1
			1 -> 4
			2 -> 8
			3 -> 12
			4 -> 24
			else -> 0
		}
    }

    /**
     * Unknown hour values, including 0, fall back to index 0, so the spinner then shows its first
     * entry.
     */
    private fun getIntervalIndex(hours: Int): Int {
        return when (hours) {
            1 -> 0
            4 -> 1
            8 -> 2
            12 -> 3
            24 -> 4
            else -> 0
        }
    }

    /**
     * Empty or non-numeric text yields 0, so an empty field passes the range checks in applyConfig
     * as 0.
     */
    private fun parseInput(input: EditText?): Int {
		return try {
			input!!.text.toString().toInt()
		} catch (e: Exception) {
			0
		}
	}

    /**
     * Fades from the current alpha to 0 and then sets GONE, on both end and cancel. The view must
     * be non-null.
     */
    private fun hideView(view: View?) {
		val animator = ObjectAnimator.ofFloat(view, "alpha", view!!.alpha, 0f)
		animator.start()
		animator.addListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animator: Animator) {}
			override fun onAnimationEnd(animator: Animator) {
				view.visibility = View.GONE
			}

			override fun onAnimationCancel(animator: Animator) {
				view.visibility = View.GONE
			}

			override fun onAnimationRepeat(animator: Animator) {}
		})
    }

    /**
     * Config index order: 0 and 1 are temperature bottom and top, 2 and 3 humidity, 4 the interval
     * in hours, 5 and 6 pressure. This matches the argument order of setConfig in applyConfig.
     */
    private fun fillConfigFields() {
		val config = lineChartView!!.config
		rangeBottomTempInput!!.setText("" + config[0])
		rangeTopTempInput!!.setText("" + config[1])
		rangeBottomHumInput!!.setText("" + config[2])
		rangeTopHumInput!!.setText("" + config[3])
		intervalSpinner!!.setSelection(getIntervalIndex(config[4]))
		rangeBottomPressInput!!.setText("" + config[5])
		rangeTopPressInput!!.setText("" + config[6])
    }

    /**
     * For each device, reads all records from timestamp 0 to now (in seconds) and copies them into
     * the list for its packed key. Each list is then sorted by timestamp, and the largest last
     * timestamp is tracked. Returns true only if at least one device had a record. Runs on
     * Dispatchers.IO.
     */
    private fun loadPoints(): Boolean {
        var isEmpty = true
		for (i in deviceList!!.indices) {
            val device = deviceList!![i]
            val lastCount = dataDBHelper.getLastTimestamp(device.name, device.deviceId, device.inputType)
            var id = device.inputType
            // Packs two numbers into one map key, e.g. deviceId 3 and inputType 12 give
            // 3000012. An inputType of 1000000 or more runs into the next device's key.
            id += device.deviceId * 1000000
            if (maxCount < lastCount) {
                maxCount = lastCount
            }

            // A failing query is swallowed and treated as a device with no records.
            val points: ArrayList<SensorRecord> = try {
				dataDBHelper.getRecordsInRange(
					device.name, device.deviceId, device.inputType, 0,
					(System.currentTimeMillis() / 1000.0).toInt()
				)!!
			} catch (e: Exception) {
				ArrayList()
			}
			if (points.size > 0) {
                isEmpty = false
            }
			// Reuses the list already stored for the same key, so two devices sharing a key, or a
			// repeated load, append to one list.
			val propPoints = if (pointsByKey.indexOfKey(id) >= 0) pointsByKey[id] else ArrayList()

			for (j in points.indices) {
				val point = points[j]
				// Only value, timestamp and step are carried into the copy.
				val newPoint = SensorRecord()
				newPoint.value = point.value
				newPoint.timestamp = point.timestamp
				newPoint.step = point.step
				propPoints?.add(newPoint)
			}
			// Sorting after the merge keeps each list ascending by timestamp even when points were
			// appended to an existing list.
			if (propPoints!!.size > 1) {
				propPoints.sortWith { a: SensorRecord, b: SensorRecord ->
					compareValues(a.timestamp, b.timestamp)
				}
			}
			pointsByKey.put(id, propPoints)
		}

        return !isEmpty
    }

    /**
     * Shows the loader, loads off the main thread, then passes data to the chart only when some
     * record exists. The loader is dismissed either way. Running in lifecycleScope ties the job to
     * the activity's lifecycle.
     */
    private fun loadDataAsync() = lifecycleScope.launch {
        showLoader(getString(StringIds.loading))
		val hasData = withContext(Dispatchers.IO) { loadPoints() }
        if (hasData) {
            lineChartView?.setMultivalues(this@GraphActivity.deviceList, pointsByKey, maxCount)
        }
        dismissLoader()
    }

    /**
     * The rebuild is posted rather than run immediately; it is called from onCreate and from the
     * type spinner.
     */
    private fun refreshChart(deviceList: ArrayList<DeviceReport>?, viewType: Int) {
        mainHandler.post {
            applyLegend(deviceList, viewType)
        }
    }

    /**
     * First hides every line, then adds a checkbox for each device whose inputType fits the view
     * type. For example, viewType 1 keeps only inputType 3, viewType 2 only 4, viewType 0 only 1,
     * 5 or 6, and any other viewType keeps all. Shown devices become visible when deviceName is
     * null or matches their name.
     */
    private fun applyLegend(deviceList: ArrayList<DeviceReport>?, deviceViewType: Int) {
        val colors = resources.getIntArray(R.array.chart_colors)
        legendContent!!.removeAllViews()
        for (i in deviceList!!.indices) {
			lineChartView!!.setLineVisibility(i, View.INVISIBLE)
			val device = deviceList[i]
			val devType = device.inputType
			if ((deviceViewType != 0 || devType == 1 || devType == 5 || devType == 6)
				&& (deviceViewType != 1 || devType == 3)
				&& (deviceViewType != 2 || devType == 4)
			) {
				val layout = LinearLayout(this)
				val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
				lp.bottomMargin = resources.getDimension(R.dimen.margin_very_small).toInt()
				layout.layoutParams = lp
				val checkBox = AppCompatCheckBox(this)
				checkBox.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
				checkBox.text = device.name + " - " + DeviceReport.getTypeName(this, device.inputType)
				checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.font_normal))
				val states = arrayOf(
					intArrayOf(-android.R.attr.state_checked),
					intArrayOf(android.R.attr.state_checked)
				)
				// Both states use the same color, and the index wraps around the color array. For
				// example, with 4 colors, device 5 gets color 1.
				val colorList = ColorStateList(
					states, intArrayOf(colors[i % colors.size], colors[i % colors.size])
				)
				CompoundButtonCompat.setButtonTintList(checkBox, colorList)
				// With deviceName set, only the matching device's box is checked. With null, every
				// shown box is checked.
				deviceName?.apply {
					if (TextUtils.equals(device.name, this)) {
						checkBox.isChecked = true
						lineChartView!!.setLineVisibility(i, View.VISIBLE)
					} else {
						checkBox.isChecked = false
					}
				} ?: run {
					checkBox.isChecked = true
					lineChartView!!.setLineVisibility(i, View.VISIBLE)
				}
				// The listener is attached after isChecked is set, so the initial state does not
				// trigger it and clear deviceName.
				checkBox.tag = i
				checkBox.setOnCheckedChangeListener(legendCheckListener)
				layout.addView(checkBox)
				legendContent!!.addView(layout)
			}
		}
		// This second pass covers all devices by name, ignoring the view type filter. A device
		// that matches deviceName therefore gets a visible line even without a legend entry.
		if (deviceName != null) {
            for (i in deviceList.indices) {
                val device = deviceList[i]
                if (!TextUtils.equals(device.name, deviceName)) {
                    lineChartView!!.setLineVisibility(i, View.INVISIBLE)
                } else {
                    lineChartView!!.setLineVisibility(i, View.VISIBLE)
                }
            }
        }
    }

    private fun onLegendViewClick(v: View) {
        hideView(legendView)
    }

    private fun onConfigViewClick(v: View) {
        hideView(configView)
    }

    private fun onHideLegendClick(v: View) {
        hideView(legendView)
    }

    private fun onHideConfigClick(v: View) {
        hideView(configView)
        AppUtils.hideKeyboard(this)
    }

    /**
     * On valid input, the panel fades out and the chart is reset 300 ms later. On invalid input,
     * the panel stays open and a snackbar appears.
     */
    private fun onSetConfigClick(v: View) {
        if (applyConfig()) {
            hideView(configView)
            AppUtils.hideKeyboard(this)
            mainHandler.postDelayed({ redrawChart() }, 300)
        } else {
            AppUtils.showSnackbar(
                applicationContext, configView,
				StringIds.incorrect_values
			)
        }
    }

    private fun redrawChart() {
        lineChartView?.reset()
    }

    private fun onLegendButtonClick(view: View) {
        showView(legendView)
    }

    /**
     * Scrolls the chart to the latest timestamp across all devices, or to 0 if none has been
     * loaded yet.
     */
    private fun onResetClick(v: View) {
        lineChartView?.moveToTime(maxCount)
    }

    /**
     * Fields are refilled from the chart every time the panel opens, so unsaved edits are
     * discarded.
     */
    private fun onGraphConfClick(v: View) {
        fillConfigFields()
        showView(configView)
    }

    /**
     * Rejects the input when a bottom value is above its top, or when humidity top exceeds 100;
     * equal bounds pass. For example, bottomTemp 30 with topTemp 20 returns false. Accepted values
     * go to the chart and, in report mode, to preferences. Range keys are prefixed with deviceName
     * (the text "null" when it is null), while the interval uses one shared key.
     */
    private fun applyConfig(): Boolean {
		val bottomTemp = parseInput(rangeBottomTempInput)
		val topTemp = parseInput(rangeTopTempInput)
		val bottomHum = parseInput(rangeBottomHumInput)
		val topHum = parseInput(rangeTopHumInput)
		val interval = getIntervalHours(intervalSpinner)
		val bottomPress = parseInput(rangeBottomPressInput)
		val topPress = parseInput(rangeTopPressInput)
		if (bottomTemp > topTemp) {
            return false
        }
        if (bottomHum > topHum) {
            return false
        }
        if (bottomPress > topPress) {
            return false
        }
        if (topHum > 100) {
            return false
        }
        lineChartView!!.setConfig(
			bottomTemp,
			topTemp, bottomHum, topHum, interval, bottomPress, topPress
		)
        if (isReport) {
			val sp = getSharedPreferences("graph", MODE_PRIVATE)
			val ed = sp.edit()
			ed.putInt("$deviceName" + "_bottomTemp", bottomTemp)
			ed.putInt("$deviceName" + "_topTemp", topTemp)
            ed.putInt("$deviceName" + "_bottomHum", bottomHum)
            ed.putInt("$deviceName" + "_topHum", topHum)
            ed.putInt("$deviceName" + "_bottomPress", bottomPress)
            ed.putInt("$deviceName" + "_topPress", topPress)
			ed.putInt("interval", interval)
			ed.apply()
        }
        return true
    }

    /**
     * An empty device list shows a toast and stops. Otherwise it opens the range dialog with the
     * deviceName extra, deviceId and the track id or 0; the selection then leads to openReport.
     */
    private fun createReport() {
		if (deviceList!!.size == 0) {
			Toast.makeText(this, getString(StringIds.no_data_to_create_report), Toast.LENGTH_SHORT)
				.show()
			return
		}
		ReportDateRangeDialog.newInstance(
			object : ReportDateRangeDialog.OnRangeSelectedListener {
				override fun onRangeSelected(name: String, from: Int, to: Int) {
					openReport(name, from, to)
				}
			}, getString(StringIds.create_the_report), getString(StringIds.cancel), getString(StringIds.create),
			intent.getStringExtra("deviceName"), deviceId, if (track == null) 0 else track!!.id
		)
			.show(supportFragmentManager, "Dialog")
    }

	//JEST TO DO RAPORTU
    private fun openReport(name: String, from: Int, to: Int) {
        // Starts ReportActivity with the dialog's name and range. track is encoded as nullable
        // JSON, so a null track is still sent.
        val intent = Intent(this, ReportActivity::class.java)
        intent.putExtra("reportName", name)
        intent.putExtra("deviceId", deviceId)
        intent.putExtra("track", Json.encodeToString(FileReport.Companion.serializer().nullable, track))
        intent.putExtra("startTimestamp", from)
        intent.putExtra("endTimestamp", to)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left)
    }

    /**
     * Alpha is reset to 0 before the view is made visible, so the fade always starts from
     * transparent.
     */
    private fun showView(view: View?) {
        view?.alpha = 0f
        view?.visibility = View.VISIBLE
		ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).start()
    }


    /**
     * The legend is closed first, then the config panel. Back leaves the screen only when both
     * have alpha 0, so a view still fading out counts as open.
     */
    override fun onBackPressed() {
        if (legendView!!.alpha == 0f) {
            if (configView!!.alpha == 0f) {
                super.onBackPressed()
            } else {
                hideView(configView)
            }
        } else {
            hideView(legendView)
        }
    }

    /**
     * Resets the chart after every configuration change delivered to this activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lineChartView?.reset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_graph)
        isReport = intent.getBooleanExtra("isReport", false)
        deviceName = intent.getStringExtra("deviceName")
        val trackJson = intent.getStringExtra("track")
        track = if (trackJson != null) Json.decodeFromString(FileReport.Companion.serializer().nullable, trackJson) else null
        deviceId = intent.getIntExtra("deviceId", -1)
		val viewType = intent.getIntExtra("viewType", 0)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }

        // Both branches load the same getAllReports list; report mode only adds the title.
        if (isReport) {
            deviceList = dataDBHelper.getAllReports()
            actionBar?.setDisplayShowTitleEnabled(true)
            title = getString(StringIds.data)
        } else {
			deviceList = dataDBHelper.getAllReports()
        }
        //auto usuwanie danych zależne od czasu co ile dni są one zbierane
		dataDBHelper.deleteOldRecords((System.currentTimeMillis() / 1000 - settingManager.clearIntervalDays * 24 * 60 * 60).toInt())
		rangeBottomTempInput =
			findViewById<EditText>(ViewIds.editTextRangeBottomTemp) // min temper
		rangeTopTempInput =
			findViewById<EditText>(ViewIds.editTextRangeTopTemp) // maks temper
		rangeBottomHumInput =
			findViewById<EditText>(ViewIds.editTextRangeBottomHum) // min wilgoć
		rangeTopHumInput =
			findViewById<EditText>(ViewIds.editTextRangeTopHum) // maks wilgoć
		rangeBottomPressInput =
			findViewById<EditText>(ViewIds.editTextRangeBottomPress) // min ciśnienie
		rangeTopPressInput =
			findViewById<EditText>(ViewIds.editTextRangeTopPress) // maks ciśnienie
		lineChartView =
			findViewById<LineChartView>(ViewIds.lineChartView) //rysuje wykres
		lineChartView?.showPoints = true
		legendView =
			findViewById<RelativeLayout>(ViewIds.legendView) //obszar legendy
		// Overlays start at alpha 0 and GONE, which onBackPressed treats as closed.
		legendView?.alpha = 0f
        legendView?.visibility = View.GONE
		// Tapping the overlay background closes it.
		legendView?.setOnClickListener(View.OnClickListener { v: View -> onLegendViewClick(v) })

        legendContent = findViewById<LinearLayout>(ViewIds.linearLegendContent)
        configView =
			findViewById<RelativeLayout>(ViewIds.configView) //wygląd menu ustawień wykresu
		configView?.alpha = 0f
        configView?.visibility = View.GONE
		configView?.setOnClickListener(View.OnClickListener { v: View -> onConfigViewClick(v) })
		intervalSpinner =
			findViewById<Spinner>(ViewIds.spinnerInterval) //interwał

		val intervalArrayAdapter = ArrayAdapter(
			this, R.layout.item_device, resources.getStringArray(
				R.array.chart_interval
			)
		)
		intervalSpinner?.setAdapter(intervalArrayAdapter)
		//TO JEEST Z DEVICE TO WIDOCZNY TABELA SPINNER POD TERMPERTURA I WILGOTNOŚĆ
		val typeSpinner =
			findViewById<Spinner>(ViewIds.spinnerTypes)
		val typeArrayAdapter = ArrayAdapter(
			this, R.layout.item_device,
			resources.getStringArray(
				R.array.chart_types_ble
			)
		)
		typeSpinner.setAdapter(typeArrayAdapter)
		// Positions 0 to 2 rebuild the legend with that view type and switch the chart's draw
		// type. Any other position does nothing.
		typeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                i: Int,
                l: Long
            ) {
                when (i) {
                    0 -> {
                        refreshChart(deviceList, 0)
                        lineChartView?.setDrawType(0)
                    }

                    1 -> {
                        refreshChart(deviceList, 1)
                        lineChartView?.setDrawType(1)
                    }

                    2 -> {
                        refreshChart(deviceList, 2)
                        lineChartView?.setDrawType(2)
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })

        //spinner typów ukryty, gdy żadne urządzenie nie jest rodzaju 1 ani 3
        var len = 0
		// Counts by deviceType, whereas the legend filter uses inputType.
		for (device: DeviceReport in deviceList.orEmpty()) {
            if (device.deviceType == 1 || device.deviceType == 3) {
                len++
            }
        }
        if (len == 0) {
            typeSpinner.visibility = View.GONE
        }
        val graphHideLegendButton =
			findViewById<Button>(ViewIds.buttonHideLegend) //przycisk ukrywania legendy
		graphHideLegendButton.setOnClickListener(View.OnClickListener { v: View? ->
			onHideLegendClick(
				v!!
			)
		})
		val hideConfigButton =
			findViewById<Button>(ViewIds.buttonHideConfig) //button ukrywania conffigu
		hideConfigButton.setOnClickListener(View.OnClickListener { v: View? ->
			onHideConfigClick(
				v!!
			)
		})
		val setConfigButton =
			findViewById<Button>(ViewIds.buttonSetConfig) // button zapisania config
		setConfigButton.setOnClickListener(View.OnClickListener { v: View? ->
			onSetConfigClick(
				v!!
			)
		})
		val showLegendButton =
			findViewById<Button>(ViewIds.buttonLegend)  // button pokazująca legendę
		showLegendButton.setOnClickListener(View.OnClickListener { v: View ->
			onLegendButtonClick(
				v
			)
		})
		val resetButton =
			findViewById<Button>(ViewIds.buttonGraphReset) // button przycisk resetowania wykresu do najswieższych danych
		resetButton.setOnClickListener(View.OnClickListener { v: View? ->
			onResetClick(
				v!!
			)
		})
		val confButton =
			findViewById<Button>(ViewIds.buttonGraphConf) // button przycisk otwierania ustawien ustawienia wykresu
		confButton.setOnClickListener(View.OnClickListener { v: View? ->
			onGraphConfClick(
				v!!
			)
		})


        // The legend build is posted, so it runs after onCreate returns. The viewType extra
        // defaults to 0 and also selects the spinner entry.
        refreshChart(deviceList, viewType)
		lineChartView?.setDrawType(viewType)
		typeSpinner.setSelection(viewType)
		// Saved ranges are applied only if this deviceName's bottomTemp key exists. The shared
		// interval key is restored separately, even without ranges.
		if (isReport) {
			val sharedPreferences = getSharedPreferences("graph", MODE_PRIVATE)
			if (sharedPreferences.contains("$deviceName" + "_bottomTemp")) {
				lineChartView?.setConfig(
					sharedPreferences.getInt("$deviceName" + "_bottomTemp", 0),
					sharedPreferences.getInt("$deviceName" + "_topTemp", 0),
					sharedPreferences.getInt("$deviceName" + "_bottomHum", 0),
					sharedPreferences.getInt("$deviceName" + "_topHum", 0),
					sharedPreferences.getInt("interval", 0),
					sharedPreferences.getInt("$deviceName" + "_bottomPress", 0),
					sharedPreferences.getInt("$deviceName" + "_topPress", 0)
				)
			}
			if (sharedPreferences.contains("interval")) {
				lineChartView?.setInterval(sharedPreferences.getInt("interval", 0))
			}
		}
        // Started last, so the chart already has its config and draw type when the data arrives.
        loadDataAsync()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { //MENU W WYKRESIE
        // Outside report mode no menu is inflated, so the create item never appears.
        if (!isReport) {
            return true
        }
        menuInflater.inflate(R.menu.menu_graph, menu)
        return true
    }

    /**
     * Home finishes with the slide animation. The create item opens the dialog and then returns
     * the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.nav_create_graph) {
            createReport()
        } else if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
