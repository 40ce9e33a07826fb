/*
 * Holds typed references to the views of the create_notify_layout form so callers can read and set
 * them without repeated id lookups. Both inflate overloads build the view tree from that layout
 * resource and hand it to bind, which looks up each required child by id and passes them all to
 * the private constructor. A binding only exists once every lookup has succeeded, so every public
 * field is non-null and stays fixed for the life of the object. When a child is missing, bind
 * throws a NullPointerException naming its id instead of returning a partial binding.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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

public final class CreateNotifyLayoutBinding implements ViewBinding {
  /**
   * Same instance as createNotifyLayoutRoot, because bind casts the one rootView argument for
   * both; it is kept private and exposed through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button cancelButton;

  /**
   * Not found by id like the other fields: it is the inflated root itself, cast to RelativeLayout,
   * so it always equals getRoot().
   */
  @NonNull
  public final RelativeLayout createNotifyLayoutRoot;

  @NonNull
  public final TextInputEditText flappingEdit;

  @NonNull
  public final TextInputLayout flappingLayout;

  @NonNull
  public final TextInputEditText idEdit;

  @NonNull
  public final TextInputLayout idLayout;

  @NonNull
  public final CheckBox intervalCheck;

  @NonNull
  public final MaterialCardView linkCard;

  @NonNull
  public final CheckBox maxCheck;

  @NonNull
  public final TextInputEditText maxEdit;

  @NonNull
  public final TextInputLayout maxLayout;

  @NonNull
  public final CheckBox minCheck;

  @NonNull
  public final TextInputEditText minEdit;

  @NonNull
  public final TextInputLayout minLayout;

  @NonNull
  public final TextInputEditText percentEdit;

  @NonNull
  public final TextInputLayout percentLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextInputLayout typeLayout;

  @NonNull
  public final AppCompatSpinner typeSpinner;

  /**
   * Private so that bind is the only way in, which guarantees that each argument has already been
   * checked against null.
   */
  private CreateNotifyLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
      @NonNull RelativeLayout createNotifyLayoutRoot, @NonNull TextInputEditText flappingEdit,
      @NonNull TextInputLayout flappingLayout, @NonNull TextInputEditText idEdit,
      @NonNull TextInputLayout idLayout, @NonNull CheckBox intervalCheck,
      @NonNull MaterialCardView linkCard, @NonNull CheckBox maxCheck,
      @NonNull TextInputEditText maxEdit, @NonNull TextInputLayout maxLayout,
      @NonNull CheckBox minCheck, @NonNull TextInputEditText minEdit,
      @NonNull TextInputLayout minLayout, @NonNull TextInputEditText percentEdit,
      @NonNull TextInputLayout percentLayout, @NonNull ProgressBar progress,
      @NonNull Button saveButton, @NonNull TextInputLayout typeLayout,
      @NonNull AppCompatSpinner typeSpinner) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cancelButton = cancelButton;
    this.createNotifyLayoutRoot = createNotifyLayoutRoot;
    this.flappingEdit = flappingEdit;
    this.flappingLayout = flappingLayout;
    this.idEdit = idEdit;
    this.idLayout = idLayout;
    this.intervalCheck = intervalCheck;
    this.linkCard = linkCard;
    this.maxCheck = maxCheck;
    this.maxEdit = maxEdit;
    this.maxLayout = maxLayout;
    this.minCheck = minCheck;
    this.minEdit = minEdit;
    this.minLayout = minLayout;
    this.percentEdit = percentEdit;
    this.percentLayout = percentLayout;
    this.progress = progress;
    this.saveButton = saveButton;
    this.typeLayout = typeLayout;
    this.typeSpinner = typeSpinner;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, the type bind casts the root to.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateNotifyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root's
    // layout_ attributes in the XML are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateNotifyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false even when attachToParent is true; the parent is still
    // passed so the root gets layout params of the parent's type, and the view is then added by
    // hand below. A true flag with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.create_notify_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The inflated tree goes through the same checks as a view passed straight to bind.
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout containing every required id among its descendants; a root
   * of another type fails with ClassCastException, but only if buttons_layout and cancel_button
   * are found first.
   */
  @NonNull
  public static CreateNotifyLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Labelled block: a break leaves it with id still holding the lookup that failed, and falls
    // through to the error path after the closing brace.
    missingId: {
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

      // The cast sits between lookups, so a wrong root type missing buttons_layout or
      // cancel_button reports the missing id rather than a cast failure.
      RelativeLayout createNotifyLayoutRoot = (RelativeLayout) rootView;

      id = R.id.flapping_edit;
      TextInputEditText flappingEdit = ViewBindings.findChildViewById(rootView, id);
      if (flappingEdit == null) {
        break missingId;
      }

      id = R.id.flapping_layout;
      TextInputLayout flappingLayout = ViewBindings.findChildViewById(rootView, id);
      if (flappingLayout == null) {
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

      // The three check boxes are fetched like the text fields; none of their checked state is
      // read or set here.
      id = R.id.interval_check;
      CheckBox intervalCheck = ViewBindings.findChildViewById(rootView, id);
      if (intervalCheck == null) {
        break missingId;
      }

      id = R.id.link_card;
      MaterialCardView linkCard = ViewBindings.findChildViewById(rootView, id);
      if (linkCard == null) {
        break missingId;
      }

      id = R.id.max_check;
      CheckBox maxCheck = ViewBindings.findChildViewById(rootView, id);
      if (maxCheck == null) {
        break missingId;
      }

      id = R.id.max_edit;
      TextInputEditText maxEdit = ViewBindings.findChildViewById(rootView, id);
      if (maxEdit == null) {
        break missingId;
      }

      id = R.id.max_layout;
      TextInputLayout maxLayout = ViewBindings.findChildViewById(rootView, id);
      if (maxLayout == null) {
        break missingId;
      }

      id = R.id.min_check;
      CheckBox minCheck = ViewBindings.findChildViewById(rootView, id);
      if (minCheck == null) {
        break missingId;
      }

      id = R.id.min_edit;
      TextInputEditText minEdit = ViewBindings.findChildViewById(rootView, id);
      if (minEdit == null) {
        break missingId;
      }

      id = R.id.min_layout;
      TextInputLayout minLayout = ViewBindings.findChildViewById(rootView, id);
      if (minLayout == null) {
        break missingId;
      }

      id = R.id.percent_edit;
      TextInputEditText percentEdit = ViewBindings.findChildViewById(rootView, id);
      if (percentEdit == null) {
        break missingId;
      }

      id = R.id.percent_layout;
      TextInputLayout percentLayout = ViewBindings.findChildViewById(rootView, id);
      if (percentLayout == null) {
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

      id = R.id.type_layout;
      TextInputLayout typeLayout = ViewBindings.findChildViewById(rootView, id);
      if (typeLayout == null) {
        break missingId;
      }

      id = R.id.type_spinner;
      AppCompatSpinner typeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeSpinner == null) {
        break missingId;
      }

      // Reached only after all lookups above returned non-null views; rootView is cast again for
      // the private root field.
      return new CreateNotifyLayoutBinding((RelativeLayout) rootView, buttonsLayout, cancelButton,
          createNotifyLayoutRoot, flappingEdit, flappingLayout, idEdit, idLayout, intervalCheck,
          linkCard, maxCheck, maxEdit, maxLayout, minCheck, minEdit, minLayout, percentEdit,
          percentLayout, progress, saveButton, typeLayout, typeSpinner);
    }
    // Converts the numeric id to its full resource name; if save_button were missing, the name
    // would end in id/save_button.
    String missingId = rootView.getResources().getResourceName(id);
    // The only exit that does not return a binding, so callers get a binding with all fields set
    // or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
