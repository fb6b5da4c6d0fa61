package unnamed

import androidx.recyclerview.widget.DiffUtil

/**
 * Diff of the main grid: the same device is the same deviceId; Device has no equals, so contents
 * are the same only for the same instance.
 */
class ItemDiffCallback(private val oldList: List<Device>, private val newList: List<Device>) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size
    override fun getNewListSize() = newList.size
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].deviceId == newList[newItemPosition].deviceId
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
