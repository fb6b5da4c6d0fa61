package pl.draterel.store_logger.activities;

import unnamed.e90;
import unnamed.ju0;
import unnamed.r90;
import unnamed.u80;
import unnamed.yf0;

public final class FunctionObserver implements ju0, r90 {

    public final u80 function;

    public FunctionObserver(u80 function) {
        yf0.e(function, "function");
        this.function = function;
    }

    @Override
    public final e90 a() {
        return this.function;
    }

    @Override
    public final void b(Object p0) {
        this.function.k(p0);
    }

    /**
     * Equality needs the other object to implement both interfaces, then compares the a() results;
     * hashCode uses the same value so the two stay consistent.
     */
    @Override
    public final boolean equals(Object other) {
        if ((other instanceof ju0) && (other instanceof r90)) {
            return yf0.a(a(), ((r90) other).a());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return a().hashCode();
    }
}
