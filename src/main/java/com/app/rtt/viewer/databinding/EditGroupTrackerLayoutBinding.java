/*
 * Binds the views of the edit_group_tracker_layout resource to typed fields so callers reach them
 * without repeated lookups. Either inflate overload inflates the layout and hands the root to
 * bind. bind finds every required child by ID, builds the instance through the private
 * constructor, and throws if any child is absent. Each field is assigned once there and refers to
 * the same view objects as the inflated hierarchy, so changes made through a field act on those
 * views themselves.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eightbitlab.com.blurview.BlurView;

public final class EditGroupTrackerLayoutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which the ViewBinding interface requires; it
   * holds the very object passed to bind.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton addButton;

  @NonNull
  public final BlurView blurView;

  @NonNull
  public final RelativeLayout buttonsLayout;

  /**
   * Refers to the same object as rootView, since bind takes the root itself instead of looking it
   * up by ID.
   */
  @NonNull
  public final CoordinatorLayout editGroupTrackerLayoutRoot;

  @NonNull
  public final MaterialCardView groupCard;

  @NonNull
  public final TextInputLayout groupLayout;

  @NonNull
  public final TextInputEditText groupNameEdit;

  @NonNull
  public final MaterialCardView groupParamsCard;

  @NonNull
  public final RecyclerView groupRecycler;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  /**
   * Private so that bind is the only way to build an instance, which is what makes every field
   * non-null: each was checked before this call.
   */
  private EditGroupTrackerLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton addButton, @NonNull BlurView blurView,
      @NonNull RelativeLayout buttonsLayout, @NonNull CoordinatorLayout editGroupTrackerLayoutRoot,
      @NonNull MaterialCardView groupCard, @NonNull TextInputLayout groupLayout,
      @NonNull TextInputEditText groupNameEdit, @NonNull MaterialCardView groupParamsCard,
      @NonNull RecyclerView groupRecycler, @NonNull TextView hintText,
      @NonNull RelativeLayout mainLayout, @NonNull ProgressBar progress,
      @NonNull Button saveButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.blurView = blurView;
    this.buttonsLayout = buttonsLayout;
    this.editGroupTrackerLayoutRoot = editGroupTrackerLayoutRoot;
    this.groupCard = groupCard;
    this.groupLayout = groupLayout;
    this.groupNameEdit = groupNameEdit;
    this.groupParamsCard = groupParamsCard;
    this.groupRecycler = groupRecycler;
    this.hintText = hintText;
    this.mainLayout = mainLayout;
    this.progress = progress;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and the root's XML layout parameters are not
   * resolved against any container.
   */
  @NonNull
  public static EditGroupTrackerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or parent.addView throws a
   * NullPointerException.
   */
  @NonNull
  public static EditGroupTrackerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so bind receives the layout's own root rather than the
    // parent; passing parent only lets it build matching layout parameters, and the optional
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.edit_group_tracker_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if rootView is not a CoordinatorLayout; a found view of the wrong
   * class also fails at its assignment, since each generic lookup result is cast to its local's
   * type.
   */
  @NonNull
  public static EditGroupTrackerLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Any failed check jumps straight past this block to the error below, with id still holding
    // the ID that was not found; the label and the later String may share a name because Java
    // keeps labels and variables apart.
    missingId: {
      id = R.id.add_button;
      // findChildViewById searches only the root's descendants, never the root itself, and returns
      // null when nothing matches.
      ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.blurView;
      BlurView blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      RelativeLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      // No lookup here: the root view doubles as this field, cast to its layout type.
      CoordinatorLayout editGroupTrackerLayoutRoot = (CoordinatorLayout) rootView;

      id = R.id.group_card;
      MaterialCardView groupCard = ViewBindings.findChildViewById(rootView, id);
      if (groupCard == null) {
        break missingId;
      }

      id = R.id.group_layout;
      TextInputLayout groupLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupLayout == null) {
        break missingId;
      }

      id = R.id.group_name_edit;
      TextInputEditText groupNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (groupNameEdit == null) {
        break missingId;
      }

      id = R.id.group_params_card;
      MaterialCardView groupParamsCard = ViewBindings.findChildViewById(rootView, id);
      if (groupParamsCard == null) {
        break missingId;
      }

      id = R.id.group_recycler;
      RecyclerView groupRecycler = ViewBindings.findChildViewById(rootView, id);
      if (groupRecycler == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.main_layout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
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

      return new EditGroupTrackerLayoutBinding((CoordinatorLayout) rootView, addButton, blurView,
          buttonsLayout, editGroupTrackerLayoutRoot, groupCard, groupLayout, groupNameEdit,
          groupParamsCard, groupRecycler, hintText, mainLayout, progress, saveButton);
    }
    // Reached only through a break; getResourceName gives the package:type/entry form, so a
    // missing save button is reported with id/save_button in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
