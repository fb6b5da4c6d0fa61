package unnamed

import androidx.room.Entity

/** A saved name offered in the track dialogs (car, route, courier, address); shown by its name. */
@Entity(tableName = "Name", primaryKeys = ["id", "type"])
data class SpinnerItem(val id: Int, val type: SpinnerItemType, val name: String, val desc: String?) {
    override fun toString(): String = name
}

enum class SpinnerItemType { CAR_NAME, ROUTE_NAME, COURIER_NAME, ADDRESS_NAME }
