package unnamed;

/**
 * Class-name key of the Hilt view model in the activity's key map.
 */
public final class ActivityViewModelKey {
    public static String key = "pl.draterel.store_logger.viewmodel.ConfigViewModel";
}
