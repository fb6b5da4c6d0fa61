package unnamed;

import pl.draterel.store_logger.activities.GraphActivity;

/**
 * Injects a GraphActivity (its generated injector).
 */
public interface GraphActivityCallback {
	void injectGraphActivity(GraphActivity activity);
}
