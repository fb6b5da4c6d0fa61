package unnamed;

import pl.draterel.store_logger.activities.MapsActivity;

/**
 * Sets the injected fields of MapsActivity (Dagger's members injector).
 */
public final class MapsActivityInjector {
    public static void injectDataDBHelper(MapsActivity instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }
}
