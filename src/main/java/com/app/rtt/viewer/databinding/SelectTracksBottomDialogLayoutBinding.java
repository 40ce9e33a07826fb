/*
 * Wraps the track-selection bottom sheet's view tree, with a CardView at its root, so callers get
 * typed references to its views. An inflate overload inflates
 * R.layout.select_tracks_bottom_dialog_layout and hands the root to bind. bind checks six child
 * ids in a fixed order and takes the root by cast, between the recycler and content lookups. A
 * missing child stops the search and is reported by resource name. A complete set becomes one
 * immutable instance whose fields point into the tree.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

public final class SelectTracksBottomDialogLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same cast root in trackSelectBottomSheet.
   */
  @NonNull
  private final CardView rootView;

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

  @NonNull
  public final RecyclerView trackSelectBottomRecyclerView;

  /**
   * Refers to the root view itself, not to a child; it is the same object as rootView.
   */
  @NonNull
  public final CardView trackSelectBottomSheet;

  @NonNull
  public final RelativeLayout trackSelectBottomSheetContent;

  private SelectTracksBottomDialogLayoutBinding(@NonNull CardView rootView, @NonNull View devider,
      @NonNull TextView groupTitleText, @NonNull RelativeLayout hLayout,
      @NonNull BottomSheetDragHandleView header, @NonNull ImageView iconTitle,
      @NonNull RecyclerView trackSelectBottomRecyclerView, @NonNull CardView trackSelectBottomSheet,
      @NonNull RelativeLayout trackSelectBottomSheetContent) {
    this.rootView = rootView;
    this.devider = devider;
    this.groupTitleText = groupTitleText;
    this.hLayout = hLayout;
    this.header = header;
    this.iconTitle = iconTitle;
    this.trackSelectBottomRecyclerView = trackSelectBottomRecyclerView;
    this.trackSelectBottomSheet = trackSelectBottomSheet;
    this.trackSelectBottomSheetContent = trackSelectBottomSheetContent;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for a detached inflate: no parent supplies layout params and nothing is attached.
   */
  @NonNull
  public static SelectTracksBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so the root is always the layout's own top view and can be handed
   * straight to bind. attachToParent true with a null parent fails at addView.
   */
  @NonNull
  public static SelectTracksBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.select_tracks_bottom_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order devider, group_title_text, h_layout, header, icon_title,
   * track_select_bottom_recycler_view, then track_select_bottom_sheet_content. Example: if header
   * is missing, the break leaves id at R.id.header, and icon_title and the later views are never
   * searched.
   */
  @NonNull
  public static SelectTracksBottomDialogLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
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

      id = R.id.track_select_bottom_recycler_view;
      RecyclerView trackSelectBottomRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectBottomRecyclerView == null) {
        break missingId;
      }

      // The cast runs before the content lookup, so a root that is not a CardView throws
      // ClassCastException even when track_select_bottom_sheet_content is missing.
      CardView trackSelectBottomSheet = (CardView) rootView;

      id = R.id.track_select_bottom_sheet_content;
      RelativeLayout trackSelectBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectBottomSheetContent == null) {
        break missingId;
      }

      return new SelectTracksBottomDialogLayoutBinding((CardView) rootView, devider, groupTitleText,
          hLayout, header, iconTitle, trackSelectBottomRecyclerView, trackSelectBottomSheet,
          trackSelectBottomSheetContent);
    }
    // id still holds the value from the failed lookup, because every assignment comes before its
    // check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
