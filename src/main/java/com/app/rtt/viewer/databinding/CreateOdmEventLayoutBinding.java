/*
 * Gives typed access to the views of the create_odm_event_layout form, which holds text inputs,
 * three spinners, a check box, a card, a progress bar and a row of buttons. Either inflate
 * overload creates the view tree from that resource and delegates to bind, which looks up each
 * required child by id and only then calls the private constructor. If any lookup returns null,
 * bind stops at that id and throws a NullPointerException carrying its resource name, so a created
 * binding never has a null field. The fields are final and are set once, in bind.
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

public final class CreateOdmEventLayoutBinding implements ViewBinding {
  /**
   * Holds the same object as createOdmEventLayoutRoot; bind casts the single rootView argument to
   * fill both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button cancelButton;

  /**
   * Not looked up by id: bind assigns the root view itself here, so this always equals getRoot().
   */
  @NonNull
  public final RelativeLayout createOdmEventLayoutRoot;

  @NonNull
  public final TextInputEditText dateEdit;

  @NonNull
  public final TextInputLayout dateLayout;

  @NonNull
  public final TextInputEditText descEdit;

  @NonNull
  public final TextInputLayout descLayout;

  @NonNull
  public final TextInputEditText kmEdit;

  @NonNull
  public final TextInputLayout kmLayout;

  @NonNull
  public final TextInputLayout logLayout;

  @NonNull
  public final AppCompatSpinner logSpinner;

  @NonNull
  public final TextInputLayout odmLayout;

  @NonNull
  public final AppCompatSpinner odmSpinner;

  @NonNull
  public final MaterialCardView odoCard;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final CheckBox repeatCheck;

  @NonNull
  public final TextInputEditText repeatEdit;

  @NonNull
  public final TextInputLayout repeatLayout;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextInputLayout typeLayout;

  @NonNull
  public final AppCompatSpinner typeSpinner;

  /**
   * Reachable only from bind, after every view has been checked against null.
   */
  private CreateOdmEventLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
      @NonNull RelativeLayout createOdmEventLayoutRoot, @NonNull TextInputEditText dateEdit,
      @NonNull TextInputLayout dateLayout, @NonNull TextInputEditText descEdit,
      @NonNull TextInputLayout descLayout, @NonNull TextInputEditText kmEdit,
      @NonNull TextInputLayout kmLayout, @NonNull TextInputLayout logLayout,
      @NonNull AppCompatSpinner logSpinner, @NonNull TextInputLayout odmLayout,
      @NonNull AppCompatSpinner odmSpinner, @NonNull MaterialCardView odoCard,
      @NonNull ProgressBar progress, @NonNull CheckBox repeatCheck,
      @NonNull TextInputEditText repeatEdit, @NonNull TextInputLayout repeatLayout,
      @NonNull Button saveButton, @NonNull TextInputLayout typeLayout,
      @NonNull AppCompatSpinner typeSpinner) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cancelButton = cancelButton;
    this.createOdmEventLayoutRoot = createOdmEventLayoutRoot;
    this.dateEdit = dateEdit;
    this.dateLayout = dateLayout;
    this.descEdit = descEdit;
    this.descLayout = descLayout;
    this.kmEdit = kmEdit;
    this.kmLayout = kmLayout;
    this.logLayout = logLayout;
    this.logSpinner = logSpinner;
    this.odmLayout = odmLayout;
    this.odmSpinner = odmSpinner;
    this.odoCard = odoCard;
    this.progress = progress;
    this.repeatCheck = repeatCheck;
    this.repeatEdit = repeatEdit;
    this.repeatLayout = repeatLayout;
    this.saveButton = saveButton;
    this.typeLayout = typeLayout;
    this.typeSpinner = typeSpinner;
  }

  /**
   * Returns the stored root typed as RelativeLayout, matching the cast done in bind.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateOdmEventLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout_ attributes from the XML have no container to
    // be resolved against until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateOdmEventLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true; parent is still given so the root gets
    // layout params that fit it, and the explicit addView below does the attaching. attachToParent
    // true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.create_odm_event_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflated views go through the same required-view checks as views bound directly.
    return bind(root);
  }

  /**
   * rootView must be a RelativeLayout whose descendants carry all the required ids; any other root
   * type fails with ClassCastException once buttons_layout and cancel_button have been found.
   */
  @NonNull
  public static CreateOdmEventLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // Any break exits this labelled block with id set to the lookup that failed, landing on the
    // error path after the block.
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

      // Placed between lookups, so a wrong root type without buttons_layout or cancel_button still
      // reports a missing id instead of a cast failure.
      RelativeLayout createOdmEventLayoutRoot = (RelativeLayout) rootView;

      id = R.id.date_edit;
      TextInputEditText dateEdit = ViewBindings.findChildViewById(rootView, id);
      if (dateEdit == null) {
        break missingId;
      }

      id = R.id.date_layout;
      TextInputLayout dateLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateLayout == null) {
        break missingId;
      }

      id = R.id.desc_edit;
      TextInputEditText descEdit = ViewBindings.findChildViewById(rootView, id);
      if (descEdit == null) {
        break missingId;
      }

      id = R.id.desc_layout;
      TextInputLayout descLayout = ViewBindings.findChildViewById(rootView, id);
      if (descLayout == null) {
        break missingId;
      }

      id = R.id.km_edit;
      TextInputEditText kmEdit = ViewBindings.findChildViewById(rootView, id);
      if (kmEdit == null) {
        break missingId;
      }

      id = R.id.km_layout;
      TextInputLayout kmLayout = ViewBindings.findChildViewById(rootView, id);
      if (kmLayout == null) {
        break missingId;
      }

      id = R.id.log_layout;
      TextInputLayout logLayout = ViewBindings.findChildViewById(rootView, id);
      if (logLayout == null) {
        break missingId;
      }

      // Spinners are only located here; no adapter or selection is attached by this class.
      id = R.id.log_spinner;
      AppCompatSpinner logSpinner = ViewBindings.findChildViewById(rootView, id);
      if (logSpinner == null) {
        break missingId;
      }

      id = R.id.odm_layout;
      TextInputLayout odmLayout = ViewBindings.findChildViewById(rootView, id);
      if (odmLayout == null) {
        break missingId;
      }

      id = R.id.odm_spinner;
      AppCompatSpinner odmSpinner = ViewBindings.findChildViewById(rootView, id);
      if (odmSpinner == null) {
        break missingId;
      }

      id = R.id.odo_card;
      MaterialCardView odoCard = ViewBindings.findChildViewById(rootView, id);
      if (odoCard == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.repeat_check;
      CheckBox repeatCheck = ViewBindings.findChildViewById(rootView, id);
      if (repeatCheck == null) {
        break missingId;
      }

      id = R.id.repeat_edit;
      TextInputEditText repeatEdit = ViewBindings.findChildViewById(rootView, id);
      if (repeatEdit == null) {
        break missingId;
      }

      id = R.id.repeat_layout;
      TextInputLayout repeatLayout = ViewBindings.findChildViewById(rootView, id);
      if (repeatLayout == null) {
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

      // Only reached when every lookup above produced a view; the second cast of rootView fills
      // the private root field.
      return new CreateOdmEventLayoutBinding((RelativeLayout) rootView, buttonsLayout, cancelButton,
          createOdmEventLayoutRoot, dateEdit, dateLayout, descEdit, descLayout, kmEdit, kmLayout,
          logLayout, logSpinner, odmLayout, odmSpinner, odoCard, progress, repeatCheck, repeatEdit,
          repeatLayout, saveButton, typeLayout, typeSpinner);
    }
    // Turns the failing numeric id into its full resource name; a missing odo_card gives a name
    // ending in id/odo_card.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers either receive a fully populated binding or
    // this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
