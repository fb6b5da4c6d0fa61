/*
 * Static setters for SensorActivity's four injected fields: ArchiveManager into prefManager,
 * DataRepository, SensorDatabase and SettingsManager. Each is a plain assignment with no checks,
 * so the calls may run in any order and a null argument leaves that field null.
 */
package unnamed;

import pl.draterel.store_logger.activities.SensorActivity;

/**
 * Sets the injected fields of SensorActivity (Dagger's members injector).
 */
public final class SensorActivityInjector {
    public static void injectArchiveManager(SensorActivity instance, ArchiveManager prefManager) {
        instance.prefManager = prefManager;
    }

    public static void injectDataRepository(SensorActivity instance, DataRepository dbRepository) {
        instance.dbRepository = dbRepository;
    }

    public static void injectSensorDatabase(SensorActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(SensorActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
