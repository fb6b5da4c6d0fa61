/*
 * Static setters that each assign one argument straight into a MainActivity field (ScanManager
 * into appPrefManager, SensorDatabase, SettingsManager), with no checks, so they may run in any
 * order.
 */
package unnamed;

import pl.draterel.store_logger.activities.MainActivity;

/**
 * Sets the injected fields of MainActivity (Dagger's members injector).
 */
public final class MainActivityInjector {
    public static void injectManager(MainActivity instance, ScanManager appPrefManager) {
        instance.appPrefManager = appPrefManager;
    }

    public static void injectDataDBHelper(MainActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(MainActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
