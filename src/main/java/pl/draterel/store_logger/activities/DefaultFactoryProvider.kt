/*
 * Supplies view-model creation extras on demand: the producer's extras are used when a producer
 * exists and returns non-null, and the activity's default extras otherwise.
 */
package pl.draterel.store_logger.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class DefaultFactoryProvider(private val producer: (() -> CreationExtras?)?, private val activity: ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        if (producer != null) {
            val result = producer.invoke()
            if (result != null) {
                return result
            }
        }
        return activity.defaultViewModelCreationExtras
    }
}
