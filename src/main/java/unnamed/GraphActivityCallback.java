package unnamed;

import pl.draterel.store_logger.activities.GraphActivity;

/**
 * Callback that receives a GraphActivity instance.
 */
public interface GraphActivityCallback {
	/**
	 * Receives the GraphActivity instance to act on.
	 */
	void onGraphActivityReady(GraphActivity activity);
}
