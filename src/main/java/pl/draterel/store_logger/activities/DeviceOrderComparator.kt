/*
 * Sorts InputConfig items by deviceName in natural ascending order, with null names first.
 */
package pl.draterel.store_logger.activities

import unnamed.InputConfig

class DeviceOrderComparator : Comparator<InputConfig> {
    override fun compare(o1: InputConfig, o2: InputConfig): Int {
        return compareValues(o1.deviceName, o2.deviceName)
    }
}
