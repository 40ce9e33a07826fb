/*
 * Binds the geozone bottom sheet layout, a CardView root holding a drag handle header, an on/off
 * switch, a group title, images and several nested RelativeLayout sections, and exposes each as a
 * non-null field. Instances come only from bind, reached directly or through inflate. bind looks
 * up each child id in order and either builds the object from all of them or throws, naming the
 * first missing id. The root is exposed twice, through getRoot and through the geozoneBottomSheet
 * field, and both hold the same CardView.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class GeozoneBottomDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Typed as plain View, so bind accepts a view of any class under this id.
   */
  @NonNull
  public final View devider;

  @NonNull
  public final CardView geozoneBottomSheet;

  @NonNull
  public final RelativeLayout geozoneBottomSheetContent;

  @NonNull
  public final MaterialSwitch geozoneOnoffSwitch;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView i1;

  @NonNull
  public final ImageView i2;

  @NonNull
  public final ImageView i3;

  @NonNull
  public final ImageView iconTitle;

  @NonNull
  public final RelativeLayout proxyZone;

  @NonNull
  public final RelativeLayout quickLayout;

  @NonNull
  public final RelativeLayout zoneLayout;

  /**
   * Takes rootView and geozoneBottomSheet as separate parameters, although bind passes the same
   * CardView for both.
   */
  private GeozoneBottomDialogLayoutBinding(@NonNull CardView rootView, @NonNull View devider,
      @NonNull CardView geozoneBottomSheet, @NonNull RelativeLayout geozoneBottomSheetContent,
      @NonNull MaterialSwitch geozoneOnoffSwitch, @NonNull TextView groupTitleText,
      @NonNull BottomSheetDragHandleView header, @NonNull ImageView i1, @NonNull ImageView i2,
      @NonNull ImageView i3, @NonNull ImageView iconTitle, @NonNull RelativeLayout proxyZone,
      @NonNull RelativeLayout quickLayout, @NonNull RelativeLayout zoneLayout) {
    this.rootView = rootView;
    this.devider = devider;
    this.geozoneBottomSheet = geozoneBottomSheet;
    this.geozoneBottomSheetContent = geozoneBottomSheetContent;
    this.geozoneOnoffSwitch = geozoneOnoffSwitch;
    this.groupTitleText = groupTitleText;
    this.header = header;
    this.i1 = i1;
    this.i2 = i2;
    this.i3 = i3;
    this.iconTitle = iconTitle;
    this.proxyZone = proxyZone;
    this.quickLayout = quickLayout;
    this.zoneLayout = zoneLayout;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static GeozoneBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static GeozoneBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater give the root layout params from parent without
    // attaching it; attaching, when asked for, is done by addView next.
    View root = inflater.inflate(R.layout.geozone_bottom_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeozoneBottomDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.devider;
      View devider = ViewBindings.findChildViewById(rootView, id);
      if (devider == null) {
        break missingId;
      }

      // findChildViewById searches only below the root and cannot return it, so the sheet field is
      // the root cast to CardView; a root of another type throws ClassCastException here.
      CardView geozoneBottomSheet = (CardView) rootView;

      id = R.id.geozone_bottom_sheet_content;
      RelativeLayout geozoneBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (geozoneBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.geozone_onoff_switch;
      MaterialSwitch geozoneOnoffSwitch = ViewBindings.findChildViewById(rootView, id);
      if (geozoneOnoffSwitch == null) {
        break missingId;
      }

      id = R.id.group_title_text;
      TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleText == null) {
        break missingId;
      }

      // The generic result is checked against BottomSheetDragHandleView at this assignment, so a
      // view of another class under R.id.header throws ClassCastException instead of reaching the
      // null check.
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

      id = R.id.icon_title;
      ImageView iconTitle = ViewBindings.findChildViewById(rootView, id);
      if (iconTitle == null) {
        break missingId;
      }

      id = R.id.proxy_zone;
      RelativeLayout proxyZone = ViewBindings.findChildViewById(rootView, id);
      if (proxyZone == null) {
        break missingId;
      }

      id = R.id.quick_layout;
      RelativeLayout quickLayout = ViewBindings.findChildViewById(rootView, id);
      if (quickLayout == null) {
        break missingId;
      }

      id = R.id.zone_layout;
      RelativeLayout zoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoneLayout == null) {
        break missingId;
      }

      // The cast root and geozoneBottomSheet are passed together, so getRoot and the field return
      // the same view.
      return new GeozoneBottomDialogLayoutBinding((CardView) rootView, devider, geozoneBottomSheet,
          geozoneBottomSheetContent, geozoneOnoffSwitch, groupTitleText, header, i1, i2, i3,
          iconTitle, proxyZone, quickLayout, zoneLayout);
    }
    // For example, a tree lacking proxy_zone passes the nine earlier checks, breaks here with id
    // at R.id.proxy_zone, and the message names that resource; quick_layout and zone_layout are
    // then never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
