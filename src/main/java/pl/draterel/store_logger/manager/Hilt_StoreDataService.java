/*
 * Base class for a Service that receives its dependencies from Hilt. On onCreate it lazily creates
 * a ServiceComponentManager, gets the generated component from it and injects the concrete
 * StoreDataService once.
 */
package pl.draterel.store_logger.manager;

import android.app.Service;

import unnamed.StoreDataServiceInjector;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.managers.ServiceComponentManager;

public abstract class Hilt_StoreDataService extends Service implements GeneratedComponentManager<Object> {
    /**
     * volatile so that a manager published inside the lock is seen fully built by threads that
     * read it without taking the lock.
     */
    public volatile ServiceComponentManager componentManager;
    public final Object componentManagerLock = new Object();
    public boolean injected = false;

    @Override
    public final Object generatedComponent() {
        return this.getComponentManager().generatedComponent();
    }

    public final ServiceComponentManager getComponentManager() {
        // Double-checked locking: the unsynchronized test skips the lock once a manager exists,
        // and the second test inside the lock stops two threads from both creating one.
        if (this.componentManager == null) {
            synchronized (this.componentManagerLock) {
                if (this.componentManager == null) {
                    this.componentManager = this.createComponentManager();
                }
            }
        }

        return this.componentManager;
    }
    
    public ServiceComponentManager createComponentManager() {
        return new ServiceComponentManager(this);
    }

    public void injectIfNeeded() {
        if (!this.injected) {
            // The flag is set before injection runs, so repeated calls, including ones from
            // subclasses, do not inject a second time.
            this.injected = true;
            ((StoreDataServiceInjector) this.generatedComponent()).injectService((StoreDataService) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate so that injected fields are already set when the
        // base lifecycle code runs.
        this.injectIfNeeded();
        super.onCreate();
    }
}
