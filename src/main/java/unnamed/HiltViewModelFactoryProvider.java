package unnamed;

/**
 * Marks the view model as one the Hilt factory builds (the key module's value).
 */
public final class HiltViewModelFactoryProvider {
    public static boolean create() {
        return true;
    }
}
