package unnamed;

/**
 * The sensor the main screen marks (location).
 */
public final class LocationEvent {
    private final int deviceId;

    public LocationEvent(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
