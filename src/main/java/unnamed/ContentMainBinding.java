/*
 * Binds the content_main layout to typed fields: inflate() builds the view tree and hands its root
 * to bind(), which looks up each required child by id and throws on the first one not found. The
 * resulting object holds the root FrameLayout, six buttons, the grid RecyclerView and three text
 * views, so callers reach views through fields rather than repeated lookups.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import pl.draterel.store_logger.R;

/**
 * View Binding class
 */
public final class ContentMainBinding {
  /**
   * bind() casts the root to FrameLayout, so the layout's top element has to be one.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final Button buttonAlarmOff;

  @NonNull
  public final Button buttonNearbyDevices;

  @NonNull
  public final Button buttonSearch;

  @NonNull
  public final Button buttonSearchAndAdd;

  @NonNull
  public final Button buttonSettings;

  @NonNull
  public final Button buttonStart;

  @NonNull
  public final RecyclerView gridView;

  @NonNull
  public final TextView textViewEmpty;

  @NonNull
  public final TextView textViewGPSLength;

  @NonNull
  public final TextView textViewStatus;

  /**
   * The constructor checks nothing itself; only bind() makes sure each argument is a found child
   * of the root.
   */
  public ContentMainBinding(@NonNull FrameLayout rootView, @NonNull Button buttonAlarmOff, @NonNull Button buttonNearbyDevices, @NonNull Button buttonSearch, @NonNull Button buttonSearchAndAdd, @NonNull Button buttonSettings, @NonNull Button buttonStart, @NonNull RecyclerView gridView, @NonNull TextView textViewEmpty, @NonNull TextView textViewGPSLength, @NonNull TextView textViewStatus) {
    this.rootView = rootView;
    this.buttonAlarmOff = buttonAlarmOff;
    this.buttonNearbyDevices = buttonNearbyDevices;
    this.buttonSearch = buttonSearch;
    this.buttonSearchAndAdd = buttonSearchAndAdd;
    this.buttonSettings = buttonSettings;
    this.buttonStart = buttonStart;
    this.gridView = gridView;
    this.textViewEmpty = textViewEmpty;
    this.textViewGPSLength = textViewGPSLength;
    this.textViewStatus = textViewStatus;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_* attributes are not turned into LayoutParams.
   */
  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches the root; it is added here only on request, and attachToParent
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // id is declared outside the block so that, after a break, it still holds the id of the view
    // that was not found.
    int id;
    // Each lookup sets id first and breaks out of this labeled block on null. The block returns
    // only when all ten children are found, so code after it runs only for a missing view.
    missingId: {
      id = R.id.buttonAlarmOff;
      // The generic lookup casts at this assignment, so a view of a different class under this id
      // throws ClassCastException instead of taking the missing-id path.
      Button buttonAlarmOff = ViewBindings.findChildViewById(rootView, id);
      if (buttonAlarmOff == null) {
        break missingId;
      }

      id = R.id.buttonNearbyDevices;
      Button buttonNearbyDevices = ViewBindings.findChildViewById(rootView, id);
      if (buttonNearbyDevices == null) {
        break missingId;
      }

      id = R.id.buttonSearch;
      Button buttonSearch = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearch == null) {
        break missingId;
      }

      id = R.id.buttonSearchAndAdd;
      Button buttonSearchAndAdd = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearchAndAdd == null) {
        break missingId;
      }

      id = R.id.buttonSettings;
      Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
      if (buttonSettings == null) {
        break missingId;
      }

      id = R.id.buttonStart;
      Button buttonStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.gridView;
      RecyclerView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      id = R.id.textViewEmpty;
      TextView textViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmpty == null) {
        break missingId;
      }

      id = R.id.textViewGPSLength;
      TextView textViewGPSLength = ViewBindings.findChildViewById(rootView, id);
      if (textViewGPSLength == null) {
        break missingId;
      }

      id = R.id.textViewStatus;
      TextView textViewStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewStatus == null) {
        break missingId;
      }

      return new ContentMainBinding((FrameLayout) rootView, buttonAlarmOff, buttonNearbyDevices, buttonSearch, buttonSearchAndAdd, buttonSettings, buttonStart, gridView, textViewEmpty, textViewGPSLength, textViewStatus);
    }
    // Turns the numeric id into its package:type/entry name for the message, so a missing
    // buttonStart shows up as a name ending in id/buttonStart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
