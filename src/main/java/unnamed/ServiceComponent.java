package unnamed;

import dagger.hilt.internal.GeneratedComponent;

/**
 * The per-service component: injects StoreDataService.
 */
public abstract class ServiceComponent implements dagger.hilt.android.components.ServiceComponent, GeneratedComponent,
        StoreDataServiceInjector {
}
