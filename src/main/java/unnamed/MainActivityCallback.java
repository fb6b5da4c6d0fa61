/*
 * Declares the injection call that takes a MainActivity.
 */
package unnamed;

import pl.draterel.store_logger.activities.MainActivity;

public interface MainActivityCallback {
    void injectMainActivity(MainActivity activity);
}
