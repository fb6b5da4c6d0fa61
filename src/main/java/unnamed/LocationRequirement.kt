package unnamed

import android.os.Build

/**
 * A BLE scan needs location permission (and location on) only before Android 12, which brought
 * BLUETOOTH_SCAN.
 */
object LocationRequirement {
    fun isRequired(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
}
