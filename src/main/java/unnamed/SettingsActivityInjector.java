/*
 * Static setters that assign a SensorDatabase and a SettingsManager into SettingsActivity fields.
 * They are plain assignments that don't depend on each other.
 */
package unnamed;

import pl.draterel.store_logger.activities.SettingsActivity;

/**
 * Sets the injected fields of SettingsActivity (Dagger's members injector).
 */
public final class SettingsActivityInjector {
    public static void injectDataDBHelper(SettingsActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(SettingsActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
