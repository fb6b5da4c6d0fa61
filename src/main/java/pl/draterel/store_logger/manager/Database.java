package pl.draterel.store_logger.manager;

import unnamed.StoreLoggerDao;
import unnamed.fi1;

public abstract class Database extends fi1 {
    /**
     * The only query entry point; Database_Impl builds the StoreLoggerDaoImpl behind it.
     */
    public abstract StoreLoggerDao dao();
}
