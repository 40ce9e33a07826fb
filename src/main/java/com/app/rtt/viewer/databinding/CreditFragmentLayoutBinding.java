/*
 * Inflates or wraps credit_fragment_layout and checks that every required child view is present
 * before exposing them as typed fields. inflate delegates to bind. bind looks up each id in turn,
 * stops at the first one missing, and throws naming that id.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

/**
 * Binds credit_fragment_layout, whose root main_container also anchors snackbars.
 */
public final class CreditFragmentLayoutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button dateButton;

  @NonNull
  public final ImageButton filterButton;

  @NonNull
  public final LinearLayout loadLastLayout;

  /**
   * This is the same object as rootView, since bind casts the root rather than looking it up.
   */
  @NonNull
  public final CoordinatorLayout mainContainer;

  @NonNull
  public final TextView noDataText;

  @NonNull
  public final TextView noInternetText;

  @NonNull
  public final RecyclerView paymentsRecyclerView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button reloadButton;

  @NonNull
  public final ImageButton saveButton;

  @NonNull
  public final ImageButton updateButton;

  private CreditFragmentLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Button dateButton, @NonNull ImageButton filterButton,
      @NonNull LinearLayout loadLastLayout, @NonNull CoordinatorLayout mainContainer,
      @NonNull TextView noDataText, @NonNull TextView noInternetText,
      @NonNull RecyclerView paymentsRecyclerView, @NonNull ProgressBar progress,
      @NonNull Button reloadButton, @NonNull ImageButton saveButton,
      @NonNull ImageButton updateButton) {
    this.rootView = rootView;
    this.dateButton = dateButton;
    this.filterButton = filterButton;
    this.loadLastLayout = loadLastLayout;
    this.mainContainer = mainContainer;
    this.noDataText = noDataText;
    this.noInternetText = noInternetText;
    this.paymentsRecyclerView = paymentsRecyclerView;
    this.progress = progress;
    this.reloadButton = reloadButton;
    this.saveButton = saveButton;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreditFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, layout attributes on the XML root that depend on a parent are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreditFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and then added by hand, so root is always the layout's own
    // view and not the parent. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.credit_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreditFragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching. After any break, id holds exactly the view that was
    // not found, and the code below reports it.
    missingId: {
      id = R.id.date_button;
      // findChildViewById searches rootView's descendants, so a view can be nested anywhere under
      // the root.
      Button dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }

      id = R.id.filter_button;
      ImageButton filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.load_last_layout;
      LinearLayout loadLastLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadLastLayout == null) {
        break missingId;
      }

      // There is no lookup here: the root itself is main_container. A root that is not a
      // CoordinatorLayout throws ClassCastException instead of the missing-id error.
      CoordinatorLayout mainContainer = (CoordinatorLayout) rootView;

      id = R.id.no_data_text;
      TextView noDataText = ViewBindings.findChildViewById(rootView, id);
      if (noDataText == null) {
        break missingId;
      }

      id = R.id.no_internet_text;
      TextView noInternetText = ViewBindings.findChildViewById(rootView, id);
      if (noInternetText == null) {
        break missingId;
      }

      id = R.id.payments_recycler_view;
      RecyclerView paymentsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (paymentsRecyclerView == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.reload_button;
      Button reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      ImageButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.update_button;
      ImageButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      // This is reached only when all ten lookups returned non-null views.
      return new CreditFragmentLayoutBinding((CoordinatorLayout) rootView, dateButton,
          filterButton, loadLastLayout, mainContainer, noDataText, noInternetText,
          paymentsRecyclerView, progress, reloadButton, saveButton, updateButton);
    }
    // getResourceName gives the full "package:id/name" form, so the message names the exact
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
