/*
 * Declares the call that injects the fields of a DevicesActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.DevicesActivity;

public interface DevicesActivityCallback {
    void injectDevicesActivity(DevicesActivity activity);
}
