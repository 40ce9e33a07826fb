/*
 * Holds typed references to the views of the edit_zone_bottom_layout resource, whose root is a
 * MaterialCardView. Inflation goes through bind, which finds the nine required children by id and
 * treats the root itself as bottomEditPanel. bind then hands everything to the private
 * constructor, so every field of a returned binding is non-null. A missing child ends bind with a
 * NullPointerException that names that id.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class EditZoneBottomLayoutBinding implements ViewBinding {
  /**
   * Same object as bottomEditPanel; both come from casting the view passed to bind.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button appButton;

  @NonNull
  public final MaterialCardView bottomEditPanel;

  @NonNull
  public final ConstraintLayout buttonsLayout;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final Button defaultButton;

  @NonNull
  public final TextInputEditText heightEdit;

  @NonNull
  public final TextInputLayout heightLayout;

  @NonNull
  public final ConstraintLayout paramLayout;

  @NonNull
  public final TextInputEditText widthEdit;

  @NonNull
  public final TextInputLayout widthLayout;

  private EditZoneBottomLayoutBinding(@NonNull MaterialCardView rootView, @NonNull Button appButton,
      @NonNull MaterialCardView bottomEditPanel, @NonNull ConstraintLayout buttonsLayout,
      @NonNull ConstraintLayout container, @NonNull Button defaultButton,
      @NonNull TextInputEditText heightEdit, @NonNull TextInputLayout heightLayout,
      @NonNull ConstraintLayout paramLayout, @NonNull TextInputEditText widthEdit,
      @NonNull TextInputLayout widthLayout) {
    this.rootView = rootView;
    this.appButton = appButton;
    this.bottomEditPanel = bottomEditPanel;
    this.buttonsLayout = buttonsLayout;
    this.container = container;
    this.defaultButton = defaultButton;
    this.heightEdit = heightEdit;
    this.heightLayout = heightLayout;
    this.paramLayout = paramLayout;
    this.widthEdit = widthEdit;
    this.widthLayout = widthLayout;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static EditZoneBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditZoneBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the card itself. The parent only supplies layout
    // params, and addView below attaches the card when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.edit_zone_bottom_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditZoneBottomLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its id.
    int id;
    // Each lookup stores its id before searching, so a break leaves id pointing at the missing
    // child. For example, if height_edit is absent, app_button through default_button were found
    // and height_edit's name is reported.
    missingId: {
      id = R.id.app_button;
      Button appButton = ViewBindings.findChildViewById(rootView, id);
      if (appButton == null) {
        break missingId;
      }

      // The card is the root, not a child, so it is cast rather than searched for. This happens
      // only after app_button is found, and a root of another type throws ClassCastException here.
      MaterialCardView bottomEditPanel = (MaterialCardView) rootView;

      id = R.id.buttons_layout;
      ConstraintLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.default_button;
      Button defaultButton = ViewBindings.findChildViewById(rootView, id);
      if (defaultButton == null) {
        break missingId;
      }

      id = R.id.height_edit;
      TextInputEditText heightEdit = ViewBindings.findChildViewById(rootView, id);
      if (heightEdit == null) {
        break missingId;
      }

      id = R.id.height_layout;
      TextInputLayout heightLayout = ViewBindings.findChildViewById(rootView, id);
      if (heightLayout == null) {
        break missingId;
      }

      id = R.id.param_layout;
      ConstraintLayout paramLayout = ViewBindings.findChildViewById(rootView, id);
      if (paramLayout == null) {
        break missingId;
      }

      id = R.id.width_edit;
      TextInputEditText widthEdit = ViewBindings.findChildViewById(rootView, id);
      if (widthEdit == null) {
        break missingId;
      }

      id = R.id.width_layout;
      TextInputLayout widthLayout = ViewBindings.findChildViewById(rootView, id);
      if (widthLayout == null) {
        break missingId;
      }

      // Reached only once all nine lookups succeed; the second cast of the root makes rootView and
      // bottomEditPanel the same reference.
      return new EditZoneBottomLayoutBinding((MaterialCardView) rootView, appButton,
          bottomEditPanel, buttonsLayout, container, defaultButton, heightEdit, heightLayout,
          paramLayout, widthEdit, widthLayout);
    }
    // getResourceName gives the readable package:type/entry name of the last id tried, which the
    // exception message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
