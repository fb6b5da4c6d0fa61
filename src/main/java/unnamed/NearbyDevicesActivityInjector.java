/*
 * Static setters that write a SensorDatabase and a SettingsManager straight into
 * NearbyDevicesActivity fields. They have no checks and don't depend on each other, so either may
 * run first.
 */
package unnamed;

import pl.draterel.store_logger.activities.NearbyDevicesActivity;

/**
 * Sets the injected fields of NearbyDevicesActivity (Dagger's members injector).
 */
public final class NearbyDevicesActivityInjector {
    public static void injectSensorDatabase(NearbyDevicesActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(NearbyDevicesActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
