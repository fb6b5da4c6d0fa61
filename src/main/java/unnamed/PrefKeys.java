package unnamed;

/** Preference keys shared by several classes. */
public final class PrefKeys {
    public static final String GUID = "guid";
}
