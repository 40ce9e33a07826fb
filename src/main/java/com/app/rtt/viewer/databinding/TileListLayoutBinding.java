/*
 * Holds typed references to the views of the tile_list_layout resource, so callers can reach its
 * buttons, list, empty-state views and card without repeated lookups. Either inflate method
 * inflates the layout and passes the root to bind. bind looks up each required child by id, fails
 * on the first id it cannot find, and passes all the views to the private constructor. The
 * resulting object only stores these references and keeps no other state.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

public final class TileListLayoutBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, returned by getRoot; bind stores this same object in
   * tileListLayoutRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton addButton;

  @NonNull
  public final RelativeLayout buttonsLayout;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final RecyclerView linkRecycleview;

  @NonNull
  public final LinearLayout noItemLayout;

  @NonNull
  public final TextView noitemText;

  /**
   * Not looked up by id: bind casts the root itself into this field, so this field and rootView
   * refer to one view.
   */
  @NonNull
  public final RelativeLayout tileListLayoutRoot;

  @NonNull
  public final MaterialCardView trackerRecycle;

  /**
   * Private so that instances come only from bind, after every child has been found non-null.
   */
  private TileListLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton addButton,
      @NonNull RelativeLayout buttonsLayout, @NonNull ImageButton deleteButton,
      @NonNull RecyclerView linkRecycleview, @NonNull LinearLayout noItemLayout,
      @NonNull TextView noitemText, @NonNull RelativeLayout tileListLayoutRoot,
      @NonNull MaterialCardView trackerRecycle) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.buttonsLayout = buttonsLayout;
    this.deleteButton = deleteButton;
    this.linkRecycleview = linkRecycleview;
    this.noItemLayout = noItemLayout;
    this.noitemText = noitemText;
    this.tileListLayoutRoot = tileListLayoutRoot;
    this.trackerRecycle = trackerRecycle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TileListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TileListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attaching is
    // left to the next step. The parent must not be null when attachToParent is true, because
    // addView is then called on it.
    View root = inflater.inflate(R.layout.tile_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TileListLayoutBinding bind(@NonNull View rootView) {
    // Holds the id being sought. When a lookup fails, the break leaves it set to that id, which
    // the exception message then names.
    int id;
    missingId: {
      id = R.id.add_button;
      // findChildViewById searches only the root's descendants, which is why the root's own view
      // is taken by a cast below rather than by id.
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      RelativeLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.delete_button;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.link_recycleview;
      RecyclerView linkRecycleview = ViewBindings.findChildViewById(rootView, id);
      if (linkRecycleview == null) {
        break missingId;
      }

      id = R.id.no_item_layout;
      LinearLayout noItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (noItemLayout == null) {
        break missingId;
      }

      id = R.id.noitem_text;
      TextView noitemText = ViewBindings.findChildViewById(rootView, id);
      if (noitemText == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a RelativeLayout, before the last
      // lookup runs.
      RelativeLayout tileListLayoutRoot = (RelativeLayout) rootView;

      id = R.id.tracker_recycle;
      MaterialCardView trackerRecycle = ViewBindings.findChildViewById(rootView, id);
      if (trackerRecycle == null) {
        break missingId;
      }

      return new TileListLayoutBinding((RelativeLayout) rootView, addButton, buttonsLayout,
          deleteButton, linkRecycleview, noItemLayout, noitemText, tileListLayoutRoot,
          trackerRecycle);
    }
    // Reached only through a break. When several views are missing, only the first in lookup order
    // is reported: a missing delete_button is reported even if tracker_recycle is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
