/*
 * Declares the injection call that takes a ReciversActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReciversActivity;

public interface ReciversActivityCallback {
    void injectReciversActivity(ReciversActivity activity);
}
