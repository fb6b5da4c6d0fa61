package unnamed;

/**
 * Input type codes of the LBX frames (4 bits). The codes are the app's own input types (1
 * temperature, 3 humidity, 4 pressure, 5 external temperature, 7 binary input).
 */
public enum SensorType {
    TEMPERATURE(1),
    HUMIDITY(3),
    PRESSURE(4),
    EXTERNAL_TEMPERATURE(5),
    BINARY_INPUT(7);

    private final int code;

    SensorType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
