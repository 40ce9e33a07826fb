/*
 * Wraps the top-parameters screen's view tree so callers can use its list, progress bar and header
 * switch through fields. An inflate overload inflates R.layout.set_top_params_activity_layout and
 * passes the root to bind. bind finds four children by id and takes the root RelativeLayout by
 * cast. A missing child ends in a NullPointerException naming its id; otherwise every field is set
 * once and never changes.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class SetTopParamsActivityLayoutBinding implements ViewBinding {
  /**
   * Same object as topParamsLayoutRoot, because bind passes the cast root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView paramRecyclerView;

  @NonNull
  public final RelativeLayout paramsLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialSwitch showHeadersSwitch;

  /**
   * Taken by casting the root view in bind, not by id lookup.
   */
  @NonNull
  public final RelativeLayout topParamsLayoutRoot;

  private SetTopParamsActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView paramRecyclerView, @NonNull RelativeLayout paramsLayout,
      @NonNull ProgressBar progress, @NonNull MaterialSwitch showHeadersSwitch,
      @NonNull RelativeLayout topParamsLayoutRoot) {
    this.rootView = rootView;
    this.paramRecyclerView = paramRecyclerView;
    this.paramsLayout = paramsLayout;
    this.progress = progress;
    this.showHeadersSwitch = showHeadersSwitch;
    this.topParamsLayoutRoot = topParamsLayoutRoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach, leaving the root detached.
   */
  @NonNull
  public static SetTopParamsActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies layout params during inflation; the root is attached afterwards only when
   * attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static SetTopParamsActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.set_top_params_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * R.id.progress is also resolved by the search-friends binding; since lookups stay within the
   * given rootView, each binding finds its own instance. The root must be a RelativeLayout, or the
   * cast below throws ClassCastException.
   */
  @NonNull
  public static SetTopParamsActivityLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.param_recycler_view;
      RecyclerView paramRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (paramRecyclerView == null) {
        break missingId;
      }

      id = R.id.params_layout;
      RelativeLayout paramsLayout = ViewBindings.findChildViewById(rootView, id);
      if (paramsLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.show_headers_switch;
      MaterialSwitch showHeadersSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showHeadersSwitch == null) {
        break missingId;
      }

      // Runs only after all four lookups succeed, so a missing child is reported before a wrong
      // root type is detected.
      RelativeLayout topParamsLayoutRoot = (RelativeLayout) rootView;

      return new SetTopParamsActivityLayoutBinding((RelativeLayout) rootView, paramRecyclerView,
          paramsLayout, progress, showHeadersSwitch, topParamsLayoutRoot);
    }
    // Reached only by a break, with id naming the first child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
