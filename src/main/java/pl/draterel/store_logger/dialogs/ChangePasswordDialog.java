/*
 * Collects a new password and its repetition in an AlertDialog titled with the security string,
 * and hands both strings to the listener when Set is tapped. The listener comes only from the
 * one-argument constructor. onCreate passes it to AppUtils.closeWithoutListener before
 * onCreateDialog builds the views. The two strings are not compared here, so matching and any
 * other checks belong to the listener.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import pl.draterel.store_logger.R;
import unnamed.AppUtils;

public class ChangePasswordDialog extends DialogFragment {

    public interface InputTextDialogListener {
        void onInputTextDialogSet(String password, String repeatedPassword);
    }

    private InputTextDialogListener listener;

    /**
     * The no-argument constructor leaves listener null, so tapping Set then closes the dialog
     * without reporting anything.
     */
    public ChangePasswordDialog() {

    }

    public ChangePasswordDialog(final InputTextDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.closeWithoutListener(this, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.security));
        builder.setCancelable(false);

        // Cancel only closes the dialog and never calls the listener.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                }
            }
        });


        // Both fields come from the same inflated layout, and the Set handler reads them through
        // these final references.
        View dialogView = View.inflate(getActivity(), R.layout.input_view_password_device, null);
        final AppCompatEditText editText = (AppCompatEditText) dialogView.findViewById(R.id.editTextInput);
        final AppCompatEditText editText2 = (AppCompatEditText) dialogView.findViewById(R.id.editTextInput2);

        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.set),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            String password;
                            String repeatedPassword;
                            // If reading either field throws, both values become empty, so the
                            // listener receives two non-null strings.
                            try {
                                password = editText.getText().toString();
                                repeatedPassword = editText2.getText().toString();
                            } catch (Exception e) {
                                password = "";
                                repeatedPassword = "";
                            }
                            listener.onInputTextDialogSet(password, repeatedPassword);
                        }
                    }
                }
        );

        return builder.create();
    }
}
