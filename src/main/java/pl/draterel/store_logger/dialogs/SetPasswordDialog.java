/*
 * Shows a non-cancelable dialog with one password field and passes the typed text to an
 * InputTextDialogListener when the set button is pressed. Before the dialog is built, onCreate
 * passes the fragment and its listener to AppUtils.closeWithoutListener.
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

public class SetPasswordDialog extends DialogFragment {

	public interface InputTextDialogListener {
		void onInputTextDialogSet(String text);
	}

	private InputTextDialogListener listener;

	public SetPasswordDialog() {}

	/**
	 * The listener can be given only through this constructor; the no-argument constructor leaves
	 * it null.
	 */
	public SetPasswordDialog(InputTextDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.closeWithoutListener(this, listener);
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.security));
		builder.setCancelable(false);

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {

                }
            }
        });

		View view = View.inflate(getActivity(), R.layout.input_set_password, null);

		AppCompatEditText editText = (AppCompatEditText) view.findViewById(R.id.editTextInput);

		builder.setView(view);
		builder.setPositiveButton(getString(R.string.set), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					// The text is passed exactly as typed, without trimming, and may be an empty
					// string.
					listener.onInputTextDialogSet(editText.getText().toString());
				}
			}
		});

		return builder.create();
    }
}
