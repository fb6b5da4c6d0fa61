/*
 * Declares the injection call that takes a ReportsDetailActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportsDetailActivity;

public interface ReportsDetailActivityCallback {
    void injectReportsDetailActivity(ReportsDetailActivity activity);
}
