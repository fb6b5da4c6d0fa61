/*
 * Builds and shows an AlertDialog with an optional title, a message and up to three buttons. The
 * positive button is always added, labelled with positiveText or the OK string. The negative and
 * neutral buttons are added only when their text is non-null. Java callers get overloads that
 * leave out the defaulted parameters.
 */
package unnamed

import android.content.Context
import androidx.appcompat.app.AlertDialog
import pl.draterel.store_logger.R

/** Plain message dialogs; a button without text is left out, the positive one defaults to OK. */
object MessageDialogs {
    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        title: String? = null,
        message: String,
        negativeText: String? = null,
        positiveText: String? = null,
        neutralText: String? = null,
        onPositive: (() -> Unit)? = null,
        onNeutral: (() -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(positiveText ?: context.getString(R.string.ok)) { _, _ -> onPositive?.invoke() }
        // A null listener means the negative button only closes the dialog.
        if (negativeText != null) builder.setNegativeButton(negativeText, null)
        if (neutralText != null) builder.setNeutralButton(neutralText) { _, _ -> onNeutral?.invoke() }
        builder.show()
    }
}
