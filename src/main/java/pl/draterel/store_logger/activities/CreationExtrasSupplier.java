package pl.draterel.store_logger.activities;

import androidx.activity.ComponentActivity;

import unnamed.cq;
import unnamed.s80;
import unnamed.wi0;

public final class CreationExtrasSupplier extends wi0 implements s80 {
    /**
     * May be null; c() checks it before use.
     */
    public final s80 extrasProducer;
    public final ComponentActivity activity;

    public CreationExtrasSupplier(s80 extrasProducer, ComponentActivity activity) {
        super(0);
        this.extrasProducer = extrasProducer;
        this.activity = activity;
    }

    /**
     * A non-null producer result always wins. The cast fails at runtime if the producer returns
     * another type.
     */
    @Override
    public final cq c() {
        cq extras;
        s80 producer = this.extrasProducer;
        // Falls back to the activity's default extras when no producer supplies any.
        if (producer == null || (extras = (cq) producer.c()) == null) {
            return this.activity.m();
        }
        return extras;
    }
}
