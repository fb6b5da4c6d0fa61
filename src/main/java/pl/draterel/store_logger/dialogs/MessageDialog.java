/*
 * Builds an AlertDialog from four public text fields and one DialogCallback. The positive button
 * is registered unconditionally, and the other buttons only for labels that are non-null. The
 * four-argument constructor leaves neutralButtonText null, so that form shows at most the positive
 * and negative buttons. Labels assigned through the public fields take effect only if set before
 * onCreateDialog runs.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import unnamed.DialogCallback;

/**
 * A message with a positive button and optional negative and neutral buttons. Each button is
 * forwarded to the matching DialogCallback method.
 */
public class MessageDialog extends DialogFragment {

    /**
     * A null listener is allowed, because every handler checks it. The buttons then only close the
     * dialog.
     */
    private DialogCallback listener;

    public String positiveButtonText;
    public String negativeButtonText;
    public String neutralButtonText;
    public String message;


    /**
     * Leaves the listener and every label null, so only values assigned to the public fields
     * afterwards appear.
     */
    public MessageDialog() {

    }

    public MessageDialog(final DialogCallback listener, final String message,
                         final String negativeButtonText, final String positiveButtonText) {
        this.listener = listener;
        this.message = message;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    public MessageDialog(final DialogCallback listener, final String message,
                         final String negativeButtonText, final String positiveButtonText, final String neutralButtonText) {
        this.listener = listener;
        this.message = message;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
        this.neutralButtonText = neutralButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        {
            builder.setCancelable(false);

            // Negative and neutral buttons appear only when their label is non-null, so passing
            // null for a label leaves that button out.
            if (negativeButtonText != null) {
                builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onNegative();
                        }
                    }
                });
            }

            if (neutralButtonText != null) {
                builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onNeutral();
                        }
                    }
                });
            }

            builder.setMessage(message)
                    .setPositiveButton(positiveButtonText,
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

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports as onNeutral, the same as the neutral button, so a listener cannot
        // tell the two apart.
        super.onCancel(dialog);

        if (listener != null) {
            listener.onNeutral();
        }
    }

}
