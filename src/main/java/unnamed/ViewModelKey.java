package unnamed;

/**
 * Class-name key of the Hilt view model in the view-model component's provider map.
 */
public final class ViewModelKey {
    public static String key = "pl.draterel.store_logger.viewmodel.ConfigViewModel";
}
