/*
 * Wraps the first-run screen's view tree in an object whose public final fields give typed,
 * non-null access to twenty-three views inside it, plus the root through getRoot. Both inflate
 * overloads turn the layout resource into views and hand the result to bind. bind looks up every
 * view by id and calls the private constructor only after all lookups succeed, so no instance is
 * ever left with an unset field. Callers either inflate here or pass an already inflated tree to
 * bind. A tree that lacks any required id makes bind throw instead of returning.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

/**
 * Holds view references only and runs no view logic, so listeners, adapters and text are set by
 * whoever owns the binding.
 */
public final class FirstRunActivityLayoutBinding implements ViewBinding {
  /**
   * Root of the bound tree and the value getRoot returns; bind requires it to be a RelativeLayout
   * because it casts the view it receives.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button agreeButton;

  @NonNull
  public final MaterialCheckBox checkPolicy;

  @NonNull
  public final MaterialCardView coordsCard;

  @NonNull
  public final TextInputEditText countryHint;

  @NonNull
  public final ScrollView countryLangLayout;

  @NonNull
  public final RelativeLayout countryLayout;

  @NonNull
  public final AppCompatSpinner countrySpinner;

  @NonNull
  public final TextInputLayout countryTextLayout;

  @NonNull
  public final TextView description;

  /**
   * Found by id among the root's descendants rather than taken from the root, so it is a
   * RelativeLayout nested inside rootView, not rootView itself.
   */
  @NonNull
  public final RelativeLayout firstRunRoot;

  @NonNull
  public final TextView header;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final RelativeLayout lang1Layout;

  @NonNull
  public final AppCompatSpinner lang1Spinner;

  @NonNull
  public final TextInputLayout lang1TextLayout;

  @NonNull
  public final TextInputEditText langHint;

  @NonNull
  public final RelativeLayout langLayout;

  @NonNull
  public final AppCompatSpinner langSpinner;

  @NonNull
  public final TextInputLayout langTextLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView title;

  @NonNull
  public final FrameLayout webViewContainer;

  @NonNull
  public final WebView webview;

