/*
 * Declares the injection call that takes a SettingsActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.SettingsActivity;

public interface SettingsActivityCallback {
    void injectSettingsActivity(SettingsActivity activity);
}
