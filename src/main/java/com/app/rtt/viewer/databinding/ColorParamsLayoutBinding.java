/*
 * Binds the views of the color_params_layout resource to typed final fields. Callers either
 * inflate the layout or pass an inflated root to bind. bind casts the root to RelativeLayout,
 * checks nine child ids in order and throws a NullPointerException naming the first missing one;
 * otherwise it builds an instance whose references never change.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

import top.defaults.colorpicker.ColorPickerView;

public final class ColorParamsLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final RelativeLayout colorParamsLayoutRoot;

  /**
   * Picker view from the imported colorpicker library; the layout must declare that class under
   * this id, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ColorPickerView colorPicker;

  @NonNull
  public final SeekBar colorSeekbar;

  @NonNull
  public final TextView hintLabel;

  /**
   * Plain View, so a view of any class under this id is accepted.
   */
  @NonNull
  public final View pickedColor;

  @NonNull
  public final TextView pointText;

  @NonNull
  public final Button resetButton;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextView textView;

  @NonNull
  public final SeekBar widthSeekBar;

  private ColorParamsLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout colorParamsLayoutRoot, @NonNull ColorPickerView colorPicker,
      @NonNull SeekBar colorSeekbar, @NonNull TextView hintLabel, @NonNull View pickedColor,
      @NonNull TextView pointText, @NonNull Button resetButton, @NonNull Button saveButton,
      @NonNull TextView textView, @NonNull SeekBar widthSeekBar) {
    this.rootView = rootView;
    this.colorParamsLayoutRoot = colorParamsLayoutRoot;
    this.colorPicker = colorPicker;
    this.colorSeekbar = colorSeekbar;
    this.hintLabel = hintLabel;
    this.pickedColor = pickedColor;
    this.pointText = pointText;
    this.resetButton = resetButton;
    this.saveButton = saveButton;
    this.textView = textView;
    this.widthSeekBar = widthSeekBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorParamsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorParamsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that bind receives the layout root, not the parent; attaching happens
    // below and needs a non-null parent.
    View root = inflater.inflate(R.layout.color_params_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorParamsLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    // Any break skips the return and leaves id set to the lookup that failed.
    missingId: {
      RelativeLayout colorParamsLayoutRoot = (RelativeLayout) rootView;

      // The order of checks decides which id is reported when several are missing.
      id = R.id.colorPicker;
      ColorPickerView colorPicker = ViewBindings.findChildViewById(rootView, id);
      if (colorPicker == null) {
        break missingId;
      }

      id = R.id.color_seekbar;
      SeekBar colorSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (colorSeekbar == null) {
        break missingId;
      }

      id = R.id.hintLabel;
      TextView hintLabel = ViewBindings.findChildViewById(rootView, id);
      if (hintLabel == null) {
        break missingId;
      }

      id = R.id.pickedColor;
      View pickedColor = ViewBindings.findChildViewById(rootView, id);
      if (pickedColor == null) {
        break missingId;
      }

      id = R.id.point_text;
      TextView pointText = ViewBindings.findChildViewById(rootView, id);
      if (pointText == null) {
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

      id = R.id.widthSeekBar;
      SeekBar widthSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (widthSeekBar == null) {
        break missingId;
      }

      // Reached only when all nine children were found.
      return new ColorParamsLayoutBinding((RelativeLayout) rootView, colorParamsLayoutRoot,
          colorPicker, colorSeekbar, hintLabel, pickedColor, pointText, resetButton, saveButton,
          textView, widthSeekBar);
    }
    // Full resource name of the failed id, in package:type/entry form, so the message names the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
