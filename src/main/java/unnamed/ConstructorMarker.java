package unnamed;

/**
 * Marks the package-access constructors of ComponentHolder's builders (javac's synthetic access marker).
 */
public final class ConstructorMarker {
}
