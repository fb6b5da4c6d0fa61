/*
 * Base application that owns the root dependency component and injects the application once at
 * startup. The component manager builds the app component through ComponentHolder with this
 * application as context, and onCreate injects before Application's own onCreate runs.
 */
package pl.draterel.store_logger;

import android.app.Application;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.internal.GeneratedComponentManager;
import unnamed.StoreLoggerApplication_GeneratedInjector;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_StoreLoggerApplication extends Application implements GeneratedComponentManager<Object> {

    public final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(
                    new ComponentSupplier() {
                        @Override
                        public Object get() {
                            return ComponentHolder.builder()
                                    .setAppModule(new ApplicationContextModule(Hilt_StoreLoggerApplication.this))
                                    .build();
                        }
                    });


    public final ApplicationComponentManager getComponentManager() {
        return this.componentManager;
    }
    /**
     * Guards against a second injection if inject is called again.
     */
    public boolean injected = false;

    public void inject() {
        if(!injected) {
            injected = true;
            ((StoreLoggerApplication_GeneratedInjector) generatedComponent()).injectApplication(
                    (StoreLoggerApplication) UnsafeCasts.unsafeCast(this));
        }
    }
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection comes first, so subclasses can use injected fields as soon as super.onCreate
        // returns.
        inject();
        super.onCreate();
    }
}
