/*
 * Binds the views of the bottom_param_dialog_layout resource to typed final fields so callers
 * reach them without repeated id lookups. Both inflate overloads end in bind, which looks up each
 * required child by id under the given root, stops at the first absent one and otherwise passes
 * them all to the private constructor. The root must itself be a CardView: getRoot returns it, and
 * it is also stored as trackParamsBottomSheet, so both refer to one object.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.tabs.TabLayout;

public final class BottomParamDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayoutCompat buttonsLayout;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ProgressBar paramDialogProgress;

  /**
   * Not found by a child lookup: bind fills it with the root view itself.
   */
  @NonNull
  public final CardView trackParamsBottomSheet;

  @NonNull
  public final RelativeLayout trackParamsBottomSheetContent;

  @NonNull
  public final Button trackParamsCancelTrackButton;

  @NonNull
  public final Button trackParamsSaveTrackButton;

  @NonNull
  public final NestedScrollView trackParamsScroll;

  @NonNull
  public final NestedScrollView trackParamsScrollFiter;

  @NonNull
  public final NestedScrollView trackParamsScrollSettings;

  @NonNull
  public final TabLayout trackParamsTabLayout;

  /**
   * Private, so bind is the only way to build an instance, and every argument has passed its null
   * check first.
   */
  private BottomParamDialogLayoutBinding(@NonNull CardView rootView,
      @NonNull LinearLayoutCompat buttonsLayout, @NonNull BottomSheetDragHandleView header,
      @NonNull ProgressBar paramDialogProgress, @NonNull CardView trackParamsBottomSheet,
      @NonNull RelativeLayout trackParamsBottomSheetContent,
      @NonNull Button trackParamsCancelTrackButton, @NonNull Button trackParamsSaveTrackButton,
      @NonNull NestedScrollView trackParamsScroll, @NonNull NestedScrollView trackParamsScrollFiter,
      @NonNull NestedScrollView trackParamsScrollSettings, @NonNull TabLayout trackParamsTabLayout) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.header = header;
    this.paramDialogProgress = paramDialogProgress;
    this.trackParamsBottomSheet = trackParamsBottomSheet;
    this.trackParamsBottomSheetContent = trackParamsBottomSheetContent;
    this.trackParamsCancelTrackButton = trackParamsCancelTrackButton;
    this.trackParamsSaveTrackButton = trackParamsSaveTrackButton;
    this.trackParamsScroll = trackParamsScroll;
    this.trackParamsScrollFiter = trackParamsScrollFiter;
    this.trackParamsScrollSettings = trackParamsScrollSettings;
    this.trackParamsTabLayout = trackParamsTabLayout;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomParamDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes are not resolved against any container,
    // and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomParamDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the root gets matching layout params, and always passes false because
    // an attaching inflate returns the parent rather than the card, which bind could not cast.
    View root = inflater.inflate(R.layout.bottom_param_dialog_layout, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true ends here in a NullPointerException.
      parent.addView(root);
    }
    // Binding runs after attaching, so a layout missing a view is already added to parent when
    // bind throws.
    return bind(root);
  }

  @NonNull
  public static BottomParamDialogLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named below.
    int id;
    // Every success path returns inside this labeled block, so the lines after it run only after a
    // break.
    missingId: {
      id = R.id.buttons_layout;
      // Lookups run in this fixed order, so when several ids are absent only the first in this
      // sequence is reported.
      LinearLayoutCompat buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.header;
      BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.param_dialog_progress;
      ProgressBar paramDialogProgress = ViewBindings.findChildViewById(rootView, id);
      if (paramDialogProgress == null) {
        break missingId;
      }

      // A root that is not a CardView fails here with ClassCastException instead of the
      // missing-view error.
      CardView trackParamsBottomSheet = (CardView) rootView;

      id = R.id.track_params_bottom_sheet_content;
      RelativeLayout trackParamsBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.track_params_cancel_track_button;
      Button trackParamsCancelTrackButton = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsCancelTrackButton == null) {
        break missingId;
      }

      id = R.id.track_params_save_track_button;
      Button trackParamsSaveTrackButton = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsSaveTrackButton == null) {
        break missingId;
      }

      id = R.id.track_params_scroll;
      NestedScrollView trackParamsScroll = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsScroll == null) {
        break missingId;
      }

      id = R.id.track_params_scroll_fiter;
      NestedScrollView trackParamsScrollFiter = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsScrollFiter == null) {
        break missingId;
      }

      id = R.id.track_params_scroll_settings;
      NestedScrollView trackParamsScrollSettings = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsScrollSettings == null) {
        break missingId;
      }

      id = R.id.track_params_tab_layout;
      TabLayout trackParamsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackParamsTabLayout == null) {
        break missingId;
      }

      return new BottomParamDialogLayoutBinding((CardView) rootView, buttonsLayout, header,
          paramDialogProgress, trackParamsBottomSheet, trackParamsBottomSheetContent,
          trackParamsCancelTrackButton, trackParamsSaveTrackButton, trackParamsScroll,
          trackParamsScrollFiter, trackParamsScrollSettings, trackParamsTabLayout);
    }
    // getResourceName gives the qualified package:type/entry name, so the message shows a readable
    // id/header style entry rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
