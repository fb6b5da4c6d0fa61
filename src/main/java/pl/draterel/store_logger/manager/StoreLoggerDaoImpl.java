package pl.draterel.store_logger.manager;

import androidx.lifecycle.n;

import java.util.ArrayList;
import java.util.List;

import unnamed.AddressType;
import unnamed.Archive;
import unnamed.SensorRecordingInfo;
import unnamed.Setting;
import unnamed.SpinnerItem;
import unnamed.SpinnerItemType;
import unnamed.StoreLoggerDao;
import unnamed.aj1;
import unnamed.c72;
import unnamed.e11;
import unnamed.fi1;
import unnamed.fk1;
import unnamed.g50;
import unnamed.gk1;
import unnamed.gu;
import unnamed.jl0;
import unnamed.ll;
import unnamed.lx;

/**
 * Enum fields are stored as their constant names in TEXT columns. Every insert uses INSERT OR
 * REPLACE, so a row with an existing primary key overwrites the old row instead of failing.
 */
public final class StoreLoggerDaoImpl implements StoreLoggerDao {
    public final fi1 database;
    public final g50 nameInsertionAdapter;
    public final g50 sensorRecordingInfoInsertionAdapter;
    public final g50 archiveInsertionAdapter;
    public final g50 settingInsertionAdapter;
    public static final StoreLoggerDaoImpl.Companion companion = new StoreLoggerDaoImpl.Companion((lx) null);
    
    public StoreLoggerDaoImpl(fi1 database) {
        jl0.e(database, "__db");
        this.database = database;
        // Parameter positions 1 to 4 follow the column order in the INSERT string from b().
        this.nameInsertionAdapter = new g50() {
            @Override
            public void a(fk1 statement, Object entity) {
                bind(statement, (SpinnerItem) entity);
            }

            @Override
            public String b() {
                return "INSERT OR REPLACE INTO `Name` (`id`,`type`,`name`,`desc`) VALUES (?,?,?,?)";
            }
            
            public void bind(fk1 statement, SpinnerItem entity) {
                jl0.e(statement, "statement");
                jl0.e(entity, "entity");
                statement.e(1, entity.getId());
                statement.W(2, StoreLoggerDaoImpl.nameTypeString(StoreLoggerDaoImpl.this, entity.getType()));
                statement.W(3, entity.getName());
                String it = entity.getDesc();
                // desc is the only nullable column; a null value is bound as SQL NULL and not as
                // text.
                if (it == null) {
                    statement.a(4);
                } else {
                    statement.W(4, it);
                }
            }
        };
        this.sensorRecordingInfoInsertionAdapter = new g50() {
            @Override
            public void a(fk1 statement, Object entity) {
                bind(statement, (SensorRecordingInfo) entity);
            }

            @Override
            public String b() {
                return "INSERT OR REPLACE INTO `SensorRecordingInfo` (`trackId`,`deviceId`,`addressType`,`address`,`timestamp`) VALUES (?,?,?,?,?)";
            }
            
            public void bind(fk1 statement, SensorRecordingInfo entity) {
                jl0.e(statement, "statement");
                jl0.e(entity, "entity");
                statement.e(1, entity.getTrackId());
                statement.e(2, entity.getDeviceId());
                statement.W(3, StoreLoggerDaoImpl.addressTypeString(StoreLoggerDaoImpl.this, entity.getAddressType()));
                statement.W(4, entity.getAddress());
                statement.e(5, entity.getTimestamp());
            }
        };
        this.archiveInsertionAdapter = new ArchiveInsertionAdapter();
        this.settingInsertionAdapter = new SettingInsertionAdapter();
    }
    
