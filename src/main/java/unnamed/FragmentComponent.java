/*
 * Abstract fragment-level Hilt component with one inject method per dialog type.
 * DialogFragmentBase.inject casts the generated component to this class and picks the method by
 * the fragment's type.
 */
package unnamed;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The per-fragment component: injects the dialog fragments.
 */
public abstract class FragmentComponent implements dagger.hilt.android.components.FragmentComponent, GeneratedComponent,
        DefaultViewModelFactories.FragmentEntryPoint {
    public abstract void injectFragment(ReportDateRangeDialog reportDateRangeDialog);

    public abstract void injectFragmentEvent(TrackInputDialogFragment trackInputDialogFragment);
}
