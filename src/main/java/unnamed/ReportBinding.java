/*
 * Inflates the report layout and binds its three buttons, scroll view and info container into
 * typed fields. The constructor is private, so an instance comes only from bind, directly or
 * through inflate. bind checks the views in a fixed order: print, CSV, PDF, contentLayout,
 * infoContainer. The first one missing stops the search and is named in a NullPointerException.
 * The root is cast to LinearLayout.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import pl.draterel.store_logger.R;

/**
 * View Binding class of the report layout
 */
public final class ReportBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button buttonPrint;

  @NonNull
  public final Button buttonSaveCsv;

  @NonNull
  public final Button buttonSavePdf;

  @NonNull
  public final ScrollView contentLayout;

  @NonNull
  public final LinearLayout infoContainer;

  private ReportBinding(@NonNull LinearLayout rootView, @NonNull Button buttonPrint,
      @NonNull Button buttonSaveCsv, @NonNull Button buttonSavePdf,
      @NonNull ScrollView contentLayout, @NonNull LinearLayout infoContainer) {
    this.rootView = rootView;
    this.buttonPrint = buttonPrint;
    this.buttonSaveCsv = buttonSaveCsv;
    this.buttonSavePdf = buttonSavePdf;
    this.contentLayout = contentLayout;
    this.infoContainer = infoContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReportBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReportBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so the layout's own root comes back; attachToParent set to true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReportBinding bind(@NonNull View rootView) {
    int id;
    // Example: if buttonSavePdf is missing, the break comes while id holds R.id.buttonSavePdf, and
    // the message names that entry even though the two later views were never looked up.
    missingId: {
      // The print button's id comes from ViewIds rather than R.id.
      id = ViewIds.buttonPrint;
      Button buttonPrint = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrint == null) {
        break missingId;
      }
      id = R.id.buttonSaveCsv;
      Button buttonSaveCsv = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveCsv == null) {
        break missingId;
      }
      id = R.id.buttonSavePdf;
      Button buttonSavePdf = ViewBindings.findChildViewById(rootView, id);
      if (buttonSavePdf == null) {
        break missingId;
      }
      id = R.id.contentLayout;
      ScrollView contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }
      id = R.id.infoContainer;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }
      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new ReportBinding((LinearLayout) rootView, buttonPrint, buttonSaveCsv, buttonSavePdf,
          contentLayout, infoContainer);
    }
    // getResourceName turns the failed id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
