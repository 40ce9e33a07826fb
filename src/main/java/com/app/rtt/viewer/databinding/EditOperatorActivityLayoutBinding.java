/*
 * Holds typed references to the views of the edit_operator_activity_layout resource, so callers
 * need no per-view lookups. Both inflate overloads produce a view tree and hand it to bind. bind
 * finds each required child by id under the root and passes them all to the private constructor.
 * The instance is immutable afterwards, and getRoot exposes the top RelativeLayout. A binding
 * exists only when every child was found, so its public fields can be read without null checks. A
 * missing child stops bind with a NullPointerException that names that id.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class EditOperatorActivityLayoutBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts the same view for this field and for
   * editOperatorActivityLayoutRoot, so both hold one object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatCheckBox allowChatCheck;

  @NonNull
  public final AppCompatCheckBox allowChatGuestCheck;

  @NonNull
  public final LinearLayoutCompat buttonsLayout;

  @NonNull
  public final Button cancelOperButton;

  @NonNull
  public final ImageView clearEndButton;

  @NonNull
  public final ImageView clearStartButton;

  @NonNull
  public final TextInputEditText dateEndEdit;

  @NonNull
  public final TextInputLayout dateEndLayout;

  @NonNull
  public final TextInputEditText dateStartEdit;

  @NonNull
  public final TextInputLayout dateStartLayout;

  @NonNull
  public final AppCompatCheckBox denyTrackCheck;

  /**
   * Not looked up by id: bind fills this with the root view itself, so it is identical to what
   * getRoot returns.
   */
  @NonNull
  public final RelativeLayout editOperatorActivityLayoutRoot;

  @NonNull
  public final ImageView icon1;

  @NonNull
  public final TextInputEditText nameEdit;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final TextView passHint;

  @NonNull
  public final TextInputEditText passwordEdit;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final AppCompatCheckBox resetPasswordCheck;

  @NonNull
  public final Button saveOperButton;

  @NonNull
  public final MaterialCardView tarifCard;

  @NonNull
  public final TextInputEditText timeEndEdit;

  @NonNull
  public final TextInputLayout timeEndLayout;

  @NonNull
  public final TextInputEditText timeStartEdit;

  @NonNull
  public final TextInputLayout timeStartLayout;

  @NonNull
  public final TextView title1;

  @NonNull
  public final TextView trackerCount;

  @NonNull
  public final RelativeLayout trackerLayout;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor stores the references and validates nothing itself.
   */
  private EditOperatorActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatCheckBox allowChatCheck, @NonNull AppCompatCheckBox allowChatGuestCheck,
      @NonNull LinearLayoutCompat buttonsLayout, @NonNull Button cancelOperButton,
      @NonNull ImageView clearEndButton, @NonNull ImageView clearStartButton,
      @NonNull TextInputEditText dateEndEdit, @NonNull TextInputLayout dateEndLayout,
      @NonNull TextInputEditText dateStartEdit, @NonNull TextInputLayout dateStartLayout,
      @NonNull AppCompatCheckBox denyTrackCheck,
      @NonNull RelativeLayout editOperatorActivityLayoutRoot, @NonNull ImageView icon1,
      @NonNull TextInputEditText nameEdit, @NonNull TextInputLayout nameLayout,
      @NonNull TextView passHint, @NonNull TextInputEditText passwordEdit,
      @NonNull TextInputLayout passwordLayout, @NonNull ProgressBar progress,
      @NonNull AppCompatCheckBox resetPasswordCheck, @NonNull Button saveOperButton,
      @NonNull MaterialCardView tarifCard, @NonNull TextInputEditText timeEndEdit,
      @NonNull TextInputLayout timeEndLayout, @NonNull TextInputEditText timeStartEdit,
      @NonNull TextInputLayout timeStartLayout, @NonNull TextView title1,
      @NonNull TextView trackerCount, @NonNull RelativeLayout trackerLayout) {
    this.rootView = rootView;
    this.allowChatCheck = allowChatCheck;
    this.allowChatGuestCheck = allowChatGuestCheck;
    this.buttonsLayout = buttonsLayout;
    this.cancelOperButton = cancelOperButton;
    this.clearEndButton = clearEndButton;
    this.clearStartButton = clearStartButton;
    this.dateEndEdit = dateEndEdit;
    this.dateEndLayout = dateEndLayout;
    this.dateStartEdit = dateStartEdit;
    this.dateStartLayout = dateStartLayout;
    this.denyTrackCheck = denyTrackCheck;
    this.editOperatorActivityLayoutRoot = editOperatorActivityLayoutRoot;
    this.icon1 = icon1;
    this.nameEdit = nameEdit;
    this.nameLayout = nameLayout;
    this.passHint = passHint;
    this.passwordEdit = passwordEdit;
    this.passwordLayout = passwordLayout;
    this.progress = progress;
    this.resetPasswordCheck = resetPasswordCheck;
    this.saveOperButton = saveOperButton;
    this.tarifCard = tarifCard;
    this.timeEndEdit = timeEndEdit;
    this.timeEndLayout = timeEndLayout;
    this.timeStartEdit = timeStartEdit;
    this.timeStartLayout = timeStartLayout;
    this.title1 = title1;
    this.trackerCount = trackerCount;
    this.trackerLayout = trackerLayout;
  }

  /**
   * Returns the view that was passed to bind, already cast there to RelativeLayout.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the root gets no layout params from a
   * container until the caller adds it somewhere.
   */
  @NonNull
  public static EditOperatorActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditOperatorActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attachToParent is true. The parent is
    // used only to build layout params. Attaching through addView below keeps the returned view
    // the layout's own root rather than the parent, and bind needs that root.
    View root = inflater.inflate(R.layout.edit_operator_activity_layout, parent, false);
    // With attachToParent true the parent must be non-null; a null parent here throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also accepts a view inflated elsewhere. That view must be a RelativeLayout, or the casts below
   * throw ClassCastException, and it must contain every id that is looked up.
   */
  @NonNull
  public static EditOperatorActivityLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its id.
    int id;
    // The labeled block gives failures a single exit. Each null result breaks out with id still
    // holding the id just searched, so the code after the block knows which one was missing.
    // Example: if clear_end_button is absent, the four earlier lookups succeed, id is
    // R.id.clear_end_button at the break, and that name is reported.
    missingId: {
      id = R.id.allow_chat_check;
      AppCompatCheckBox allowChatCheck = ViewBindings.findChildViewById(rootView, id);
      if (allowChatCheck == null) {
        break missingId;
      }

      id = R.id.allow_chat_guest_check;
      AppCompatCheckBox allowChatGuestCheck = ViewBindings.findChildViewById(rootView, id);
      if (allowChatGuestCheck == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      LinearLayoutCompat buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cancel_oper_button;
      Button cancelOperButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelOperButton == null) {
        break missingId;
      }

      id = R.id.clear_end_button;
      ImageView clearEndButton = ViewBindings.findChildViewById(rootView, id);
      if (clearEndButton == null) {
        break missingId;
      }

      id = R.id.clear_start_button;
      ImageView clearStartButton = ViewBindings.findChildViewById(rootView, id);
      if (clearStartButton == null) {
        break missingId;
      }

      id = R.id.date_end_edit;
      TextInputEditText dateEndEdit = ViewBindings.findChildViewById(rootView, id);
      if (dateEndEdit == null) {
        break missingId;
      }

      id = R.id.date_end_layout;
      TextInputLayout dateEndLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateEndLayout == null) {
        break missingId;
      }

      id = R.id.date_start_edit;
      TextInputEditText dateStartEdit = ViewBindings.findChildViewById(rootView, id);
      if (dateStartEdit == null) {
        break missingId;
      }

      id = R.id.date_start_layout;
      TextInputLayout dateStartLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateStartLayout == null) {
        break missingId;
      }

      id = R.id.deny_track_check;
      AppCompatCheckBox denyTrackCheck = ViewBindings.findChildViewById(rootView, id);
      if (denyTrackCheck == null) {
        break missingId;
      }

      // The root is cast, not searched for. This runs only after the first eleven lookups succeed.
      // A root that is not a RelativeLayout therefore surfaces as ClassCastException only when
      // those children exist; otherwise the missing-view exception comes first.
      RelativeLayout editOperatorActivityLayoutRoot = (RelativeLayout) rootView;

      id = R.id.icon1;
      ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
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

      id = R.id.pass_hint;
      TextView passHint = ViewBindings.findChildViewById(rootView, id);
      if (passHint == null) {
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

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.reset_password_check;
      AppCompatCheckBox resetPasswordCheck = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordCheck == null) {
        break missingId;
      }

      id = R.id.save_oper_button;
      Button saveOperButton = ViewBindings.findChildViewById(rootView, id);
      if (saveOperButton == null) {
        break missingId;
      }

      id = R.id.tarif_card;
      MaterialCardView tarifCard = ViewBindings.findChildViewById(rootView, id);
      if (tarifCard == null) {
        break missingId;
      }

      id = R.id.time_end_edit;
      TextInputEditText timeEndEdit = ViewBindings.findChildViewById(rootView, id);
      if (timeEndEdit == null) {
        break missingId;
      }

      id = R.id.time_end_layout;
      TextInputLayout timeEndLayout = ViewBindings.findChildViewById(rootView, id);
      if (timeEndLayout == null) {
        break missingId;
      }

      id = R.id.time_start_edit;
      TextInputEditText timeStartEdit = ViewBindings.findChildViewById(rootView, id);
      if (timeStartEdit == null) {
        break missingId;
      }

      id = R.id.time_start_layout;
      TextInputLayout timeStartLayout = ViewBindings.findChildViewById(rootView, id);
      if (timeStartLayout == null) {
        break missingId;
      }

      id = R.id.title1;
      TextView title1 = ViewBindings.findChildViewById(rootView, id);
      if (title1 == null) {
        break missingId;
      }

      id = R.id.tracker_count;
      TextView trackerCount = ViewBindings.findChildViewById(rootView, id);
      if (trackerCount == null) {
        break missingId;
      }

      id = R.id.tracker_layout;
      RelativeLayout trackerLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackerLayout == null) {
        break missingId;
      }

      // Reached only when all twenty-eight lookups returned non-null. The root is cast a second
      // time for the rootView argument, so rootView and editOperatorActivityLayoutRoot end up as
      // the same object.
      return new EditOperatorActivityLayoutBinding((RelativeLayout) rootView, allowChatCheck,
          allowChatGuestCheck, buttonsLayout, cancelOperButton, clearEndButton, clearStartButton,
          dateEndEdit, dateEndLayout, dateStartEdit, dateStartLayout, denyTrackCheck,
          editOperatorActivityLayoutRoot, icon1, nameEdit, nameLayout, passHint, passwordEdit,
          passwordLayout, progress, resetPasswordCheck, saveOperButton, tarifCard, timeEndEdit,
          timeEndLayout, timeStartEdit, timeStartLayout, title1, trackerCount, trackerLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form; for example, an absent date_end_edit yields a name ending in
    // id/date_end_edit, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of bind and inflate need no try/catch. A layout lacking a
    // required id fails here at bind time rather than later, when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
