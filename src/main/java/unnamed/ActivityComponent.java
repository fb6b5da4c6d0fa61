package unnamed;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The per-activity component: injects the activities, gives the view-model factory and builds fragment components.
 */
public abstract class ActivityComponent implements dagger.hilt.android.components.ActivityComponent, GeneratedComponent,
        DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        AlarmsActivityCallback, DevicesActivityCallback, GraphActivityCallback, MainActivityCallback, MapsActivityCallback,
        NearbyDevicesActivityCallback, ReciversActivityCallback, ReportActivityCallback, ReportsActivityCallback,
        ReportsDetailActivityCallback, SensorActivityCallback, SettingsActivityCallback, StatusActivityCallback {
}
