package pl.draterel.store_logger.activities;

import java.util.Comparator;

import unnamed.InputConfig;
import unnamed.StringComparator;

/**
 * Orders devices by deviceName through StringComparator, as used by the device list.
 */
public final class NameComparator implements Comparator {
    public final int compare(Object a, Object b) {
        return StringComparator.CompareStrings(((InputConfig) a).deviceName, ((InputConfig) b).deviceName);
    }
}
