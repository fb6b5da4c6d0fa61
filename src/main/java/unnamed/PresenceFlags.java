package unnamed;

/**
 * Bits of the LB-512 presence byte (byte 10), in the order the readings follow it.
 */
public enum PresenceFlags {
    TEMPERATURE_PRESENT(1),
    HUMIDITY_PRESENT(2),
    PRESSURE_PRESENT(4),
    EXT_TEMPERATURE_1_PRESENT(8),
    EXT_TEMPERATURE_2_PRESENT(16),
    BIN_1_PRESENT(32),
    BIN_2_PRESENT(64);

    private final int value;

    PresenceFlags(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
