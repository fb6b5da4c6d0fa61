/*
 * Builds the address prompt for starting or stopping a recording. newInstance copies the entries,
 * suggestion flag, message and callback into plain properties of a new AddressDialog.
 * onCreateDialog then reads those properties to build an AlertDialog whose OK button passes the
 * field's text to the callback. The properties are not kept in the fragment's saved state, so a
 * dialog the system restores has a null callback.
 */
package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import pl.draterel.store_logger.R
import pl.draterel.store_logger.view.SpinnerSearchEditText

/**
 * The address dialog of a recording start or stop (SensorActivity): one address field, picked from
 * the stored address names when suggestions are enabled, typed otherwise.
 */
object TrackDialogFactory {
    fun newInstance(items: List<SpinnerItem>, suggestionsEnabled: Boolean, message: String, onAddress: (String) -> Unit): DialogFragment {
        val dialog = AddressDialog()
        dialog.items = items
        dialog.suggestionsEnabled = suggestionsEnabled
        dialog.message = message
        dialog.onAddress = onAddress
        return dialog
    }

    class AddressDialog : DialogFragment() {
        var items: List<SpinnerItem> = listOf()
        var suggestionsEnabled = false
        var message: String? = null
        var onAddress: ((String) -> Unit)? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // After a restore, onAddress is null here; as SharedDialogsTest shows, this call then
            // makes the dialog close rather than stay up with nowhere to report.
            AppUtils.closeWithoutListener(this, onAddress)
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // With suggestions on, the field is a SpinnerSearchEditText filled with items;
            // otherwise it is a plain EditText and items goes unused.
            val editText: EditText = if (suggestionsEnabled) SpinnerSearchEditText(requireActivity()).also { it.setDataItems(items) } else EditText(requireActivity())
            return AlertDialog.Builder(activity).setMessage(message).setView(editText).setCancelable(false)
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .setPositiveButton(getString(R.string.ok)) { _, _ -> onAddress?.invoke(EditTextUtils.getText(editText)) }
                .create()
        }
    }
}
