package unnamed;

import pl.draterel.store_logger.activities.AlarmsActivity;

/**
 * Sets the injected fields of AlarmsActivity (Dagger's members injector).
 */
public final class AlarmsActivityInjector {
    public static void injectSettingsManager(AlarmsActivity instance, SettingsManager settingManager) {
        instance.settingManager = settingManager;
    }
}
