package pl.draterel.store_logger.activities;

import java.util.Comparator;

import unnamed.DeviceReport;
import unnamed.StringComparator;

/**
 * Orders DeviceReport items by name via StringComparator; any other element type throws on the
 * cast.
 */
public final class ReportNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return StringComparator.compare(((DeviceReport) obj).name, ((DeviceReport) obj2).name);
    }
}
