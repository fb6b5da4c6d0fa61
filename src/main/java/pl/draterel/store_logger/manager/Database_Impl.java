package pl.draterel.store_logger.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StoreLoggerDao;
import unnamed.aj1;
import unnamed.gu;
import unnamed.jl0;
import unnamed.ki1;
import unnamed.np0;
import unnamed.oe1;
import unnamed.rp0;
import unnamed.xz1;
import unnamed.zi1;

/**
 * Declares four tables (Name, SensorRecordingInfo, Archive and Setting), creates and drops them,
 * and checks on open that each stored table matches the expected layout.
 */
public final class Database_Impl extends Database {
    /**
     * The supplier captures this, so the DAO is built from a fully constructed database and not
     * during the constructor.
     */
    public final np0 daoLazy = rp0.a(() -> createDao(this));

    public Database_Impl() {
    }

    @Override
    public androidx.room.c j() {
        LinkedHashMap shadowTables = new LinkedHashMap<>();
        LinkedHashMap viewTables = new LinkedHashMap<>();
        // Every table read by an observed query in StoreLoggerDaoImpl (Name, Archive, Setting)
        // appears in this list; both maps are left empty.
        return new androidx.room.c(this, shadowTables, viewTables, "Name", "SensorRecordingInfo", "Archive", "Setting");
    }

