/*
 * Converts dp to whole pixels with the system density, dropping any fraction.
 */
package unnamed

import android.content.res.Resources

fun Int.convertDpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
