/*
 * Binds the views of the channel_fragment_layout resource to typed final fields so callers reach
 * them without repeated id lookups. A caller either inflates the layout through one of the two
 * inflate methods, both of which end in bind, or passes an already inflated root to bind directly.
 * bind casts the root to RelativeLayout, looks up each child id in a fixed order and, if every one
 * is found, hands the views to the private constructor. The first absent id stops the process with
 * a NullPointerException naming that id. Instances hold no state beyond these view references,
 * which are set once and never reassigned.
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
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Only bind creates instances, so an existing binding always has every field set to a found view
 * and none of them is null.
 */
public final class ChannelFragmentLayoutBinding implements ViewBinding {
  /**
   * Same object as channelFragmentLayoutRoot, since bind passes the cast root for both; kept
   * private and exposed through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The root itself rather than a child found by id, so it is present whenever the cast in bind
   * succeeds.
   */
  @NonNull
  public final RelativeLayout channelFragmentLayoutRoot;

  @NonNull
  public final NestedScrollView channelsNestedscrollview;

  /**
   * Each input has a TextInputEditText field and a TextInputLayout field, each found by its own
   * id, so the layout must declare both ids.
   */
  @NonNull
  public final TextInputEditText codeEdit;

  @NonNull
  public final TextInputLayout codeLayout;

  @NonNull
  public final LinearLayout confirmLayout;

  @NonNull
  public final Button emailButton;

  /**
   * Declared as MaterialCardView, while the other cards in this binding are CardView, so
   * MaterialCardView-specific methods are reachable only through this field.
   */
  @NonNull
  public final MaterialCardView emailCard;

  @NonNull
  public final TextInputEditText emailEdit;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextView emailText;

  /**
   * The bot and group entries are TextView fields, unlike the Button fields, so code that needs
   * them as Button must cast to the class the layout actually uses.
   */
  @NonNull
  public final TextView maxBotButton;

  @NonNull
  public final Button maxButton;

  @NonNull
  public final CardView maxCard;

  @NonNull
  public final TextInputEditText maxEdit;

  @NonNull
  public final TextView maxHint;

  @NonNull
  public final TextInputLayout maxLayout;

  @NonNull
  public final TextView maxText;

  @NonNull
  public final Button phoneButton;

  @NonNull
  public final CardView phoneCard;

  @NonNull
  public final Button phoneCodeButton;

  @NonNull
  public final TextInputEditText phoneEdit;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final TextView phoneText;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView telegramBotButton;

  @NonNull
  public final Button telegramButton;

  @NonNull
  public final CardView telegramCard;

  @NonNull
  public final TextInputEditText telegramEdit;

  @NonNull
  public final TextView telegramHint;

  @NonNull
  public final TextInputLayout telegramLayout;

  @NonNull
  public final TextView telegramText;

  @NonNull
  public final TextView viberBotButton;

  @NonNull
  public final Button viberButton;

  @NonNull
  public final CardView viberCard;

  @NonNull
  public final TextInputEditText viberEdit;

  @NonNull
  public final TextView viberHint;

  @NonNull
  public final TextInputLayout viberLayout;

  @NonNull
  public final TextView viberText;

  @NonNull
  public final TextView vkBotButton;

  @NonNull
  public final Button vkButton;

  @NonNull
  public final CardView vkCard;

  @NonNull
  public final TextInputEditText vkEdit;

  @NonNull
  public final TextView vkGroupButton;

  @NonNull
  public final TextView vkHint;

  @NonNull
  public final TextInputLayout vkLayout;

  @NonNull
  public final TextView vkText;

