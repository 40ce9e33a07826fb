/*
 * Binds the font settings layout, whose RelativeLayout root holds a color picker, a font spinner,
 * three text views and reset and save buttons, and exposes each of these as a non-null field.
 * inflate creates the views from the layout resource and passes them to bind. bind resolves every
 * child id before the private constructor runs and throws, naming the first id it cannot find.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

import top.defaults.colorpicker.ColorPickerView;

public final class FontParamsLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ColorPickerView colorPicker;

  /**
   * Same object as rootView: bind takes it from the root by a cast instead of searching for it.
   */
  @NonNull
  public final RelativeLayout fontParamsLayoutRoot;

  @NonNull
  public final Spinner fontSpinner;

  @NonNull
  public final TextView hintLabel;

  @NonNull
  public final TextView pickedColor;

  @NonNull
  public final Button resetButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView textView;

  private FontParamsLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ColorPickerView colorPicker, @NonNull RelativeLayout fontParamsLayoutRoot,
      @NonNull Spinner fontSpinner, @NonNull TextView hintLabel, @NonNull TextView pickedColor,
      @NonNull Button resetButton, @NonNull Button saveButton, @NonNull TextView textView) {
    this.rootView = rootView;
    this.colorPicker = colorPicker;
    this.fontParamsLayoutRoot = fontParamsLayoutRoot;
    this.fontSpinner = fontSpinner;
    this.hintLabel = hintLabel;
    this.pickedColor = pickedColor;
    this.resetButton = resetButton;
    this.saveButton = saveButton;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FontParamsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Requires a non-null parent when attachToParent is true, since addView is then called on it;
   * parent is otherwise used only for the root's layout params.
   */
  @NonNull
  public static FontParamsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.font_params_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FontParamsLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.colorPicker;
      ColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      // There is no lookup here because findChildViewById never matches the root itself; the cast
      // throws ClassCastException if the root is not a RelativeLayout, and id is left unchanged
      // since it is read only after a failed lookup.
      RelativeLayout fontParamsLayoutRoot = (RelativeLayout) rootView;

      id = R.id.fontSpinner;
      Spinner fontSpinner = ViewBindings.findChildViewById(rootView, id);
      if (fontSpinner == null) {
        break missingId;
      }

      id = R.id.hintLabel;
      TextView hintLabel = ViewBindings.findChildViewById(rootView, id);
      if (hintLabel == null) {
        break missingId;
      }

      id = R.id.pickedColor;
      TextView pickedColor = ViewBindings.findChildViewById(rootView, id);
      if (pickedColor == null) {
        break missingId;
      }

      id = R.id.resetButton;
      Button resetButton = ViewBindings.findChildViewById(rootView, id);
      if (resetButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new FontParamsLayoutBinding((RelativeLayout) rootView, colorPicker,
          fontParamsLayoutRoot, fontSpinner, hintLabel, pickedColor, resetButton, saveButton,
          textView);
    }
    // Reached only by a break; for example, a tree that lacks saveButton leaves id at
    // R.id.saveButton, so the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
