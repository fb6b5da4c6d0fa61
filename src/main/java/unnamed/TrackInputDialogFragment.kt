/*
 * Shows a non-cancelable dialog that collects an address, a track and a courier, plus a date and
 * time when dateTimeMode is 1, then hands them to a callback. create() fills the fields, and
 * onCreateDialog reads them to pick one of two layouts, wire the pickers, length filters and error
 * clearing, load suggestion lists and prefill address and courier from the "data" preferences.
 * onStart then takes over the positive button: it validates every field, saves address and courier
 * back under the same keys, calls onTrackSelected and dismisses. onResume and onCreateDialog both
 * refresh the GPS warning.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import pl.draterel.store_logger.R
import pl.draterel.store_logger.view.SpinnerSearchEditText
import java.util.Calendar
import java.util.Date

class TrackInputDialogFragment : DialogFragmentBase() {

    private var message: String? = null
    /**
     * Kept as a field so onResume can show or hide the GPS warning again after the user returns
     * from location settings; it stays null until onCreateDialog runs.
     */
    private var gpsInfoView: View? = null

    // 1 == date / time chosen by the user, otherwise the current date / time is used
    private var dateTimeMode = 0

    /**
     * Suggestion sources for the three fields; null is treated as an empty list when the spinners
     * are filled.
     */
    private var carNames: List<SpinnerItem>? = null
    private var routeNames: List<SpinnerItem>? = null
    private var courierNames: List<SpinnerItem>? = null
    private var suggestionsEnabled = false

    /**
     * Receives address, track, courier and the resolved date in that order; the default does
     * nothing.
     */
    private var onTrackSelected: (String, String, String, Date) -> Unit = { _, _, _, _ -> }

    /**
     * Filled by the pickers; selectedYear == 0 means no date was picked, which onStart checks in
     * manual mode, and selectedMonth is zero-based as the DatePicker delivers it.
     */
    private var selectedYear = 0
    private var selectedMonth = 0
    private var selectedDay = 0
    private var selectedHour = 0
    private var selectedMinute = 0
    /**
     * Assigned in onCreateDialog and read by the positive-button handler set up in onStart.
     */
    private lateinit var dialogView : View

    @Suppress("DEPRECATION")
    override fun onResume() {
        super.onResume()
        // Recheck GPS when the fragment returns to the foreground, for example after leaving the
        // settings screen opened by the GPS button.
        updateGpsInfoVisibility()
    }

    @SuppressLint("SetTextI18n")
    @Suppress("DEPRECATION")
    override fun onStart() {
        super.onStart()

        val context: Context? = activity
        val sharedPreferences = context?.getSharedPreferences("data", Context.MODE_PRIVATE)
        // AlertDialog buttons only exist once the dialog is shown, which super.onStart has done,
        // so the button can't be fetched in onCreateDialog.
        val alertDialog = dialog as AlertDialog
        val positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE)

        // Replacing the button's listener drops AlertDialog's automatic dismiss, so the dialog
        // stays open on invalid input and closes only through the dismiss call below.
        positiveButton.setOnClickListener { view ->
            val editTextAddress = dialogView.findViewById<EditText>(R.id.editTextAddress)
            val editTextTrack = dialogView.findViewById<EditText>(R.id.editTextTrack)
            val editTextCourier = dialogView.findViewById<EditText>(R.id.editTextCourier)
            val address = EditTextUtils.getText(editTextAddress)
            val track = EditTextUtils.getText(editTextTrack)
            val courier = EditTextUtils.getText(editTextCourier)
            // In manual mode with no date picked, this yields a date in year 0, which never passes
            // the future check, so only the empty-date toast fires.
            val date = getDate()
            var hasErrors = false

            // Each check runs without returning early, so every failing field is marked in one
            // pass.
            if (address.isEmpty()) {
                EditTextUtils.findInputLayout(editTextAddress)?.error = getString(R.string.alert_empty_field)
                hasErrors = true
            }

            if (track.isEmpty()) {
                EditTextUtils.findInputLayout(editTextTrack)?.error = getString(R.string.alert_empty_field)
                hasErrors = true
            }

            if (courier.isEmpty()) {
                EditTextUtils.findInputLayout(editTextCourier)?.error = getString(R.string.alert_empty_field)
                hasErrors = true
            }

            if (dateTimeMode == 1 && selectedYear == 0) {
                Toast.makeText(activity, getString(R.string.alert_empty_field), Toast.LENGTH_SHORT).show()
                hasErrors = true
            }

            // getDate subtracts a minute, so picking the current minute passes; picking a time ten
            // minutes ahead on today's date is rejected here.
            if (date > Date()) {
                Toast.makeText(activity, getString(R.string.alert_date_is_after), Toast.LENGTH_SHORT).show()
                hasErrors = true
            }

            if (hasErrors) return@setOnClickListener

            // The address is stored under "car", the key onCreateDialog reads to prefill the field
            // next time.
            if (sharedPreferences != null) {
                val editor = sharedPreferences.edit()
                editor.putString("car", address)
                editor.putString("courier", courier)
                editor.apply()
            }

            onTrackSelected(address, track, courier, date)
            alertDialog.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
        // With suggestions off the plain layout is used; both layouts are looked up below with the
        // same ids.
        dialogView =
            if (suggestionsEnabled) View.inflate(activity, R.layout.dialog_track_input, null)
            else View.inflate(activity, R.layout.dialog_track_input_manually, null)

        dialogView.findViewById<View>(R.id.imageButtonGPS2).setOnClickListener {
            activity?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        val linearDate = dialogView.findViewById<View>(R.id.linearDate)
        // The date and time row only shows in manual mode.
        linearDate.visibility = if (dateTimeMode == 1) View.VISIBLE else View.GONE

        val editTextDate = dialogView.findViewById<EditText>(R.id.editTextDate)
        val editTextTime = dialogView.findViewById<EditText>(R.id.editTextTime)

        dialogView.findViewById<Button>(R.id.buttonChooseDate)?.setOnClickListener {
            val context = activity

            if (context != null) {
                // The picker window runs from two days before now (2 × 86,400,000 ms) up to now.
                showDatePicker(
                    context,
                    Date().time - 2 * AlarmManager.INTERVAL_DAY,
                    Date().time
                ) { year, month, day ->
                    selectedYear = year
                    selectedMonth = month
                    selectedDay = day
                    // The picker month is zero-based, so a value of 2 is shown as 03.
                    editTextDate.setText(String.format("%04d/%02d/%02d", year, month + 1, day))
                }
            }
        }

        dialogView.findViewById<Button>(R.id.buttonChooseTime)?.setOnClickListener {
            val context = activity

            if (context != null) {
                // The time picker has no limit, so a future time on today's date is caught only by
                // the check in onStart.
                showTimePicker(context) { hourOfDay, minute ->
                    selectedHour = hourOfDay
                    selectedMinute = minute
                    editTextTime.setText(String.format("%02d:%02d", hourOfDay, minute))
                }
            }
        }

        val editTextAddress = dialogView.findViewById<EditText>(R.id.editTextAddress)
        val editTextTrack = dialogView.findViewById<EditText>(R.id.editTextTrack)
        val editTextCourier = dialogView.findViewById<EditText>(R.id.editTextCourier)

        EditTextUtils.findInputLayout(editTextAddress)?.isCounterEnabled = false
        EditTextUtils.findInputLayout(editTextTrack)?.isCounterEnabled = false
        EditTextUtils.findInputLayout(editTextCourier)?.isCounterEnabled = false

        // Each field is capped at 31 characters.
        editTextAddress.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(31))
        editTextTrack.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(31))
        editTextCourier.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(31))

        // One watcher is shared by all three fields, so typing in any of them clears the errors on
        // all three.
        val listener = object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                EditTextUtils.findInputLayout(editTextAddress)?.error = null
                EditTextUtils.findInputLayout(editTextTrack)?.error = null
                EditTextUtils.findInputLayout(editTextCourier)?.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        }

        editTextAddress.addTextChangedListener(listener)
        editTextTrack.addTextChangedListener(listener)
        editTextCourier.addTextChangedListener(listener)

        // Each list gets a blank first item with id 0; the safe casts skip fields that aren't
        // SpinnerSearchEditText.
        if (suggestionsEnabled) {
            val spinnerEditAddress = (editTextAddress as? SpinnerSearchEditText)
            spinnerEditAddress?.setDataItems(listOf(SpinnerItem(0, SpinnerItemType.CAR_NAME, "", "")) + (carNames ?: listOf()))

            val spinnerEditTrack = (editTextTrack as? SpinnerSearchEditText)
            spinnerEditTrack?.setDataItems(listOf(SpinnerItem(0, SpinnerItemType.ROUTE_NAME, "", "")) + (routeNames ?: listOf()))

            val spinnerEditCourier = (editTextCourier as? SpinnerSearchEditText)
            spinnerEditCourier?.setDataItems(listOf(SpinnerItem(0, SpinnerItemType.COURIER_NAME, "", "")) + (courierNames ?: listOf()))
        }

        gpsInfoView = dialogView.findViewById(R.id.viewGPSInfo)

        val context: Context? = activity
        val sharedPreferences = context?.getSharedPreferences("data", Context.MODE_PRIVATE)
        // The last values saved by a successful submit are used to prefill; the track is not
        // restored.
        val carValue = sharedPreferences?.getString("car", "")
        val courierValue = sharedPreferences?.getString("courier", "")

        editTextAddress.setText(carValue)
        editTextCourier.setText(courierValue)

        updateGpsInfoVisibility()

        builder.setView(dialogView)
        // An empty handler only creates the button; its real behavior is attached in onStart.
        builder.setPositiveButton(getString(R.string.start)) { _, _ -> }
        return builder.create()
    }

    /**
     * The warning is visible only while GPS is off.
     */
    private fun updateGpsInfoVisibility() {
        if (!AppUtils.isGpsEnabled(activity)) {
            gpsInfoView?.visibility = View.VISIBLE
        } else {
            gpsInfoView?.visibility = View.GONE
        }
    }

    /**
     * Opens a 24-hour picker starting at the current time and passes the chosen hour and minute to
     * listener.
     */
    private fun showTimePicker(context: Context, listener: (Int, Int) -> Unit) {
        val c = Calendar.getInstance()
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]
        val timePickerDialog = TimePickerDialog(
            context,
            { _, hourOfDay, minute -> listener(hourOfDay, minute) },
            hour,
            minute,
            true
        )
        timePickerDialog.show()
    }

    /**
     * minDate and maxDate are epoch milliseconds; the picker opens on today and reports a
     * zero-based month.
     */
    private fun showDatePicker(context: Context, minDate: Long, maxDate: Long, listener: (Int, Int, Int) -> Unit) {
        // Get current date.
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // Show date picker limited to the given range.
        val datePickerDialog = DatePickerDialog(
            context,
            { _, year, monthOfYear, dayOfMonth -> listener(year, monthOfYear, dayOfMonth) },
            year,
            month,
            day
        )

        datePickerDialog.datePicker.minDate = minDate
        datePickerDialog.datePicker.maxDate = maxDate
        datePickerDialog.show()
    }

    /**
     * In manual mode this builds the picked date with seconds set to 0 and then moves it back one
     * minute, so 14:30 becomes 14:29:00. If no time was picked, hour and minute are 0 and the
     * result is 23:59 on the previous day. Otherwise it returns the current time.
     */
    private fun getDate(): Date {
        if (dateTimeMode == 1) {
            val calendar = Calendar.getInstance()
            calendar[selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute] = 0
            calendar.add(Calendar.MINUTE, -1)
            return calendar.time
        } else {
            return Calendar.getInstance().time
        }
    }

    /**
     * The fields must be set before the dialog is shown, because onCreateDialog reads them when it
     * builds the layout.
     */
    companion object {

        @Suppress("DEPRECATION")
        fun create(
            dateTimeMode: Int,
            carNames: List<SpinnerItem>?,
            routeNames: List<SpinnerItem>?,
            courierNames: List<SpinnerItem>?,
            suggestionsEnabled: Boolean,
            onSelect: (String, String, String, Date) -> Unit
        ): TrackInputDialogFragment {
            val dialogFragment = TrackInputDialogFragment()

            dialogFragment.dateTimeMode = dateTimeMode
            dialogFragment.carNames = carNames
            dialogFragment.routeNames = routeNames
            dialogFragment.courierNames = courierNames
            dialogFragment.suggestionsEnabled = suggestionsEnabled
            dialogFragment.onTrackSelected = onSelect
            return dialogFragment
        }
    }

}
