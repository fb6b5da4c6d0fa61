/*
 * Declares one call that injects the dependencies of a StatusActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.StatusActivity;

public interface StatusActivityCallback {
    void injectStatusActivity(StatusActivity activity);
}
