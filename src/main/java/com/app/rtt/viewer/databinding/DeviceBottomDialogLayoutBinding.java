/*
 * Binds the views of the device_bottom_dialog_layout resource, whose root is a CardView, to typed
 * final fields so callers can skip repeated findViewById calls. Both inflate overloads build the
 * view tree and hand its root to bind. bind looks up each required child by id in a fixed order
 * and passes them all to the private constructor. If a lookup fails, bind stops there and throws a
 * NullPointerException naming that id, so an instance only exists with every field set. The root
 * is reached both through getRoot and through deviceBottomSheet.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

public final class DeviceBottomDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView addDeviceBottomButton;

  @NonNull
  public final CardView deviceBottomSheet;

  @NonNull
  public final RelativeLayout deviceBottomSheetContent;

  @NonNull
  public final View deviceBottomSheetPeekDevider;

  @NonNull
  public final View devider;

  @NonNull
  public final RelativeLayout goTrackerLayout;

  @NonNull
  public final TextView goTrackerTitle;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final RelativeLayout hLayout;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView i1;

  @NonNull
  public final ImageView i2;

  @NonNull
  public final ImageView i3;

  @NonNull
  public final ImageView i4;

  @NonNull
  public final ImageView i5;

  @NonNull
  public final ImageView i6;

  @NonNull
  public final ImageView i7;

  @NonNull
  public final ImageView iconTitle;

  @NonNull
  public final RelativeLayout journalLayout;

  @NonNull
  public final RelativeLayout manageTrackersLayout;

  @NonNull
  public final RelativeLayout reportLayout;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final RelativeLayout selectTrackerLayout;

  @NonNull
  public final RelativeLayout showTrackersLayout;

  @NonNull
  public final RelativeLayout statLayout;

  private DeviceBottomDialogLayoutBinding(@NonNull CardView rootView,
      @NonNull ImageView addDeviceBottomButton, @NonNull CardView deviceBottomSheet,
      @NonNull RelativeLayout deviceBottomSheetContent,
      @NonNull View deviceBottomSheetPeekDevider, @NonNull View devider,
      @NonNull RelativeLayout goTrackerLayout, @NonNull TextView goTrackerTitle,
      @NonNull TextView groupTitleText, @NonNull RelativeLayout hLayout,
      @NonNull BottomSheetDragHandleView header, @NonNull ImageView i1, @NonNull ImageView i2,
      @NonNull ImageView i3, @NonNull ImageView i4, @NonNull ImageView i5, @NonNull ImageView i6,
      @NonNull ImageView i7, @NonNull ImageView iconTitle, @NonNull RelativeLayout journalLayout,
      @NonNull RelativeLayout manageTrackersLayout, @NonNull RelativeLayout reportLayout,
      @NonNull NestedScrollView scroll, @NonNull RelativeLayout selectTrackerLayout,
      @NonNull RelativeLayout showTrackersLayout, @NonNull RelativeLayout statLayout) {
    this.rootView = rootView;
    this.addDeviceBottomButton = addDeviceBottomButton;
    this.deviceBottomSheet = deviceBottomSheet;
    this.deviceBottomSheetContent = deviceBottomSheetContent;
    this.deviceBottomSheetPeekDevider = deviceBottomSheetPeekDevider;
    this.devider = devider;
    this.goTrackerLayout = goTrackerLayout;
    this.goTrackerTitle = goTrackerTitle;
    this.groupTitleText = groupTitleText;
    this.hLayout = hLayout;
    this.header = header;
    this.i1 = i1;
    this.i2 = i2;
    this.i3 = i3;
    this.i4 = i4;
    this.i5 = i5;
    this.i6 = i6;
    this.i7 = i7;
    this.iconTitle = iconTitle;
    this.journalLayout = journalLayout;
    this.manageTrackersLayout = manageTrackersLayout;
    this.reportLayout = reportLayout;
    this.scroll = scroll;
    this.selectTrackerLayout = selectTrackerLayout;
    this.showTrackersLayout = showTrackersLayout;
    this.statLayout = statLayout;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    // Returns the CardView passed to bind, which is the view to place in a window or dialog.
    return rootView;
  }

  @NonNull
  public static DeviceBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot resolve the root's layout parameters against a
    // container, so whoever adds the root later must supply suitable parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root rather than the parent, so bind
    // always receives the CardView. The parent is still used to build the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.device_bottom_dialog_layout, parent, false);
    // Attachment is done here by hand, so a non-null parent is required whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be the CardView root of this layout, since required children are searched
   * for below it. The first missing view ends the search and no binding is built.
   */
  @NonNull
  public static DeviceBottomDialogLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Any failed check breaks out of this labelled block, skipping the constructor and falling
    // through to the error path with id still holding the id that failed. For example, if header
    // is absent, id equals R.id.header when control reaches the throw.
    missingId: {
      id = R.id.add_device_bottom_button;
      ImageView addDeviceBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (addDeviceBottomButton == null) {
        break missingId;
      }

      // The root fills this field directly, so no id is recorded for it. A root that is not a
      // CardView fails here with a ClassCastException instead of the missing-view error.
      CardView deviceBottomSheet = (CardView) rootView;

      id = R.id.device_bottom_sheet_content;
      RelativeLayout deviceBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (deviceBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.device_bottom_sheet_peek_devider;
      View deviceBottomSheetPeekDevider = ViewBindings.findChildViewById(rootView, id);
      if (deviceBottomSheetPeekDevider == null) {
        break missingId;
      }

      id = R.id.devider;
      View devider = ViewBindings.findChildViewById(rootView, id);
      if (devider == null) {
        break missingId;
      }

      id = R.id.go_tracker_layout;
      RelativeLayout goTrackerLayout = ViewBindings.findChildViewById(rootView, id);
      if (goTrackerLayout == null) {
        break missingId;
      }

      id = R.id.go_tracker_title;
      TextView goTrackerTitle = ViewBindings.findChildViewById(rootView, id);
      if (goTrackerTitle == null) {
        break missingId;
      }

      id = R.id.group_title_text;
      TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleText == null) {
        break missingId;
      }

      id = R.id.h_layout;
      RelativeLayout hLayout = ViewBindings.findChildViewById(rootView, id);
      if (hLayout == null) {
        break missingId;
      }

      id = R.id.header;
      BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.i1;
      ImageView i1 = ViewBindings.findChildViewById(rootView, id);
      if (i1 == null) {
        break missingId;
      }

      id = R.id.i2;
      ImageView i2 = ViewBindings.findChildViewById(rootView, id);
      if (i2 == null) {
        break missingId;
      }

      id = R.id.i3;
      ImageView i3 = ViewBindings.findChildViewById(rootView, id);
      if (i3 == null) {
        break missingId;
      }

      id = R.id.i4;
      ImageView i4 = ViewBindings.findChildViewById(rootView, id);
      if (i4 == null) {
        break missingId;
      }

      id = R.id.i5;
      ImageView i5 = ViewBindings.findChildViewById(rootView, id);
      if (i5 == null) {
        break missingId;
      }

      id = R.id.i6;
      ImageView i6 = ViewBindings.findChildViewById(rootView, id);
      if (i6 == null) {
        break missingId;
      }

      id = R.id.i7;
      ImageView i7 = ViewBindings.findChildViewById(rootView, id);
      if (i7 == null) {
        break missingId;
      }

      id = R.id.icon_title;
      ImageView iconTitle = ViewBindings.findChildViewById(rootView, id);
      if (iconTitle == null) {
        break missingId;
      }

      id = R.id.journal_layout;
      RelativeLayout journalLayout = ViewBindings.findChildViewById(rootView, id);
      if (journalLayout == null) {
        break missingId;
      }

      id = R.id.manage_trackers_layout;
      RelativeLayout manageTrackersLayout = ViewBindings.findChildViewById(rootView, id);
      if (manageTrackersLayout == null) {
        break missingId;
      }

      id = R.id.report_layout;
      RelativeLayout reportLayout = ViewBindings.findChildViewById(rootView, id);
      if (reportLayout == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.select_tracker_layout;
      RelativeLayout selectTrackerLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectTrackerLayout == null) {
        break missingId;
      }

      id = R.id.show_trackers_layout;
      RelativeLayout showTrackersLayout = ViewBindings.findChildViewById(rootView, id);
      if (showTrackersLayout == null) {
        break missingId;
      }

      id = R.id.stat_layout;
      RelativeLayout statLayout = ViewBindings.findChildViewById(rootView, id);
      if (statLayout == null) {
        break missingId;
      }

      // Reached only when all 24 lookups succeeded. The root is passed twice, once as rootView and
      // once as deviceBottomSheet.
      return new DeviceBottomDialogLayoutBinding((CardView) rootView, addDeviceBottomButton,
          deviceBottomSheet, deviceBottomSheetContent, deviceBottomSheetPeekDevider, devider,
          goTrackerLayout, goTrackerTitle, groupTitleText, hLayout, header, i1, i2, i3, i4, i5, i6,
          i7, iconTitle, journalLayout, manageTrackersLayout, reportLayout, scroll,
          selectTrackerLayout, showTrackersLayout, statLayout);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // identifies the view by its layout id rather than by a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never receive a binding with some fields left
    // unset.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
