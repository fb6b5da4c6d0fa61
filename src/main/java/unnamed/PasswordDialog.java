/*
 * Shows a masked password field and, on OK, hashes the typed text with AppUtils.sha1Hex and tells
 * the listener whether it equals the stored value. newInstance keeps the listener and the stored
 * hash in plain fields, not in fragment arguments, so a dialog the framework re-creates through
 * the no-argument constructor has both null. onCreate passes the dialog and its listener to
 * AppUtils.closeWithoutListener. Cancel reports nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import pl.draterel.store_logger.R;

/**
 * Asks for the app password and tells the listener whether its SHA-1 matches the stored one.
 */
public class PasswordDialog extends DialogFragment {

    public interface Listener {
        void onResult(boolean correct);
    }

    private Listener listener;
    /**
     * Compared as a hash: PasswordManager.setPassword stores sha1Hex of the password, so the
     * input's sha1Hex is matched against it. A null value never matches, because equals then
     * returns false.
     */
    private String storedPassword;

    public static PasswordDialog newInstance(Listener listener, String storedPassword) {
        PasswordDialog dialog = new PasswordDialog();
        dialog.listener = listener;
        dialog.storedPassword = storedPassword;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.closeWithoutListener(this, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // Text class with the password variation, so the typed characters are masked.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setHint(R.string.type_password);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.password_required)
                .setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // With no listener, OK only closes the dialog.
                    if (listener != null) {
                        listener.onResult(AppUtils.sha1Hex(editText.getText().toString()).equals(storedPassword));
                    }
                })
                .create();
    }
}
