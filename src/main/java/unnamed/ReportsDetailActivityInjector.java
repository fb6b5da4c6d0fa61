/*
 * Static setters that assign a DataRepository and a SensorDatabase into ReportsDetailActivity
 * fields. They are plain assignments with no checks, so either may run first.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportsDetailActivity;

/**
 * Sets the injected fields of ReportsDetailActivity (Dagger's members injector).
 */
public final class ReportsDetailActivityInjector {
    public static void injectDataRepository(ReportsDetailActivity instance, DataRepository dbRepository) {
        instance.dbRepository = dbRepository;
    }

    public static void injectDataDBHelper(ReportsDetailActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }
}
