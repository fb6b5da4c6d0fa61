/*
 * Wires the app's dependency graph with Dagger and Hilt. AppComponentBuilder takes the application
 * context module and builds AppComponentImpl, which owns one lazily created instance each of
 * SensorDatabase, SettingsManager, DataRepository, ScanManager and ArchiveManager. Child
 * components for retained activities, activities, fragments, services and view models are made
 * through the nested builders. Each child keeps references to its parents and reads those shared
 * instances from AppComponentImpl's providers when it injects fields. Every builder must be given
 * its required argument before build, or build throws, and each provider picks what to construct
 * by an integer id, so ids, initialize and the switch must stay in step.
 */
package pl.draterel.store_logger;

import android.app.Activity;
import android.app.Service;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import pl.draterel.store_logger.activities.AlarmsActivity;
import pl.draterel.store_logger.activities.DevicesActivity;
import pl.draterel.store_logger.activities.GraphActivity;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.MapsActivity;
import pl.draterel.store_logger.activities.NearbyDevicesActivity;
import pl.draterel.store_logger.activities.ReciversActivity;
import pl.draterel.store_logger.activities.ReportActivity;
import pl.draterel.store_logger.activities.ReportsActivity;
import pl.draterel.store_logger.activities.ReportsDetailActivity;
import pl.draterel.store_logger.activities.SensorActivity;
import pl.draterel.store_logger.activities.SettingsActivity;
import pl.draterel.store_logger.activities.StatusActivity;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.viewmodel.ConfigViewModel;

import unnamed.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import unnamed.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import unnamed.ActivityViewModelKey;
import unnamed.AlarmsActivityInjector;
import unnamed.AppComponent;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import unnamed.ArchiveManager;
import dagger.internal.LazyClassKeyMap;
import unnamed.ConstructorMarker;
import unnamed.DataRepository;
import unnamed.DevicesActivityInjector;
import dagger.internal.DoubleCheck;
import unnamed.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import unnamed.GraphActivityInjector;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import unnamed.HiltViewModelFactoryProvider;
import unnamed.MainActivityInjector;
import unnamed.MapsActivityInjector;
import unnamed.NearbyDevicesActivityInjector;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import unnamed.ReciversActivityInjector;
import unnamed.ReportActivityInjector;
import unnamed.ReportDateRangeDialog;
import unnamed.ReportDateRangeDialogInjector;
import unnamed.ReportsActivityInjector;
import unnamed.ReportsDetailActivityInjector;
import unnamed.ScanManager;
import unnamed.SensorActivityInjector;
import unnamed.SensorDatabase;
import unnamed.ServiceComponent;
import unnamed.ServiceBuilder;
import unnamed.SettingsActivityInjector;
import unnamed.SettingsManager;
import dagger.hilt.android.ActivityRetainedLifecycle;
import unnamed.StatusActivityInjector;
import unnamed.StoreDataServiceInjector;
import unnamed.StoreLoggerApplicationInjector;
import unnamed.TrackInputDialogFragment;
import unnamed.ViewModelComponent;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import unnamed.ViewModelKey;
import dagger.hilt.android.ViewModelLifecycle;

public abstract class ComponentHolder {
    /**
     * Entry point for the whole graph. The returned builder needs setAppModule before build;
     * Hilt_StoreLoggerApplication calls this from its component supplier.
     */
    public static AppComponentBuilder builder() {
        return new AppComponentBuilder(null);
    }

    /**
     * Holds the one required input of the app component. checkBuilderRequirement makes build throw
     * IllegalStateException while appModule is still null.
     */
    public static final class AppComponentBuilder {
        public ApplicationContextModule appModule;

        /**
         * The marker is ignored and only selects this overload; builder() passes null.
         */
        public AppComponentBuilder(ConstructorMarker marker) {
            this();
        }

        public AppComponentBuilder setAppModule(ApplicationContextModule appModule) {
            // checkNotNull throws NullPointerException on a null module, so build never sees a
            // null set through this method.
            this.appModule = (ApplicationContextModule) Preconditions.checkNotNull(appModule);
            return this;
        }

