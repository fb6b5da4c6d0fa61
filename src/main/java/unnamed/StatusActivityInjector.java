package unnamed;

import pl.draterel.store_logger.activities.StatusActivity;

/**
 * Sets the injected fields of StatusActivity (Dagger's members injector).
 */
public final class StatusActivityInjector {
    public static void injectSettingsManager(StatusActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
