package unnamed;

import androidx.lifecycle.Observer;

/**
 * Receives each status StatusHub publishes (null = stopped).
 */
public interface AppStateListener extends Observer<AppState> {
}
