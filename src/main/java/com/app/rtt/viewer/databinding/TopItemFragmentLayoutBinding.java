/*
 * Binds the small top_item_fragment_layout, a ConstraintLayout holding caption, value and unit
 * text views, to typed fields. inflate produces the tree and bind resolves the three texts by id,
 * throwing if any is missing, so a built binding always holds all three.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class TopItemFragmentLayoutBinding implements ViewBinding {
  /**
   * Same object as topItemCard, since bind stores the root in both fields.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView caption;

  @NonNull
  public final ConstraintLayout topItemCard;

  @NonNull
  public final TextView unit;

  @NonNull
  public final TextView value;

  private TopItemFragmentLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView caption, @NonNull ConstraintLayout topItemCard, @NonNull TextView unit,
      @NonNull TextView value) {
    this.rootView = rootView;
    this.caption = caption;
    this.topItemCard = topItemCard;
    this.unit = unit;
    this.value = value;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopItemFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopItemFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.top_item_fragment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopItemFragmentLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because child lookup skips the root itself. A root
      // of another class throws ClassCastException here, before unit and value are checked.
      ConstraintLayout topItemCard = (ConstraintLayout) rootView;

      id = R.id.unit;
      TextView unit = ViewBindings.findChildViewById(rootView, id);
      if (unit == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new TopItemFragmentLayoutBinding((ConstraintLayout) rootView, caption, topItemCard,
          unit, value);
    }
    // Reached after a break, with id still set to the lookup that failed; if the unit text is
    // missing, the message names the unit id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
