package pl.draterel.store_logger.manager;

import unnamed.Setting;
import unnamed.fk1;
import unnamed.g50;
import unnamed.jl0;

/**
 * Binds a Setting as type then id, matching the column order in b(); an existing type is
 * overwritten.
 */
public final class SettingInsertionAdapter extends g50 {
    public SettingInsertionAdapter() {
    }

    @Override
    public void a(fk1 statement, Object entity) {
        bind(statement, (Setting) entity);
    }

    @Override
    public String b() {
        return "INSERT OR REPLACE INTO `Setting` (`type`,`id`) VALUES (?,?)";
    }

    public void bind(fk1 statement, Setting entity) {
        jl0.e(statement, "statement");
        jl0.e(entity, "entity");
        statement.e(1, entity.getType());
        statement.e(2, entity.getId());
    }
}
