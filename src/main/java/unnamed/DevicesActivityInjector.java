/*
 * Static setters write a SensorDatabase and a SettingsManager straight into DevicesActivity's
 * fields. Each is a plain assignment with no checks, and the two can be called in either order.
 */
package unnamed;

import pl.draterel.store_logger.activities.DevicesActivity;

/**
 * Sets the injected fields of DevicesActivity (Dagger's members injector).
 */
public final class DevicesActivityInjector {
    public static void injectDataDBHelper(DevicesActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(DevicesActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
