/*
 * Room database base class; its generated subclass supplies the single DAO accessor.
 */
package pl.draterel.store_logger.manager;

import androidx.room.RoomDatabase;

import unnamed.StoreLoggerDao;

public abstract class Database extends RoomDatabase {
    public abstract StoreLoggerDao dao();
}
