package unnamed;

/**
 * Sensor type names as the parsers give them (InputConfig.modelName) and the device table keeps them.
 */
public final class DeviceTypes {
    public static final String[] supportedModels = {"LB-509", "LB-511", "LB-512"};
    public static final String[] supportedTypeNames = supportedModels;
    public static final String[] ALL = {"LB-509", "LB-511", "LB-512", "LB-518", "UNKNOWN_BLE"};
    public static final String[] BLUETOOTH = ALL;
    public static final String[] DDM = {};

    private DeviceTypes() {
    }
}
