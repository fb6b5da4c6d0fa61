/*
 * Binds the activity_devices layout: inflate() builds the tree, and bind() finds the two buttons,
 * the RecyclerView and the empty-state text view by id, throwing on the first one missing. The
 * root has to be a ConstraintLayout, because bind() casts to it.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import pl.draterel.store_logger.R;

/**
 * View Binding class
 */
public final class DevicesBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button buttonAdd;

  @NonNull
  public final Button buttonScanNearby;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textViewEmpty;

  public DevicesBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonAdd, @NonNull Button buttonScanNearby, @NonNull RecyclerView recyclerView, @NonNull TextView textViewEmpty) {
    this.rootView = rootView;
    this.buttonAdd = buttonAdd;
    this.buttonScanNearby = buttonScanNearby;
    this.recyclerView = recyclerView;
    this.textViewEmpty = textViewEmpty;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the root here. Passing attachToParent true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevicesBinding bind(@NonNull View rootView) {
    // id is kept outside the labeled block so that, after a break, it names the view lookup that
    // failed.
    int id;
    // Lookups run in field order and break on the first null, so only that one id is reported even
    // if several views are missing.
    missingId: {
      id = R.id.buttonAdd;
      Button buttonAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
        break missingId;
      }

      id = R.id.buttonScanNearby;
      Button buttonScanNearby = ViewBindings.findChildViewById(rootView, id);
      if (buttonScanNearby == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.textViewEmpty;
      TextView textViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmpty == null) {
        break missingId;
      }

      // Reached only when all four children exist. A root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new DevicesBinding((ConstraintLayout) rootView, buttonAdd, buttonScanNearby, recyclerView, textViewEmpty);
    }
    // The resource name makes the message readable: a missing recyclerView is reported by a name
    // ending in id/recyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
