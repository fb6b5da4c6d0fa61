/*
 * Asks for one piece of text in a non-cancelable AlertDialog and passes it to the listener when
 * the positive button is tapped. The message, hint and button labels all come from the
 * five-argument constructor, and the hint is shown in the empty field. onCreate hands the listener
 * to AppUtils.closeWithoutListener before the dialog is built.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import pl.draterel.store_logger.R;
import unnamed.AppUtils;

public class InputTextDialog extends DialogFragment {

    public interface InputTextDialogListener {
        void onInputTextDialogSet(String text);
    }

    public String positiveButtonText;
    public String negativeButtonText;
    public String message;

    private InputTextDialogListener listener;
    /**
     * Only the five-argument constructor sets hint. With the no-argument one it stays null and the
     * field shows no hint.
     */
    private String hint;

    public InputTextDialog() {

    }

    public InputTextDialog(final InputTextDialogListener listener, final String message, final String hint,
                           final String negativeButtonText, final String positiveButtonText) {
        this.listener = listener;
        this.hint = hint;
        this.message = message;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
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
            // Dodajemy tresc informacji
            builder.setMessage(message);

            builder.setCancelable(false);

            // Without a negative label the dialog has only the positive button. With one, that
            // button closes the dialog without calling the listener.
            if (negativeButtonText != null) {
                builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                        }
                    }
                });
            }

            View dialogView = View.inflate(getActivity(), R.layout.input_text_view, null);
            final AppCompatEditText editText = (AppCompatEditText) dialogView.findViewById(R.id.editTextNameInput);
            editText.setHint(hint);

            builder.setView(dialogView);

            builder.setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                // If reading the field throws, the listener receives an empty
                                // string instead. An exception thrown by the listener itself is
                                // caught too, which leads to a second call with "".
                                try {
                                    listener.onInputTextDialogSet(editText.getText().toString());
                                } catch (Exception e) {
                                    listener.onInputTextDialogSet("");
                                }
                            }
                        }
                    }
            );
        }

        return builder.create();
    }
}