  /**
   * Private, so bind is the only way to build an instance, and only once every lookup has
   * succeeded; it just stores the references it is given.
   */
  private FirstRunActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button agreeButton, @NonNull MaterialCheckBox checkPolicy,
      @NonNull MaterialCardView coordsCard, @NonNull TextInputEditText countryHint,
      @NonNull ScrollView countryLangLayout, @NonNull RelativeLayout countryLayout,
      @NonNull AppCompatSpinner countrySpinner, @NonNull TextInputLayout countryTextLayout,
      @NonNull TextView description, @NonNull RelativeLayout firstRunRoot, @NonNull TextView header,
      @NonNull ImageView headerIcon, @NonNull RelativeLayout lang1Layout,
      @NonNull AppCompatSpinner lang1Spinner, @NonNull TextInputLayout lang1TextLayout,
      @NonNull TextInputEditText langHint, @NonNull RelativeLayout langLayout,
      @NonNull AppCompatSpinner langSpinner, @NonNull TextInputLayout langTextLayout,
      @NonNull ProgressBar progress, @NonNull TextView title,
      @NonNull FrameLayout webViewContainer, @NonNull WebView webview) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.checkPolicy = checkPolicy;
    this.coordsCard = coordsCard;
    this.countryHint = countryHint;
    this.countryLangLayout = countryLangLayout;
    this.countryLayout = countryLayout;
    this.countrySpinner = countrySpinner;
    this.countryTextLayout = countryTextLayout;
    this.description = description;
    this.firstRunRoot = firstRunRoot;
    this.header = header;
    this.headerIcon = headerIcon;
    this.lang1Layout = lang1Layout;
    this.lang1Spinner = lang1Spinner;
    this.lang1TextLayout = lang1TextLayout;
    this.langHint = langHint;
    this.langLayout = langLayout;
    this.langSpinner = langSpinner;
    this.langTextLayout = langTextLayout;
    this.progress = progress;
    this.title = title;
    this.webViewContainer = webViewContainer;
    this.webview = webview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirstRunActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere; the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it; with
   * false, a null parent is accepted.
   */
  @NonNull
  public static FirstRunActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, so the inflater only uses parent to build layout params for the
    // root; any attaching is done by the explicit addView below.
    View root = inflater.inflate(R.layout.first_run_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirstRunActivityLayoutBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that the throw after it can still read whichever id
    // was tried last.
    int id;
    // A break out of this block skips the return and falls through to the throw; only a run in
    // which every lookup is non-null reaches the constructor.
    missingId: {
      id = R.id.agree_button;
      // findChildViewById searches the root's children and their subtrees, not the root itself,
      // and returns null when no view has that id; the generic result is checked against the
      // assigned type, so a view of another class under this id throws ClassCastException.
      Button agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      // Ids are checked in a fixed order and the first missing one ends the search; for example,
      // if check_policy is absent, agree_button passes, this check breaks, id still holds
      // R.id.check_policy, and later ids are never looked up.
      id = R.id.check_policy;
      MaterialCheckBox checkPolicy = ViewBindings.findChildViewById(rootView, id);
      if (checkPolicy == null) {
        break missingId;
      }

      id = R.id.coords_card;
      MaterialCardView coordsCard = ViewBindings.findChildViewById(rootView, id);
      if (coordsCard == null) {
        break missingId;
      }

      id = R.id.country_hint;
      TextInputEditText countryHint = ViewBindings.findChildViewById(rootView, id);
      if (countryHint == null) {
        break missingId;
      }

      id = R.id.country_lang_layout;
      ScrollView countryLangLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryLangLayout == null) {
        break missingId;
      }

      id = R.id.country_layout;
      RelativeLayout countryLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryLayout == null) {
        break missingId;
      }

      id = R.id.country_spinner;
      AppCompatSpinner countrySpinner = ViewBindings.findChildViewById(rootView, id);
      if (countrySpinner == null) {
        break missingId;
      }

      id = R.id.country_text_layout;
      TextInputLayout countryTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryTextLayout == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.first_run_root;
      RelativeLayout firstRunRoot = ViewBindings.findChildViewById(rootView, id);
      if (firstRunRoot == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_icon;
      ImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.lang1_layout;
      RelativeLayout lang1Layout = ViewBindings.findChildViewById(rootView, id);
      if (lang1Layout == null) {
        break missingId;
      }

      id = R.id.lang1_spinner;
      AppCompatSpinner lang1Spinner = ViewBindings.findChildViewById(rootView, id);
      if (lang1Spinner == null) {
        break missingId;
      }

      id = R.id.lang1_text_layout;
      TextInputLayout lang1TextLayout = ViewBindings.findChildViewById(rootView, id);
      if (lang1TextLayout == null) {
        break missingId;
      }

      id = R.id.lang_hint;
      TextInputEditText langHint = ViewBindings.findChildViewById(rootView, id);
      if (langHint == null) {
        break missingId;
      }

      id = R.id.lang_layout;
      RelativeLayout langLayout = ViewBindings.findChildViewById(rootView, id);
      if (langLayout == null) {
        break missingId;
      }

      id = R.id.lang_spinner;
      AppCompatSpinner langSpinner = ViewBindings.findChildViewById(rootView, id);
      if (langSpinner == null) {
        break missingId;
      }

      id = R.id.lang_text_layout;
      TextInputLayout langTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (langTextLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.webViewContainer;
      FrameLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view handed to bind is not a RelativeLayout,
      // even when every child id was found.
      return new FirstRunActivityLayoutBinding((RelativeLayout) rootView, agreeButton, checkPolicy,
          coordsCard, countryHint, countryLangLayout, countryLayout, countrySpinner,
          countryTextLayout, description, firstRunRoot, header, headerIcon, lang1Layout,
          lang1Spinner, lang1TextLayout, langHint, langLayout, langSpinner, langTextLayout, progress,
          title, webViewContainer, webview);
    }
    // getResourceName turns the failing id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
