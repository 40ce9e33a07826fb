/*
 * Binds the tile_select_bottom_dialog_layout resource to typed fields: a card-rooted sheet with a
 * drag handle, a switch, a button and a list. inflate builds the view tree from the resource and
 * passes its root to bind. bind checks each required child in a fixed order, then either builds
 * the binding from all of them or throws naming the first id it missed. Callers then use the
 * fields directly, and use getRoot to place the card in its container.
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
import com.google.android.material.materialswitch.MaterialSwitch;

public final class TileSelectBottomDialogLayoutBinding implements ViewBinding {
  /**
   * The CardView root; bind also stores this same object in mapSelectBottomSheet.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final LinearLayout deviceSelectButtonsLayout;

  /**
   * Typed as plain View, so any view class with this id satisfies bind, and callers get no
   * widget-specific methods on it.
   */
  @NonNull
  public final View devider;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final RelativeLayout hLayout;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView iconMapTitle;

  @NonNull
  public final MaterialSwitch invertSwitch;

  /**
   * Not a child lookup: bind fills this field with the root, so changes made through it affect the
   * view that getRoot returns.
   */
  @NonNull
  public final CardView mapSelectBottomSheet;

  @NonNull
  public final RelativeLayout mapSelectBottomSheetContent;

  @NonNull
  public final MaterialButton mapSetBottomButton;

  @NonNull
  public final LinearLayout rvLayout;

  @NonNull
  public final RecyclerView tileSelectBottomRecyclerView;

  /**
   * Only bind calls this, so every argument has already been checked non-null.
   */
  private TileSelectBottomDialogLayoutBinding(@NonNull CardView rootView,
      @NonNull LinearLayout deviceSelectButtonsLayout, @NonNull View devider,
      @NonNull TextView groupTitleText, @NonNull RelativeLayout hLayout,
      @NonNull BottomSheetDragHandleView header, @NonNull ImageView iconMapTitle,
      @NonNull MaterialSwitch invertSwitch, @NonNull CardView mapSelectBottomSheet,
      @NonNull RelativeLayout mapSelectBottomSheetContent,
      @NonNull MaterialButton mapSetBottomButton, @NonNull LinearLayout rvLayout,
      @NonNull RecyclerView tileSelectBottomRecyclerView) {
    this.rootView = rootView;
    this.deviceSelectButtonsLayout = deviceSelectButtonsLayout;
    this.devider = devider;
    this.groupTitleText = groupTitleText;
    this.hLayout = hLayout;
    this.header = header;
    this.iconMapTitle = iconMapTitle;
    this.invertSwitch = invertSwitch;
    this.mapSelectBottomSheet = mapSelectBottomSheet;
    this.mapSelectBottomSheetContent = mapSelectBottomSheetContent;
    this.mapSetBottomButton = mapSetBottomButton;
    this.rvLayout = rvLayout;
    this.tileSelectBottomRecyclerView = tileSelectBottomRecyclerView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TileSelectBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is left unattached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TileSelectBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent for layout params but never attaches here; with attachToParent
    // true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.tile_select_bottom_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TileSelectBottomDialogLayoutBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so after a break it names exactly the view that was not found.
    int id;
    missingId: {
      id = R.id.device_select_buttons_layout;
      // Lookups run in this order, and the first null one ends the block; later views are not
      // checked.
      LinearLayout deviceSelectButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceSelectButtonsLayout == null) {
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
      // The generic return is cast on assignment, so a view with this id but of another class
      // throws ClassCastException here rather than giving null.
      BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.icon_map_title;
      ImageView iconMapTitle = ViewBindings.findChildViewById(rootView, id);
      if (iconMapTitle == null) {
        break missingId;
      }

      id = R.id.invert_switch;
      MaterialSwitch invertSwitch = ViewBindings.findChildViewById(rootView, id);
      if (invertSwitch == null) {
        break missingId;
      }

      // The root is cast here, between lookups, so a root that is not a CardView throws after
      // seven children were found, and any missing later child goes unreported.
      CardView mapSelectBottomSheet = (CardView) rootView;

      id = R.id.map_select_bottom_sheet_content;
      RelativeLayout mapSelectBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (mapSelectBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.map_set_bottom_button;
      MaterialButton mapSetBottomButton = ViewBindings.findChildViewById(rootView, id);
      if (mapSetBottomButton == null) {
        break missingId;
      }

      id = R.id.rv_layout;
      LinearLayout rvLayout = ViewBindings.findChildViewById(rootView, id);
      if (rvLayout == null) {
        break missingId;
      }

      id = R.id.tile_select_bottom_recycler_view;
      RecyclerView tileSelectBottomRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tileSelectBottomRecyclerView == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter; it is the same object passed as
      // mapSelectBottomSheet.
      return new TileSelectBottomDialogLayoutBinding((CardView) rootView, deviceSelectButtonsLayout,
          devider, groupTitleText, hLayout, header, iconMapTitle, invertSwitch,
          mapSelectBottomSheet, mapSelectBottomSheetContent, mapSetBottomButton, rvLayout,
          tileSelectBottomRecyclerView);
    }
    // getResourceName turns the failing id into its full resource name, for example one ending in
    // id/invert_switch. It throws Resources.NotFoundException itself if these resources do not
    // know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
