/*
 * Static setters write the DataRepository, SensorDatabase and SettingsManager into GraphActivity's
 * fields, one setter per dependency. Each is a plain assignment with no null check, so whatever is
 * passed, null included, is stored.
 */
package unnamed;

import pl.draterel.store_logger.activities.GraphActivity;

/**
 * Sets the injected fields of GraphActivity (Dagger's members injector).
 */
public final class GraphActivityInjector {
    public static void injectDataRepository(GraphActivity instance, DataRepository dbRepository) {
        instance.dbRepository = dbRepository;
    }

    public static void injectDataDBHelper(GraphActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    public static void injectSettingsManager(GraphActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