    @Override
    public n getNames(SpinnerItemType nameType) {
        jl0.e(nameType, "type");
        final String sql = "SELECT * FROM Name WHERE type = ? ORDER BY id";
        // The table array lists exactly the tables this query reads, here only Name.
        return this.database.p().l(new String[] { "Name" }, false, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            fk1 _stmt = _connection.p0(sql);

            List result;
            try {
                _stmt.W(1, nameTypeToString(nameType));
                int _columnIndexOfId = gk1.c(_stmt, "id");
                int _columnIndexOfType = gk1.c(_stmt, "type");
                int _columnIndexOfName = gk1.c(_stmt, "name");
                int _columnIndexOfDesc = gk1.c(_stmt, "desc");
                result = new ArrayList<>();

                while (_stmt.j0()) {
                    // The id column is read as a long and cast to int, so values outside the int
                    // range wrap.
                    int id = (int) _stmt.getLong(_columnIndexOfId);
                    // A type string that matches no SpinnerItemType throws
                    // IllegalArgumentException and aborts the whole read.
                    SpinnerItemType type = stringToNameType(_stmt.s(_columnIndexOfType));
                    String name = _stmt.s(_columnIndexOfName);
                    String desc = _stmt.isNull(_columnIndexOfDesc) ? null : _stmt.s(_columnIndexOfDesc);
                    result.add(new SpinnerItem(id, type, name, desc));
                }
            } finally {
                _stmt.close();
            }

            return result;
        });
    }

    @Override
    public int countRecordingInfos(final int trackId, final int deviceId) {
        final String sql = "SELECT count(*) FROM SensorRecordingInfo WHERE trackId = ? AND deviceId = ?";
        // Every read in this class passes the flags (true, false) and every write passes (false,
        // true).
        Object count = gu.c(this.database, true, false, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            fk1 _stmt = _connection.p0(sql);

            try {
                _stmt.e(1, trackId);
                _stmt.e(2, deviceId);
                // count(*) always returns one row, so the fallback 0 is reached only if stepping
                // yields nothing.
                return _stmt.j0() ? (int) _stmt.getLong(0) : 0;
            } finally {
                _stmt.close();
            }
        });
        return ((Number) count).intValue();
    }

    @Override
    public n getArchive() {
        // Without ORDER BY, the row returned when several types exist is not fixed by SQL.
        final String sql = "SELECT * FROM Archive LIMIT 1";
        return this.database.p().l(new String[] { "Archive" }, false, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            fk1 _stmt = _connection.p0(sql);

            Archive archive;
            try {
                int _columnIndexOfType = gk1.c(_stmt, "type");
                int _columnIndexOfId = gk1.c(_stmt, "id");
                if (_stmt.j0()) {
                    int type = (int) _stmt.getLong(_columnIndexOfType);
                    int id = (int) _stmt.getLong(_columnIndexOfId);
                    archive = new Archive(type, id);
                } else {
                    // An empty table gives null, not an exception.
                    archive = null;
                }
            } finally {
                _stmt.close();
            }

            return archive;
        });
    }

    @Override
    public n getSetting() {
        final String sql = "SELECT * FROM Setting LIMIT 1";
        return this.database.p().l(new String[] { "Setting" }, false, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            fk1 _stmt = _connection.p0(sql);

            Setting setting;
            try {
                int _columnIndexOfType = gk1.c(_stmt, "type");
                int _columnIndexOfId = gk1.c(_stmt, "id");
                if (_stmt.j0()) {
                    int type = (int) _stmt.getLong(_columnIndexOfType);
                    int id = (int) _stmt.getLong(_columnIndexOfId);
                    setting = new Setting(type, id);
                } else {
                    setting = null;
                }
            } finally {
                _stmt.close();
            }

            return setting;
        });
    }

    @Override
    public void addSettings(Setting... items) {
        jl0.e(items, "items");
        gu.c(this.database, false, true, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            settingInsertionAdapter.c(_connection, items);
            return c72.a;
        });
    }

    @Override
    public void addArchives(Archive... items) {
        jl0.e(items, "items");
        gu.c(this.database, false, true, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            archiveInsertionAdapter.c(_connection, items);
            return c72.a;
        });
    }

    @Override
    public SensorRecordingInfo findRecordingInfo(final int trackId, final int deviceId, final AddressType addressType) {
        jl0.e(addressType, "addressType");
        final String sql = "SELECT * FROM SensorRecordingInfo WHERE trackId = ? AND deviceId = ? AND addressType = ?";
        return (SensorRecordingInfo) gu.c(this.database, true, false, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            fk1 _stmt = _connection.p0(sql);

            SensorRecordingInfo info;
            try {
                _stmt.e(1, trackId);
                _stmt.e(2, deviceId);
                _stmt.W(3, addressTypeToString(addressType));
                int _columnIndexOfTrackId = gk1.c(_stmt, "trackId");
                int _columnIndexOfDeviceId = gk1.c(_stmt, "deviceId");
                int _columnIndexOfAddressType = gk1.c(_stmt, "addressType");
                int _columnIndexOfAddress = gk1.c(_stmt, "address");
                int _columnIndexOfTimestamp = gk1.c(_stmt, "timestamp");
                if (_stmt.j0()) {
                    int rowTrackId = (int) _stmt.getLong(_columnIndexOfTrackId);
                    int rowDeviceId = (int) _stmt.getLong(_columnIndexOfDeviceId);
                    AddressType rowAddressType = stringToAddressType(_stmt.s(_columnIndexOfAddressType));
                    String address = _stmt.s(_columnIndexOfAddress);
                    // timestamp is an INTEGER column narrowed to int; a value past 2147483647
                    // wraps.
                    int timestamp = (int) _stmt.getLong(_columnIndexOfTimestamp);
                    info = new SensorRecordingInfo(rowTrackId, rowDeviceId, rowAddressType, address, timestamp);
                } else {
                    info = null;
                }
            } finally {
                _stmt.close();
            }

            return info;
        });
    }

    @Override
    public void addRecordingInfos(SensorRecordingInfo... items) {
        jl0.e(items, "items");
        gu.c(this.database, false, true, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            sensorRecordingInfoInsertionAdapter.c(_connection, items);
            return c72.a;
        });
    }

    @Override
    public void deleteRecordingInfo(final int trackId, final int deviceId, final AddressType addressType) {
        jl0.e(addressType, "addressType");
        final String sql = "DELETE FROM SensorRecordingInfo WHERE trackId = ? AND deviceId = ? AND addressType = ?";
        gu.c(this.database, false, true, rawConnection -> {
            aj1 _connection = (aj1) rawConnection;
            jl0.e(_connection, "_connection");
            fk1 _stmt = _connection.p0(sql);

            try {
                _stmt.e(1, trackId);
                _stmt.e(2, deviceId);
                _stmt.W(3, addressTypeToString(addressType));
                // Stepping once executes the DELETE; the result is ignored, so deleting a row that
                // does not exist is silent.
                _stmt.j0();
            } finally {
                _stmt.close();
            }

            return c72.a;
        });
    }

    // Static accessors used by the insertion adapters to convert enums to their column text.
    public static final String addressTypeString(StoreLoggerDaoImpl dao, AddressType addressType) {
        return dao.addressTypeToString(addressType);
    }

    public static final String nameTypeString(StoreLoggerDaoImpl dao, SpinnerItemType nameType) {
        return dao.nameTypeToString(nameType);
    }

    /**
     * This must stay the exact inverse of stringToAddressType. Renaming a constant makes existing
     * rows unreadable.
     */
    public final String addressTypeToString(AddressType addressType) {
        switch (addressType) {
            case PICKUP:
                return "PICKUP";
            case DELIVERY:
                return "DELIVERY";
            default:
                // A constant with no mapping throws e11; a null argument throws
                // NullPointerException at the switch.
                throw new e11();
        }
    }

    public final AddressType stringToAddressType(String value) {
        AddressType result;
        if (jl0.a(value, "PICKUP")) {
            result = AddressType.PICKUP;
        } else {
            if (!jl0.a(value, "DELIVERY")) {
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
            }

            result = AddressType.DELIVERY;
        }

        return result;
    }

    public final String nameTypeToString(SpinnerItemType nameType) {
        switch (nameType) {
            case CAR_NAME:
                return "CAR_NAME";
            case ROUTE_NAME:
                return "ROUTE_NAME";
            case COURIER_NAME:
                return "COURIER_NAME";
            case ADDRESS_NAME:
                return "ADDRESS_NAME";
            default:
                throw new e11();
        }
    }

    public final SpinnerItemType stringToNameType(String value) {
        // A switch on a null String throws NullPointerException; any other unknown value falls
        // through to the exception below.
        switch (value) {
            case "ADDRESS_NAME":
                return SpinnerItemType.ADDRESS_NAME;
            case "COURIER_NAME":
                return SpinnerItemType.COURIER_NAME;
            case "CAR_NAME":
                return SpinnerItemType.CAR_NAME;
            case "ROUTE_NAME":
                return SpinnerItemType.ROUTE_NAME;
            default:
                break;
        }
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
    }

    /**
     * The marker-taking constructor only delegates to the no-argument one.
     */
    public static final class Companion {
        public Companion(lx marker) {
            this();
        }

        public final List emptyList() {
            return ll.h();
        }

        public Companion() {}
    }
}
