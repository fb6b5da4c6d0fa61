package unnamed

import androidx.recyclerview.widget.DiffUtil

/**
 * Diff of the "my devices" list: the same sensor is the same sensorId; InputConfig has no equals,
 * so contents are the same only for the same instance.
 */
class ListDiffCallback(private val oldList: List<InputConfig>, private val newList: List<InputConfig>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size
    override fun getNewListSize() = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].sensorId == newList[newItemPosition].sensorId
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
