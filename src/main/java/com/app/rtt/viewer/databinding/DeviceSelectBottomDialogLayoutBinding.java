/*
 * Binds the views of the device_select_bottom_dialog_layout resource, a CardView holding a
 * RecyclerView, two MaterialButtons and several text and header views, to typed final fields. Both
 * inflate overloads create the tree and pass its root to bind. bind checks each required child by
 * id in a fixed order and builds the binding only when none is missing. Otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;

public final class DeviceSelectBottomDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RecyclerView deviceSelectBottomRecyclerView;

  @NonNull
  public final CardView deviceSelectBottomSheet;

  @NonNull
  public final RelativeLayout deviceSelectBottomSheetContent;

  @NonNull
  public final LinearLayout deviceSelectButtonsLayout;

  @NonNull
  public final TextView deviceSelectDemoText;

  @NonNull
  public final TextView deviceSelectNoDevices;

  @NonNull
  public final MaterialButton deviceSelectSaveBottomButton;

  @NonNull
  public final MaterialButton deviceSelectSetBottomButton;

  @NonNull
  public final View devider;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final RelativeLayout hLayout;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView iconTitle;

  /**
   * Private, so bind is the only way to get an instance, and bind calls this only once all
   * thirteen lookups have returned views.
   */
  private DeviceSelectBottomDialogLayoutBinding(@NonNull CardView rootView,
      @NonNull RecyclerView deviceSelectBottomRecyclerView,
      @NonNull CardView deviceSelectBottomSheet,
      @NonNull RelativeLayout deviceSelectBottomSheetContent,
      @NonNull LinearLayout deviceSelectButtonsLayout, @NonNull TextView deviceSelectDemoText,
      @NonNull TextView deviceSelectNoDevices,
      @NonNull MaterialButton deviceSelectSaveBottomButton,
      @NonNull MaterialButton deviceSelectSetBottomButton, @NonNull View devider,
      @NonNull TextView groupTitleText, @NonNull RelativeLayout hLayout,
      @NonNull BottomSheetDragHandleView header, @NonNull ImageView iconTitle) {
    this.rootView = rootView;
    this.deviceSelectBottomRecyclerView = deviceSelectBottomRecyclerView;
    this.deviceSelectBottomSheet = deviceSelectBottomSheet;
    this.deviceSelectBottomSheetContent = deviceSelectBottomSheetContent;
    this.deviceSelectButtonsLayout = deviceSelectButtonsLayout;
    this.deviceSelectDemoText = deviceSelectDemoText;
    this.deviceSelectNoDevices = deviceSelectNoDevices;
    this.deviceSelectSaveBottomButton = deviceSelectSaveBottomButton;
    this.deviceSelectSetBottomButton = deviceSelectSetBottomButton;
    this.devider = devider;
    this.groupTitleText = groupTitleText;
    this.hLayout = hLayout;
    this.header = header;
    this.iconTitle = iconTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    // Returns the CardView root handed to bind, which is the view a caller installs in its dialog
    // or window.
    return rootView;
  }

  @NonNull
  public static DeviceSelectBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters cannot be resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceSelectBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root instead of the parent, which bind
    // needs so that its CardView cast holds. Attaching, when requested, happens on the next lines.
    View root = inflater.inflate(R.layout.device_select_bottom_dialog_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceSelectBottomDialogLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A failed check jumps past the constructor to the error path, leaving id set to the lookup
    // that failed. For example, if the save button is missing, id is
    // R.id.device_select_save_bottom_button at the throw.
    missingId: {
      id = R.id.device_select_bottom_recycler_view;
      RecyclerView deviceSelectBottomRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectBottomRecyclerView == null) {
        break missingId;
      }

      // Taken from the root by a cast, so no id is recorded for it. A non-CardView root throws a
      // ClassCastException here instead of the missing-view error.
      CardView deviceSelectBottomSheet = (CardView) rootView;

      id = R.id.device_select_bottom_sheet_content;
      RelativeLayout deviceSelectBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.device_select_buttons_layout;
      LinearLayout deviceSelectButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectButtonsLayout == null) {
        break missingId;
      }

      id = R.id.device_select_demo_text;
      TextView deviceSelectDemoText = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectDemoText == null) {
        break missingId;
      }

      id = R.id.device_select_no_devices;
      TextView deviceSelectNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectNoDevices == null) {
        break missingId;
      }

      id = R.id.device_select_save_bottom_button;
      MaterialButton deviceSelectSaveBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectSaveBottomButton == null) {
        break missingId;
      }

      id = R.id.device_select_set_bottom_button;
      MaterialButton deviceSelectSetBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectSetBottomButton == null) {
        break missingId;
      }

      id = R.id.devider;
      View devider = ViewBindings.findChildViewById(rootView, id);
      if (devider == null) {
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

      id = R.id.icon_title;
      ImageView iconTitle = ViewBindings.findChildViewById(rootView, id);
      if (iconTitle == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The root is passed both as rootView and as
      // deviceSelectBottomSheet.
      return new DeviceSelectBottomDialogLayoutBinding((CardView) rootView,
          deviceSelectBottomRecyclerView, deviceSelectBottomSheet, deviceSelectBottomSheetContent,
          deviceSelectButtonsLayout, deviceSelectDemoText, deviceSelectNoDevices,
          deviceSelectSaveBottomButton, deviceSelectSetBottomButton, devider, groupTitleText,
          hLayout, header, iconTitle);
    }
    // Converts the numeric id into its package:type/entry resource name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails loudly rather than returning null, so no partly filled binding escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
