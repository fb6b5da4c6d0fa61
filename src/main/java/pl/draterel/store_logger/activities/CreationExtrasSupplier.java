package pl.draterel.store_logger.activities;

import androidx.activity.ComponentActivity;

import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreationExtrasSupplier extends Lambda implements Function0 {
    /**
     * May be null; invoke() checks it before use.
     */
    public final Function0 extrasProducer;
    public final ComponentActivity activity;

    public CreationExtrasSupplier(Function0 extrasProducer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = activity;
    }

    /**
     * A non-null producer result always wins. The cast fails at runtime if the producer returns
     * another type.
     */
    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 producer = this.extrasProducer;
        // Falls back to the activity's default extras when no producer supplies any.
        if (producer == null || (extras = (CreationExtras) producer.invoke()) == null) {
            return this.activity.getDefaultViewModelCreationExtras();
        }
        return extras;
    }
}
