/*
 * Declares the call that injects the fields of an AlarmsActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.AlarmsActivity;

public interface AlarmsActivityCallback {
    void injectAlarmsActivity(AlarmsActivity activity);
}
