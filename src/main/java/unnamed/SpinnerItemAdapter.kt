package unnamed

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The list of a SpinnerSearchEditText dialog: one row (the layout's TextView) per item, showing its toString().
 */
class SpinnerItemAdapter(context: Context, resource: Int) : ArrayAdapter<SpinnerItem>(context, resource)
