package pl.draterel.store_logger.manager;

import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import kotlin.jvm.internal.Intrinsics;

import unnamed.Archive;

/**
 * Binds an Archive as type then id, matching the column order in createQuery(); an existing type is
 * overwritten.
 */
public final class ArchiveInsertionAdapter extends EntityInsertAdapter {
    public ArchiveInsertionAdapter() {
    }

    @Override
    public void bind(SQLiteStatement statement, Object entity) {
        bind(statement, (Archive) entity);
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `Archive` (`type`,`id`) VALUES (?,?)";
    }

    public void bind(SQLiteStatement statement, Archive entity) {
        Intrinsics.checkNotNullParameter(statement, "statement");
        Intrinsics.checkNotNullParameter(entity, "entity");
        statement.bindLong(1, entity.getType());
        statement.bindLong(2, entity.getId());
    }
}
