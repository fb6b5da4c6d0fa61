/*
 * Gives two dialog fragments their dependencies. On attach, it lazily creates one
 * FragmentComponentManager, asks it for the fragment component and hands itself to the matching
 * inject method.
 */
package unnamed;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base of the injected dialog fragments (ReportDateRangeDialog, TrackInputDialogFragment): injected on attach.
 */
public abstract class DialogFragmentBase extends DialogFragment implements GeneratedComponentManager<Object> {
    /**
     * volatile together with the lock in getComponentManager makes the lazy creation
     * double-checked, so concurrent callers share one manager.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentManagerLock = new Object();

    /**
     * The flag is set before injecting, so a fragment attached again after a detach is injected
     * only once.
     */
    public boolean injected = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        inject();
    }

    public final FragmentComponentManager getComponentManager() {
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    public void inject() {
        if (!injected) {
            injected = true;
            FragmentComponent component = (FragmentComponent) generatedComponent();
            if (this instanceof ReportDateRangeDialog) {
                component.injectFragment((ReportDateRangeDialog) this);
            } else {
                // Every subclass that is not a ReportDateRangeDialog goes to the
                // TrackInputDialogFragment injector.
                component.injectFragmentEvent((TrackInputDialogFragment) UnsafeCasts.unsafeCast(this));
            }
        }
    }
}
