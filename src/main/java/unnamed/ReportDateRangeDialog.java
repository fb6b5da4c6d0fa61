/*
 * Shows a dialog in which the user picks a report period for one device in four ordered steps:
 * from date, from time, to date, to time. onCreateDialog loads the first and last data timestamps
 * as bounds, shows them, and wires each button to a picker. Each picker's callback validates the
 * choice, stores it in the selected fields and unlocks the next step. Choosing an earlier step
 * clears the later selections and locks their controls again. The report button hands the
 * minute-truncated range to the listener and closes the dialog only once a to time has been
 * accepted.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;

/**
 * The class displays report range dialog using parameters passed in newInstance method.
 */
public class ReportDateRangeDialog extends DialogFragmentBase {
	
	/**
	 * Receives the device name and the chosen range as Unix seconds, each truncated to a whole
	 * minute.
	 */
	public interface OnRangeSelectedListener {
		public void onRangeSelected(String deviceName, int from, int to);
	}
	/**
	 * Bounds of the stored data in Unix seconds, set in onCreateDialog from queryEdgeTimestamp or
	 * the current time; the pickers multiply them by 1000L to get milliseconds.
	 */
	public int fromTimestamp, toTimestamp;
	public DataRepository reportStore;
	public OnRangeSelectedListener listener;
	public SensorDatabase reportDataSource;
	/**
	 * Hold the most recently created pickers so that onConfigurationChanged can dismiss whichever
	 * is open.
	 */
	public TimePickerDialog timePickerDialog;
	public DatePickerDialog datePickerDialog;
	public int trackId;
	public String deviceName, title, negativeButtonText, positiveButtonText;
	public int deviceId;

	/**
	 * Picks for the start of the range. Months are 0-based as DatePicker reports them, and a
	 * timestamp of 0 means the time step has not been accepted.
	 */
	public int selectedFromTimestamp, selectedFromYear, selectedFromMonth, selectedFromDay;
	/**
	 * The same for the end; a non-zero selectedToTimestamp is the condition both report actions
	 * check.
	 */
	public int selectedToTimestamp, selectedToYear, selectedToMonth, selectedToDay;
	
