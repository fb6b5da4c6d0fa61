/*
 * Declares the injection call that takes a ReportsActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportsActivity;

public interface ReportsActivityCallback {
    void injectReportsActivity(ReportsActivity activity);
}
