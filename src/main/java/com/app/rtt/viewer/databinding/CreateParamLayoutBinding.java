/*
 * Gives typed, final references to the views of the create_param_layout resource: text fields with
 * their input layouts, two spinners, two buttons inside a button row, a card and a progress bar.
 * Both inflate overloads build the view tree and pass its root to bind, which finds each required
 * child by id and calls the private constructor. bind can also wrap a tree inflated elsewhere. An
 * instance is tied to the one tree it was built from, and construction fails with an exception
 * naming the first view that could not be found.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class CreateParamLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputLayout avgLayout;

  @NonNull
  public final AppCompatSpinner avgSpinner;

  @NonNull
  public final TextInputEditText avgwinEdit;

  @NonNull
  public final TextInputLayout avgwinLayout;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button cancelButton;

  /**
   * Same object as rootView. bind assigns it by casting the root, not by a child lookup, so the
   * two always refer to one view.
   */
  @NonNull
  public final RelativeLayout createParamLayoutRoot;

  @NonNull
  public final TextInputEditText delimEdit;

  @NonNull
  public final TextInputLayout delimLayout;

  @NonNull
  public final TextInputEditText idEdit;

  @NonNull
  public final TextInputLayout idLayout;

  @NonNull
  public final MaterialCardView linkCard;

  @NonNull
  public final TextInputEditText nameEdit;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextInputLayout tarLayout;

  @NonNull
  public final AppCompatSpinner tarSpinner;

  @NonNull
  public final TextInputEditText unitEdit;

  @NonNull
  public final TextInputLayout unitLayout;

  /**
   * Reached only from bind, which supplies non-null views from one tree. Several parameters share
   * a type, so the argument order in bind must match this list exactly, or views would be swapped
   * without any compile error.
   */
  private CreateParamLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputLayout avgLayout, @NonNull AppCompatSpinner avgSpinner,
      @NonNull TextInputEditText avgwinEdit, @NonNull TextInputLayout avgwinLayout,
      @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
      @NonNull RelativeLayout createParamLayoutRoot, @NonNull TextInputEditText delimEdit,
      @NonNull TextInputLayout delimLayout, @NonNull TextInputEditText idEdit,
      @NonNull TextInputLayout idLayout, @NonNull MaterialCardView linkCard,
      @NonNull TextInputEditText nameEdit, @NonNull TextInputLayout nameLayout,
      @NonNull ProgressBar progress, @NonNull Button saveButton, @NonNull TextInputLayout tarLayout,
      @NonNull AppCompatSpinner tarSpinner, @NonNull TextInputEditText unitEdit,
      @NonNull TextInputLayout unitLayout) {
    this.rootView = rootView;
    this.avgLayout = avgLayout;
    this.avgSpinner = avgSpinner;
    this.avgwinEdit = avgwinEdit;
    this.avgwinLayout = avgwinLayout;
    this.buttonsLayout = buttonsLayout;
    this.cancelButton = cancelButton;
    this.createParamLayoutRoot = createParamLayoutRoot;
    this.delimEdit = delimEdit;
    this.delimLayout = delimLayout;
    this.idEdit = idEdit;
    this.idLayout = idLayout;
    this.linkCard = linkCard;
    this.nameEdit = nameEdit;
    this.nameLayout = nameLayout;
    this.progress = progress;
    this.saveButton = saveButton;
    this.tarLayout = tarLayout;
    this.tarSpinner = tarSpinner;
    this.unitEdit = unitEdit;
    this.unitLayout = unitLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateParamLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes have no container to produce layout params
    // from. Use the three-argument form when the target ViewGroup is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateParamLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the layout params match its type, but attachToRoot stays false so
    // the inflater returns the layout root itself, not the parent. bind needs that root, and
    // attachment is done separately below.
    View root = inflater.inflate(R.layout.create_param_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateParamLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes its id before the lookup, so a break leaves id holding the view that was
    // absent. Lookups run top to bottom and stop at the first failure: if both delim_edit and
    // unit_layout were absent, only delim_edit is reported.
    missingId: {
      id = R.id.avg_layout;
      // The result is cast to the declared widget type, so a view with the right id but another
      // class fails with a ClassCastException instead of the missing-id message.
      TextInputLayout avgLayout = ViewBindings.findChildViewById(rootView, id);
      if (avgLayout == null) {
        break missingId;
      }

      id = R.id.avg_spinner;
      AppCompatSpinner avgSpinner = ViewBindings.findChildViewById(rootView, id);
      if (avgSpinner == null) {
        break missingId;
      }

      id = R.id.avgwin_edit;
      TextInputEditText avgwinEdit = ViewBindings.findChildViewById(rootView, id);
      if (avgwinEdit == null) {
        break missingId;
      }

      id = R.id.avgwin_layout;
      TextInputLayout avgwinLayout = ViewBindings.findChildViewById(rootView, id);
      if (avgwinLayout == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      // The root is cast rather than looked up because the child search does not match the root
      // view itself. A root that is not a RelativeLayout fails here, after the six lookups above
      // have passed.
      RelativeLayout createParamLayoutRoot = (RelativeLayout) rootView;

      id = R.id.delim_edit;
      TextInputEditText delimEdit = ViewBindings.findChildViewById(rootView, id);
      if (delimEdit == null) {
        break missingId;
      }

      id = R.id.delim_layout;
      TextInputLayout delimLayout = ViewBindings.findChildViewById(rootView, id);
      if (delimLayout == null) {
        break missingId;
      }

      id = R.id.id_edit;
      TextInputEditText idEdit = ViewBindings.findChildViewById(rootView, id);
      if (idEdit == null) {
        break missingId;
      }

      id = R.id.id_layout;
      TextInputLayout idLayout = ViewBindings.findChildViewById(rootView, id);
      if (idLayout == null) {
        break missingId;
      }

      id = R.id.link_card;
      MaterialCardView linkCard = ViewBindings.findChildViewById(rootView, id);
      if (linkCard == null) {
        break missingId;
      }

      id = R.id.name_edit;
      TextInputEditText nameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.name_layout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.tar_layout;
      TextInputLayout tarLayout = ViewBindings.findChildViewById(rootView, id);
      if (tarLayout == null) {
        break missingId;
      }

      id = R.id.tar_spinner;
      AppCompatSpinner tarSpinner = ViewBindings.findChildViewById(rootView, id);
      if (tarSpinner == null) {
        break missingId;
      }

      id = R.id.unit_edit;
      TextInputEditText unitEdit = ViewBindings.findChildViewById(rootView, id);
      if (unitEdit == null) {
        break missingId;
      }

      id = R.id.unit_layout;
      TextInputLayout unitLayout = ViewBindings.findChildViewById(rootView, id);
      if (unitLayout == null) {
        break missingId;
      }

      return new CreateParamLayoutBinding((RelativeLayout) rootView, avgLayout, avgSpinner,
          avgwinEdit, avgwinLayout, buttonsLayout, cancelButton, createParamLayoutRoot, delimEdit,
          delimLayout, idEdit, idLayout, linkCard, nameEdit, nameLayout, progress, saveButton,
          tarLayout, tarSpinner, unitEdit, unitLayout);
    }
    // Reached only through a break. Converts the numeric id into its resource name so the message
    // shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
