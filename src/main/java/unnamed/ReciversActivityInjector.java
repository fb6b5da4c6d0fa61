package unnamed;

import pl.draterel.store_logger.activities.ReciversActivity;

/**
 * Sets the injected fields of ReciversActivity (Dagger's members injector).
 */
public final class ReciversActivityInjector {
    public static void injectSettingsManager(ReciversActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
