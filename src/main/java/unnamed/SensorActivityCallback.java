/*
 * Declares the injection call that takes a SensorActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.SensorActivity;

public interface SensorActivityCallback {
    void injectSensorActivity(SensorActivity activity);
}
