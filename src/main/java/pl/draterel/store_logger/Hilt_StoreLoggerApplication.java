package pl.draterel.store_logger;

import android.app.Application;

import unnamed.AppModule;
import unnamed.ComponentManager;
import unnamed.ComponentSupplier;
import unnamed.GeneratedComponent;
import unnamed.StoreLoggerApplication_GeneratedInjector;
import unnamed.UnsafeCast;

public abstract class Hilt_StoreLoggerApplication extends Application implements GeneratedComponent {

    public final ComponentManager componentManager =
            new ComponentManager(
                    new ComponentSupplier() {
                        @Override
                        public Object get() {
                            // The app component is given an AppModule wrapping this application,
                            // and its providers take their Context from that module.
                            return ComponentHolder.builder()
                                    .setAppModule(new AppModule(Hilt_StoreLoggerApplication.this))
                                    .build();
                        }
                    });


    public final ComponentManager getComponentManager() {
        return this.componentManager;
    }
    public boolean injected = false;

    /**
     * The flag turns repeat calls into no-ops, so members are injected only once per application
     * instance.
     */
    public void inject() {
        if(!injected) {
            injected = true;
            ((StoreLoggerApplication_GeneratedInjector) generatedComponent()).injectApplication(
                    (StoreLoggerApplication) UnsafeCast.cast(this));
        }
    }
    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    /**
     * Injection runs before super.onCreate() and before the rest of the subclass's onCreate. That
     * way fields such as dataDBHelper are already set when the subclass reads them.
     */
    @Override
    public void onCreate() {
        inject();
        super.onCreate();
    }
}
