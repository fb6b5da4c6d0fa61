/*
 * Builds a read-only report of sensor readings. It shows a message with the GPS time, then one
 * inflated row per SensorRecord inside a scrolling layout, giving the reading's time, device name
 * and temperature. Readings outside the record's own min/max range are shown in red. The only
 * action is the positive button, which calls DialogCallback.onPositive.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import androidx.fragment.app.DialogFragment;

import pl.draterel.store_logger.R;
import unnamed.DialogCallback;
import unnamed.SensorRecord;

public class GPSReportDialog extends DialogFragment {

    /**
     * The pattern uses the default locale, so month abbreviations follow the device language.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

    private DialogCallback listener;
    /**
     * title is not used as the dialog title. onCreateDialog appends it to the message after the
     * GPS time label.
     */
    private String title;
    private ArrayList<SensorRecord> simpleDataArrayList;

    public String positiveButtonText;
    public String message;

    public GPSReportDialog() {

    }

    public GPSReportDialog(final DialogCallback listener, final String title, final String text,
                           final ArrayList<SensorRecord> simpleDataArrayList, final String positiveButtonText) {
        this.listener = listener;
        this.title = title;
        this.simpleDataArrayList = simpleDataArrayList;
        this.message = text;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        {
            // Dodajemy tresc informacji
            builder.setCancelable(false);
            builder.setMessage(message + "\n" + getString(R.string.gps_time) + ": " + title);

            ScrollView scrollView = (ScrollView) View.inflate(getActivity(), R.layout.dialog_gps_report, null);
            LinearLayout ll = (LinearLayout) scrollView.findViewById(R.id.gpsContent);
            // A null list is treated as empty, which leaves only the message and the button.
            int numberOfItems = simpleDataArrayList == null ? 0 : simpleDataArrayList.size();
            for (int i = 0; i < numberOfItems; i++) {
                SensorRecord simpleData = simpleDataArrayList.get(i);
                View reportItem = View.inflate(getActivity(), R.layout.item_raport_gps, null);

                TextView gpsDate = (TextView) reportItem.findViewById(R.id.textViewGPSDate);
                TextView gpsName = (TextView) reportItem.findViewById(R.id.textViewGPSValue);
                TextView gpsTemp = (TextView) reportItem.findViewById(R.id.textViewGPSValue2);

                ll.addView(reportItem);
                // timestamp is in seconds, so it is multiplied by 1000 to get the milliseconds
                // Date expects. The L suffix keeps the product in long arithmetic.
                gpsDate.setText(getString(R.string.data_time) + ": " + simpleDateFormat.format(new Date(simpleData.timestamp * 1000L)));
                gpsName.setText(simpleData.deviceName);
                // value is stored in tenths of a degree, so 235 becomes 23.5f and is shown as
                // "23.5°C". String.format uses the default locale, so the decimal separator may be
                // a comma.
                gpsTemp.setText(String.format("%.1f°C", (float)simpleData.value/10.f));
                // The same scaled value is compared with minValue and maxValue, so those are in
                // whole degrees. With min 2 and max 8, a value of 95 (9.5) turns red and 80 (8.0)
                // does not.
                if ((float)simpleData.value/10.f < simpleData.minValue || (float)simpleData.value/10.f > simpleData.maxValue) {
                    gpsTemp.setTextColor(Color.RED);
                }
            }

            builder.setView(scrollView);


            builder.setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                        }
                    }
            );
        }

        return builder.create();
    }

}
