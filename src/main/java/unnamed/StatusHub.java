package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The one status bus: the service posts its AppState and alarm / location events, the screens observe them.
 */
public final class StatusHub {
    private static final StatusHub instance = new StatusHub();

    private final MutableLiveData<AppState> state = new MutableLiveData<>();
    private final MutableLiveData<AlarmEvent> alarmEvent = new MutableLiveData<>();
    private final MutableLiveData<LocationEvent> locationEvent = new MutableLiveData<>();

    public static StatusHub getInstance() {
        return instance;
    }

    public LiveData<AppState> getState() {
        return state;
    }

    public MutableLiveData<AlarmEvent> getAlarmEvent() {
        return alarmEvent;
    }

    public MutableLiveData<LocationEvent> getLocationEvent() {
        return locationEvent;
    }

    /** Any thread; listeners get it on the main thread. */
    public void post(AppState appState) {
        state.postValue(appState);
    }

    /** Main thread; the listener gets the current status at once. */
    public void addListener(AppStateListener listener) {
        state.observeForever(listener);
    }

    public void removeListener(AppStateListener listener) {
        state.removeObserver(listener);
    }
}
