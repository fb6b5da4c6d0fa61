package unnamed;

import java.util.ArrayList;

/**
 * Status snapshot of the logging service, published through StatusHub: whether logging runs, the live readings,
 * the LBX link and the current track.
 */
public final class AppState {
    /** Logging runs. */
    public boolean running;
    /** The device list has been read. */
    public boolean ready;
    public boolean lbxLinked;
    /** Time of the last LBX exchange, ms. */
    public long lbxTimestamp;
    /** A sensor is in alarm (cleared by "alarm-off"). */
    public boolean alarm;
    public boolean showExtraInfo;
    /** Nothing is to be sent to the LBX server. */
    public boolean syncDisabled;
    public ArrayList<Device> devices = new ArrayList<>();
    /** The track of this run, or null. */
    public FileReport report;

    public boolean isReady() {
        return ready;
    }

    public boolean isLbxLinked() {
        return lbxLinked;
    }

    public long getLbxTimestamp() {
        return lbxTimestamp;
    }

    public boolean hasAlarm() {
        return alarm;
    }

    public boolean isSyncDisabled() {
        return syncDisabled;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public FileReport getReport() {
        return report;
    }
}
