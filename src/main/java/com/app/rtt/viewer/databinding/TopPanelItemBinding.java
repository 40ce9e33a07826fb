/*
 * Binds the top_panel_item resource to typed fields: a MaterialCardView showing a title, a value
 * and a measure text. inflate creates the card and passes it to bind, which finds the three texts
 * by id and throws naming the first missing one. No field other than the private root refers to
 * the card itself.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

public final class TopPanelItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView itemMeasure;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final TextView itemValue;

  /**
   * Reachable only from bind, after all three text views have been found non-null.
   */
  private TopPanelItemBinding(@NonNull MaterialCardView rootView, @NonNull TextView itemMeasure,
      @NonNull TextView itemTitle, @NonNull TextView itemValue) {
    this.rootView = rootView;
    this.itemMeasure = itemMeasure;
    this.itemTitle = itemTitle;
    this.itemValue = itemValue;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TopPanelItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopPanelItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, and attachment happens only via addView when
    // attachToParent is true; that case needs a non-null parent.
    View root = inflater.inflate(R.layout.top_panel_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopPanelItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.item_measure;
      TextView itemMeasure = ViewBindings.findChildViewById(rootView, id);
      if (itemMeasure == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.item_value;
      TextView itemValue = ViewBindings.findChildViewById(rootView, id);
      if (itemValue == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a MaterialCardView throws
      // ClassCastException after all three texts are found.
      return new TopPanelItemBinding((MaterialCardView) rootView, itemMeasure, itemTitle,
          itemValue);
    }
    // id still holds the failing lookup; if item_title is missing, the message names item_title,
    // and item_value is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