        public AppComponent build() {
            Preconditions.checkBuilderRequirement(appModule, ApplicationContextModule.class);
            // Each call makes a new AppComponentImpl with its own providers. Two builds would give
            // two separate SensorDatabase instances, not one shared one.
            return new AppComponentImpl(appModule);
        }

        public AppComponentBuilder() {
        }
    }

    /**
     * Component that sits between the app and an activity. It hands out activity builders bound to
     * itself and owns one ActivityRetainedLifecycle provider.
     */
    public static final class ActivityRetainedCImpl extends ActivityRetainedComponent {
        /**
         * Set in initialize from the constructor, before any caller can reach
         * getActivityRetainedLifecycle.
         */
        public Provider valueProvider;

        /**
         * Self reference handed to child builders so the components they build link back to this
         * one.
         */
        public final ActivityRetainedCImpl activityRetainedCImpl = this;

        public final AppComponentImpl appComponent;

        public ActivityRetainedCImpl(AppComponentImpl appComponent,
                                     SavedStateHandleHolder SavedStateHandleHolderParam) {
            this.appComponent = appComponent;

            // initialize must run here because getActivityRetainedLifecycle reads valueProvider,
            // which is null until then.
            initialize(SavedStateHandleHolderParam);

        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            // Each call returns a fresh builder, and every ActivityCImpl it builds shares this
            // retained component and the app component.
            return new ActivityCBuilder(appComponent, activityRetainedCImpl, null);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            // The first call creates the lifecycle through SwitchingProvider case 0.
            return (ActivityRetainedLifecycle) valueProvider.get();
        }

        public final void initialize(SavedStateHandleHolder SavedStateHandleHolderParam) {
            // DoubleCheck keeps the first lifecycle, so every activity component built from this
            // retained component sees the same value.
            this.valueProvider = DoubleCheck.provider(new SwitchingProvider(appComponent, activityRetainedCImpl, 0));
        }

        /**
         * Dispatches on id to the binding it builds. This component only uses id 0, and any other
         * id throws AssertionError.
         */
        public static final class SwitchingProvider implements Provider {
            public final AppComponentImpl appComponent;
            public final ActivityRetainedCImpl activityRetainedCImpl;
            public final int id;

            public SwitchingProvider(AppComponentImpl appComponent,
                                     ActivityRetainedCImpl activityRetainedCImpl, int id) {
                this.appComponent = appComponent;
                this.activityRetainedCImpl = activityRetainedCImpl;
                this.id = id;
            }

            @Override
            public Object get() {
                switch (id) {
                    case 0:
                        return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
                    default: throw new AssertionError(id);
                }
            }
        }
    }

    /**
     * Injects fields into the thirteen activity types overridden below, always from the app
     * component's singletons. It also serves as parent for fragment components and as the source
     * of the view model factory.
     */
    public static final class ActivityCImpl extends ActivityComponent {
        public final ActivityCImpl activityCImpl = this;

        public final AppComponentImpl appComponent;

        public final ActivityRetainedCImpl activityRetainedCImpl;

        public ActivityCImpl(AppComponentImpl appComponent, ActivityRetainedCImpl activityRetainedCImpl,
                             Activity activityParam) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;

        }

