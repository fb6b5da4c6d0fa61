/*
 * Values readable as Boolean, Double or a flow, plus a fetch whose default ignores both arguments
 * and returns UnitValue.INSTANCE.
 */
package unnamed;

public interface ValueSource {
    Boolean getBoolean();

    Double getDouble();

    Object fetch(Resumable continuation);

    ValueFlow getValueFlow();

    /**
     * Default implementations for {@link ValueSource}.
     */
    abstract class DefaultImpls {
        public static Object fetch(ValueSource source, Resumable continuation) {
            return UnitValue.INSTANCE;
        }
    }
}
