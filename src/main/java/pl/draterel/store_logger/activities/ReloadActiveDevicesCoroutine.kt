/*
 * Replaces foundDevices with the active devices from dataDBHelper; UpdateGridLayoutCoroutine runs
 * this on the IO dispatcher before sizing the grid.
 */
package pl.draterel.store_logger.activities

suspend fun MainActivity.ReloadActiveDevicesCoroutine(
) {
    val initFoundDevices = dataDBHelper.getActiveDevices()
    foundDevices = initFoundDevices
}
