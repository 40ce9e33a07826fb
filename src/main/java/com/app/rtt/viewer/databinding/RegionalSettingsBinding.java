/*
 * Binds the regional settings layout, whose root is a MaterialCardView, to typed fields. These
 * cover an included app bar, language and region spinners with their containers, a platform input,
 * a connection-check button, its result text and a progress panel. inflate builds the tree from
 * R.layout.regional_settings, and bind looks up every child id in a fixed order, wrapping the app
 * bar in a nested AppBarBinding. Binding either returns with all views present or throws naming
 * the first missing id.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

public final class RegionalSettingsBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView, the layout's outer element, and is what getRoot returns.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Nested binding for the included app bar; its views are reached through this object.
   */
  @NonNull
  public final AppBarBinding appBar;

  @NonNull
  public final MaterialButton buttonCheckConnection;

  @NonNull
  public final TextView connectionResultText;

  @NonNull
  public final LinearLayout customProgress;

  @NonNull
  public final RelativeLayout langLayout;

  @NonNull
  public final AppCompatSpinner langSpinner;

  @NonNull
  public final TextInputLayout langTextLayout;

  @NonNull
  public final TextInputLayout platformTextLayout;

  @NonNull
  public final RelativeLayout regionLayout;

  @NonNull
  public final AppCompatSpinner regionSpinner;

  /**
   * A descendant found by id, not the root: the card is the root, so this RelativeLayout and
   * rootView are different views.
   */
  @NonNull
  public final RelativeLayout regionalSettingsRoot;

  @NonNull
  public final TextView title;

  private RegionalSettingsBinding(@NonNull MaterialCardView rootView, @NonNull AppBarBinding appBar,
      @NonNull MaterialButton buttonCheckConnection, @NonNull TextView connectionResultText,
      @NonNull LinearLayout customProgress, @NonNull RelativeLayout langLayout,
      @NonNull AppCompatSpinner langSpinner, @NonNull TextInputLayout langTextLayout,
      @NonNull TextInputLayout platformTextLayout, @NonNull RelativeLayout regionLayout,
      @NonNull AppCompatSpinner regionSpinner, @NonNull RelativeLayout regionalSettingsRoot,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.buttonCheckConnection = buttonCheckConnection;
    this.connectionResultText = connectionResultText;
    this.customProgress = customProgress;
    this.langLayout = langLayout;
    this.langSpinner = langSpinner;
    this.langTextLayout = langTextLayout;
    this.platformTextLayout = platformTextLayout;
    this.regionLayout = regionLayout;
    this.regionSpinner = regionSpinner;
    this.regionalSettingsRoot = regionalSettingsRoot;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RegionalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegionalSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so the new card, not the parent, is returned; attaching is done
    // afterwards and only when requested.
    View root = inflater.inflate(R.layout.regional_settings, parent, false);
    // attachToParent true with a null parent fails on addView, so callers passing true must supply
    // a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegionalSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.app_bar;
      // Found as a plain View and only checked for presence; its own children are then resolved
      // inside that subtree by AppBarBinding.bind.
      View appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      // This nested bind runs before any of the later lookups, so the app bar's subtree is
      // resolved first.
      AppBarBinding binding_appBar = AppBarBinding.bind(appBar);

      id = R.id.button_check_connection;
      MaterialButton buttonCheckConnection = ViewBindings.findChildViewById(rootView, id);
      if (buttonCheckConnection == null) {
        break missingId;
      }

      id = R.id.connection_result_text;
      TextView connectionResultText = ViewBindings.findChildViewById(rootView, id);
      if (connectionResultText == null) {
        break missingId;
      }

      id = R.id.customProgress;
      LinearLayout customProgress = ViewBindings.findChildViewById(rootView, id);
      if (customProgress == null) {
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

      id = R.id.platform_text_layout;
      TextInputLayout platformTextLayout = ViewBindings.findChildViewById(rootView, id);
      if (platformTextLayout == null) {
        break missingId;
      }

      id = R.id.region_layout;
      RelativeLayout regionLayout = ViewBindings.findChildViewById(rootView, id);
      if (regionLayout == null) {
        break missingId;
      }

      id = R.id.region_spinner;
      AppCompatSpinner regionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (regionSpinner == null) {
        break missingId;
      }

      // Looked up with findChildViewById like any other view; the search starts at the card's
      // children, so only a descendant can match.
      id = R.id.regional_settings_root;
      RelativeLayout regionalSettingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (regionalSettingsRoot == null) {
        break missingId;
      }

      // title is the last check; if only it is missing, all eleven earlier checks pass and id
      // equals R.id.title when the block is left.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast here to MaterialCardView; a root of another type that has all the ids
      // fails with ClassCastException at this point.
      return new RegionalSettingsBinding((MaterialCardView) rootView, binding_appBar,
          buttonCheckConnection, connectionResultText, customProgress, langLayout, langSpinner,
          langTextLayout, platformTextLayout, regionLayout, regionSpinner, regionalSettingsRoot,
          title);
    }
    // Converts the failing id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
