/*
 * Declares the injection call that takes a ReportActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.ReportActivity;

public interface ReportActivityCallback {
    void injectReportActivity(ReportActivity activity);
}
