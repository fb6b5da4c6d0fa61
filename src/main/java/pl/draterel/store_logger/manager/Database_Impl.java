/*
 * Room-generated implementation of Database that builds, checks and drops the four tables Name,
 * SensorRecordingInfo, Archive and Setting, and hands out the DAO. When Room opens the file it
 * uses the delegate from createOpenDelegate: createAllTables builds the schema on a new file,
 * onValidateSchema compares each table with the one on disk, and onOpen starts the invalidation
 * tracker that createInvalidationTracker registered for the same four tables. The DAO is built
 * lazily on the first dao() call and runs all its queries through this database instance.
 */
package pl.draterel.store_logger.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import unnamed.StoreLoggerDao;

public final class Database_Impl extends Database {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to dao() still share one
     * StoreLoggerDaoImpl for the life of this database.
     */
    public final Lazy daoLazy = LazyKt.lazy(() -> createDao(this));

    public Database_Impl() {
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps stay empty because the schema has no FTS shadow tables and no views.
        LinkedHashMap shadowTables = new LinkedHashMap<>();
        LinkedHashMap viewTables = new LinkedHashMap<>();
        // These four names must match the tables created below; LiveData queries in the DAO are
        // only re-run for tables listed here.
        return new InvalidationTracker(this, shadowTables, viewTables, "Name", "SensorRecordingInfo", "Archive", "Setting");
    }

    @Override
    public void clearAllTables() {
        // The first argument is the foreign-key flag; it is false, which matches the empty
        // foreign-key sets used in schema validation below.
        super.performClear(false, "Name", "SensorRecordingInfo", "Archive", "Setting");
    }