	/**
	 * Create new dialog instance
	 * 
	 * @param onRangeSelectedListener listener that handle range selection
	 * @param title title of dialog
	 * @param negativeButtonText negative button text (null to hide)
	 * @param positiveButtonText positive button text
	 * @param deviceName device name passed to the data source and the listener
	 * @param deviceId device id used when querying the report range
	 * @param trackId track identifier
	 * 
	 * @return dialog instance
	 */
	public static ReportDateRangeDialog newInstance(OnRangeSelectedListener onRangeSelectedListener,
									   String title, String negativeButtonText, String positiveButtonText,
									   String deviceName, int deviceId, int trackId) {
		// Values go into fields rather than fragment arguments, so they exist only on this
		// instance; a fragment the framework recreates through the no-argument constructor has
		// them all null or 0.
		final ReportDateRangeDialog fragment = new ReportDateRangeDialog();
		fragment.listener = onRangeSelectedListener;
		fragment.title = title;
		fragment.negativeButtonText = negativeButtonText;
		fragment.positiveButtonText = positiveButtonText;
		fragment.deviceName = deviceName;
		fragment.deviceId = deviceId;
		fragment.trackId = trackId;
		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog alertDialog = (AlertDialog) getDialog();
		if (alertDialog != null) {
			// Replacing the shown button's click listener means AlertDialog no longer dismisses on
			// every click, and clicks reach onReportClick instead of the listener set in
			// onCreateDialog. This lets the dialog stay open while the range is incomplete.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onReportClick(alertDialog, v));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after newInstance has assigned listener, so AppUtils.closeWithoutListener receives
		// the listener given there.
		AppUtils.closeWithoutListener(this, listener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		//noinspection UnnecessaryLocalVariable
		final String dialogTitle = this.title;
		final String negativeButtonText = this.negativeButtonText;
		// A null text leaves out the negative button; its empty listener relies on AlertDialog's
		// default dismissal after a click.
		if (negativeButtonText != null) {
			builder.setNegativeButton(negativeButtonText, (dialog, which) -> {});
		}
		builder.setTitle(dialogTitle);
		final View inputView = View.inflate(builder.getContext(), R.layout.dialog_create_report, null);
		final TextView textView = inputView.findViewById(ViewIds.textViewDateRange);
		final EditText editTextReportFrom = inputView.findViewById(ViewIds.editTextReportFrom);
		final EditText editTextReportFromHour = inputView.findViewById(ViewIds.editTextReportFromHour);
		final EditText editTextReportTo = inputView.findViewById(ViewIds.editTextReportTo);
		final EditText editTextReportToHour = inputView.findViewById(ViewIds.editTextReportToHour);
		final Button buttonReportFrom = inputView.findViewById(ViewIds.buttonReportFrom);
		final Button buttonReportFromHour = inputView.findViewById(ViewIds.buttonReportFromHour);
		final Button buttonReportTo = inputView.findViewById(ViewIds.buttonReportTo);
		final Button buttonReportToHour = inputView.findViewById(ViewIds.buttonReportToHour);
		// Only the from-date controls start enabled; each later step is unlocked by the previous
		// picker's callback.
		editTextReportFromHour.setEnabled(false);
		buttonReportFromHour.setEnabled(false);
		editTextReportTo.setEnabled(false);
		buttonReportTo.setEnabled(false);
		editTextReportToHour.setEnabled(false);
		buttonReportToHour.setEnabled(false);
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

		// The flag selects the first data timestamp (false) or the last one (true).
		this.fromTimestamp = queryEdgeTimestamp(reportDataSource, false);
		this.toTimestamp = queryEdgeTimestamp(reportDataSource, true);
		// 0 means nothing was found, so with no data both bounds sit at about the current second.
		if (this.fromTimestamp == 0) {
			this.fromTimestamp = (int) (System.currentTimeMillis() / 1000L);
		}
		if (this.toTimestamp == 0) {
			this.toTimestamp = (int) (System.currentTimeMillis() / 1000L);
		}
		// Display report range
		textView.setText(getString(
				StringIds.data_range,
				simpleDateFormat.format(new Date(this.fromTimestamp * 1000L)),
				simpleDateFormat.format(new Date(this.toTimestamp * 1000L))));

		buttonReportFrom.setOnClickListener(view -> showFromDatePicker(
				builder,
				editTextReportFromHour,
				editTextReportTo,
				editTextReportToHour,
				editTextReportFrom,
				buttonReportFromHour,
				buttonReportTo,
				buttonReportToHour,
				view));
		buttonReportFromHour.setOnClickListener(view -> showFromTimePicker(
				builder,
				simpleDateFormat,
				editTextReportTo,
				editTextReportToHour,
				editTextReportFromHour,
				buttonReportTo,
				buttonReportToHour,
				view));
		buttonReportTo.setOnClickListener(view -> showToDatePicker(
				builder,
				editTextReportToHour,
				editTextReportTo,
				buttonReportToHour,
				view));
		buttonReportToHour.setOnClickListener(view -> showToTimePicker(
				builder,
				simpleDateFormat,
				editTextReportToHour,
				view));
		builder.setView(inputView);
		builder.setPositiveButton(this.positiveButtonText, (dialog, which) -> onPositiveClick(dialog, which));
		return builder.create();
	}


	// Tries up to nine indexes and returns the first or last timestamp found, or 0
	public final int queryEdgeTimestamp(SensorDatabase dataSource, boolean last) {
		// Any exception on a try, including a NullPointerException from a null data source, is
		// swallowed and the next index is tried.
		if (last) {
			//noinspection ConstantConditions
			for (int i = 0; i < 9; i++) {
				try {
					//noinspection ConstantConditions
					return dataSource.getLastTimestamp(
							this.deviceName,
							this.deviceId,
							i);
				} catch (Exception ignored) {
				}
			}
		} else {
			//noinspection ConstantConditions
			for (int i = 0; i < 9; i++) {
				try {
					//noinspection ConstantConditions
					return dataSource.getFirstTimestamp(
							this.deviceName,
							this.deviceId,
							i);
				} catch (Exception ignored) {
				}
			}
		}
		// Reached only when all nine calls threw; onCreateDialog then replaces the 0 with the
		// current time.
		return 0;
	}


	public final void showFromDatePicker(final AlertDialog.Builder builder,
									final EditText editTextReportFromHour,
									final EditText editTextReportTo,
									final EditText editTextReportToHour,
									final EditText editTextReportFrom,
									final Button buttonReportFromHour,
									final Button buttonReportTo,
									final Button buttonReportToHour,
									View view) {
		final Calendar calendar = Calendar.getInstance();
		// Opens on the first data day, and the min and max limit the choice to days between the
		// two data bounds.
		calendar.setTime(new Date(this.fromTimestamp * 1000L));
		this.datePickerDialog = new DatePickerDialog(builder.getContext(), (view1, year, month, day) -> onFromDateSet(
				editTextReportFromHour,
				editTextReportTo,
				editTextReportToHour,
				editTextReportFrom,
				buttonReportFromHour,
				buttonReportTo,
				buttonReportToHour,
				view1,
				year,
				month,
				day),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		//noinspection ConstantConditions
		this.datePickerDialog.getDatePicker().setMinDate(this.fromTimestamp * 1000L);
		//noinspection ConstantConditions
		this.datePickerDialog.getDatePicker().setMaxDate(this.toTimestamp * 1000L);
		this.datePickerDialog.setTitle("");
		this.datePickerDialog.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Dismisses any open picker; selections already stored in fields are kept.
		if (this.timePickerDialog != null) {
			this.timePickerDialog.dismiss();
		}
		if (this.datePickerDialog != null) {
			this.datePickerDialog.dismiss();
		}
	}
	
	public final void onFromDateSet(final EditText editTextReportFromHour,
							   final EditText editTextReportTo,
							   final EditText editTextReportToHour,
							   final EditText editTextReportFrom,
							   final Button buttonReportFromHour,
							   final Button buttonReportTo,
							   final Button buttonReportToHour,
							   DatePicker view,
							   int year, int month, int day) {
		this.selectedFromYear = year;
		this.selectedFromMonth = month;
		this.selectedFromDay = day;
		// A new from date invalidates both times, so they and all to controls are reset, leaving
		// the from time as the next step.
		this.selectedFromTimestamp = 0;
		this.selectedToTimestamp = 0;
		editTextReportFromHour.setText("");
		editTextReportTo.setText("");
		editTextReportToHour.setText("");
		// Month is 0-based from DatePicker, so a picked month of 0 is shown as 01.
		editTextReportFrom.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", this.selectedFromYear, this.selectedFromMonth + 1, this.selectedFromDay));
		editTextReportFromHour.setEnabled(true);
		buttonReportFromHour.setEnabled(true);
		editTextReportTo.setEnabled(false);
		buttonReportTo.setEnabled(false);
		editTextReportToHour.setEnabled(false);
		buttonReportToHour.setEnabled(false);
	}


	public final void showFromTimePicker(final AlertDialog.Builder builder,
									final SimpleDateFormat simpleDateFormat,
									final EditText editTextReportTo,
									final EditText editTextReportToHour,
									final EditText editTextReportFromHour,
									final Button buttonReportTo,
									final Button buttonReportToHour,
									View view) {
		final Calendar calendar = Calendar.getInstance();
		// Opens at the local hour and minute of the first data timestamp, in 24-hour mode.
		calendar.setTimeInMillis(this.fromTimestamp * 1000L);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		this.timePickerDialog = new TimePickerDialog(
				builder.getContext(),
				(view1, hourOfDay, minute1) -> onFromTimeSet(
						simpleDateFormat,
						editTextReportTo,
						editTextReportToHour,
						editTextReportFromHour,
						buttonReportTo,
						buttonReportToHour,
						view1,
						hourOfDay,
						minute1),
				hour, minute, true);
		this.timePickerDialog.setTitle("");
		this.timePickerDialog.show();
	}

	public final void onFromTimeSet(final SimpleDateFormat simpleDateFormat,
							   final EditText editTextReportTo,
							   final EditText editTextReportToHour,
							   final EditText editTextReportFromHour,
							   final Button buttonReportTo,
							   final Button buttonReportToHour,
							   TimePicker view,
							   int hourOfDay, int minute) {
		final Calendar calendar = Calendar.getInstance();
		// Needs onFromDateSet to have run first. calendar.set leaves the current clock's seconds
		// and milliseconds in place, so the value can sit up to 59 seconds past the picked minute.
		calendar.set(this.selectedFromYear, this.selectedFromMonth, this.selectedFromDay, hourOfDay, minute);
		this.selectedFromTimestamp = (int) (calendar.getTime().getTime() / 1000L);
		// Compares whole minutes. A pick of 3750 against fromTimestamp 3725 gives 3720 on both
		// sides and passes, while 3710 gives 3660 and is rejected.
		if (this.selectedFromTimestamp / 60 * 60 < this.fromTimestamp / 60 * 60) {
			this.selectedFromTimestamp = 0;
			this.selectedToTimestamp = 0;
			editTextReportTo.setEnabled(false);
			buttonReportTo.setEnabled(false);
			editTextReportToHour.setEnabled(false);
			buttonReportToHour.setEnabled(false);
			Toast.makeText(getActivity(), getString(StringIds.date_should_be_after, simpleDateFormat.format(new Date(this.fromTimestamp * 1000L))), Toast.LENGTH_SHORT).show();
			return;
		}
		// A from time after the last data minute is rejected, and the to fields are locked.
		if (this.selectedFromTimestamp / 60 * 60 > this.toTimestamp / 60 * 60) {
			this.selectedFromTimestamp = 0;
			this.selectedToTimestamp = 0;
			editTextReportTo.setEnabled(false);
			buttonReportTo.setEnabled(false);
			editTextReportToHour.setEnabled(false);
			buttonReportToHour.setEnabled(false);
			Toast.makeText(getActivity(), getString(StringIds.date_should_be_before, simpleDateFormat.format(new Date(this.toTimestamp * 1000L))), Toast.LENGTH_SHORT).show();
			return;
		}
		// On acceptance, any earlier to pick is cleared because it may fall before the new start,
		// and only the to-date step is unlocked.
		this.selectedToTimestamp = 0;
		editTextReportTo.setText("");
		editTextReportToHour.setText("");
		editTextReportFromHour.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
		editTextReportTo.setEnabled(true);
		buttonReportTo.setEnabled(true);
		editTextReportToHour.setEnabled(false);
		buttonReportToHour.setEnabled(false);
	}

	public final void showToDatePicker(final AlertDialog.Builder builder,
								  final EditText editTextReportToHour,
								  final EditText editTextReportTo,
								  final Button buttonReportToHour,
								  View view) {
		// Unlike the from picker, this one opens on today, but its min and max clamp it to the
		// span from the accepted from time to the last data point.
		final Calendar calendar = Calendar.getInstance();
		this.datePickerDialog = new DatePickerDialog(
				builder.getContext(),
				(view1, year, month, day) -> onToDateSet(
						editTextReportToHour,
						editTextReportTo,
						view1,
						year,
						month,
						day),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		final long minDate = this.selectedFromTimestamp * 1000L;
		final long maxDate = this.toTimestamp * 1000L;
		//noinspection ConstantConditions
		this.datePickerDialog.getDatePicker().setMinDate(minDate);
		//noinspection ConstantConditions
		this.datePickerDialog.getDatePicker().setMaxDate(Math.max(maxDate, minDate));
		this.datePickerDialog.setTitle("");
		this.datePickerDialog.show();
		// The to-hour controls unlock as soon as this picker opens, before a date is chosen; until
		// then the selectedTo date fields hold 0 or an earlier pick.
		editTextReportToHour.setEnabled(true);
		buttonReportToHour.setEnabled(true);
	}

	public final void onToDateSet(final EditText editTextReportToHour,
							 final EditText editTextReportTo,
							 DatePicker view,
							 int year, int month, int day) {
		this.selectedToYear = year;
		this.selectedToMonth = month;
		this.selectedToDay = day;
		// A new to date clears any accepted to time, so reporting stays blocked until onToTimeSet
		// succeeds again.
		this.selectedToTimestamp = 0;
		editTextReportToHour.setText("");
		editTextReportTo.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", this.selectedToYear,
				this.selectedToMonth + 1, this.selectedToDay));
	}

	public final void showToTimePicker(final AlertDialog.Builder builder,
								  final SimpleDateFormat simpleDateFormat,
								  final EditText editTextReportToHour,
								  View view) {
		final Calendar calendar = Calendar.getInstance();
		// Opens at the local hour and minute of the last data timestamp.
		calendar.setTimeInMillis(this.toTimestamp * 1000L);
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		this.timePickerDialog = new TimePickerDialog(
				builder.getContext(), (view1, hourOfDay, minute1) -> onToTimeSet(
						simpleDateFormat,
						editTextReportToHour,
						view1,
						hourOfDay,
						minute1),
				hour, minute, true);
		this.timePickerDialog.setTitle("");
		this.timePickerDialog.show();
	}
	
	public final void onToTimeSet(final SimpleDateFormat simpleDateFormat,
							 final EditText editTextReportToHour,
							 TimePicker view,
							 int hourOfDay, int minute) {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(this.selectedToYear, this.selectedToMonth, this.selectedToDay, hourOfDay, minute);
		this.selectedToTimestamp = (int) (calendar.getTime().getTime() / 1000L);
		// The pick is truncated to its minute but toTimestamp is compared as it is. For example, a
		// pick of 3750 against 3725 gives 3720, which is not greater, so it passes.
		if (this.selectedToTimestamp / 60 * 60 > this.toTimestamp) {
			this.selectedToTimestamp = 0;
			Toast.makeText(getActivity(), getString(StringIds.date_should_be_before, simpleDateFormat.format(new Date(this.toTimestamp * 1000L))), Toast.LENGTH_SHORT).show();
			return;
		}
		// Rejects an end before the start, comparing raw seconds that include the clock seconds
		// kept by calendar.set.
		if (this.selectedToTimestamp < this.selectedFromTimestamp) {
			this.selectedToTimestamp = 0;
			Toast.makeText(getActivity(), getString(StringIds.date_should_be_after_from), Toast.LENGTH_SHORT).show();
			return;
		}
		editTextReportToHour.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));
	}
	
	public final void onPositiveClick(DialogInterface dialog, int which) {
		if (this.selectedToTimestamp == 0) {
			Toast.makeText(getActivity(), getString(StringIds.alert_fill_data), Toast.LENGTH_SHORT).show();
			return;
		}
		if (this.listener != null) {
			// Truncates each bound to its minute; for example, 1700000125 becomes 1700000100.
			this.listener.onRangeSelected(this.deviceName, this.selectedFromTimestamp / 60 * 60,
					this.selectedToTimestamp / 60 * 60);
		}
	}

	/**
	 * Applies the same checks as onPositiveClick and dismisses only after the listener has run; an
	 * incomplete range shows a toast and leaves the dialog open.
	 */
	public final void onReportClick(AlertDialog alertDialog, final View view) {
		if (this.selectedToTimestamp == 0) {
			Toast.makeText(getActivity(), getString(StringIds.alert_fill_data), Toast.LENGTH_SHORT).show();
			return;
		}
		if (this.listener != null) {
			this.listener.onRangeSelected(this.deviceName, this.selectedFromTimestamp / 60 * 60,
					this.selectedToTimestamp / 60 * 60);
		}
		alertDialog.dismiss();
	}
}
