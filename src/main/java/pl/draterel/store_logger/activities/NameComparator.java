/*
 * Orders devices by deviceName using Kotlin's compareValues, which places null names before any
 * non-null name.
 */
package pl.draterel.store_logger.activities;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import unnamed.InputConfig;

public final class NameComparator implements Comparator {
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((InputConfig) a).deviceName, ((InputConfig) b).deviceName);
    }
}
