package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Per sensor and track, the time from which the sensor's archive is downloaded. */
public class ArchiveManager {
    public final SharedPreferences prefs;

    public ArchiveManager(Context context) {
        prefs = context.getSharedPreferences("archive", Context.MODE_PRIVATE);
    }

    public int getTimestamp(int deviceId, int trackId) {
        return prefs.getInt(deviceId + "_" + trackId, 0);
    }
}
