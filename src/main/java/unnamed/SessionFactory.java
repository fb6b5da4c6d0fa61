package unnamed;

import android.content.Context;

/**
 * Creates named {@link Session}s from a context and two store parameters.
 */
public class SessionFactory {
    /**
     * The Android context.
     */
    public final Context context;
    public final StoreParams keyStore;
    public final StoreParams fallbackStore;

    public SessionFactory(Context context, StoreParams keyStore, StoreParams fallbackStore) {
        this.context = context;
        this.keyStore = keyStore;
        this.fallbackStore = fallbackStore;
    }

    /**
     * Creates a session with the given name.
     *
     * @param sessionID The session name.
     * @return A new {@link Session}.
     */
    public Session createSession(String sessionID) {
        // Each call returns a new Session named sessionID; every session gets the same context and
        // both store parameters.
        return Session.create(context, keyStore, fallbackStore, sessionID);
    }
}
