/*
 * Binds the quick zone presets layout: a ConstraintLayout holding three buttons, an osmdroid
 * MapView, a title, a subtitle and a container with an included preset item. inflate builds the
 * tree from R.layout.quick_zone_presets, and bind resolves each id in order. The included item is
 * wrapped in its own nested ItemZonePresetBinding rather than exposed as a raw view. Any missing
 * required view stops binding and throws with that view's resource name.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;

import org.osmdroid.views.MapView;

public final class QuickZonePresetsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MapView map;

  /**
   * Nested binding for the included item layout; its children are reached through this object, not
   * as fields of this class.
   */
  @NonNull
  public final ItemZonePresetBinding presetSmall;

  @NonNull
  public final LinearLayout presetsContainer;

  @NonNull
  public final ConstraintLayout quickZonePresetsRoot;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private QuickZonePresetsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnReset,
      @NonNull MaterialButton btnSave, @NonNull MapView map, @NonNull ItemZonePresetBinding presetSmall,
      @NonNull LinearLayout presetsContainer, @NonNull ConstraintLayout quickZonePresetsRoot,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.map = map;
    this.presetSmall = presetSmall;
    this.presetsContainer = presetsContainer;
    this.quickZonePresetsRoot = quickZonePresetsRoot;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuickZonePresetsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuickZonePresetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so the inflater returns the new root; attaching, when requested, is a
    // separate addView that needs a non-null parent.
    View root = inflater.inflate(R.layout.quick_zone_presets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuickZonePresetsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order decides which id is reported when several are missing: btnCancel is checked
      // first, so a layout lacking both btnCancel and title reports btnCancel.
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      id = R.id.presetSmall;
      // Looked up as a plain View because the included layout's root type is left to the nested
      // binding; only its presence is checked here.
      View presetSmall = ViewBindings.findChildViewById(rootView, id);
      if (presetSmall == null) {
        break missingId;
      }
      // The nested bind works on the found subtree, so its own children are searched under
      // presetSmall, not under this root; it runs before presetsContainer is checked.
      ItemZonePresetBinding binding_presetSmall = ItemZonePresetBinding.bind(presetSmall);

      id = R.id.presetsContainer;
      LinearLayout presetsContainer = ViewBindings.findChildViewById(rootView, id);
      if (presetsContainer == null) {
        break missingId;
      }

      // Cast rather than looked up, because findChildViewById skips the root view; a root of
      // another type throws ClassCastException here.
      ConstraintLayout quickZonePresetsRoot = (ConstraintLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new QuickZonePresetsBinding((ConstraintLayout) rootView, btnCancel, btnReset, btnSave,
          map, binding_presetSmall, presetsContainer, quickZonePresetsRoot, subtitle, title);
    }
    // id still holds the last assigned value, the one whose lookup returned null, and is turned
    // into a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
