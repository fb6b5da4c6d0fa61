/*
 * Lists printer devices as "name (address)" rows, lets the user pick one or ask for a new scan,
 * and reports each action to a DevicesDialogListener. The owner drives scanning. A Scan click
 * shows the progress bar and calls onScanClick, and the owner later pushes results back through
 * refreshDevices and hides the bar with stopRefreshing. The devices list and the adapter rows stay
 * index-aligned, because a row's position is used directly to look up its PrinterDevice.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import unnamed.PrinterDevice;
import unnamed.AppUtils;

public class DevicesDialogFragment extends DialogFragment {

    /**
     * Starts empty, so the no-argument constructor still yields a dialog with zero rows.
     */
    private ArrayList<PrinterDevice> devices = new ArrayList<>();

    private ListView listViewDevices;
    private ProgressBar progressBarDevices;

    private DevicesDialogListener listener;
    private String title;
    private boolean showDefault;
    private boolean showScanOptions;

    public DevicesDialogFragment() {

    }

    public DevicesDialogFragment(final String title, final ArrayList<PrinterDevice> mDevices, boolean showScanOptions,
                                 final DevicesDialogListener devicesDialogListener, boolean showDefault) {
        this.title = title;
        this.devices = mDevices;
        this.showDefault = showDefault;
        // A null list from the caller is replaced by an empty one, so onCreateDialog can size the
        // label array without a null check.
        if (devices == null) {
            devices = new ArrayList<>();
        }
        this.showScanOptions = showScanOptions;
        this.listener = devicesDialogListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.closeWithoutListener(this, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Labels are built in list order, so a device with name P and address A becomes row "P
        // (A)" at the same index it has in devices.
        String[] temp = new String[devices.size()];
        int i = 0;
        for (PrinterDevice device : devices) {
            temp[i] = device.name + " (" + device.address + ")";
            i++;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = View.inflate(getActivity(), R.layout.dialog_fragment_devices, null);
        builder.setView(dialogView);

        builder.setTitle(title)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (listener != null) {
                                    listener.onCancelClick();
                                }
                            }
                        }
                );

        if (showScanOptions) {
            // The Scan button gets no listener here and is wired in onStart instead. A handler set
            // through the builder would close the dialog after the click, while the View listener
            // keeps it open during the scan.
            builder.setPositiveButton(getString(R.string.scan), null);
        }

        progressBarDevices = (ProgressBar) dialogView.findViewById(R.id.progressBarDevices);
        listViewDevices = (ListView) dialogView.findViewById(R.id.listViewDevices);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, temp);
        listViewDevices.setAdapter(arrayAdapter);
        listViewDevices.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes devices directly. This works because the adapter was
                        // built from the same list in the same order.
                        final PrinterDevice device = devices.get(position);
                        if (listener != null) {
                            listener.onSelectDeviceClick(device);
                        }
                        // dismiss does not go through onCancel, so a selection reports only
                        // onSelectDeviceClick.
                        DevicesDialogFragment.this.dismiss();
                    }
                }
        );

        // The progress bar is visible as soon as the dialog is built and stays visible until the
        // owner calls stopRefreshing.
        startRefreshing();
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null) {
            listener.onCancelClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, and the Scan wiring is
        // then skipped.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRefreshing();
                    if (listener != null) {
                        listener.onScanClick();
                    }
                }
            });
        }
    }

    public void refreshDevices(final ArrayList<PrinterDevice> devices) {

        // With no attached activity no adapter can be created, so the call is dropped and the
        // previous list is kept.
        if (getActivity() == null) {
            return;
        }

        // The field is replaced before the adapter is swapped, so later row clicks index the same
        // list the rows came from.
        this.devices = devices;

        String[] temp = new String[devices.size()];
        int i = 0;
        for (PrinterDevice device : devices) {
            temp[i] = device.name + " (" + device.address + ")";
            i++;
        }

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_device, temp);
        listViewDevices.setAdapter(arrayAdapter);
    }

    /**
     * Both methods use progressBarDevices, which only onCreateDialog assigns, so they must not run
     * before the dialog is built.
     */
    public void startRefreshing() {
        progressBarDevices.setVisibility(View.VISIBLE);
    }

    public void stopRefreshing() {
        progressBarDevices.setVisibility(View.GONE);
    }

}
