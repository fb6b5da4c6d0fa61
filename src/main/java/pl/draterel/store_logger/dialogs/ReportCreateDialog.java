/*
 * Builds a non-cancelable dialog for choosing a report time range within the timestamps stored for
 * a report, then passes the chosen range to a CreateReportListener. The range is given in Unix
 * seconds, rounded down to the whole minute. onCreateDialog reads the first and last stored
 * timestamps through getTimestamp, then wires four picker buttons that unlock one another in
 * order: from-date, from-time, to-date, to-time. The pickers share state through the from/to date
 * fields and fromTimestamp/toTimestamp, and each earlier pick sets the later timestamps back to
 * zero. onStart replaces the positive button's handler so the dialog stays open until toTimestamp
 * is set, and onConfigurationChanged closes any open picker.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.DataDBHelper;

public class ReportCreateDialog extends DialogFragment {

	/**
	 * Date parts written by the date-picker callbacks; months are zero-based as in Calendar and
	 * are combined with a picked hour and minute later.
	 */
	private int fromYear, fromMonth, fromDay, toYear, toMonth, toDay;
	private CreateReportListener listener;
	private String title, reportName, deviceTypeName;
	public String negativeButtonText;
	public String positiveButtonText;
	private int deviceId;
    private int trackId;
	/**
	 * Unix seconds held as int; 0 means unset, or that nothing was found in the database.
	 */
	private int firstTimestamp, lastTimestamp, fromTimestamp, toTimestamp;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

	public ReportCreateDialog() {
	}

	public ReportCreateDialog(CreateReportListener listener, String title, String negativeButtonText, String positiveButtonText, String reportName, int deviceId, int trackId) {
		this.listener = listener;
		this.title = title;
		this.negativeButtonText = negativeButtonText;
		this.positiveButtonText = positiveButtonText;
		this.reportName = reportName;
		this.deviceId = deviceId;
        this.trackId = trackId;
	}

	public interface CreateReportListener {
		void onCreateReport(String name, int timestampFrom, int timestampTo);
	}

	/**
	 * Returns the earliest (last == false) or latest stored timestamp for the report, or 0 when
	 * none exists. Device types whose name contains "533" query indices 0 to 3; all others query
	 * index 0 only.
	 */
	private int getTimestamp(DataDBHelper dataDBHelper, boolean last) {
		if (deviceTypeName.contains("533")) {
			// Check indices 0-3 and keep the earliest (or latest) non-zero timestamp
			int best = 0;

			for (int i = 0; i < 4; i ++) {
				int tmp = 0;

				if (!last) {
					tmp = dataDBHelper.getFirstTimestamp(reportName, deviceId, 1, i);
				} else {
					tmp = dataDBHelper.getLastTimestamp(reportName, deviceId, 1, i);
				}

				// The first non-zero value seeds best so that zeros from empty indices never win a
				// minimum. For example, with last false and values 0, 1700, 1500, 0, best becomes
				// 1700 and then 1500.
				if (best == 0 && tmp != 0) {
						best = tmp;
				}

				if (best != 0 && tmp != 0) {
					// The direction of the comparison follows last: larger values win for the
					// latest timestamp, smaller ones for the earliest.
					if (last ? tmp > best : tmp < best) {
						best = tmp;
                    }

                }
			}

			return best;
		} else {
			if (last) {
				return dataDBHelper.getLastTimestamp(reportName, deviceId, 1, 0);
			} else {
				return dataDBHelper.getFirstTimestamp(reportName, deviceId, 1, 0);
			}
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, (dialog, which) -> {

            });
        }

        builder.setTitle(title);
        View view = View.inflate(builder.getContext(), R.layout.dialog_create_report, null);

        TextView textViewDateRange;
        EditText editTextFrom, editTextFromTime, editTextTo, editTextToTime;
        Button buttonFrom, buttonFromTime, buttonTo, buttonToTime;

        textViewDateRange = (TextView) view.findViewById(R.id.textViewDateRange);
        editTextFrom = (EditText) view.findViewById(R.id.editTextReportFrom);
        editTextFromTime = (EditText) view.findViewById(R.id.editTextReportFromHour);
        editTextTo = (EditText) view.findViewById(R.id.editTextReportTo);
        editTextToTime = (EditText) view.findViewById(R.id.editTextReportToHour);
        buttonFrom = (Button) view.findViewById(R.id.buttonReportFrom);
        buttonFromTime = (Button) view.findViewById(R.id.buttonReportFromHour);
        buttonTo = (Button) view.findViewById(R.id.buttonReportTo);
        buttonToTime = (Button) view.findViewById(R.id.buttonReportToHour);


		editTextFromTime.setEnabled(false);
		buttonFromTime.setEnabled(false);
		editTextTo.setEnabled(false);
		buttonTo.setEnabled(false);
		editTextToTime.setEnabled(false);
		buttonToTime.setEnabled(false);

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

		DataDBHelper dataDBHelper = new DataDBHelper(getActivity());
		// deviceTypeName must be loaded before getTimestamp runs, because getTimestamp branches on
		// it.
		deviceTypeName = dataDBHelper.getReport(reportName).deviceTypeName;

		firstTimestamp = getTimestamp(dataDBHelper, false);
		lastTimestamp = getTimestamp(dataDBHelper, true);

		// The helper is closed only after both queries have run.
		dataDBHelper.close();

		// With no stored data, both bounds fall back to the current time so the pickers still get
		// valid limits.
		if (firstTimestamp == 0) {
			firstTimestamp = (int) (System.currentTimeMillis() / 1000);
		}
		if (lastTimestamp == 0) {
			lastTimestamp = (int) (System.currentTimeMillis() / 1000);
		}

		// The 1000L multiplier widens to long; seconds near 1,700,000,000 times 1000 would
		// overflow int.
		textViewDateRange.setText(getString(R.string.data_range, sdf.format(new Date(firstTimestamp * 1000L)), sdf.format(new Date(lastTimestamp * 1000L))));

		// Opens a date picker at firstTimestamp. Picking a date clears both timestamps and every
		// later field, and enables only the from-time controls.
		buttonFrom.setOnClickListener(v -> {
			Calendar c = Calendar.getInstance();

			c.setTime(new Date(firstTimestamp * 1000L));

			datePickerDialog = new DatePickerDialog(builder.getContext(), (dpview, year, monthOfYear, dayOfMonth) -> {
			    fromTimestamp = 0;
			    toTimestamp = 0;
				fromYear = year;
				fromMonth = monthOfYear;
				fromDay = dayOfMonth;

				editTextFromTime.setText("");
				editTextTo.setText("");
				editTextToTime.setText("");
				// monthOfYear is zero-based, so January (0) is shown as "01".
				editTextFrom.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));

				editTextFromTime.setEnabled(true);
				buttonFromTime.setEnabled(true);
				editTextTo.setEnabled(false);
				buttonTo.setEnabled(false);
				editTextToTime.setEnabled(false);
				buttonToTime.setEnabled(false);
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            // The date bounds are applied only on API 21 and later; older devices show the picker
            // without limits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                datePickerDialog.getDatePicker().setMinDate((long) firstTimestamp * 1000);
                datePickerDialog.getDatePicker().setMaxDate((long) lastTimestamp * 1000);
                datePickerDialog.setTitle("");
                datePickerDialog.show();
            } else {
                datePickerDialog.setTitle("");
                datePickerDialog.show();
            }
		});

		buttonFromTime.setOnClickListener(view1 -> {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((long) firstTimestamp * 1000);

			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			timePickerDialog = new TimePickerDialog(builder.getContext(), new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					Calendar c = Calendar.getInstance();
					// Calendar.set with five fields keeps the seconds and milliseconds of the
					// current time, so fromTimestamp may carry extra seconds. Comparisons
					// therefore divide by 60 and multiply by 60 to work at minute precision.
					c.set(fromYear, fromMonth, fromDay, hourOfDay, minute);

					fromTimestamp = (int) (c.getTime().getTime() / 1000);

						// Integer division rounds down to the minute, for example 1000 becomes
						// 960, so a time in the same minute as firstTimestamp is accepted. A time
						// too early clears both timestamps. A time too late sets fromTimestamp to
						// lastTimestamp and leaves the to-date controls unchanged.
						if (fromTimestamp / 60 * 60 < firstTimestamp / 60 * 60) {
							fromTimestamp = 0;
							toTimestamp = 0;
							Toast.makeText(getActivity(), getString(R.string.date_should_be_after, sdf.format(new Date((long) firstTimestamp * 1000))), Toast.LENGTH_SHORT).show();
                        } else if (fromTimestamp / 60 * 60 > lastTimestamp / 60 * 60) {
							fromTimestamp = lastTimestamp;
							toTimestamp = 0;
							Toast.makeText(getActivity(), getString(R.string.date_should_be_before, sdf.format(new Date((long) lastTimestamp * 1000))),Toast.LENGTH_SHORT).show();
                        } else {
							toTimestamp = 0;
							editTextTo.setText("");
							editTextToTime.setText("");

							// Only a time inside the range is shown; it also clears any earlier
							// to-values and enables the to-date button.
							editTextFromTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute));

							editTextTo.setEnabled(true);
							buttonTo.setEnabled(true);
							editTextToTime.setEnabled(false);
							buttonToTime.setEnabled(false);
						}
                }
            }, hour, minute, true);

            timePickerDialog.setTitle("");
            timePickerDialog.show();
        });

        // The to-date picker starts at today's date, and on API 21 and later it is bounded from
        // fromTimestamp up to lastTimestamp.
        buttonTo.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();

			datePickerDialog = new DatePickerDialog(builder.getContext(), (dpview, year, monthOfYear, dayOfMonth) -> {
				toYear = year;
				toMonth = monthOfYear;
				toDay = dayOfMonth;
				toTimestamp = 0;

				editTextToTime.setText("");
				editTextTo.setText(String.format(Locale.getDefault(), "%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth));

			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                long min = (long) fromTimestamp * 1000;
                long max = (long) lastTimestamp * 1000;
                datePickerDialog.getDatePicker().setMinDate(min);
                // fromTimestamp can be a few seconds later than lastTimestamp when both fall in the
                // same minute. The max is clamped so it never falls below the min.
                datePickerDialog.getDatePicker().setMaxDate(max < min ? min : max);
                datePickerDialog.setTitle("");
                datePickerDialog.show();
            } else {
                datePickerDialog.setTitle("");
                datePickerDialog.show();
            }

			// The to-time controls are enabled as soon as the picker opens, before any date is
			// chosen.
			editTextToTime.setEnabled(true);
			buttonToTime.setEnabled(true);
		});

		buttonToTime.setOnClickListener(view1 -> {
			Calendar c = Calendar.getInstance();

			// The time picker starts at the hour and minute of lastTimestamp.
			c.setTimeInMillis((long) lastTimestamp * 1000);

			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			timePickerDialog = new TimePickerDialog(builder.getContext(), (picker, hourOfDay, minute1) -> {
				Calendar c1 = Calendar.getInstance();
				c1.set(toYear, toMonth, toDay, hourOfDay, minute1);

				toTimestamp = (int) (c1.getTime().getTime() / 1000);

						// Only toTimestamp is rounded down to the minute here, and lastTimestamp
						// is not. For example, with lastTimestamp 1030 a pick giving 1070 rounds
						// to 1020 and is accepted. A to-time earlier than fromTimestamp is
						// rejected as well.
						if (toTimestamp / 60 * 60 > lastTimestamp) {
							toTimestamp = 0;

							Toast.makeText(getActivity(), getString(R.string.date_should_be_before, sdf.format(new Date((long) lastTimestamp * 1000))), Toast.LENGTH_SHORT).show();
						} else if (toTimestamp < fromTimestamp) {
							toTimestamp = 0;
							Toast.makeText(getActivity(), getString(R.string.date_should_be_after_from), Toast.LENGTH_SHORT).show();
						} else {
							editTextToTime.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute1));
						}
            }, hour, minute, true);

            timePickerDialog.setTitle("");
            timePickerDialog.show();
        });

        builder.setView(view);
        // This builder-level handler is replaced in onStart. Both handlers send the timestamps
        // rounded down to the minute, for example 125 becomes 120.
        builder.setPositiveButton(positiveButtonText, (dialog, id) -> {
            if (toTimestamp == 0) {
                Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
            } else {
				if (listener != null) {
					listener.onCreateReport(reportName, fromTimestamp / 60 * 60, toTimestamp / 60 * 60);
				}
            }
        });

        return builder.create();
    }

	/**
	 * Reports the whole stored range from firstTimestamp to lastTimestamp instead of the picked
	 * one; its signature matches DialogInterface.OnClickListener.
	 */
	private void notifyReportCreated(DialogInterface dialog, int i) {
		if (listener != null) {
			listener.onCreateReport(reportName, firstTimestamp, lastTimestamp);
		}
   }

	@Override
	public void onStart() {
		super.onStart();

		//Override positive Button behaviour...
		AlertDialog d = (AlertDialog) getDialog();
		// Setting a click listener directly on the button replaces AlertDialog's automatic
		// dismiss. A missing range then only shows a toast, and d.dismiss runs only after the
		// listener has been called.
		if (d != null) {
			Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(v -> {
			    if (toTimestamp == 0) {
					Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                } else {
					if (listener != null) {
						listener.onCreateReport(reportName, fromTimestamp / 60 * 60, toTimestamp / 60 * 60);
					}

					d.dismiss();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both fields keep only the most recently created picker, so only those two are dismissed
		// when the configuration changes.
		if (timePickerDialog != null) {
			timePickerDialog.dismiss();
		}
		if (datePickerDialog != null) {
			datePickerDialog.dismiss();
		}
	}
}
