/*
 * Binds the views of the add_tracker_layout resource to typed, non-null fields so callers can
 * reach them without repeated lookups. Control enters through either inflate overload, which
 * inflates the layout and hands its root to bind; bind may also be called directly on a view tree
 * inflated elsewhere. bind looks up each required descendant by resource ID in a fixed order and
 * stops at the first one that is absent, throwing a NullPointerException that names it; otherwise
 * it passes all of them to the private constructor. The root itself must be a RelativeLayout, and
 * it is stored twice: as rootView, returned by getRoot, and as the public addTrackerLayoutRoot
 * field.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Every field is final and set once by the constructor, so an instance always reflects the view
 * tree it was built from; inflating the layout again needs a new binding.
 */
public final class AddTrackerLayoutBinding implements ViewBinding {
  /**
   * Same object as addTrackerLayoutRoot; kept private so that getRoot is the way to reach the root
   * through the ViewBinding interface.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView abonDateLabel;

  @NonNull
  public final TextView abonDateText;

  @NonNull
  public final TextView abonLabel;

  @NonNull
  public final TextView abonText;

  /**
   * Not looked up by ID: bind fills it by casting the root view, so it is always identical to
   * rootView.
   */
  @NonNull
  public final RelativeLayout addTrackerLayoutRoot;

  @NonNull
  public final CheckBox applyLawCheck;

  @NonNull
  public final TextView balanceLabel;

  @NonNull
  public final TextView balanceText;

  @NonNull
  public final RelativeLayout buttonsLayout;

  @NonNull
  public final MaterialCardView costCard;

  @NonNull
  public final TextView costLabel;

  @NonNull
  public final TextView costText;

  @NonNull
  public final TextView costTitle;

  @NonNull
  public final MaterialCardView extendedCard;

  @NonNull
  public final TextView groupLabel;

  @NonNull
  public final TextInputLayout groupLayout;

  @NonNull
  public final AppCompatSpinner groupSpinner;

  @NonNull
  public final TextView hintLabel;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final TextInputEditText imeiEdit;

  @NonNull
  public final TextInputLayout imeiLayout;

  @NonNull
  public final RelativeLayout lawLayout;

  @NonNull
  public final TextView limitLabel;

  @NonNull
  public final TextView limitText;

  @NonNull
  public final TextInputEditText modelEdit;

  @NonNull
  public final TextInputLayout modelLayout;

  @NonNull
  public final TextInputEditText nameEdit;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final TextInputLayout nameLayout;

  /**
   * Typed as TextView rather than Button, matching the class bind's lookup expects; if the layout
   * element for next_button is of an incompatible class, bind fails with a ClassCastException.
   */
  @NonNull
  public final TextView nextButton;

  @NonNull
  public final TextView payLabel;

  @NonNull
  public final TextView payText;

  @NonNull
  public final TextView pravilaText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final FrameLayout search;

  @NonNull
  public final TextInputLayout serverLayout;

  /**
   * Typed as MaterialAutoCompleteTextView, which is a text field with a dropdown and not a Spinner
   * subclass, so it has no Spinner selection API and its value is read as its text.
   */
  @NonNull
  public final MaterialAutoCompleteTextView serverSpinner;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialCardView tarifCard;

  @NonNull
  public final TextView tarifLabel;

  @NonNull
  public final TextView tarifText;

  @NonNull
  public final TextView tarifTitle;

  @NonNull
  public final CheckBox testCheck;

  @NonNull
  public final TextView testText;

  @NonNull
  public final TextView testportButton;

  @NonNull
  public final TextView testportLabel;

  @NonNull
  public final RelativeLayout testportLayout;

  @NonNull
  public final MaterialCardView trackerCard;

