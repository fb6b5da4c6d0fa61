/*
 * Shows a dialog callback whose positive answer opens the system request to exempt packageName
 * from battery optimization; the neutral and negative answers do nothing.
 */
package pl.draterel.store_logger.activities

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import unnamed.DialogCallback

class BatteryOptimizationListener(private val packageName: String, private val activity: MainActivity) :
    DialogCallback {
    override fun onNeutral() {
    }

    override fun onNegative() {
    }

    override fun onPositive() {
        // Wywołaj systemową zgodę na optymalizację baterii
        val intent = Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            data = Uri.parse("package:$packageName")
        }
        // Any exception from startActivity, such as no activity handling this action, is caught
        // and ignored, so the tap then has no effect.
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
