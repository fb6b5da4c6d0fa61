/*
 * For each DDM-type device (none when the lookup returns null), writes it back through
 * dataDBHelper and updates its sensor in settingManager. It then sets isScanning and suspends for
 * the search timeout.
 */
package pl.draterel.store_logger.activities

import kotlinx.coroutines.delay
import unnamed.DeviceTypes

suspend fun MainActivity.RefreshDevicesCoroutine() {
    for (device in dataDBHelper.getDevicesByType(DeviceTypes.DDM) ?: emptyList()) {
        dataDBHelper.updateDevice(device)
        settingManager.updateSensor(device.sensorId)
    }

    isScanning = true
    delay(getSearchTimeoutMillis())
}