    @Override
    public ki1 k() {
        // Schema version 2. The first string is the same value that the create step writes into
        // room_master_table, so change both together or neither.
        return new ki1(2, "97b57d4e4a7dec983646d51a33231604", "5b322ec0756036c8a97882594ec3cda3") {
            @Override
            public void a(aj1 connection) {
                jl0.e(connection, "connection");
                // The composite key (id, type) lets the same id occur once for each type.
                zi1.a(connection, "CREATE TABLE IF NOT EXISTS `Name` (`id` INTEGER NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `desc` TEXT, PRIMARY KEY(`id`, `type`))");
                // Only one row exists per track, device and address type; a second insert with the
                // same three values replaces the first.
                zi1.a(connection, "CREATE TABLE IF NOT EXISTS `SensorRecordingInfo` (`trackId` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `addressType` TEXT NOT NULL, `address` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`trackId`, `deviceId`, `addressType`))");
                // type is the whole key, so there is at most one Archive row per type value;
                // Setting below follows the same rule.
                zi1.a(connection, "CREATE TABLE IF NOT EXISTS `Archive` (`type` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`type`))");
                zi1.a(connection, "CREATE TABLE IF NOT EXISTS `Setting` (`type` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`type`))");
                // The fixed id 42 combined with INSERT OR REPLACE keeps this table at exactly one
                // row.
                zi1.a(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                zi1.a(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '97b57d4e4a7dec983646d51a33231604')");
            }

            @Override
            public void b(aj1 connection) {
                jl0.e(connection, "connection");
                // There are no foreign keys between these tables, so the drop order does not
                // matter; all stored rows are lost.
                zi1.a(connection, "DROP TABLE IF EXISTS `Name`");
                zi1.a(connection, "DROP TABLE IF EXISTS `SensorRecordingInfo`");
                zi1.a(connection, "DROP TABLE IF EXISTS `Archive`");
                zi1.a(connection, "DROP TABLE IF EXISTS `Setting`");
            }

            @Override
            public void g(aj1 connection) {
                jl0.e(connection, "connection");
                // Passes the open connection to C on the owning database instance.
                Database_Impl.handleOpen(Database_Impl.this, connection);
            }

            @Override
            public void h(aj1 connection) {
                jl0.e(connection, "connection");
            }

            @Override
            public void f(aj1 connection) {
                jl0.e(connection, "connection");
            }

            @Override
            public void i(aj1 connection) {
                jl0.e(connection, "connection");
                gu.a(connection);
            }

            @Override
            public ki1.a j(aj1 connection) {
                jl0.e(connection, "connection");
                Map _columnsName = new LinkedHashMap<>();
                // The fourth argument is the column's position in the primary key, or 0 if the
                // column is not part of it. For Name, id is 1 and type is 2, the same order as
                // PRIMARY KEY(`id`, `type`).
                _columnsName.put("id", new xz1.a("id", "INTEGER", true, 1, null, 1));
                _columnsName.put("type", new xz1.a("type", "TEXT", true, 2, null, 1));
                _columnsName.put("name", new xz1.a("name", "TEXT", true, 0, null, 1));
                // desc is the only column here marked not required, which matches the TEXT column
                // declared without NOT NULL.
                _columnsName.put("desc", new xz1.a("desc", "TEXT", false, 0, null, 1));
                LinkedHashSet _foreignKeysName = new LinkedHashSet<>();
                LinkedHashSet _indicesName = new LinkedHashSet<>();
                xz1 _infoName = new xz1("Name", _columnsName, _foreignKeysName, _indicesName);
                // The same reader is used to fetch the stored layout of all four tables.
                xz1.b tableInfoReader = xz1.e;
                xz1 _existingName = tableInfoReader.a(connection, "Name");
                if (!_infoName.equals(_existingName)) {
                    return new ki1.a(false, "Name(pl.draterel.store_logger.model.Name).\n Expected:\n" + _infoName + "\n Found:\n" + _existingName);
                } else {
                    Map _columnsSensorRecordingInfo = new LinkedHashMap<>();
                    // trackId, deviceId and addressType take key positions 1, 2 and 3, matching
                    // the declared primary key order.
                    _columnsSensorRecordingInfo.put("trackId", new xz1.a("trackId", "INTEGER", true, 1, null, 1));
                    _columnsSensorRecordingInfo.put("deviceId", new xz1.a("deviceId", "INTEGER", true, 2, null, 1));
                    _columnsSensorRecordingInfo.put("addressType", new xz1.a("addressType", "TEXT", true, 3, null, 1));
                    _columnsSensorRecordingInfo.put("address", new xz1.a("address", "TEXT", true, 0, null, 1));
                    _columnsSensorRecordingInfo.put("timestamp", new xz1.a("timestamp", "INTEGER", true, 0, null, 1));
                    LinkedHashSet _foreignKeysSensorRecordingInfo = new LinkedHashSet<>();
                    LinkedHashSet _indicesSensorRecordingInfo = new LinkedHashSet<>();
                    xz1 _infoSensorRecordingInfo = new xz1("SensorRecordingInfo", _columnsSensorRecordingInfo, _foreignKeysSensorRecordingInfo, _indicesSensorRecordingInfo);
                    xz1 _existingSensorRecordingInfo = tableInfoReader.a(connection, "SensorRecordingInfo");
                    if (!_infoSensorRecordingInfo.equals(_existingSensorRecordingInfo)) {
                        return new ki1.a(false, "SensorRecordingInfo(pl.draterel.store_logger.model.SensorRecordingInfo).\n Expected:\n" + _infoSensorRecordingInfo + "\n Found:\n" + _existingSensorRecordingInfo);
                    } else {
                        Map _columnsArchive = new LinkedHashMap<>();
                        _columnsArchive.put("type", new xz1.a("type", "INTEGER", true, 1, null, 1));
                        _columnsArchive.put("id", new xz1.a("id", "INTEGER", true, 0, null, 1));
                        LinkedHashSet _foreignKeysArchive = new LinkedHashSet<>();
                        LinkedHashSet _indicesArchive = new LinkedHashSet<>();
                        xz1 _infoArchive = new xz1("Archive", _columnsArchive, _foreignKeysArchive, _indicesArchive);
                        xz1 _existingArchive = tableInfoReader.a(connection, "Archive");
                        if (!_infoArchive.equals(_existingArchive)) {
                            return new ki1.a(false, "Archive(pl.draterel.store_logger.model.Archive).\n Expected:\n" + _infoArchive + "\n Found:\n" + _existingArchive);
                        } else {
                            Map _columnsSetting = new LinkedHashMap<>();
                            _columnsSetting.put("type", new xz1.a("type", "INTEGER", true, 1, null, 1));
                            _columnsSetting.put("id", new xz1.a("id", "INTEGER", true, 0, null, 1));
                            LinkedHashSet _foreignKeysSetting = new LinkedHashSet<>();
                            LinkedHashSet _indicesSetting = new LinkedHashSet<>();
                            xz1 _infoSetting = new xz1("Setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
                            xz1 _existingSetting = tableInfoReader.a(connection, "Setting");
                            if (!_infoSetting.equals(_existingSetting)) {
                                return new ki1.a(false, "Setting(pl.draterel.store_logger.model.Setting).\n Expected:\n" + _infoSetting + "\n Found:\n" + _existingSetting);
                            } else {
                                return new ki1.a(true, null);
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public List g(Map autoMigrationSpecs) {
        jl0.e(autoMigrationSpecs, "autoMigrationSpecs");
        // No automatic migrations are supplied, so this always returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public Set s() {
        return new LinkedHashSet<>();
    }

    @Override
    public Map u() {
        Map typeConverters = new LinkedHashMap<>();
        // Keyed by the DAO class; the value comes from the companion's emptyList().
        typeConverters.put(oe1.b(StoreLoggerDao.class), StoreLoggerDaoImpl.companion.emptyList());
        return typeConverters;
    }

    @Override
    public StoreLoggerDao dao() {
        return (StoreLoggerDao) this.daoLazy.getValue();
    }

    public static final StoreLoggerDaoImpl createDao(Database_Impl impl) {
        return new StoreLoggerDaoImpl(impl);
    }

    public static final void handleOpen(Database_Impl impl, aj1 connection) {
        // Static entry point so the anonymous callback above can forward to C.
        impl.C(connection);
    }
}
