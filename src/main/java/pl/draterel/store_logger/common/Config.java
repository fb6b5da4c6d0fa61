/*
 * App-wide constants: temperature limits for two sensor types, a Wi-Fi check interval,
 * second-based timestamps, default ports, device count limits and several string keys. Some fields
 * are mutable static values rather than constants.
 */
package pl.draterel.store_logger.common;

public class Config {
    public static final int MIN_TEMP = -100;
    public static final int MAX_TEMP = 250;
    public static final int MIN_TEMP_BLE = -20;
    public static final int MAX_TEMP_BLE = 100;
    /**
     * 1 × 60 × 1000 = 60000 milliseconds, one minute.
     */
    public static final int WIFI_CHECK_TIME = 1 * 60 * 1000;

    // time in seconds on first stamp in 2012 year
    public static final int TIME_DEF_2012 = 1325376000;
    // time in seconds on first stamp in 2015 year
    public static final int TIME_DEF_2015 = 1420070400;

    public static final String DEFAULT_LBX_PORT = "19522";
    public static String DEFAULT_PORT = "2000";

    public static final int MAX_DEVICES = 15;
    public static final int DEFAULT_DEVICES_COUNT = 4;

    public static String GUID = "guid_9";
    public static String KEY = "YOUR_KEY_HERE";

    public final static int LBX_END_TRIAL = 3;

    public static String LAST_TRACK_ID = "lastTrackId";

    public static String name = null;
}