        /**
         * Pulls four app-scoped singletons. Because each provider is a DoubleCheck, this activity
         * gets the same SensorDatabase as the application and every other consumer.
         */
        public final SensorActivity injectSensorActivityMembers(SensorActivity activity) {
            SensorActivityInjector.injectArchiveManager(activity, (ArchiveManager) appComponent.archiveManagerProvider.get());
            SensorActivityInjector.injectDataRepository(activity, (DataRepository) appComponent.dataRepositoryProvider.get());
            SensorActivityInjector.injectSensorDatabase(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            SensorActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final SettingsActivity injectSettingsActivityMembers(SettingsActivity activity) {
            SettingsActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            SettingsActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final StatusActivity injectStatusActivityMembers(StatusActivity activity) {
            StatusActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        /**
         * Builds a new factory factory on each call. It pairs the activity view model keys with a
         * fresh ViewModelCBuilder tied to this activity's retained component.
         */
        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                    getViewModelKeys(),
                    new ViewModelCBuilder(appComponent, activityRetainedCImpl, null));
        }

        /**
         * Each inject override forwards to its matching members helper. That helper sets fields
         * through the matching injector and returns the same instance.
         */
        @Override
        public void injectReportsActivity(ReportsActivity reportsActivity) {
            injectReportsActivityMembers(reportsActivity);
        }

        @Override
        public void injectNearbyDevicesActivity(NearbyDevicesActivity nearbyDevicesActivity) {
            injectNearbyDevicesActivityMembers(nearbyDevicesActivity);
        }

        @Override
        public void injectReportsDetailActivity(ReportsDetailActivity reportsDetailActivity) {
            injectReportsDetailActivityMembers(reportsDetailActivity);
        }

        @Override
        public void injectReciversActivity(ReciversActivity reciversActivity) {
            injectReciversActivityMembers(reciversActivity);
        }

        @Override
        public void injectSensorActivity(SensorActivity sensorActivity) {
            injectSensorActivityMembers(sensorActivity);
        }

        @Override
        public void injectReportActivity(ReportActivity reportActivity) {
            injectReportActivityMembers(reportActivity);
        }

        @Override
        public void injectDevicesActivity(DevicesActivity devicesActivity) {
            injectDevicesActivityMembers(devicesActivity);
        }

        @Override
        public void injectStatusActivity(StatusActivity statusActivity) {
            injectStatusActivityMembers(statusActivity);
        }

        @Override
        public void injectGraphActivity(GraphActivity graphActivity) {
            injectGraphActivityMembers(graphActivity);
        }

        @Override
        public void injectSettingsActivity(SettingsActivity settingsActivity) {
            injectSettingsActivityMembers(settingsActivity);
        }

        @Override
        public void injectMainActivity(MainActivity mainActivity) {
            injectMainActivityMembers(mainActivity);
        }

        @Override
        public void injectMapsActivity(MapsActivity mapsActivity) {
            injectMapsActivityMembers(mapsActivity);
        }

        @Override
        public void injectAlarmsActivity(AlarmsActivity alarmsActivity) {
            injectAlarmsActivityMembers(alarmsActivity);
        }

        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            // Passes this activity component along so fragments can reuse its view model factory.
            return new FragmentCBuilder(appComponent, activityRetainedCImpl, activityCImpl, null);
        }

        public Map getViewModelKeys() {
            // A new map with exactly one entry is built on every call.
            return LazyClassKeyMap.of(Collections.singletonMap(ActivityViewModelKey.key, HiltViewModelFactoryProvider.create()));
        }

        /**
         * Alarms, Recivers and Status receive only SettingsManager.
         */
        public final AlarmsActivity injectAlarmsActivityMembers(AlarmsActivity activity) {
            AlarmsActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final DevicesActivity injectDevicesActivityMembers(DevicesActivity activity) {
            DevicesActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            DevicesActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final GraphActivity injectGraphActivityMembers(GraphActivity activity) {
            GraphActivityInjector.injectDataRepository(activity, (DataRepository) appComponent.dataRepositoryProvider.get());
            GraphActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            GraphActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        /**
         * MainActivity is the only activity in this component that receives the ScanManager
         * singleton.
         */
        public final MainActivity injectMainActivityMembers(MainActivity activity) {
            MainActivityInjector.injectManager(activity, (ScanManager) appComponent.scanManagerProvider.get());
            MainActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            MainActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        /**
         * Only the SensorDatabase is injected here.
         */
        public final MapsActivity injectMapsActivityMembers(MapsActivity activity) {
            MapsActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            return activity;
        }

        public final NearbyDevicesActivity injectNearbyDevicesActivityMembers(NearbyDevicesActivity activity) {
            NearbyDevicesActivityInjector.injectSensorDatabase(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            NearbyDevicesActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final ReciversActivity injectReciversActivityMembers(ReciversActivity activity) {
            ReciversActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final ReportActivity injectReportActivityMembers(ReportActivity activity) {
            ReportActivityInjector.injectDataRepository(activity, (DataRepository) appComponent.dataRepositoryProvider.get());
            ReportActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            ReportActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        public final ReportsActivity injectReportsActivityMembers(ReportsActivity activity) {
            ReportsActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            ReportsActivityInjector.injectSettingsManager(activity, (SettingsManager) appComponent.settingsManagerProvider.get());
            return activity;
        }

        /**
         * Unlike ReportActivity, no SettingsManager is injected into the detail screen.
         */
        public final ReportsDetailActivity injectReportsDetailActivityMembers(ReportsDetailActivity activity) {
            ReportsDetailActivityInjector.injectDataRepository(activity, (DataRepository) appComponent.dataRepositoryProvider.get());
            ReportsDetailActivityInjector.injectDataDBHelper(activity, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            return activity;
        }
    }

    /**
     * Child of an activity component. It keeps both parents and delegates view model creation to
     * the activity component.
     */
    public static final class FragmentCImpl extends FragmentComponent {
        public final FragmentCImpl fragmentCImpl = this;

        public final AppComponentImpl appComponent;

        public final ActivityRetainedCImpl activityRetainedCImpl;

        public final ActivityCImpl activityCImpl;

        public FragmentCImpl(AppComponentImpl appComponent, ActivityRetainedCImpl activityRetainedCImpl,
                             ActivityCImpl activityCImpl, Fragment fragmentParam) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
            this.activityCImpl = activityCImpl;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Reuses the activity's factory factory, so a fragment resolves view models through
            // the same keys and the same retained component as its activity component.
            return activityCImpl.getHiltInternalFactoryFactory();
        }

        @Override
        public void injectFragmentEvent(TrackInputDialogFragment trackInputDialogFragment) {
            // nothing to inject
        }

        @Override
        public void injectFragment(ReportDateRangeDialog reportDateRangeDialog) {
            injectReportDateRangeDialog(reportDateRangeDialog);
        }

        /**
         * The dialog gets the same DataRepository and SensorDatabase instances that every activity
         * receives.
         */
        public final ReportDateRangeDialog injectReportDateRangeDialog(ReportDateRangeDialog dialog) {
            ReportDateRangeDialogInjector.injectDataRepository(dialog, (DataRepository) appComponent.dataRepositoryProvider.get());
            ReportDateRangeDialogInjector.injectDataDBHelper(dialog, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            return dialog;
        }
    }

    /**
     * Child of the app component only. It needs no activity or retained component.
     */
    public static final class ServiceCImpl extends ServiceComponent {
        public final ServiceCImpl serviceCImpl = this;

        public final AppComponentImpl appComponent;

        public ServiceCImpl(AppComponentImpl appComponent, Service service) {
            this.appComponent = appComponent;
        }

        @Override
        public void injectService(StoreDataService storeDataService) {
            injectStoreDataService(storeDataService);
        }

        /**
         * StoreDataService takes the database, settings, repository and archive singletons.
         * ScanManager is not among them.
         */
        public final StoreDataService injectStoreDataService(StoreDataService service) {
            StoreDataServiceInjector.injectArchiveManager(service, (ArchiveManager) appComponent.archiveManagerProvider.get());
            StoreDataServiceInjector.injectDataDBHelper(service, (SensorDatabase) appComponent.dataDBHelperProvider.get());
            StoreDataServiceInjector.injectSettingsManager(service, (SettingsManager) appComponent.settingsManagerProvider.get());
            StoreDataServiceInjector.injectDataRepository(service, (DataRepository) appComponent.dataRepositoryProvider.get());
            return service;
        }
    }

    /**
     * Built by ViewModelCBuilder for view model requests. It exposes ConfigViewModel through a key
     * map and has no assisted view models.
     */
    public static final class ViewModelCImpl extends ViewModelComponent {
        public Provider dataViewModelProvider;

        public final ViewModelCImpl viewModelCImpl = this;

        public final AppComponentImpl appComponent;

        public final ActivityRetainedCImpl activityRetainedCImpl;

        public ViewModelCImpl(AppComponentImpl appComponent, ActivityRetainedCImpl activityRetainedCImpl,
                              SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;

            // Sets dataViewModelProvider, which getHiltViewModelMap reads, so the map is never
            // built over a null provider.
            initialize(savedStateHandle, viewModelLifecycle);

        }

        @Override
        public Map getHiltViewModelAssistedMap() {
            // Lookups in this map find nothing, since no assisted view model is registered.
            return Collections.EMPTY_MAP;
        }

        @Override
        public Map getHiltViewModelMap() {
            // ConfigViewModel is the only view model this component can create, keyed by
            // ViewModelKey.key.
            return LazyClassKeyMap.of(Collections.singletonMap(ViewModelKey.key, dataViewModelProvider));
        }

        public final void initialize(SavedStateHandle savedStateHandle,
                                     ViewModelLifecycle viewModelLifecycle) {
            // Not wrapped in DoubleCheck, so each get() creates a fresh ConfigViewModel over the
            // shared DataRepository.
            this.dataViewModelProvider = new SwitchingProvider(appComponent, activityRetainedCImpl, viewModelCImpl, 0);
        }

        /**
         * Id 0 builds ConfigViewModel; any other id throws AssertionError.
         */
        public static final class SwitchingProvider implements Provider {
            public final AppComponentImpl appComponent;
            public final ActivityRetainedCImpl activityRetainedCImpl;
            public final ViewModelCImpl viewModelCImpl;
            public final int id;

            public SwitchingProvider(AppComponentImpl appComponent, ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
                this.appComponent = appComponent;
                this.activityRetainedCImpl = activityRetainedCImpl;
                this.viewModelCImpl = viewModelCImpl;
                this.id = id;
            }

            @Override
            public Object get() {
                switch (id) {
                    case 0:
                        // The repository is fetched at construction. If no activity, service or
                        // dialog has asked for it earlier, this creates it.
                        return new ConfigViewModel((DataRepository) appComponent.dataRepositoryProvider.get());
                    default: throw new AssertionError(id);
                }
            }
        }
    }

    /**
     * Root component. It owns the five singleton providers that every child reads through its
     * appComponent field, and it builds the service and retained-activity children.
     */
    public static final class AppComponentImpl extends AppComponent {
        /**
         * Providers are SensorDatabase (id 0), SettingsManager (1), DataRepository (2),
         * ScanManager (3) and ArchiveManager (4), all memoized in initialize.
         */
        public Provider dataDBHelperProvider;

        public Provider settingsManagerProvider;

        public Provider dataRepositoryProvider;

        public Provider scanManagerProvider;

        public Provider archiveManagerProvider;

        public final AppComponentImpl appComponentImpl = this;

        public final ApplicationContextModule appModule;

        public AppComponentImpl(ApplicationContextModule appModule) {
            this.appModule = appModule;
            // The providers must exist before any child component or injection call uses them, so
            // initialize runs inside the constructor.
            initialize(appModule);

        }

        /**
         * Static accessor used by SwitchingProvider to reach the module that supplies the
         * application context.
         */
        public static ApplicationContextModule getAppModule(AppComponentImpl appComponent) {
            return appComponent.appModule;
        }

        @Override
        public ServiceBuilder serviceComponentBuilder() {
            return new ServiceCBuilder(appComponentImpl, null);
        }

        @Override
        public Set getDisableFragmentGetContextFix() {
            // Returns no entries for Hilt's fragment getContext setting.
            return Collections.EMPTY_SET;
        }

        @Override
        public void injectApplication(StoreLoggerApplication storeLoggerApplication) {
            // Reached from Hilt_StoreLoggerApplication.inject during Application onCreate. Only
            // the database is set on the application.
            injectStoreLoggerApplication(storeLoggerApplication);
        }

        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            return new ActivityRetainedCBuilder(appComponentImpl, null);
        }

        /**
         * DoubleCheck makes each binding lazy and single: nothing is constructed until the first
         * get(), and later calls return that instance. Example: the application's own injection in
         * onCreate triggers case 0, and every activity, service and dialog afterwards receives
         * that same SensorDatabase object.
         */
        public final void initialize(ApplicationContextModule appModule) {
            this.dataDBHelperProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 0));
            this.settingsManagerProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 1));
            this.dataRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 2));
            this.scanManagerProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 3));
            this.archiveManagerProvider = DoubleCheck.provider(new SwitchingProvider(appComponentImpl, 4));

        }

        public final StoreLoggerApplication injectStoreLoggerApplication(StoreLoggerApplication application) {
            StoreLoggerApplicationInjector.injectDataDBHelper(application, (SensorDatabase) dataDBHelperProvider.get());
            return application;
        }


        /**
         * One class serves all five bindings, and the id chosen in initialize selects the case.
         * Adding a binding means a new case here and a matching provider in initialize.
         */
        public static final class SwitchingProvider implements Provider {
            public final AppComponentImpl appComponentImpl;

            public final int id;

            public SwitchingProvider(AppComponentImpl appComponent, int id) {
                this.appComponentImpl = appComponent;
                this.id = id;
            }

            @Override
            public Object get() {
                switch (id) {
                    case 0:
                        // Each of the five cases is given the same application context, taken from
                        // appModule.
                        return new SensorDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(appComponentImpl)));
                    case 1:
                        return new SettingsManager(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(appComponentImpl)));
                    case 2:
                        return new DataRepository(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(appComponentImpl)));
                    case 3:
                        return new ScanManager(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(appComponentImpl)));
                    case 4:
                        return new ArchiveManager(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(appComponentImpl)));
                    default: throw new AssertionError(id);
                }
            }
        }
    }

    /**
     * Builds the retained component. The setter rejects null with NullPointerException, so a
     * missing holder surfaces at the setter or at build.
     */
    public static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
        public SavedStateHandleHolder SavedStateHandleHolderParam;

        public final AppComponentImpl appComponent;

        /**
         * Same ignored-marker overload as in AppComponentBuilder; callers here pass null.
         */
        public ActivityRetainedCBuilder(AppComponentImpl appComponent, ConstructorMarker marker) {
            this(appComponent);
        }

        @Override
        public ActivityRetainedComponent build() {
            // savedStateHandleHolder must have been called before build.
            Preconditions.checkBuilderRequirement(SavedStateHandleHolderParam, SavedStateHandleHolder.class);
            return new ActivityRetainedCImpl(appComponent, SavedStateHandleHolderParam);
        }

        @Override
        public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder SavedStateHandleHolderParam) {
            this.SavedStateHandleHolderParam = (SavedStateHandleHolder) Preconditions.checkNotNull(SavedStateHandleHolderParam);
            return this;
        }

        public ActivityRetainedCBuilder(AppComponentImpl appComponent) {
            this.appComponent = appComponent;
        }
    }

    /**
     * Binds an Activity to a new ActivityCImpl under the retained component it was created from. A
     * null activity is rejected by the setter.
     */
    public static final class ActivityCBuilder implements ActivityComponentBuilder {
        public Activity activity;

        public final AppComponentImpl appComponent;

        public final ActivityRetainedCImpl activityRetainedCImpl;

        public ActivityCBuilder(AppComponentImpl appComponent,
                                ActivityRetainedCImpl activityRetainedCImpl, ConstructorMarker marker) {
            this(appComponent, activityRetainedCImpl);
        }

        @Override
        public ActivityCBuilder activity(Activity activity) {
            this.activity = (Activity) Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponent build() {
            // activity must have been called before build.
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityCImpl(appComponent, activityRetainedCImpl, activity);
        }

        public ActivityCBuilder(AppComponentImpl appComponent,
                                ActivityRetainedCImpl activityRetainedCImpl) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }
    }

    /**
     * Like ActivityCBuilder, but carries both the retained and activity components so the fragment
     * can reach the activity's view model factory.
     */
    public static final class FragmentCBuilder implements FragmentComponentBuilder {
        public Fragment fragment;

        public final AppComponentImpl appComponent;

        public final ActivityRetainedCImpl activityRetainedCImpl;

        public final ActivityCImpl activityCImpl;

        public FragmentCBuilder(AppComponentImpl appComponent,
                                ActivityRetainedCImpl activityRetainedCImpl,
                                ActivityCImpl activityCImpl, ConstructorMarker marker) {
            this(appComponent, activityRetainedCImpl, activityCImpl);
        }

        @Override
        public FragmentComponent build() {
            // fragment must have been called before build.
            Preconditions.checkBuilderRequirement(fragment, Fragment.class);
            return new FragmentCImpl(appComponent, activityRetainedCImpl, activityCImpl, fragment);
        }

        @Override
        public FragmentCBuilder fragment(Fragment fragment) {
            this.fragment = (Fragment) Preconditions.checkNotNull(fragment);
            return this;
        }

        public FragmentCBuilder(AppComponentImpl appComponent,
                                ActivityRetainedCImpl activityRetainedCImpl,
                                ActivityCImpl activityCImpl) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
            this.activityCImpl = activityCImpl;
        }
    }

    /**
     * Builds a ServiceCImpl that links only to the app component. The setter rejects null.
     */
    public static final class ServiceCBuilder implements ServiceBuilder {
        public Service serviceParam;

        public final AppComponentImpl appComponent;

        public ServiceCBuilder(AppComponentImpl appComponent, ConstructorMarker marker) {
            this(appComponent);
        }

        @Override
        public ServiceComponent build() {
            // service must have been called before build.
            Preconditions.checkBuilderRequirement(serviceParam, Service.class);
            return new ServiceCImpl(appComponent, serviceParam);
        }

        @Override
        public ServiceCBuilder service(Service service) {
            this.serviceParam = (Service) Preconditions.checkNotNull(service);
            return this;
        }

        public ServiceCBuilder(AppComponentImpl appComponent) {
            this.appComponent = appComponent;
        }
    }

    /**
     * Needs both a SavedStateHandle and a ViewModelLifecycle. A new builder is made each time an
     * activity component creates its factory factory.
     */
    public static final class ViewModelCBuilder implements ViewModelComponentBuilder {
        public SavedStateHandle savedStateHandle;

        public ViewModelLifecycle viewModelLifecycle;

        public final AppComponentImpl appComponent;

        public final ActivityRetainedCImpl activityRetainedCImpl;

        public ViewModelCBuilder(AppComponentImpl appComponent,
                                 ActivityRetainedCImpl activityRetainedCImpl, ConstructorMarker marker) {
            this(appComponent, activityRetainedCImpl);
        }

        @Override
        public ViewModelComponent build() {
            // The requirements are checked in order, so a builder missing both reports the
            // SavedStateHandle first.
            Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
            return new ViewModelCImpl(appComponent, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
        }

        @Override
        public ViewModelCBuilder savedStateHandle(SavedStateHandle savedStateHandle) {
            this.savedStateHandle = (SavedStateHandle) Preconditions.checkNotNull(savedStateHandle);
            return this;
        }

        @Override
        public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
            this.viewModelLifecycle = (ViewModelLifecycle) Preconditions.checkNotNull(viewModelLifecycle);
            return this;
        }

        public ViewModelCBuilder(AppComponentImpl appComponent,
                                 ActivityRetainedCImpl activityRetainedCImpl) {
            this.appComponent = appComponent;
            this.activityRetainedCImpl = activityRetainedCImpl;
        }
    }

}
