package unnamed

import androidx.room.Entity

/** Start (PICKUP) or end (DELIVERY) of a sensor's recording on a track, with its address. */
@Entity(primaryKeys = ["trackId", "deviceId", "addressType"])
data class SensorRecordingInfo(val trackId: Int, val deviceId: Int, val addressType: AddressType, val address: String, val timestamp: Int)

enum class AddressType { PICKUP, DELIVERY }
