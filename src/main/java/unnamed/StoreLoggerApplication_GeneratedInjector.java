/*
 * Declares the call that injects a StoreLoggerApplication.
 */
package unnamed;

import pl.draterel.store_logger.StoreLoggerApplication;

public interface StoreLoggerApplication_GeneratedInjector {
    void injectApplication(StoreLoggerApplication storeLoggerApplication);
}
