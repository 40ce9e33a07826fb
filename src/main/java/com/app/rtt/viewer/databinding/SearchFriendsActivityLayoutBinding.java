/*
 * Wraps the search-friends screen's view tree so callers reach its views through typed fields
 * instead of repeated id lookups. Either inflate overload builds the tree from
 * R.layout.search_friends_activity_layout and passes its root to bind. bind resolves six children
 * by id and takes the root itself by cast, then builds the instance. The fields are final, so the
 * references are fixed once construction succeeds, and nothing else is stored.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class SearchFriendsActivityLayoutBinding implements ViewBinding {
  /**
   * Same instance as searchFriendsRoot, since bind passes the cast root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputEditText addressEdit;

  @NonNull
  public final TextInputLayout addressLayout;

  @NonNull
  public final TextView nodataText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialCardView searchCard;

  /**
   * Not looked up by id: bind casts the root view, so this field and getRoot() return one object.
   */
  @NonNull
  public final RelativeLayout searchFriendsRoot;

  @NonNull
  public final RecyclerView searchRecycle;

  private SearchFriendsActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText addressEdit, @NonNull TextInputLayout addressLayout,
      @NonNull TextView nodataText, @NonNull ProgressBar progress,
      @NonNull MaterialCardView searchCard, @NonNull RelativeLayout searchFriendsRoot,
      @NonNull RecyclerView searchRecycle) {
    this.rootView = rootView;
    this.addressEdit = addressEdit;
    this.addressLayout = addressLayout;
    this.nodataText = nodataText;
    this.progress = progress;
    this.searchCard = searchCard;
    this.searchFriendsRoot = searchFriendsRoot;
    this.searchRecycle = searchRecycle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root is inflated without a container and is not
   * added to any view.
   */
  @NonNull
  public static SearchFriendsActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach forced to false, then adds the root by hand when asked. attachToParent
   * true needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static SearchFriendsActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_friends_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a RelativeLayout holding every child id. Example: if nodata_text is
   * absent, id still holds R.id.nodata_text when the block breaks, so the message names it and
   * progress, search_card and search_recycle are never searched.
   */
  @NonNull
  public static SearchFriendsActivityLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.address_edit;
      TextInputEditText addressEdit = ViewBindings.findChildViewById(rootView, id);
      if (addressEdit == null) {
        break missingId;
      }

      id = R.id.address_layout;
      TextInputLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = R.id.nodata_text;
      TextView nodataText = ViewBindings.findChildViewById(rootView, id);
      if (nodataText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.search_card;
      MaterialCardView searchCard = ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      // A root of another type throws ClassCastException here, not the missing-view exception
      // below.
      RelativeLayout searchFriendsRoot = (RelativeLayout) rootView;

      id = R.id.search_recycle;
      RecyclerView searchRecycle = ViewBindings.findChildViewById(rootView, id);
      if (searchRecycle == null) {
        break missingId;
      }

      return new SearchFriendsActivityLayoutBinding((RelativeLayout) rootView, addressEdit,
          addressLayout, nodataText, progress, searchCard, searchFriendsRoot, searchRecycle);
    }
    // Reached only through a break; id is the first id that was not found, and getResourceName
    // gives its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
