/*
 * Asks for licence details and passes them to the listener as one multi-line string. The details
 * are a licence type chosen with radio buttons, plus an optional invoice number and contractor
 * name. The only text source for the message is the public message field, which no constructor
 * sets. The class extends the framework android.app.DialogFragment.
 */
package pl.draterel.store_logger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import pl.draterel.store_logger.R;

public class EmailInfoDialog extends DialogFragment {

    public interface InputTextDialogListener {
        void onInputTextDialogSet(String info);
    }

    public String positiveButtonText;
    public String negativeButtonText;
    public String message;

    private InputTextDialogListener listener;

    public EmailInfoDialog() {

    }

    public EmailInfoDialog(final InputTextDialogListener listener,
                           final String negativeButtonText, final String positiveButtonText) {
        this.listener = listener;
        this.negativeButtonText = negativeButtonText;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        {
            // Dodajemy tresc informacji
            builder.setMessage(message);

            builder.setCancelable(false);

            // The negative button is added only when a label was given, and tapping it only closes
            // the dialog.
            if (negativeButtonText != null) {
                builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                        }
                    }
                });
            }

            View view = View.inflate(getActivity(), R.layout.dialog_email_input, null);
            final RadioGroup radioGroupLicense = (RadioGroup) view.findViewById(R.id.radioGroupLicense);
            final EditText editTextInvoiceNr = (EditText) view.findViewById(R.id.editTextInvoiceNr);
            final EditText editTextContractorName = (EditText) view.findViewById(R.id.editTextContractorName);

            builder.setView(view);

            builder.setPositiveButton(positiveButtonText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                // checkedId is the checked button's position among the group's
                                // children, so it depends on the layout order. 0 picks the free
                                // label. Any other value, including -1 when no child matches,
                                // picks the paid label.
                                RadioButton radioButton = radioGroupLicense.findViewById(radioGroupLicense.getCheckedRadioButtonId());
                                int checkedId = radioGroupLicense.indexOfChild(radioButton);
                                // The second option needs at least one of the two fields filled.
                                // Only when both are empty is a toast shown and the listener
                                // skipped, and the AlertDialog still dismisses after this handler
                                // returns.
                                if (checkedId == 1 &&
                                        TextUtils.isEmpty(editTextInvoiceNr.getText().toString())
                                        && TextUtils.isEmpty(editTextContractorName.getText().toString())) {
                                    Toast.makeText(getActivity(), getString(R.string.alert_fill_data), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Example with free chosen, no invoice and contractor ABC:
                                // "<license_type> <license_free>\n<invoice_number2>
                                // -\n<contractor_name2> ABC\n", where each bracketed part is its
                                // string resource.
                                String info = getString(R.string.license_type) + " ";
                                info += checkedId == 0 ? getString(R.string.license_free) : getString(R.string.license_paid);
                                info += "\n";

                                // An empty field is written as "-", so each of the three lines is
                                // present in the result.
                                info += getString(R.string.invoice_number2) + " " + (editTextInvoiceNr.length() > 0 ? editTextInvoiceNr.getText() : "-") + "\n";
                                info += getString(R.string.contractor_name2) + " " + (editTextContractorName.length() > 0 ? editTextContractorName.getText() : "-") + "\n";

                                listener.onInputTextDialogSet(info);
                            }
                        }
                    });
        }

        return builder.create();
    }
}
