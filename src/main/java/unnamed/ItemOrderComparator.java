/*
 * Orders devices by a map from device id to saved position. Devices not in the map get
 * Integer.MAX_VALUE, so they sort after every saved id and tie with one another.
 */
package unnamed;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class ItemOrderComparator implements Comparator {
    public final Map positions;

    public ItemOrderComparator(Map map) {
        this.positions = map;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        Device first = (Device) o1;
        Integer firstPosition = (Integer) this.positions.get(first.deviceId);
        // The boxed deviceId looks up the Integer keys built from the decoded id list.
        Integer firstOrder = firstPosition != null ? firstPosition.intValue() : Integer.MAX_VALUE;
        Device second = (Device) o2;
        Integer secondPosition = (Integer) this.positions.get(second.deviceId);
        return ComparisonsKt.compareValues(firstOrder, secondPosition != null ? secondPosition.intValue() : Integer.MAX_VALUE);
    }
}
