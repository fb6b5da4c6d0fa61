/*
 * Same ordering as DeviceNameComparator: deviceName through compareValues, with null names placed
 * first.
 */
package pl.draterel.store_logger.activities

import unnamed.InputConfig

class DeviceNameComparator2 : Comparator<InputConfig> {

    override fun compare(o: InputConfig, o1: InputConfig): Int {
        return compareValues(o.deviceName, o1.deviceName)
    }
}
