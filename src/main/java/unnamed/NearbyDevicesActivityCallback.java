/*
 * Declares the injection call that takes a NearbyDevicesActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.NearbyDevicesActivity;

public interface NearbyDevicesActivityCallback {
    void injectNearbyDevicesActivity(NearbyDevicesActivity activity);
}