    @Override
    public RoomOpenDelegate createOpenDelegate() {
        // Schema version 2, followed by the identity hash and a legacy hash; the identity hash
        // must equal the value written into room_master_table in createAllTables, or Room treats
        // the file as a different schema.
        return new RoomOpenDelegate(2, "97b57d4e4a7dec983646d51a33231604", "5b26248f0ef8107aefdd218a226debb6") {
            @Override
            public void createAllTables(SQLiteConnection connection) {
                Intrinsics.checkNotNullParameter(connection, "connection");
                // The composite key (id, type) lets the same numeric id appear once for each name
                // type.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Name` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `desc` TEXT, PRIMARY KEY(`id`, `type`))");
                // One row per (trackId, deviceId, addressType), so a track and device can hold at
                // most one pickup and one delivery record.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `SensorRecordingInfo` (`trackId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `addressType` TEXT NOT NULL, `address` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`trackId`, `deviceId`, `addressType`))");
                // Keyed by type alone, so each type holds a single id and an insert with an
                // existing type replaces that row.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Archive` (`type` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`type`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Setting` (`type` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`type`))");
                // Room's bookkeeping table; the next statement stores the identity hash so later
                // opens can check that the file matches this schema.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '97b57d4e4a7dec983646d51a33231604')");
            }

            @Override
            public void dropAllTables(SQLiteConnection connection) {
                Intrinsics.checkNotNullParameter(connection, "connection");
                // Only the four entity tables are dropped; room_master_table is left in place.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Name`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `SensorRecordingInfo`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Archive`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Setting`");
            }

            @Override
            public void onOpen(SQLiteConnection connection) {
                Intrinsics.checkNotNullParameter(connection, "connection");
                // Starts invalidation tracking on this connection; without it, the LiveData
                // returned by the DAO would not refresh after writes.
                Database_Impl.handleOpen(Database_Impl.this, connection);
            }

            @Override
            public void onPostMigrate(SQLiteConnection connection) {
                // No post-migration work is needed beyond the null check.
                Intrinsics.checkNotNullParameter(connection, "connection");
            }

            @Override
            public void onCreate(SQLiteConnection connection) {
                Intrinsics.checkNotNullParameter(connection, "connection");
            }

            @Override
            public void onPreMigrate(SQLiteConnection connection) {
                Intrinsics.checkNotNullParameter(connection, "connection");
                // Room's FTS sync triggers are removed before migrating so that they cannot fire
                // while tables change; the schema has no FTS tables, so this normally finds
                // nothing to drop.
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
                Intrinsics.checkNotNullParameter(connection, "connection");
                // Each column is described by name, SQL type, not-null flag, 1-based position in
                // the primary key (0 when not part of the key), default value and the source of
                // the default; the expected TableInfo is then compared with the one read from the
                // connection.
                Map _columnsName = new LinkedHashMap<>();
                // Position 1 here and 2 for type reproduce the PRIMARY KEY(`id`, `type`) order;
                // swapping them would fail validation against a file created by createAllTables.
                _columnsName.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsName.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, 1));
                _columnsName.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                // desc is the only nullable column here, matching the missing NOT NULL in the
                // CREATE statement.
                _columnsName.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, 1));
                LinkedHashSet _foreignKeysName = new LinkedHashSet<>();
                LinkedHashSet _indicesName = new LinkedHashSet<>();
                TableInfo _infoName = new TableInfo("Name", _columnsName, _foreignKeysName, _indicesName);
                TableInfo.Companion tableInfoReader = TableInfo.Companion;
                TableInfo _existingName = tableInfoReader.read(connection, "Name");
                // Tables are checked one after another and the first mismatch returns immediately,
                // so a broken Name table hides any problem in later tables.
                if (!_infoName.equals(_existingName)) {
                    // The message prints both the expected and the found definition so that a
                    // failed migration shows exactly which column or key differs.
                    return new RoomOpenDelegate.ValidationResult(false, "Name(pl.draterel.store_logger.model.Name).\n Expected:\n" + _infoName + "\n Found:\n" + _existingName);
                } else {
                    Map _columnsSensorRecordingInfo = new LinkedHashMap<>();
                    // Key positions 1 to 3 follow PRIMARY KEY(`trackId`, `deviceId`,
                    // `addressType`); address and timestamp take 0 because they are not key
                    // columns.
                    _columnsSensorRecordingInfo.put("trackId", new TableInfo.Column("trackId", "INTEGER", true, 1, null, 1));
                    _columnsSensorRecordingInfo.put("deviceId", new TableInfo.Column("deviceId", "INTEGER", true, 2, null, 1));
                    _columnsSensorRecordingInfo.put("addressType", new TableInfo.Column("addressType", "TEXT", true, 3, null, 1));
                    _columnsSensorRecordingInfo.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
                    _columnsSensorRecordingInfo.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                    LinkedHashSet _foreignKeysSensorRecordingInfo = new LinkedHashSet<>();
                    LinkedHashSet _indicesSensorRecordingInfo = new LinkedHashSet<>();
                    TableInfo _infoSensorRecordingInfo = new TableInfo("SensorRecordingInfo", _columnsSensorRecordingInfo, _foreignKeysSensorRecordingInfo, _indicesSensorRecordingInfo);
                    TableInfo _existingSensorRecordingInfo = tableInfoReader.read(connection, "SensorRecordingInfo");
                    if (!_infoSensorRecordingInfo.equals(_existingSensorRecordingInfo)) {
                        return new RoomOpenDelegate.ValidationResult(false, "SensorRecordingInfo(pl.draterel.store_logger.model.SensorRecordingInfo).\n Expected:\n" + _infoSensorRecordingInfo + "\n Found:\n" + _existingSensorRecordingInfo);
                    } else {
                        Map _columnsArchive = new LinkedHashMap<>();
                        // Only type is a key column (position 1); id is a plain not-null integer.
                        _columnsArchive.put("type", new TableInfo.Column("type", "INTEGER", true, 1, null, 1));
                        _columnsArchive.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
                        LinkedHashSet _foreignKeysArchive = new LinkedHashSet<>();
                        LinkedHashSet _indicesArchive = new LinkedHashSet<>();
                        TableInfo _infoArchive = new TableInfo("Archive", _columnsArchive, _foreignKeysArchive, _indicesArchive);
                        TableInfo _existingArchive = tableInfoReader.read(connection, "Archive");
                        if (!_infoArchive.equals(_existingArchive)) {
                            return new RoomOpenDelegate.ValidationResult(false, "Archive(pl.draterel.store_logger.model.Archive).\n Expected:\n" + _infoArchive + "\n Found:\n" + _existingArchive);
                        } else {
                            Map _columnsSetting = new LinkedHashMap<>();
                            // Setting uses the same two-column layout as Archive, so both tables
                            // are validated the same way.
                            _columnsSetting.put("type", new TableInfo.Column("type", "INTEGER", true, 1, null, 1));
                            _columnsSetting.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
                            LinkedHashSet _foreignKeysSetting = new LinkedHashSet<>();
                            LinkedHashSet _indicesSetting = new LinkedHashSet<>();
                            TableInfo _infoSetting = new TableInfo("Setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
                            TableInfo _existingSetting = tableInfoReader.read(connection, "Setting");
                            if (!_infoSetting.equals(_existingSetting)) {
                                return new RoomOpenDelegate.ValidationResult(false, "Setting(pl.draterel.store_logger.model.Setting).\n Expected:\n" + _infoSetting + "\n Found:\n" + _existingSetting);
                            } else {
                                // Reached only when all four tables match; a null message means
                                // success.
                                return new RoomOpenDelegate.ValidationResult(true, null);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public List createAutoMigrations(Map autoMigrationSpecs) {
        Intrinsics.checkNotNullParameter(autoMigrationSpecs, "autoMigrationSpecs");
        // No auto-migrations are declared, so Room gets an empty list.
        return new ArrayList<>();
    }

    @Override
    public Set getRequiredAutoMigrationSpecClasses() {
        // Empty because no auto-migration specs are declared.
        return new LinkedHashSet<>();
    }

    @Override
    public Map getRequiredTypeConverterClasses() {
        Map typeConverters = new LinkedHashMap<>();
        // The DAO class is mapped to the empty list from its companion, which tells Room that the
        // DAO needs no type converter instances; the enum columns are converted inside the DAO
        // itself.
        typeConverters.put(Reflection.getOrCreateKotlinClass(StoreLoggerDao.class), StoreLoggerDaoImpl.companion.emptyList());
        return typeConverters;
    }

    @Override
    public StoreLoggerDao dao() {
        // The first call builds the DAO through createDao, and later calls return the same cached
        // instance.
        return (StoreLoggerDao) this.daoLazy.getValue();
    }

    public static final StoreLoggerDaoImpl createDao(Database_Impl impl) {
        // Passes this database to the DAO, so every DAO query uses this database's connections and
        // invalidation tracker.
        return new StoreLoggerDaoImpl(impl);
    }

    public static final void handleOpen(Database_Impl impl, SQLiteConnection connection) {
        // Called from the open delegate's onOpen with the newly opened connection.
        impl.internalInitInvalidationTracker(connection);
    }
}
