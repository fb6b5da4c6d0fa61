/*
 * Declares the Room entities Archive and Setting, each keyed by type, and the DAO for saved names,
 * archives, settings and sensor recording infos. The LiveData getters let screens observe the
 * archive and setting rows, which are null while no row exists. The recording-info calls find,
 * count and delete rows by track, device and, where given, address type.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Archive(@PrimaryKey val type: Int, val id: Int)

@Entity
data class Setting(@PrimaryKey val type: Int, val id: Int)

@Dao
interface StoreLoggerDao {
    fun getNames(type: SpinnerItemType): LiveData<List<SpinnerItem>>

    fun countRecordingInfos(trackId: Int, deviceId: Int): Int

    fun getArchive(): LiveData<Archive?>

    fun getSetting(): LiveData<Setting?>

    fun addSettings(vararg items: Setting)

    fun addArchives(vararg items: Archive)

    fun findRecordingInfo(trackId: Int, deviceId: Int, addressType: AddressType): SensorRecordingInfo?

    fun addRecordingInfos(vararg items: SensorRecordingInfo)

    fun deleteRecordingInfo(trackId: Int, deviceId: Int, addressType: AddressType)
}
