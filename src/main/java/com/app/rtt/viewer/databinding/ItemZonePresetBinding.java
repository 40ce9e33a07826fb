/*
 * Binds one zone preset card, a MaterialCardView holding a title label, a size label, and width
 * and height text fields each wrapped in its own TextInputLayout, and exposes them as non-null
 * fields. inflate creates the card from the layout resource and passes it to bind. bind requires
 * all six child ids before it builds the object through the private constructor.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ItemZonePresetBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextInputEditText inputHeight;

  @NonNull
  public final TextInputEditText inputWidth;

  @NonNull
  public final TextInputLayout layoutHeight;

  @NonNull
  public final TextInputLayout layoutWidth;

  @NonNull
  public final TextView presetSize;

  @NonNull
  public final TextView presetTitle;

  private ItemZonePresetBinding(@NonNull MaterialCardView rootView,
      @NonNull TextInputEditText inputHeight, @NonNull TextInputEditText inputWidth,
      @NonNull TextInputLayout layoutHeight, @NonNull TextInputLayout layoutWidth,
      @NonNull TextView presetSize, @NonNull TextView presetTitle) {
    this.rootView = rootView;
    this.inputHeight = inputHeight;
    this.inputWidth = inputWidth;
    this.layoutHeight = layoutHeight;
    this.layoutWidth = layoutWidth;
    this.presetSize = presetSize;
    this.presetTitle = presetTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemZonePresetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null since addView is called on it; with
   * false, parent only supplies the card's layout params.
   */
  @NonNull
  public static ItemZonePresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_zone_preset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemZonePresetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The two input fields are looked up first and then their layouts; each is searched below
      // the card, never on the card itself.
      id = R.id.inputHeight;
      TextInputEditText inputHeight = ViewBindings.findChildViewById(rootView, id);
      if (inputHeight == null) {
        break missingId;
      }

      id = R.id.inputWidth;
      TextInputEditText inputWidth = ViewBindings.findChildViewById(rootView, id);
      if (inputWidth == null) {
        break missingId;
      }

      id = R.id.layoutHeight;
      TextInputLayout layoutHeight = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeight == null) {
        break missingId;
      }

      id = R.id.layoutWidth;
      TextInputLayout layoutWidth = ViewBindings.findChildViewById(rootView, id);
      if (layoutWidth == null) {
        break missingId;
      }

      id = R.id.presetSize;
      TextView presetSize = ViewBindings.findChildViewById(rootView, id);
      if (presetSize == null) {
        break missingId;
      }

      id = R.id.presetTitle;
      TextView presetTitle = ViewBindings.findChildViewById(rootView, id);
      if (presetTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the view passed to bind is not a MaterialCardView,
      // even if all six children were found.
      return new ItemZonePresetBinding((MaterialCardView) rootView, inputHeight, inputWidth,
          layoutHeight, layoutWidth, presetSize, presetTitle);
    }
    // For example, a card lacking presetTitle passes the five earlier checks, breaks at the last
    // one, and the message names R.id.presetTitle's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
