/*
 * Gives typed access to the views of the edit_link_layout resource, whose root is a
 * RelativeLayout. Callers get an instance from an inflate overload, which inflates and then
 * delegates to bind, or from bind directly when the view already exists. bind resolves every
 * required child by ID in a fixed order and either builds the binding or throws, naming the first
 * absent ID. The private constructor only stores the references, so all fields are non-null and
 * final for the life of the instance and point at the views in the inflated tree.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class EditLinkLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same object here and in editLinkLayoutRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final Button cancelButton;

  /**
   * The binding keeps no copy of any checked state; it must be read from these MaterialCheckBox
   * views directly.
   */
  @NonNull
  public final MaterialCheckBox chatCheck;

  @NonNull
  public final MaterialCheckBox chatQuestCheck;

  /**
   * Declared as TextView rather than Button; a different widget class under this ID in the XML
   * makes bind fail with ClassCastException.
   */
  @NonNull
  public final TextView clearFromButton;

  @NonNull
  public final TextView clearToButton;

  @NonNull
  public final TextView date1Label;

  @NonNull
  public final MaterialCardView dateCard;

  @NonNull
  public final TextView dateLabel;

  /**
   * Each TextInputEditText is bound separately from the TextInputLayout that wraps it: text lives
   * on the edit view, whereas hint and error display belong to the layout.
   */
  @NonNull
  public final TextInputEditText datefromEdit;

  @NonNull
  public final TextInputLayout datefromLayout;

  @NonNull
  public final TextInputEditText datetoEdit;

  @NonNull
  public final TextInputLayout datetoLayout;

  @NonNull
  public final MaterialCheckBox denyTrackCheck;

  /**
   * Same object as rootView; bind casts the root instead of searching for it by ID.
   */
  @NonNull
  public final RelativeLayout editLinkLayoutRoot;

  @NonNull
  public final TextView groupLabel;

  @NonNull
  public final TextInputLayout groupLayout;

  @NonNull
  public final AppCompatSpinner groupSpinner;

  @NonNull
  public final MaterialCardView linkCard;

  @NonNull
  public final TextInputEditText nameEdit;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextInputEditText passwordEdit;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TextInputEditText timefromEdit;

  @NonNull
  public final TextInputLayout timefromLayout;

  @NonNull
  public final TextInputEditText timetoEdit;

  @NonNull
  public final TextInputLayout timetoLayout;

  private EditLinkLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
      @NonNull MaterialCheckBox chatCheck, @NonNull MaterialCheckBox chatQuestCheck,
      @NonNull TextView clearFromButton, @NonNull TextView clearToButton,
      @NonNull TextView date1Label, @NonNull MaterialCardView dateCard, @NonNull TextView dateLabel,
      @NonNull TextInputEditText datefromEdit, @NonNull TextInputLayout datefromLayout,
      @NonNull TextInputEditText datetoEdit, @NonNull TextInputLayout datetoLayout,
      @NonNull MaterialCheckBox denyTrackCheck, @NonNull RelativeLayout editLinkLayoutRoot,
      @NonNull TextView groupLabel, @NonNull TextInputLayout groupLayout,
      @NonNull AppCompatSpinner groupSpinner, @NonNull MaterialCardView linkCard,
      @NonNull TextInputEditText nameEdit, @NonNull TextInputLayout nameLayout,
      @NonNull TextInputEditText passwordEdit, @NonNull TextInputLayout passwordLayout,
      @NonNull ProgressBar progress, @NonNull Button saveButton,
      @NonNull TextInputEditText timefromEdit, @NonNull TextInputLayout timefromLayout,
      @NonNull TextInputEditText timetoEdit, @NonNull TextInputLayout timetoLayout) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cancelButton = cancelButton;
    this.chatCheck = chatCheck;
    this.chatQuestCheck = chatQuestCheck;
    this.clearFromButton = clearFromButton;
    this.clearToButton = clearToButton;
    this.date1Label = date1Label;
    this.dateCard = dateCard;
    this.dateLabel = dateLabel;
    this.datefromEdit = datefromEdit;
    this.datefromLayout = datefromLayout;
    this.datetoEdit = datetoEdit;
    this.datetoLayout = datetoLayout;
    this.denyTrackCheck = denyTrackCheck;
    this.editLinkLayoutRoot = editLinkLayoutRoot;
    this.groupLabel = groupLabel;
    this.groupLayout = groupLayout;
    this.groupSpinner = groupSpinner;
    this.linkCard = linkCard;
    this.nameEdit = nameEdit;
    this.nameLayout = nameLayout;
    this.passwordEdit = passwordEdit;
    this.passwordLayout = passwordLayout;
    this.progress = progress;
    this.saveButton = saveButton;
    this.timefromEdit = timefromEdit;
    this.timefromLayout = timefromLayout;
    this.timetoEdit = timetoEdit;
    this.timetoLayout = timetoLayout;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the result is detached and its root gets no
   * parent-derived layout parameters.
   */
  @NonNull
  public static EditLinkLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or parent.addView throws a
   * NullPointerException.
   */
  @NonNull
  public static EditLinkLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view as the layout's own root; passing parent still
    // lets the inflater create layout parameters suited to it.
    View root = inflater.inflate(R.layout.edit_link_layout, parent, false);
    if (attachToParent) {
      // Added before bind runs, but bind behaves the same whether or not the view is attached.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view already inflated from edit_link_layout. The RelativeLayout cast comes after
   * the deny_track_check lookup, so a child missing before that point is reported before a wrongly
   * typed root fails with ClassCastException.
   */
  @NonNull
  public static EditLinkLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // On a failed check control leaves this block with id set to the missing ID; success returns
    // from inside it, so the code after the block runs only on failure.
    missingId: {
      id = R.id.buttons_layout;
      // findChildViewById checks the root's children and their subtrees, never the root itself,
      // and returns null when nothing matches; a view of another class under this ID throws
      // ClassCastException at this assignment.
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.chat_check;
      MaterialCheckBox chatCheck = ViewBindings.findChildViewById(rootView, id);
      if (chatCheck == null) {
        break missingId;
      }

      id = R.id.chat_quest_check;
      MaterialCheckBox chatQuestCheck = ViewBindings.findChildViewById(rootView, id);
      if (chatQuestCheck == null) {
        break missingId;
      }

      id = R.id.clear_from_button;
      TextView clearFromButton = ViewBindings.findChildViewById(rootView, id);
      if (clearFromButton == null) {
        break missingId;
      }

      id = R.id.clear_to_button;
      TextView clearToButton = ViewBindings.findChildViewById(rootView, id);
      if (clearToButton == null) {
        break missingId;
      }

      id = R.id.date1_label;
      TextView date1Label = ViewBindings.findChildViewById(rootView, id);
      if (date1Label == null) {
        break missingId;
      }

      id = R.id.date_card;
      MaterialCardView dateCard = ViewBindings.findChildViewById(rootView, id);
      if (dateCard == null) {
        break missingId;
      }

      id = R.id.date_label;
      TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      id = R.id.datefrom_edit;
      TextInputEditText datefromEdit = ViewBindings.findChildViewById(rootView, id);
      if (datefromEdit == null) {
        break missingId;
      }

      id = R.id.datefrom_layout;
      TextInputLayout datefromLayout = ViewBindings.findChildViewById(rootView, id);
      if (datefromLayout == null) {
        break missingId;
      }

      id = R.id.dateto_edit;
      TextInputEditText datetoEdit = ViewBindings.findChildViewById(rootView, id);
      if (datetoEdit == null) {
        break missingId;
      }

      id = R.id.dateto_layout;
      TextInputLayout datetoLayout = ViewBindings.findChildViewById(rootView, id);
      if (datetoLayout == null) {
        break missingId;
      }

      id = R.id.deny_track_check;
      MaterialCheckBox denyTrackCheck = ViewBindings.findChildViewById(rootView, id);
      if (denyTrackCheck == null) {
        break missingId;
      }

      // The root needs no lookup; from here on a non-RelativeLayout root fails with
      // ClassCastException before the remaining children are checked.
      RelativeLayout editLinkLayoutRoot = (RelativeLayout) rootView;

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

      id = R.id.password_edit;
      TextInputEditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      // Lookups run in this fixed order and stop at the first miss, so with both progress and
      // save_button absent the error names only progress.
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

      id = R.id.timefrom_edit;
      TextInputEditText timefromEdit = ViewBindings.findChildViewById(rootView, id);
      if (timefromEdit == null) {
        break missingId;
      }

      id = R.id.timefrom_layout;
      TextInputLayout timefromLayout = ViewBindings.findChildViewById(rootView, id);
      if (timefromLayout == null) {
        break missingId;
      }

      id = R.id.timeto_edit;
      TextInputEditText timetoEdit = ViewBindings.findChildViewById(rootView, id);
      if (timetoEdit == null) {
        break missingId;
      }

      id = R.id.timeto_layout;
      TextInputLayout timetoLayout = ViewBindings.findChildViewById(rootView, id);
      if (timetoLayout == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as editLinkLayoutRoot, so getRoot()
      // and editLinkLayoutRoot return the same object.
      return new EditLinkLayoutBinding((RelativeLayout) rootView, buttonsLayout, cancelButton,
          chatCheck, chatQuestCheck, clearFromButton, clearToButton, date1Label, dateCard,
          dateLabel, datefromEdit, datefromLayout, datetoEdit, datetoLayout, denyTrackCheck,
          editLinkLayoutRoot, groupLabel, groupLayout, groupSpinner, linkCard, nameEdit, nameLayout,
          passwordEdit, passwordLayout, progress, saveButton, timefromEdit, timefromLayout,
          timetoEdit, timetoLayout);
    }
    // getResourceName turns the int ID into its package:type/entry name, so a missing
    // timeto_layout view is reported with id/timeto_layout in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so a layout lacking a required view fails at bind time
    // rather than later at a field's first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
