package unnamed

import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

object EditTextUtils {
    @JvmStatic
    fun getText(editText: EditText): String = editText.text?.toString() ?: ""

    // The TextInputLayout that holds the field, found through the view's parents.
    @JvmStatic
    fun findInputLayout(view: View): TextInputLayout? {
        var parent = view.parent
        while (parent != null && parent !is TextInputLayout) parent = parent.parent
        return parent as TextInputLayout?
    }
}
