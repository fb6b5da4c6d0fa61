package unnamed;

import pl.draterel.store_logger.StoreLoggerApplication;

/**
 * Sets the injected fields of StoreLoggerApplication (Dagger's members injector).
 */
public final class StoreLoggerApplicationInjector {
    public static void injectDataDBHelper(StoreLoggerApplication instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }
}
