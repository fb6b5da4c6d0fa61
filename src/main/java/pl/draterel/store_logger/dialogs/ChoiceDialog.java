/*
 * Shows a titled list of choices with a cancel button and reports either the tapped row index or
 * the cancel to a DialogListener. When an icon array is given, IntentAdapter draws the rows from
 * the labels and icons. Otherwise the plain AlertDialog item list shows the labels alone. The
 * class extends the framework android.app.DialogFragment, not the androidx one, so it is shown
 * through the framework FragmentManager.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import pl.draterel.store_logger.adapters.IntentAdapter;

public class ChoiceDialog extends DialogFragment {

    private DialogListener listener;

    /**
     * These fields are public so callers can set the title and cancel label. The no-argument
     * constructor leaves listener, data and icons null.
     */
    public String message;
    public String cancelButtonText;

    /**
     * IntentAdapter reads data and icons in parallel, so index i of each describes the same row.
     * The which passed to onSelectedItem is that index.
     */
    private String[] data;
    private Drawable[] icons;

    public ChoiceDialog() {

    }

    public ChoiceDialog(final DialogListener listener,
                        final String message, final String cancelButtonText, final String[] data, final Drawable[] icons) {
        this.listener = listener;
        this.message = message;
        this.cancelButtonText = cancelButtonText;
        this.data = data;
        this.icons = icons;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null icons array selects the plain list branch. Both branches attach the same
        // callbacks and differ only in how the rows are drawn.
        if (icons != null) {

            final IntentAdapter intentArrayAdapter = new IntentAdapter(data, icons);
            builder.setTitle(message)
                    .setAdapter(intentArrayAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onSelectedItem(which);
                            }
                        }
                    })
                    .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onNeutralClick();
                            }
                        }
                    });
        } else {
            builder.setTitle(message)
                    .setItems(data, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onSelectedItem(which);
                            }
                        }
                    })
                    .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onNeutralClick();
                            }
                        }
                    });
        }

        return builder.create();
    }

}
