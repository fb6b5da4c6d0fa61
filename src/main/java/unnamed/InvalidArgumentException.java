/*
 * Unchecked IllegalArgumentException subtype whose two constructors pass a message and an optional
 * cause to the superclass.
 */
package unnamed;

public class InvalidArgumentException extends IllegalArgumentException {
    public InvalidArgumentException(String str) {
        super(str);
    }

    public InvalidArgumentException(String str, Throwable th) {
        super(str, th);
    }
}
