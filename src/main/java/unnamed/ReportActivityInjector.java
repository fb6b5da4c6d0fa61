/*
 * Static setters that write a DataRepository, a SensorDatabase and a SettingsManager straight into
 * ReportActivity fields. Each is a plain assignment with no checks, so they may run in any order.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportActivity;

/**
 * Sets the injected fields of ReportActivity (Dagger's members injector).
 */
public final class ReportActivityInjector {
    public static void injectDataRepository(ReportActivity instance, DataRepository dbRepository) {
        instance.dbRepository = dbRepository;
    }

    public static void injectDataDBHelper(ReportActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(ReportActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
