/*
 * Declares the injection call that takes a MapsActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.MapsActivity;

public interface MapsActivityCallback {
    void injectMapsActivity(MapsActivity activity);
}
