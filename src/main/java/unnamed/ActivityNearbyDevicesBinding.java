/*
 * Binds the nearby-devices layout. It inflates the layout and looks up its info text, device list
 * and progress bar once. It fails at once with the resource name of the first view the layout
 * lacks.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import pl.draterel.store_logger.R;

/**
 * View Binding class
 */
public final class ActivityNearbyDevicesBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView extraInfoView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar progressBar;

  public ActivityNearbyDevicesBinding(@NonNull LinearLayout rootView, @NonNull TextView extraInfoView, @NonNull ListView listView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.extraInfoView = extraInfoView;
    this.listView = listView;
    this.progressBar = progressBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNearbyDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNearbyDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so that the root gets layout parameters from it; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_nearby_devices, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNearbyDevicesBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves the missing view's id in it. For example, a
    // layout without listView breaks with id equal to R.id.listView, and the message names that
    // resource.
    missingId: {
      id = R.id.extraInfoView;
      TextView extraInfoView = ViewBindings.findChildViewById(rootView, id);
      if (extraInfoView == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // This line is reached only when all three views exist, and the root itself must be a
      // LinearLayout or the cast fails.
      return new ActivityNearbyDevicesBinding((LinearLayout) rootView, extraInfoView, listView, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
