/*
 * Room DAO implementation that maps the app's entities to SQLite rows and back. Reads either
 * return LiveData, which Room's invalidation tracker re-runs whenever the listed table changes, or
 * run immediately as blocking read-only calls; writes run as blocking calls inside a transaction
 * through insert adapters that use INSERT OR REPLACE. AddressType and SpinnerItemType are stored
 * as text by converter methods that map each enum constant to its own name and throw on any text
 * they do not recognize. All queries go through the RoomDatabase passed to the constructor.
 */
package pl.draterel.store_logger.manager;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import unnamed.AddressType;
import unnamed.Archive;
import unnamed.SensorRecordingInfo;
import unnamed.Setting;
import unnamed.SpinnerItem;
import unnamed.SpinnerItemType;
import unnamed.StoreLoggerDao;

public final class StoreLoggerDaoImpl implements StoreLoggerDao {
    /**
     * Shared by every query; it supplies both the connection for blocking calls and the
     * invalidation tracker used for LiveData.
     */
    public final RoomDatabase database;
    public final EntityInsertAdapter nameInsertionAdapter;
    public final EntityInsertAdapter sensorRecordingInfoInsertionAdapter;
    public final EntityInsertAdapter archiveInsertionAdapter;
    public final EntityInsertAdapter settingInsertionAdapter;
    /**
     * Static companion whose emptyList is used by Database_Impl to report that this DAO needs no
     * type converters.
     */
    public static final StoreLoggerDaoImpl.Companion companion = new StoreLoggerDaoImpl.Companion((DefaultConstructorMarker) null);
    
