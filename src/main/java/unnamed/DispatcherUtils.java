/*
 * Helpers for building a main dispatcher through a factory and reporting failure. invokeSafely
 * wraps creation and passes any throwable to propagate, which rethrows it or, given none, throws
 * the missing-module IllegalStateException. hasFailed tests whether a dispatcher's immediate form
 * is a MissingMainDispatcher.
 */
package unnamed;

import java.util.List;

public abstract class DispatcherUtils {
    /**
     * Never returns normally: a non-null th is rethrown as is, and missingMainDispatcher always
     * throws, so the NothingValueException line is not reached. sneakyThrow lets checked
     * throwables leave without a throws clause.
     */
    public static final MissingMainDispatcher propagate(Throwable th, String str) {
        try {
            if (th != null) {
                throw th;
            }
            missingMainDispatcher();
            throw new NothingValueException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static MissingMainDispatcher propagateWithDefaults(Throwable th, String str, int i, Object obj) {
        // Bit 0 of i discards th and bit 1 discards str, so i = 3 passes two nulls and propagate
        // throws the missing-module exception.
        if ((i & 1) != 0) {
            th = null;
        }
        if ((i & 2) != 0) {
            str = null;
        }
        return propagate(th, str);
    }

    public static final boolean hasFailed(MainDispatcher dispatcher) {
        return dispatcher.getImmediate() instanceof MissingMainDispatcher;
    }

    public static final Void missingMainDispatcher() {
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    public static final MainDispatcher invokeSafely(MainDispatcherFactory factory, List list) {
        try {
            return factory.createDispatcher(list);
        } catch (Throwable th) {
            return propagate(th, factory.getErrorHint());
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
