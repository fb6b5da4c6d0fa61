/*
 * Orders DeviceReport objects by their name field for sorting the report list; Kotlin
 * compareValues places a null name before any non-null one.
 */
package pl.draterel.store_logger.activities;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import unnamed.DeviceReport;

public final class ReportNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((DeviceReport) obj).name, ((DeviceReport) obj2).name);
    }
}
