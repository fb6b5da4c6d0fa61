package unnamed;

/**
 * The sensor the main screen marks (alarm).
 */
public final class AlarmEvent {
    private final int deviceId;

    public AlarmEvent(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
