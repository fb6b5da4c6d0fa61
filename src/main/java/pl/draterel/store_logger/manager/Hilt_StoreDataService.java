package pl.draterel.store_logger.manager;

import android.app.Service;

import unnamed.StoreDataServiceInjector;
import unnamed.hf0;
import unnamed.k72;
import unnamed.yp1;

/**
 * Holds its component manager and performs field injection once, before the service's own onCreate
 * logic runs.
 */
public abstract class Hilt_StoreDataService extends Service implements hf0 {
    public volatile yp1 componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    @Override
    public final Object e() {
        return this.getComponentManager().e();
    }

    /**
     * Double-checked locking with a volatile field: createComponentManager runs at most once, even
     * if several threads call this concurrently.
     */
    public final yp1 getComponentManager() {
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }
    
    public yp1 createComponentManager() {
        return new yp1(this);
    }

    public void injectIfNeeded() {
        if (!this.injected) {
            // The flag is set before the injection call, so a re-entrant call does not inject
            // twice.
            this.injected = true;
            ((StoreDataServiceInjector) this.e()).injectStoreDataService((StoreDataService) k72.a(this));
        }
    }

    @Override
    public void onCreate() {
        // Injection comes before super.onCreate(), so members are already set when the base
        // onCreate runs.
        this.injectIfNeeded();
        super.onCreate();
    }
}
