/*
 * Inflates the main layout and binds its drawer, navigation view, toolbar and included content
 * into typed fields. Both inflate overloads inflate without attaching, add the root to parent only
 * when asked, and then pass it to bind. bind looks up each required child by id, keeping the id it
 * is checking in a variable, so the first missing view is reported by resource name in a
 * NullPointerException. The root itself is cast to DrawerLayout and stored twice, as rootView and
 * drawerLayout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.navigation.NavigationView;

import pl.draterel.store_logger.R;

/**
 * View Binding class
 */
public final class MainBinding {
  @NonNull
  public final DrawerLayout rootView;

  @NonNull
  public final ContentMainBinding content;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final Toolbar toolbar;

  public MainBinding(@NonNull DrawerLayout rootView, @NonNull ContentMainBinding content, @NonNull DrawerLayout drawerLayout, @NonNull NavigationView navView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.content = content;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
    this.toolbar = toolbar;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's own root rather than parent;
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    // Any break leaves the block with id still holding the id whose lookup failed, which the error
    // path names.
    missingId: {
      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      // The included layout is bound by its own binding class, which throws on its own missing
      // views.
      ContentMainBinding binding_content = ContentMainBinding.bind(content);

      // The root is the drawer itself; a root that is not a DrawerLayout fails this cast with
      // ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new MainBinding((DrawerLayout) rootView, binding_content, drawerLayout, navView, toolbar);
    }
    // getResourceName gives the package:type/entry form of the id, for example the nav_view entry
    // when only the navigation view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
