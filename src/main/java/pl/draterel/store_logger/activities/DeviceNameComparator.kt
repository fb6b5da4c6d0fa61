/*
 * Orders InputConfig entries by deviceName using compareValues, which sorts null names first.
 */
package pl.draterel.store_logger.activities

import unnamed.InputConfig

class DeviceNameComparator : Comparator<InputConfig> {

    override fun compare(
        o: InputConfig,
        o1: InputConfig
    ): Int = compareValues(o.deviceName, o1.deviceName)
}
