/*
 * Pairs the service component's injectService entry point with static setters for
 * StoreDataService's ArchiveManager, SensorDatabase, SettingsManager and DataRepository fields.
 * ServiceComponent implements this interface. Each setter is a plain assignment that doesn't
 * depend on the others, so they may run in any order.
 */
package unnamed;

import pl.draterel.store_logger.manager.StoreDataService;

/**
 * Injects StoreDataService: the service component's entry point, and the setters of its injected fields.
 */
public interface StoreDataServiceInjector {
    void injectService(StoreDataService storeDataService);

    static void injectArchiveManager(StoreDataService instance, ArchiveManager archiveManager) {
        instance.archiveManager = archiveManager;
    }

    static void injectDataDBHelper(StoreDataService instance, SensorDatabase dataDBHelper) {
        instance.dataDBHelper = dataDBHelper;
    }

    static void injectSettingsManager(StoreDataService instance, SettingsManager settingsManager) {
        instance.settingsManager = settingsManager;
    }

    static void injectDataRepository(StoreDataService instance, DataRepository dataRepository) {
        instance.dataRepository = dataRepository;
    }
}
