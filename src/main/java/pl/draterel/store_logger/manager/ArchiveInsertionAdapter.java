package pl.draterel.store_logger.manager;

import unnamed.Archive;
import unnamed.fk1;
import unnamed.g50;
import unnamed.jl0;

/**
 * Binds an Archive as type then id, matching the column order in b(); an existing type is
 * overwritten.
 */
public final class ArchiveInsertionAdapter extends g50 {
    public ArchiveInsertionAdapter() {
    }

    @Override
    public void a(fk1 statement, Object entity) {
        bind(statement, (Archive) entity);
    }

    @Override
    public String b() {
        return "INSERT OR REPLACE INTO `Archive` (`type`,`id`) VALUES (?,?)";
    }

    public void bind(fk1 statement, Archive entity) {
        jl0.e(statement, "statement");
        jl0.e(entity, "entity");
        statement.e(1, entity.getType());
        statement.e(2, entity.getId());
    }
}
