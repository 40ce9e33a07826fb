/*
 * Binds the permission screen layout, whose root is a RelativeLayout, to typed fields for its
 * bottom panel, coordinates card, next button, tab strip and view pager. inflate creates the tree
 * from R.layout.permission_activity_layout and passes it to bind. bind checks the five child ids
 * in order and either returns a complete binding or throws with the name of the first missing one.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

public final class PermissionActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout bottomPanel;

  @NonNull
  public final MaterialCardView coordsCard;

  @NonNull
  public final Button nextButton;

  /**
   * Holds the root view itself, the same object as rootView, because bind fills it by cast rather
   * than by id.
   */
  @NonNull
  public final RelativeLayout permissionsActivityRoot;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager viewPager;

  private PermissionActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout bottomPanel, @NonNull MaterialCardView coordsCard,
      @NonNull Button nextButton, @NonNull RelativeLayout permissionsActivityRoot,
      @NonNull TabLayout tabLayout, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.coordsCard = coordsCard;
    this.nextButton = nextButton;
    this.permissionsActivityRoot = permissionsActivityRoot;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns the new root; a non-null parent only
    // supplies layout params, and attaching is done below with addView.
    View root = inflater.inflate(R.layout.permission_activity_layout, parent, false);
    // Requires a non-null parent when true, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionActivityLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Each id is stored before its lookup so the code after the block can report exactly which
      // one was null. For example, a layout lacking view_pager breaks out with id set to
      // R.id.view_pager after the first four checks passed.
      id = R.id.bottom_panel;
      RelativeLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.coords_card;
      MaterialCardView coordsCard = ViewBindings.findChildViewById(rootView, id);
      if (coordsCard == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // Cast, not lookup, because findChildViewById only searches below the root; a root that is
      // not a RelativeLayout fails here with ClassCastException.
      RelativeLayout permissionsActivityRoot = (RelativeLayout) rootView;

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new PermissionActivityLayoutBinding((RelativeLayout) rootView, bottomPanel,
          coordsCard, nextButton, permissionsActivityRoot, tabLayout, viewPager);
    }
    // Converts the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