  /**
   * Private so that only bind can build an instance, after every lookup has succeeded; arguments
   * arrive in field order and are stored without further checks.
   */
  private ChannelFragmentLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout channelFragmentLayoutRoot,
      @NonNull NestedScrollView channelsNestedscrollview, @NonNull TextInputEditText codeEdit,
      @NonNull TextInputLayout codeLayout, @NonNull LinearLayout confirmLayout,
      @NonNull Button emailButton, @NonNull MaterialCardView emailCard,
      @NonNull TextInputEditText emailEdit, @NonNull TextInputLayout emailLayout,
      @NonNull TextView emailText, @NonNull TextView maxBotButton, @NonNull Button maxButton,
      @NonNull CardView maxCard, @NonNull TextInputEditText maxEdit, @NonNull TextView maxHint,
      @NonNull TextInputLayout maxLayout, @NonNull TextView maxText, @NonNull Button phoneButton,
      @NonNull CardView phoneCard, @NonNull Button phoneCodeButton,
      @NonNull TextInputEditText phoneEdit, @NonNull TextInputLayout phoneLayout,
      @NonNull TextView phoneText, @NonNull ProgressBar progress,
      @NonNull TextView telegramBotButton, @NonNull Button telegramButton,
      @NonNull CardView telegramCard, @NonNull TextInputEditText telegramEdit,
      @NonNull TextView telegramHint, @NonNull TextInputLayout telegramLayout,
      @NonNull TextView telegramText, @NonNull TextView viberBotButton,
      @NonNull Button viberButton, @NonNull CardView viberCard,
      @NonNull TextInputEditText viberEdit, @NonNull TextView viberHint,
      @NonNull TextInputLayout viberLayout, @NonNull TextView viberText,
      @NonNull TextView vkBotButton, @NonNull Button vkButton, @NonNull CardView vkCard,
      @NonNull TextInputEditText vkEdit, @NonNull TextView vkGroupButton,
      @NonNull TextView vkHint, @NonNull TextInputLayout vkLayout, @NonNull TextView vkText) {
    this.rootView = rootView;
    this.channelFragmentLayoutRoot = channelFragmentLayoutRoot;
    this.channelsNestedscrollview = channelsNestedscrollview;
    this.codeEdit = codeEdit;
    this.codeLayout = codeLayout;
    this.confirmLayout = confirmLayout;
    this.emailButton = emailButton;
    this.emailCard = emailCard;
    this.emailEdit = emailEdit;
    this.emailLayout = emailLayout;
    this.emailText = emailText;
    this.maxBotButton = maxBotButton;
    this.maxButton = maxButton;
    this.maxCard = maxCard;
    this.maxEdit = maxEdit;
    this.maxHint = maxHint;
    this.maxLayout = maxLayout;
    this.maxText = maxText;
    this.phoneButton = phoneButton;
    this.phoneCard = phoneCard;
    this.phoneCodeButton = phoneCodeButton;
    this.phoneEdit = phoneEdit;
    this.phoneLayout = phoneLayout;
    this.phoneText = phoneText;
    this.progress = progress;
    this.telegramBotButton = telegramBotButton;
    this.telegramButton = telegramButton;
    this.telegramCard = telegramCard;
    this.telegramEdit = telegramEdit;
    this.telegramHint = telegramHint;
    this.telegramLayout = telegramLayout;
    this.telegramText = telegramText;
    this.viberBotButton = viberBotButton;
    this.viberButton = viberButton;
    this.viberCard = viberCard;
    this.viberEdit = viberEdit;
    this.viberHint = viberHint;
    this.viberLayout = viberLayout;
    this.viberText = viberText;
    this.vkBotButton = vkBotButton;
    this.vkButton = vkButton;
    this.vkCard = vkCard;
    this.vkEdit = vkEdit;
    this.vkGroupButton = vkGroupButton;
    this.vkHint = vkHint;
    this.vkLayout = vkLayout;
    this.vkText = vkText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelFragmentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so the parent only supplies layout params;
    // LayoutInflater would otherwise return the parent, and bind needs the layout's own root.
    View root = inflater.inflate(R.layout.channel_fragment_layout, parent, false);
    // Attaching happens here, after inflation, so the caller's choice is honoured while root stays
    // the inflated layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelFragmentLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    // Labeled block: any break skips the return and jumps to the error path, with id still holding
    // the id that failed, so id must be assigned before each lookup.
    missingId: {
      // The root needs no lookup, so it can never be the view reported as missing.
      RelativeLayout channelFragmentLayoutRoot = (RelativeLayout) rootView;

      // Lookups run in field order; when several views are absent, only the first in this order is
      // named. For example, if both code_edit and email_text are missing, the message names
      // code_edit.
      id = R.id.channels_nestedscrollview;
      NestedScrollView channelsNestedscrollview = ViewBindings.findChildViewById(rootView, id);
      if (channelsNestedscrollview == null) {
        break missingId;
      }

      id = R.id.code_edit;
      TextInputEditText codeEdit = ViewBindings.findChildViewById(rootView, id);
      if (codeEdit == null) {
        break missingId;
      }

      id = R.id.code_layout;
      TextInputLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.confirm_layout;
      LinearLayout confirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmLayout == null) {
        break missingId;
      }

      // The lookups search the descendants of rootView, so a view with this id anywhere below the
      // root satisfies the check, however deeply it is nested.
      id = R.id.email_button;
      Button emailButton = ViewBindings.findChildViewById(rootView, id);
      if (emailButton == null) {
        break missingId;
      }

      id = R.id.email_card;
      MaterialCardView emailCard = ViewBindings.findChildViewById(rootView, id);
      if (emailCard == null) {
        break missingId;
      }

      id = R.id.email_edit;
      TextInputEditText emailEdit = ViewBindings.findChildViewById(rootView, id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.email_layout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.email_text;
      TextView emailText = ViewBindings.findChildViewById(rootView, id);
      if (emailText == null) {
        break missingId;
      }

      // A view found under an id but of a different class than the local variable causes a
      // ClassCastException at this assignment instead of a break to the error path.
      id = R.id.max_bot_button;
      TextView maxBotButton = ViewBindings.findChildViewById(rootView, id);
      if (maxBotButton == null) {
        break missingId;
      }

      id = R.id.max_button;
      Button maxButton = ViewBindings.findChildViewById(rootView, id);
      if (maxButton == null) {
        break missingId;
      }

      id = R.id.max_card;
      CardView maxCard = ViewBindings.findChildViewById(rootView, id);
      if (maxCard == null) {
        break missingId;
      }

      id = R.id.max_edit;
      TextInputEditText maxEdit = ViewBindings.findChildViewById(rootView, id);
      if (maxEdit == null) {
        break missingId;
      }

      id = R.id.max_hint;
      TextView maxHint = ViewBindings.findChildViewById(rootView, id);
      if (maxHint == null) {
        break missingId;
      }

      id = R.id.max_layout;
      TextInputLayout maxLayout = ViewBindings.findChildViewById(rootView, id);
      if (maxLayout == null) {
        break missingId;
      }

      id = R.id.max_text;
      TextView maxText = ViewBindings.findChildViewById(rootView, id);
      if (maxText == null) {
        break missingId;
      }

      id = R.id.phone_button;
      Button phoneButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneButton == null) {
        break missingId;
      }

      id = R.id.phone_card;
      CardView phoneCard = ViewBindings.findChildViewById(rootView, id);
      if (phoneCard == null) {
        break missingId;
      }

      // Extra button present in this group only; removing it from the layout makes bind throw even
      // when every other view is found.
      id = R.id.phone_code_button;
      Button phoneCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneCodeButton == null) {
        break missingId;
      }

      id = R.id.phone_edit;
      TextInputEditText phoneEdit = ViewBindings.findChildViewById(rootView, id);
      if (phoneEdit == null) {
        break missingId;
      }

      id = R.id.phone_layout;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.phone_text;
      TextView phoneText = ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      // The progress bar is required like the inputs, so a layout variant that leaves it out fails
      // here.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.telegram_bot_button;
      TextView telegramBotButton = ViewBindings.findChildViewById(rootView, id);
      if (telegramBotButton == null) {
        break missingId;
      }

      id = R.id.telegram_button;
      Button telegramButton = ViewBindings.findChildViewById(rootView, id);
      if (telegramButton == null) {
        break missingId;
      }

      id = R.id.telegram_card;
      CardView telegramCard = ViewBindings.findChildViewById(rootView, id);
      if (telegramCard == null) {
        break missingId;
      }

      id = R.id.telegram_edit;
      TextInputEditText telegramEdit = ViewBindings.findChildViewById(rootView, id);
      if (telegramEdit == null) {
        break missingId;
      }

      id = R.id.telegram_hint;
      TextView telegramHint = ViewBindings.findChildViewById(rootView, id);
      if (telegramHint == null) {
        break missingId;
      }

      id = R.id.telegram_layout;
      TextInputLayout telegramLayout = ViewBindings.findChildViewById(rootView, id);
      if (telegramLayout == null) {
        break missingId;
      }

      id = R.id.telegram_text;
      TextView telegramText = ViewBindings.findChildViewById(rootView, id);
      if (telegramText == null) {
        break missingId;
      }

      id = R.id.viber_bot_button;
      TextView viberBotButton = ViewBindings.findChildViewById(rootView, id);
      if (viberBotButton == null) {
        break missingId;
      }

      id = R.id.viber_button;
      Button viberButton = ViewBindings.findChildViewById(rootView, id);
      if (viberButton == null) {
        break missingId;
      }

      id = R.id.viber_card;
      CardView viberCard = ViewBindings.findChildViewById(rootView, id);
      if (viberCard == null) {
        break missingId;
      }

      id = R.id.viber_edit;
      TextInputEditText viberEdit = ViewBindings.findChildViewById(rootView, id);
      if (viberEdit == null) {
        break missingId;
      }

      id = R.id.viber_hint;
      TextView viberHint = ViewBindings.findChildViewById(rootView, id);
      if (viberHint == null) {
        break missingId;
      }

      id = R.id.viber_layout;
      TextInputLayout viberLayout = ViewBindings.findChildViewById(rootView, id);
      if (viberLayout == null) {
        break missingId;
      }

      id = R.id.viber_text;
      TextView viberText = ViewBindings.findChildViewById(rootView, id);
      if (viberText == null) {
        break missingId;
      }

      id = R.id.vk_bot_button;
      TextView vkBotButton = ViewBindings.findChildViewById(rootView, id);
      if (vkBotButton == null) {
        break missingId;
      }

      id = R.id.vk_button;
      Button vkButton = ViewBindings.findChildViewById(rootView, id);
      if (vkButton == null) {
        break missingId;
      }

      id = R.id.vk_card;
      CardView vkCard = ViewBindings.findChildViewById(rootView, id);
      if (vkCard == null) {
        break missingId;
      }

      id = R.id.vk_edit;
      TextInputEditText vkEdit = ViewBindings.findChildViewById(rootView, id);
      if (vkEdit == null) {
        break missingId;
      }

      // Present in this group only; it is checked with the same rule, so the layout must declare
      // it for bind to succeed.
      id = R.id.vk_group_button;
      TextView vkGroupButton = ViewBindings.findChildViewById(rootView, id);
      if (vkGroupButton == null) {
        break missingId;
      }

      id = R.id.vk_hint;
      TextView vkHint = ViewBindings.findChildViewById(rootView, id);
      if (vkHint == null) {
        break missingId;
      }

      id = R.id.vk_layout;
      TextInputLayout vkLayout = ViewBindings.findChildViewById(rootView, id);
      if (vkLayout == null) {
        break missingId;
      }

      id = R.id.vk_text;
      TextView vkText = ViewBindings.findChildViewById(rootView, id);
      if (vkText == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null; the cast root is passed twice, filling
      // both rootView and channelFragmentLayoutRoot.
      return new ChannelFragmentLayoutBinding((RelativeLayout) rootView, channelFragmentLayoutRoot,
          channelsNestedscrollview, codeEdit, codeLayout, confirmLayout, emailButton, emailCard,
          emailEdit, emailLayout, emailText, maxBotButton, maxButton, maxCard, maxEdit, maxHint,
          maxLayout, maxText, phoneButton, phoneCard, phoneCodeButton, phoneEdit, phoneLayout,
          phoneText, progress, telegramBotButton, telegramButton, telegramCard, telegramEdit,
          telegramHint, telegramLayout, telegramText, viberBotButton, viberButton, viberCard,
          viberEdit, viberHint, viberLayout, viberText, vkBotButton, vkButton, vkCard, vkEdit,
          vkGroupButton, vkHint, vkLayout, vkText);
    }
    // Turns the int id into its full resource name in package:type/entry form, so the message
    // names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked exception, so a mismatch between layout and binding fails at bind time instead of
    // causing a later null dereference in the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
