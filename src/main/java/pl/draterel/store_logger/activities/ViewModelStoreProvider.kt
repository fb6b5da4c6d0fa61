/*
 * Function object that returns the given activity's viewModelStore, read again on every invoke.
 */
package pl.draterel.store_logger.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