  /**
   * Private, so bind is the only way to obtain a binding, and bind has already checked each
   * argument; the constructor does no null checks and copies the parameters, which come in the
   * same order as the fields.
   */
  private AddTrackerLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView abonDateLabel,
      @NonNull TextView abonDateText, @NonNull TextView abonLabel, @NonNull TextView abonText,
      @NonNull RelativeLayout addTrackerLayoutRoot, @NonNull CheckBox applyLawCheck,
      @NonNull TextView balanceLabel, @NonNull TextView balanceText,
      @NonNull RelativeLayout buttonsLayout, @NonNull MaterialCardView costCard,
      @NonNull TextView costLabel, @NonNull TextView costText, @NonNull TextView costTitle,
      @NonNull MaterialCardView extendedCard, @NonNull TextView groupLabel,
      @NonNull TextInputLayout groupLayout, @NonNull AppCompatSpinner groupSpinner,
      @NonNull TextView hintLabel, @NonNull TextView hintText, @NonNull TextInputEditText imeiEdit,
      @NonNull TextInputLayout imeiLayout, @NonNull RelativeLayout lawLayout,
      @NonNull TextView limitLabel, @NonNull TextView limitText, @NonNull TextInputEditText modelEdit,
      @NonNull TextInputLayout modelLayout, @NonNull TextInputEditText nameEdit,
      @NonNull TextView nameLabel, @NonNull TextInputLayout nameLayout, @NonNull TextView nextButton,
      @NonNull TextView payLabel, @NonNull TextView payText, @NonNull TextView pravilaText,
      @NonNull ProgressBar progress, @NonNull Button saveButton, @NonNull FrameLayout search,
      @NonNull TextInputLayout serverLayout, @NonNull MaterialAutoCompleteTextView serverSpinner,
      @NonNull ImageView statusIcon, @NonNull TextView statusText,
      @NonNull MaterialCardView tarifCard, @NonNull TextView tarifLabel,
      @NonNull TextView tarifText, @NonNull TextView tarifTitle, @NonNull CheckBox testCheck,
      @NonNull TextView testText, @NonNull TextView testportButton,
      @NonNull TextView testportLabel, @NonNull RelativeLayout testportLayout,
      @NonNull MaterialCardView trackerCard) {
    this.rootView = rootView;
    this.abonDateLabel = abonDateLabel;
    this.abonDateText = abonDateText;
    this.abonLabel = abonLabel;
    this.abonText = abonText;
    this.addTrackerLayoutRoot = addTrackerLayoutRoot;
    this.applyLawCheck = applyLawCheck;
    this.balanceLabel = balanceLabel;
    this.balanceText = balanceText;
    this.buttonsLayout = buttonsLayout;
    this.costCard = costCard;
    this.costLabel = costLabel;
    this.costText = costText;
    this.costTitle = costTitle;
    this.extendedCard = extendedCard;
    this.groupLabel = groupLabel;
    this.groupLayout = groupLayout;
    this.groupSpinner = groupSpinner;
    this.hintLabel = hintLabel;
    this.hintText = hintText;
    this.imeiEdit = imeiEdit;
    this.imeiLayout = imeiLayout;
    this.lawLayout = lawLayout;
    this.limitLabel = limitLabel;
    this.limitText = limitText;
    this.modelEdit = modelEdit;
    this.modelLayout = modelLayout;
    this.nameEdit = nameEdit;
    this.nameLabel = nameLabel;
    this.nameLayout = nameLayout;
    this.nextButton = nextButton;
    this.payLabel = payLabel;
    this.payText = payText;
    this.pravilaText = pravilaText;
    this.progress = progress;
    this.saveButton = saveButton;
    this.search = search;
    this.serverLayout = serverLayout;
    this.serverSpinner = serverSpinner;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.tarifCard = tarifCard;
    this.tarifLabel = tarifLabel;
    this.tarifText = tarifText;
    this.tarifTitle = tarifTitle;
    this.testCheck = testCheck;
    this.testText = testText;
    this.testportButton = testportButton;
    this.testportLabel = testportLabel;
    this.testportLayout = testportLayout;
    this.trackerCard = trackerCard;
  }

  /**
   * The return type is narrowed to RelativeLayout, so callers get the root without a cast; this is
   * the view to attach to a window or parent container.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's XML layout parameters are not resolved against any
   * container and the result is attached to nothing; the caller must add getRoot to a hierarchy
   * itself.
   */
  @NonNull
  public static AddTrackerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddTrackerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, even when parent is given: parent only supplies the root's
    // layout parameters. The view is attached by hand below, so root is the inflated view rather
    // than the parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.add_tracker_layout, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Delegates to bind, so a missing view is reported the same way whether the layout was
    // inflated here or elsewhere.
    return bind(root);
  }

  /**
   * Validates the tree in one pass: each required ID is looked up under rootView in the order
   * below, and the first one not found ends the pass, so only that ID is reported even if several
   * are missing.
   */
  @NonNull
  public static AddTrackerLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup jump with break to the single error path after
    // it, while success leaves through the return inside. The local variable named missingId after
    // the block does not clash with the label, because Java keeps labels in a separate namespace.
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the ID that was
      // not found. For example, if abon_label is absent, id equals R.id.abon_label when control
      // reaches the error path.
      id = R.id.abon_date_label;
      // The element type is inferred from the target variable, so a view with this ID whose class
      // is not a TextView fails with a ClassCastException here instead of being reported as
      // missing.
      TextView abonDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (abonDateLabel == null) {
        break missingId;
      }

      id = R.id.abon_date_text;
      TextView abonDateText = ViewBindings.findChildViewById(rootView, id);
      if (abonDateText == null) {
        break missingId;
      }

      id = R.id.abon_label;
      TextView abonLabel = ViewBindings.findChildViewById(rootView, id);
      if (abonLabel == null) {
        break missingId;
      }

      id = R.id.abon_text;
      TextView abonText = ViewBindings.findChildViewById(rootView, id);
      if (abonText == null) {
        break missingId;
      }

      // The root is the element this field stands for, so it is taken by a cast rather than
      // searched for. The cast throws a ClassCastException if the root is not a RelativeLayout,
      // which can only happen once the four lookups above have succeeded.
      RelativeLayout addTrackerLayoutRoot = (RelativeLayout) rootView;

      id = R.id.apply_law_check;
      CheckBox applyLawCheck = ViewBindings.findChildViewById(rootView, id);
      if (applyLawCheck == null) {
        break missingId;
      }

      id = R.id.balance_label;
      TextView balanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (balanceLabel == null) {
        break missingId;
      }

      id = R.id.balance_text;
      TextView balanceText = ViewBindings.findChildViewById(rootView, id);
      if (balanceText == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      RelativeLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cost_card;
      MaterialCardView costCard = ViewBindings.findChildViewById(rootView, id);
      if (costCard == null) {
        break missingId;
      }

      id = R.id.cost_label;
      TextView costLabel = ViewBindings.findChildViewById(rootView, id);
      if (costLabel == null) {
        break missingId;
      }

      id = R.id.cost_text;
      TextView costText = ViewBindings.findChildViewById(rootView, id);
      if (costText == null) {
        break missingId;
      }

      id = R.id.cost_title;
      TextView costTitle = ViewBindings.findChildViewById(rootView, id);
      if (costTitle == null) {
        break missingId;
      }

      id = R.id.extended_card;
      MaterialCardView extendedCard = ViewBindings.findChildViewById(rootView, id);
      if (extendedCard == null) {
        break missingId;
      }

      id = R.id.group_label;
      TextView groupLabel = ViewBindings.findChildViewById(rootView, id);
      if (groupLabel == null) {
        break missingId;
      }

      id = R.id.group_layout;
      TextInputLayout groupLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupLayout == null) {
        break missingId;
      }

      id = R.id.group_spinner;
      AppCompatSpinner groupSpinner = ViewBindings.findChildViewById(rootView, id);
      if (groupSpinner == null) {
        break missingId;
      }

      id = R.id.hint_label;
      TextView hintLabel = ViewBindings.findChildViewById(rootView, id);
      if (hintLabel == null) {
        break missingId;
      }

      id = R.id.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.imei_edit;
      TextInputEditText imeiEdit = ViewBindings.findChildViewById(rootView, id);
      if (imeiEdit == null) {
        break missingId;
      }

      id = R.id.imei_layout;
      TextInputLayout imeiLayout = ViewBindings.findChildViewById(rootView, id);
      if (imeiLayout == null) {
        break missingId;
      }

      id = R.id.law_layout;
      RelativeLayout lawLayout = ViewBindings.findChildViewById(rootView, id);
      if (lawLayout == null) {
        break missingId;
      }

      id = R.id.limit_label;
      TextView limitLabel = ViewBindings.findChildViewById(rootView, id);
      if (limitLabel == null) {
        break missingId;
      }

      id = R.id.limit_text;
      TextView limitText = ViewBindings.findChildViewById(rootView, id);
      if (limitText == null) {
        break missingId;
      }

      id = R.id.model_edit;
      TextInputEditText modelEdit = ViewBindings.findChildViewById(rootView, id);
      if (modelEdit == null) {
        break missingId;
      }

      id = R.id.model_layout;
      TextInputLayout modelLayout = ViewBindings.findChildViewById(rootView, id);
      if (modelLayout == null) {
        break missingId;
      }

      id = R.id.name_edit;
      TextInputEditText nameEdit = ViewBindings.findChildViewById(rootView, id);
      if (nameEdit == null) {
        break missingId;
      }

      id = R.id.name_label;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.name_layout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.next_button;
      TextView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pay_label;
      TextView payLabel = ViewBindings.findChildViewById(rootView, id);
      if (payLabel == null) {
        break missingId;
      }

      id = R.id.pay_text;
      TextView payText = ViewBindings.findChildViewById(rootView, id);
      if (payText == null) {
        break missingId;
      }

      id = R.id.pravila_text;
      TextView pravilaText = ViewBindings.findChildViewById(rootView, id);
      if (pravilaText == null) {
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

      // Only the container itself is bound; any views it holds are not fields of this class and
      // must be found by the caller.
      id = R.id.search;
      FrameLayout search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.server_layout;
      TextInputLayout serverLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverLayout == null) {
        break missingId;
      }

      id = R.id.server_spinner;
      MaterialAutoCompleteTextView serverSpinner = ViewBindings.findChildViewById(rootView, id);
      if (serverSpinner == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tarif_card;
      MaterialCardView tarifCard = ViewBindings.findChildViewById(rootView, id);
      if (tarifCard == null) {
        break missingId;
      }

      id = R.id.tarif_label;
      TextView tarifLabel = ViewBindings.findChildViewById(rootView, id);
      if (tarifLabel == null) {
        break missingId;
      }

      id = R.id.tarif_text;
      TextView tarifText = ViewBindings.findChildViewById(rootView, id);
      if (tarifText == null) {
        break missingId;
      }

      id = R.id.tarif_title;
      TextView tarifTitle = ViewBindings.findChildViewById(rootView, id);
      if (tarifTitle == null) {
        break missingId;
      }

      id = R.id.test_check;
      CheckBox testCheck = ViewBindings.findChildViewById(rootView, id);
      if (testCheck == null) {
        break missingId;
      }

      id = R.id.test_text;
      TextView testText = ViewBindings.findChildViewById(rootView, id);
      if (testText == null) {
        break missingId;
      }

      id = R.id.testport_button;
      TextView testportButton = ViewBindings.findChildViewById(rootView, id);
      if (testportButton == null) {
        break missingId;
      }

      id = R.id.testport_label;
      TextView testportLabel = ViewBindings.findChildViewById(rootView, id);
      if (testportLabel == null) {
        break missingId;
      }

      id = R.id.testport_layout;
      RelativeLayout testportLayout = ViewBindings.findChildViewById(rootView, id);
      if (testportLayout == null) {
        break missingId;
      }

      // Last check: reaching the return below means every lookup in the block succeeded, so all
      // constructor arguments are non-null.
      id = R.id.tracker_card;
      MaterialCardView trackerCard = ViewBindings.findChildViewById(rootView, id);
      if (trackerCard == null) {
        break missingId;
      }

      // rootView is cast again here, yielding the same object already held in
      // addTrackerLayoutRoot, so both fields refer to one view.
      return new AddTrackerLayoutBinding((RelativeLayout) rootView, abonDateLabel, abonDateText,
          abonLabel, abonText, addTrackerLayoutRoot, applyLawCheck, balanceLabel, balanceText,
          buttonsLayout, costCard, costLabel, costText, costTitle, extendedCard, groupLabel,
          groupLayout, groupSpinner, hintLabel, hintText, imeiEdit, imeiLayout, lawLayout,
          limitLabel, limitText, modelEdit, modelLayout, nameEdit, nameLabel, nameLayout, nextButton,
          payLabel, payText, pravilaText, progress, saveButton, search, serverLayout, serverSpinner,
          statusIcon, statusText, tarifCard, tarifLabel, tarifText, tarifTitle, testCheck, testText,
          testportButton, testportLabel, testportLayout, trackerCard);
    }
    // Reached only through a break, so id is the ID whose lookup failed; getResourceName turns it
    // into a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps bind's @NonNull contract: callers need no null
    // check, but they must not bind a tree that lacks any required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
