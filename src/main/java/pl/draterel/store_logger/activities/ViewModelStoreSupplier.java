package pl.draterel.store_logger.activities;

import androidx.activity.ComponentActivity;

import unnamed.ew1;
import unnamed.s80;
import unnamed.wi0;

public final class ViewModelStoreSupplier extends wi0 implements s80 {
    public final ComponentActivity activity;

    public ViewModelStoreSupplier(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }

    /**
     * Each call asks the activity again; the result is not stored here.
     */
    @Override
    public final ew1 c() {
        return this.activity.x();
    }
}
