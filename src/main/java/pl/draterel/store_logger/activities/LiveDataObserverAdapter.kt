/*
 * Wraps a Kotlin function as a LiveData Observer and exposes that function through
 * FunctionAdapter. Equality and hashing both use the wrapped function, so two adapters around the
 * same function compare equal and hash alike.
 */
package pl.draterel.store_logger.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class LiveDataObserverAdapter<T>(private val function: (T?) -> Unit) :
    Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function1<T?, Unit> {
        return function
    }

    override fun onChanged(value: T) {
        function(value)
    }

    /**
     * This is equal to any Observer that is also a FunctionAdapter with an equal delegate, even
     * one of another class.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return this.getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
