/*
 * Stores a ViewModelStoreOwner on a View under the view-tree owner tag, after a Kotlin check that
 * rejects a null view.
 */
package unnamed;

import android.view.View;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.R;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewModelStoreOwnerKt {

    public static final void setViewModelStoreOwner(View view, ViewModelStoreOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(R.id.view_tree_view_model_store_owner, owner);
    }
}
