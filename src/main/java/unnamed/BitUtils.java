/*
 * Static helper that turns a boolean into 1 for true or 0 for false.
 */
package unnamed;

public final class BitUtils {
    private BitUtils() {
    }

    public static int toInt(boolean bit) {
        return bit ? 1 : 0;
    }
}
