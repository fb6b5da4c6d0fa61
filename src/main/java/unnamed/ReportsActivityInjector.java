/*
 * Static setters that assign a SensorDatabase and a SettingsManager into ReportsActivity fields.
 * They are plain assignments that don't depend on each other.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportsActivity;

/**
 * Sets the injected fields of ReportsActivity (Dagger's members injector).
 */
public final class ReportsActivityInjector {
    public static void injectDataDBHelper(ReportsActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(ReportsActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
