/*
 * Sets or removes a password. Two text fields feed onInputTextDialogSet. A Remove button that
 * calls onPassDialogRemove appears only when a current password was passed in. The stored password
 * is used only for that check and is neither shown nor compared with the input. The builder is
 * made non-cancelable and has a fixed security title and a Cancel button that only closes the
 * dialog.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import pl.draterel.store_logger.R;
import unnamed.AppUtils;

public class PassDialog extends DialogFragment {

    public interface InputTextDialogListener {
        void onInputTextDialogSet(String password, String repeatedPassword);
        void onPassDialogRemove();
    }

    private InputTextDialogListener listener;
    /**
     * Null or empty means no password is set yet, which hides the Remove button.
     */
    private String password;

    public PassDialog() {

    }

    public PassDialog(final InputTextDialogListener listener, final String password) {
        this.listener = listener;
        this.password = password;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.closeWithoutListener(this, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        {
            builder.setTitle(getString(R.string.security));
            builder.setCancelable(false);

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                    }
                }
            });


            View dialogView = View.inflate(getActivity(), R.layout.input_view, null);
            final AppCompatEditText editText = (AppCompatEditText) dialogView.findViewById(R.id.editTextInput);
            final AppCompatEditText editText2 = (AppCompatEditText) dialogView.findViewById(R.id.editTextInput2);

            builder.setView(dialogView);

            // TextUtils.isEmpty treats null and "" alike, so either one hides the button.
            if (!TextUtils.isEmpty(password)) {
                builder.setNeutralButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onPassDialogRemove();
                        }
                    }
                });
            }

            builder.setPositiveButton(getString(R.string.set),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                // Both fields are read inside one try. If either read or the
                                // listener call throws, the listener is called again with two
                                // empty strings.
                                try {
                                    listener.onInputTextDialogSet(editText.getText().toString(), editText2.getText().toString());
                                } catch (Exception e) {
                                    listener.onInputTextDialogSet("", "");
                                }
                            }
                        }
                    }
            );
        }

        return builder.create();
    }
}
