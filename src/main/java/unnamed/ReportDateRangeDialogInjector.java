package unnamed;

/**
 * Sets the injected fields of ReportDateRangeDialog (Dagger's members injector).
 */
public final class ReportDateRangeDialogInjector {
    public static void injectDataRepository(ReportDateRangeDialog instance, DataRepository reportStore) {
        instance.reportStore = reportStore;
    }

    public static void injectDataDBHelper(ReportDateRangeDialog instance, SensorDatabase reportDataSource) {
        instance.reportDataSource = reportDataSource;
    }
}