    public StoreLoggerDaoImpl(RoomDatabase database) {
        // The label "__db" is the name that appears in the exception message when the argument is
        // null.
        Intrinsics.checkNotNullParameter(database, "__db");
        this.database = database;
        // Parameter positions 1 to 4 follow the column order in the INSERT string from createQuery().
        this.nameInsertionAdapter = new EntityInsertAdapter() {
            @Override
            public void bind(SQLiteStatement statement, Object entity) {
                // Room calls this untyped bind, and the cast routes it to the typed overload
                // below; passing anything other than a SpinnerItem throws ClassCastException.
                bind(statement, (SpinnerItem) entity);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Name` (`id`,`type`,`name`,`desc`) VALUES (?,?,?,?)";
            }
            
            public void bind(SQLiteStatement statement, SpinnerItem entity) {
                Intrinsics.checkNotNullParameter(statement, "statement");
                Intrinsics.checkNotNullParameter(entity, "entity");
                statement.bindLong(1, entity.getId());
                // The enum is stored as its constant name, so a type of ROUTE_NAME is written as
                // the text "ROUTE_NAME".
                statement.bindText(2, StoreLoggerDaoImpl.nameTypeString(StoreLoggerDaoImpl.this, entity.getType()));
                statement.bindText(3, entity.getName());
                String it = entity.getDesc();
                // desc is the only nullable Name column, so a null description is bound as SQL
                // NULL instead of text.
                if (it == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindText(4, it);
                }
            }
        };
        // Its INSERT OR REPLACE means a second record with the same trackId, deviceId and
        // addressType overwrites the first, address and timestamp included.
        this.sensorRecordingInfoInsertionAdapter = new EntityInsertAdapter() {
            @Override
            public void bind(SQLiteStatement statement, Object entity) {
                bind(statement, (SensorRecordingInfo) entity);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `SensorRecordingInfo` (`trackId`,`deviceId`,`addressType`,`address`,`timestamp`) VALUES (?,?,?,?,?)";
            }
            
            public void bind(SQLiteStatement statement, SensorRecordingInfo entity) {
                Intrinsics.checkNotNullParameter(statement, "statement");
                Intrinsics.checkNotNullParameter(entity, "entity");
                statement.bindLong(1, entity.getTrackId());
                statement.bindLong(2, entity.getDeviceId());
                // Goes through the static accessor so this anonymous class can use the outer
                // instance's converter; PICKUP becomes "PICKUP".
                statement.bindText(3, StoreLoggerDaoImpl.addressTypeString(StoreLoggerDaoImpl.this, entity.getAddressType()));
                statement.bindText(4, entity.getAddress());
                statement.bindLong(5, entity.getTimestamp());
            }
        };
        // Archive and Setting have their own adapter classes, but they are used the same way as
        // the two anonymous adapters above.
        this.archiveInsertionAdapter = new ArchiveInsertionAdapter();
        this.settingInsertionAdapter = new SettingInsertionAdapter();
    }
    
    @Override
    public LiveData getNames(SpinnerItemType nameType) {
        // The converter below throws on null, so a null type is rejected here first.
        Intrinsics.checkNotNullParameter(nameType, "type");
        final String sql = "SELECT * FROM Name WHERE type = ? ORDER BY id";
        // The LiveData re-runs this block on a background connection whenever the Name table is
        // invalidated; false means the query is not wrapped in a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Name" }, false, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(sql);

            List result;
            try {
                // The filter binds the same text form that the insert adapter stores, so a lookup
                // for CAR_NAME matches rows written with "CAR_NAME".
                _stmt.bindText(1, nameTypeToString(nameType));
                // Column positions are looked up by name once, before the loop, because SELECT *
                // does not fix their order; a missing column throws instead of reading the wrong
                // data.
                int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
                int _columnIndexOfDesc = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "desc");
                result = new ArrayList<>();

                // Rows arrive ordered by id; with no matches the LiveData emits an empty list, not
                // null.
                while (_stmt.step()) {
                    int id = (int) _stmt.getLong(_columnIndexOfId);
                    // Text that does not match a known constant makes stringToNameType throw
                    // IllegalArgumentException and fails the whole query.
                    SpinnerItemType type = stringToNameType(_stmt.getText(_columnIndexOfType));
                    String name = _stmt.getText(_columnIndexOfName);
                    String desc = _stmt.isNull(_columnIndexOfDesc) ? null : _stmt.getText(_columnIndexOfDesc);
                    result.add(new SpinnerItem(id, type, name, desc));
                }
            } finally {
                // The statement is closed in finally, so it is released even when a conversion
                // throws.
                _stmt.close();
            }

            return result;
        });
    }

    @Override
    public int countRecordingInfos(final int trackId, final int deviceId) {
        final String sql = "SELECT count(*) FROM SensorRecordingInfo WHERE trackId = ? AND deviceId = ?";
        // true marks the call read-only and false means it runs without a transaction; the call
        // blocks the calling thread until the count is ready.
        Object count = DBUtil.performBlocking(this.database, true, false, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(sql);

            try {
                _stmt.bindLong(1, trackId);
                _stmt.bindLong(2, deviceId);
                // count(*) always returns one row, so the 0 branch applies only if step finds no
                // row at all.
                return _stmt.step() ? (int) _stmt.getLong(0) : 0;
            } finally {
                _stmt.close();
            }
        });
        // The lambda result comes back as Object and is unboxed here.
        return ((Number) count).intValue();
    }

    @Override
    public LiveData getArchive() {
        // Archive can hold one row per type, and LIMIT 1 makes the LiveData emit only the first
        // row the query returns.
        final String sql = "SELECT * FROM Archive LIMIT 1";
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Archive" }, false, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(sql);

            Archive archive;
            try {
                int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                // An empty table gives a null Archive instead of an exception, so observers must
                // handle null.
                if (_stmt.step()) {
                    int type = (int) _stmt.getLong(_columnIndexOfType);
                    int id = (int) _stmt.getLong(_columnIndexOfId);
                    archive = new Archive(type, id);
                } else {
                    archive = null;
                }
            } finally {
                _stmt.close();
            }

            return archive;
        });
    }

    @Override
    public LiveData getSetting() {
        // Works like getArchive: it emits one Setting row, or null while the table is empty.
        final String sql = "SELECT * FROM Setting LIMIT 1";
        return this.database.getInvalidationTracker().createLiveData(new String[] { "Setting" }, false, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(sql);

            Setting setting;
            try {
                int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                if (_stmt.step()) {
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
        Intrinsics.checkNotNullParameter(items, "items");
        // false means not read-only and true wraps the call in a transaction, so every item in the
        // array is inserted or none is if one insert fails.
        DBUtil.performBlocking(this.database, false, true, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            // Each Setting is written with INSERT OR REPLACE, so an item whose type already exists
            // replaces the stored id.
            settingInsertionAdapter.insert(_connection, items);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void addArchives(Archive... items) {
        Intrinsics.checkNotNullParameter(items, "items");
        DBUtil.performBlocking(this.database, false, true, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            // Like addSettings: a stored Archive with the same type is replaced by the new id.
            archiveInsertionAdapter.insert(_connection, items);
            return Unit.INSTANCE;
        });
    }

    @Override
    public SensorRecordingInfo findRecordingInfo(final int trackId, final int deviceId, final AddressType addressType) {
        Intrinsics.checkNotNullParameter(addressType, "addressType");
        // These three conditions cover the full primary key, so at most one row can match.
        final String sql = "SELECT * FROM SensorRecordingInfo WHERE trackId = ? AND deviceId = ? AND addressType = ?";
        return (SensorRecordingInfo) DBUtil.performBlocking(this.database, true, false, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(sql);

            SensorRecordingInfo info;
            try {
                _stmt.bindLong(1, trackId);
                _stmt.bindLong(2, deviceId);
                // The enum is converted to the same text that the insert adapter stores, for
                // example DELIVERY becomes "DELIVERY".
                _stmt.bindText(3, addressTypeToString(addressType));
                int _columnIndexOfTrackId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trackId");
                int _columnIndexOfDeviceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deviceId");
                int _columnIndexOfAddressType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "addressType");
                int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
                int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
                if (_stmt.step()) {
                    int rowTrackId = (int) _stmt.getLong(_columnIndexOfTrackId);
                    int rowDeviceId = (int) _stmt.getLong(_columnIndexOfDeviceId);
                    AddressType rowAddressType = stringToAddressType(_stmt.getText(_columnIndexOfAddressType));
                    String address = _stmt.getText(_columnIndexOfAddress);
                    // timestamp is read as a long and narrowed to int for the SensorRecordingInfo
                    // constructor.
                    int timestamp = (int) _stmt.getLong(_columnIndexOfTimestamp);
                    info = new SensorRecordingInfo(rowTrackId, rowDeviceId, rowAddressType, address, timestamp);
                } else {
                    // null when nothing is stored for this key.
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
        Intrinsics.checkNotNullParameter(items, "items");
        DBUtil.performBlocking(this.database, false, true, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            // Runs in one transaction; each record replaces any earlier one with the same trackId,
            // deviceId and addressType.
            sensorRecordingInfoInsertionAdapter.insert(_connection, items);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void deleteRecordingInfo(final int trackId, final int deviceId, final AddressType addressType) {
        Intrinsics.checkNotNullParameter(addressType, "addressType");
        final String sql = "DELETE FROM SensorRecordingInfo WHERE trackId = ? AND deviceId = ? AND addressType = ?";
        DBUtil.performBlocking(this.database, false, true, rawConnection -> {
            SQLiteConnection _connection = (SQLiteConnection) rawConnection;
            Intrinsics.checkNotNullParameter(_connection, "_connection");
            SQLiteStatement _stmt = _connection.prepare(sql);

            try {
                _stmt.bindLong(1, trackId);
                _stmt.bindLong(2, deviceId);
                _stmt.bindText(3, addressTypeToString(addressType));
                // A single step runs the DELETE; if no row has this key, nothing changes and no
                // error is raised.
                _stmt.step();
            } finally {
                _stmt.close();
            }

            // Unit is the lambda's return value because performBlocking expects a result even for
            // writes.
            return Unit.INSTANCE;
        });
    }

    // Static accessors used by the insertion adapters to convert enums to their column text.
    public static final String addressTypeString(StoreLoggerDaoImpl dao, AddressType addressType) {
        return dao.addressTypeToString(addressType);
    }

    public static final String nameTypeString(StoreLoggerDaoImpl dao, SpinnerItemType nameType) {
        return dao.nameTypeToString(nameType);
    }

    public final String addressTypeToString(AddressType addressType) {
        // One branch per AddressType constant; the default branch throws only if the enum gains a
        // constant that has no case here.
        switch (addressType) {
            case PICKUP:
                return "PICKUP";
            case DELIVERY:
                return "DELIVERY";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final AddressType stringToAddressType(String value) {
        AddressType result;
        // Matching is exact and case-sensitive, so "pickup" falls through to the DELIVERY test,
        // fails it and throws.
        if (Intrinsics.areEqual(value, "PICKUP")) {
            result = AddressType.PICKUP;
        } else {
            if (!Intrinsics.areEqual(value, "DELIVERY")) {
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
            }

            result = AddressType.DELIVERY;
        }

        return result;
    }

    public final String nameTypeToString(SpinnerItemType nameType) {
        // Each constant is written as its own name; stringToNameType below must be kept in step
        // with this mapping.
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
                throw new NoWhenBranchMatchedException();
        }
    }

    public final SpinnerItemType stringToNameType(String value) {
        // switch on a String calls value.hashCode(), so a null column value throws
        // NullPointerException here before the default case is reached.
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
        // Any text outside the four known names, such as a value from a renamed constant, ends up
        // here.
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            // This overload exists only to take the marker argument and delegates to the
            // no-argument constructor.
            this();
        }

        public final List emptyList() {
            // Returns Kotlin's shared empty list, used as "no type converters" for this DAO.
            return CollectionsKt.emptyList();
        }

        public Companion() {}
    }
}
