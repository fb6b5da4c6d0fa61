package pl.draterel.store_logger.manager;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.internal.Intrinsics;

import unnamed.Setting;

/**
 * Binds a Setting as type then id, matching the column order in createQuery(); an existing type is
 * overwritten.
 */
public final class SettingInsertionAdapter extends EntityInsertAdapter {
    public SettingInsertionAdapter() {
    }

    @Override
    public void bind(SQLiteStatement statement, Object entity) {
        bind(statement, (Setting) entity);
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `Setting` (`type`,`id`) VALUES (?,?)";
    }

    public void bind(SQLiteStatement statement, Setting entity) {
        Intrinsics.checkNotNullParameter(statement, "statement");
        Intrinsics.checkNotNullParameter(entity, "entity");
        statement.bindLong(1, entity.getType());
        statement.bindLong(2, entity.getId());
    }
}
