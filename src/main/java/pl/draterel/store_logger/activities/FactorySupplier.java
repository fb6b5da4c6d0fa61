/*
 * A no-argument Kotlin function object whose invoke() asks the held activity for its default
 * ViewModelProvider.Factory on each call, so the factory is read only when invoked.
 */
package pl.draterel.store_logger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FactorySupplier extends Lambda implements Function0 {
    public final ComponentActivity activity;

    public FactorySupplier(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        return this.activity.getDefaultViewModelProviderFactory();
    }
}
