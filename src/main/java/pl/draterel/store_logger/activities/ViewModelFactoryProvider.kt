/*
 * This function object returns the activity's defaultViewModelProviderFactory each time it is
 * invoked. It can be used wherever a () -> ViewModelProvider.Factory producer is expected.
 */
package pl.draterel.store_logger.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Providuje domyślną fabrykę ViewModeli dla komponentu.
 */
class ViewModelFactoryProvider(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
