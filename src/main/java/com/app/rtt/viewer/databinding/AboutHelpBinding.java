/*
 * Holds typed references to the views of the about_help layout, whose root is a RelativeLayout.
 * inflate builds the layout and passes the root to bind. bind looks up each required child by id
 * in a fixed order and passes the results to the private constructor, so a binding exists only
 * when every lookup succeeds. The first missing view stops the lookups and raises a
 * NullPointerException naming that view's resource, so removing a view from the layout or renaming
 * its id needs a matching change here.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.flexbox.FlexboxLayout;

@SuppressWarnings("unused")
public final class AboutHelpBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView aboutCenter;

  @NonNull
  public final TextView aboutCopyright;

  /**
   * This is the root view itself rather than a looked-up child, so this field and getRoot return
   * the same object.
   */
  @NonNull
  public final RelativeLayout aboutRoot;

  @NonNull
  public final TextView aboutSocial;

  @NonNull
  public final RelativeLayout changeLayout;

  @NonNull
  public final ImageView facebook;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView icon1;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final ImageView icon3;

  @NonNull
  public final ImageView instagram;

  @NonNull
  public final ImageView max;

  @NonNull
  public final RelativeLayout ofertaLayout;

  @NonNull
  public final ImageView ok;

  @NonNull
  public final RelativeLayout policyLayout;

  @NonNull
  public final ImageView rutube;

  @NonNull
  public final FlexboxLayout socialContainer;

  @NonNull
  public final ImageView telegram;

  /**
   * Bound to the platform id android.R.id.title, not to the app's own R.id.title.
   */
  @NonNull
  public final TextView title;

  /**
   * title1 holds the app's R.id.title view and title11 holds the R.id.title1 view, so these field
   * names are shifted by one against their ids.
   */
  @NonNull
  public final TextView title1;

  @NonNull
  public final TextView title11;

  @NonNull
  public final TextView title2;

  @NonNull
  public final TextView title3;

  @NonNull
  public final ImageView twitter;

  @NonNull
  public final ImageView viber;

  @NonNull
  public final View view1;

  @NonNull
  public final View view2;

  @NonNull
  public final ImageView vk;

  @NonNull
  public final ImageView youtube;

  /**
   * Private, so instances come only from bind, which has already checked that every view is
   * present.
   */
  private AboutHelpBinding(@NonNull RelativeLayout rootView, @NonNull TextView aboutCenter,
      @NonNull TextView aboutCopyright, @NonNull RelativeLayout aboutRoot,
      @NonNull TextView aboutSocial, @NonNull RelativeLayout changeLayout,
      @NonNull ImageView facebook, @NonNull ImageView icon, @NonNull ImageView icon1,
      @NonNull ImageView icon2, @NonNull ImageView icon3, @NonNull ImageView instagram,
      @NonNull ImageView max, @NonNull RelativeLayout ofertaLayout, @NonNull ImageView ok,
      @NonNull RelativeLayout policyLayout, @NonNull ImageView rutube,
      @NonNull FlexboxLayout socialContainer, @NonNull ImageView telegram, @NonNull TextView title,
      @NonNull TextView title1, @NonNull TextView title11, @NonNull TextView title2,
      @NonNull TextView title3, @NonNull ImageView twitter, @NonNull ImageView viber,
      @NonNull View view1, @NonNull View view2, @NonNull ImageView vk, @NonNull ImageView youtube) {
    this.rootView = rootView;
    this.aboutCenter = aboutCenter;
    this.aboutCopyright = aboutCopyright;
    this.aboutRoot = aboutRoot;
    this.aboutSocial = aboutSocial;
    this.changeLayout = changeLayout;
    this.facebook = facebook;
    this.icon = icon;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.icon3 = icon3;
    this.instagram = instagram;
    this.max = max;
    this.ofertaLayout = ofertaLayout;
    this.ok = ok;
    this.policyLayout = policyLayout;
    this.rutube = rutube;
    this.socialContainer = socialContainer;
    this.telegram = telegram;
    this.title = title;
    this.title1 = title1;
    this.title11 = title11;
    this.title2 = title2;
    this.title3 = title3;
    this.twitter = twitter;
    this.viber = viber;
    this.view1 = view1;
    this.view2 = view2;
    this.vk = vk;
    this.youtube = youtube;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout_* attributes from the XML are not turned into
    // layout params for any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view afterwards, so layout params are still
    // built from parent. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.about_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutHelpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out of this block while id still holds the id that was not found, and
    // the code after the block turns it into the error message.
    missingId: {
      id = R.id.about_center;
      // Searches the descendants of rootView but not rootView itself, and returns null when no
      // view has this id.
      TextView aboutCenter = ViewBindings.findChildViewById(rootView, id);
      if (aboutCenter == null) {
        break missingId;
      }

      id = R.id.about_copyright;
      TextView aboutCopyright = ViewBindings.findChildViewById(rootView, id);
      if (aboutCopyright == null) {
        break missingId;
      }

      // The root is cast instead of looked up, so a layout whose root is not a RelativeLayout
      // fails here with a ClassCastException.
      RelativeLayout aboutRoot = (RelativeLayout) rootView;

      id = R.id.about_social;
      TextView aboutSocial = ViewBindings.findChildViewById(rootView, id);
      if (aboutSocial == null) {
        break missingId;
      }

      id = R.id.change_layout;
      RelativeLayout changeLayout = ViewBindings.findChildViewById(rootView, id);
      if (changeLayout == null) {
        break missingId;
      }

      id = R.id.facebook;
      ImageView facebook = ViewBindings.findChildViewById(rootView, id);
      if (facebook == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.icon1;
      ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.icon2;
      ImageView icon2 = ViewBindings.findChildViewById(rootView, id);
      if (icon2 == null) {
        break missingId;
      }

      id = R.id.icon3;
      ImageView icon3 = ViewBindings.findChildViewById(rootView, id);
      if (icon3 == null) {
        break missingId;
      }

      id = R.id.instagram;
      ImageView instagram = ViewBindings.findChildViewById(rootView, id);
      if (instagram == null) {
        break missingId;
      }

      id = R.id.max;
      ImageView max = ViewBindings.findChildViewById(rootView, id);
      if (max == null) {
        break missingId;
      }

      id = R.id.oferta_layout;
      RelativeLayout ofertaLayout = ViewBindings.findChildViewById(rootView, id);
      if (ofertaLayout == null) {
        break missingId;
      }

      id = R.id.ok;
      ImageView ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.policy_layout;
      RelativeLayout policyLayout = ViewBindings.findChildViewById(rootView, id);
      if (policyLayout == null) {
        break missingId;
      }

      id = R.id.rutube;
      ImageView rutube = ViewBindings.findChildViewById(rootView, id);
      if (rutube == null) {
        break missingId;
      }

      id = R.id.social_container;
      FlexboxLayout socialContainer = ViewBindings.findChildViewById(rootView, id);
      if (socialContainer == null) {
        break missingId;
      }

      id = R.id.telegram;
      ImageView telegram = ViewBindings.findChildViewById(rootView, id);
      if (telegram == null) {
        break missingId;
      }

      // Because this uses the framework id, the layout must contain a view whose android:id is the
      // platform title id.
      id = android.R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title1 = ViewBindings.findChildViewById(rootView, id);
      if (title1 == null) {
        break missingId;
      }

      id = R.id.title1;
      TextView title11 = ViewBindings.findChildViewById(rootView, id);
      if (title11 == null) {
        break missingId;
      }

      id = R.id.title2;
      TextView title2 = ViewBindings.findChildViewById(rootView, id);
      if (title2 == null) {
        break missingId;
      }

      id = R.id.title3;
      TextView title3 = ViewBindings.findChildViewById(rootView, id);
      if (title3 == null) {
        break missingId;
      }

      id = R.id.twitter;
      ImageView twitter = ViewBindings.findChildViewById(rootView, id);
      if (twitter == null) {
        break missingId;
      }

      id = R.id.viber;
      ImageView viber = ViewBindings.findChildViewById(rootView, id);
      if (viber == null) {
        break missingId;
      }

      id = R.id.view1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.view2;
      View view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = R.id.vk;
      ImageView vk = ViewBindings.findChildViewById(rootView, id);
      if (vk == null) {
        break missingId;
      }

      id = R.id.youtube;
      ImageView youtube = ViewBindings.findChildViewById(rootView, id);
      if (youtube == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; rootView is cast again for the private
      // root field.
      return new AboutHelpBinding((RelativeLayout) rootView, aboutCenter, aboutCopyright, aboutRoot,
          aboutSocial, changeLayout, facebook, icon, icon1, icon2, icon3, instagram, max,
          ofertaLayout, ok, policyLayout, rutube, socialContainer, telegram, title, title1, title11,
          title2, title3, twitter, viber, view1, view2, vk, youtube);
    }
    // getResourceName turns the numeric id into its resource name for the message. Only the first
    // missing view is reported, because views after it in the order are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
