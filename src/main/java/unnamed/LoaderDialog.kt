package unnamed

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/** Called when the loader's cancel button is pressed. */
fun interface LoaderCancelListener {
    fun onCancel()
}

/** Dialog fragment that can be dismissed without minding the fragment state. */
open class BaseDialog : DialogFragment() {
    fun dismissSafely() {
        if (isAdded) dismissAllowingStateLoss()
    }
}

/** Progress dialog with a message and, when cancelText is given, a cancel button. */
class LoaderDialog : BaseDialog() {
    private var message: String? = null
    private var cancelText: String? = null
    private var listener: LoaderCancelListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity()).setMessage(message).setView(ProgressBar(requireActivity()))
        if (cancelText != null) {
            builder.setNegativeButton(cancelText) { _, _ -> listener?.onCancel() }
        }
        return builder.create()
    }

    fun setMessage(message: String?) {
        this.message = message
        (dialog as? AlertDialog)?.setMessage(message)
    }

    companion object {
        fun newInstance(message: String?, cancelText: String?, listener: LoaderCancelListener?): LoaderDialog {
            val dialog = LoaderDialog()
            dialog.message = message
            dialog.cancelText = cancelText
            dialog.listener = listener
            return dialog
        }
    }
}
