package pl.draterel.store_logger.activities;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import unnamed.s80;
import unnamed.wi0;

public final class FactorySupplier extends wi0 implements s80 {
    public final ComponentActivity activity;

    public FactorySupplier(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    /**
     * The factory is fetched from the activity on every call and never stored here.
     */
    @Override
    public final ViewModelProvider.Factory c() {
        return this.activity.K();
    }
}
