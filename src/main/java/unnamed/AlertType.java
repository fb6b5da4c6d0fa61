package unnamed;

/**
 * Sensor alert bits, in the order of bits 0..6 of the alert byte (InputConfig.parse). The alert
 * arrays (InputConfig.alertFlags, Device.lbDeviceErrors) are indexed by ordinal and hold 8 slots.
 */
public enum AlertType {
    BRING_UP,
    HW_ERROR,
    BAT_LOW,
    RTC_NOT_SET,
    NO_CAL,
    ALT_TEMP,
    MOCK
}
