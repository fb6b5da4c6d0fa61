package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import pl.draterel.store_logger.manager.Database;

/**
 * The Room side of the app: saved names, default and printer settings, and the start / end rows
 * of each sensor's recording on a track.
 */
public class DataRepository {
    public final StoreLoggerDao dao;
    /** Per track and sensor, the step a recording waits for (DELIVERY while it runs). */
    public final SharedPreferences activeTypes;

    public DataRepository(Context context) {
        // The screens read the recording rows on the main thread.
        dao = Room.databaseBuilder(context, Database.class, "store_logger").allowMainThreadQueries().build().dao();
        activeTypes = context.getSharedPreferences("activeType", Context.MODE_PRIVATE);
    }

    public LiveData<java.util.List<SpinnerItem>> getSetting(SpinnerItemType type) {
        return dao.getNames(type);
    }

    public LiveData<Setting> getDefaultSettings() {
        return dao.getSetting();
    }

    public LiveData<Archive> getPrinterSettings() {
        return dao.getArchive();
    }

    public void setActiveType(int trackId, int deviceId, AddressType type) {
        activeTypes.edit().putString(trackId + "_" + deviceId, type.name()).apply();
    }

    public boolean isActive(int trackId, int deviceId) {
        return AddressType.DELIVERY.name().equals(activeTypes.getString(trackId + "_" + deviceId, null));
    }

    /** A stopped recording keeps both rows until a new one starts. */
    public boolean hasPausedRecord(int trackId, int deviceId) {
        return dao.countRecordingInfos(trackId, deviceId) > 1;
    }

    /** A new start drops the end row of the previous recording. */
    public void insertStart(SensorRecordingInfo info) {
        dao.deleteRecordingInfo(info.getTrackId(), info.getDeviceId(), AddressType.DELIVERY);
        dao.addRecordingInfos(info);
    }

    /** After an end the next step is a new start. */
    public void insertEnd(SensorRecordingInfo info) {
        dao.addRecordingInfos(info);
        setActiveType(info.getTrackId(), info.getDeviceId(), AddressType.PICKUP);
    }

    public SensorRecordingInfo findRecord(int trackId, int deviceId, AddressType type) {
        return dao.findRecordingInfo(trackId, deviceId, type);
    }

    public TrackAddress getTrackAddress(int trackId, int deviceId, AddressType type) {
        SensorRecordingInfo info = findRecord(trackId, deviceId, type);
        return info == null ? null : new TrackAddress(info.getAddress(), info.getTimestamp());
    }
}
