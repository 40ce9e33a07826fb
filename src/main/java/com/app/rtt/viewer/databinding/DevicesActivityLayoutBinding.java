/*
 * Binds the views of the devices_activity_layout resource, a RelativeLayout holding a TabLayout,
 * three TabItems and a ViewPager, to typed final fields. Both inflate overloads produce the root
 * and delegate to bind. bind looks up each child by id in order and throws a NullPointerException
 * naming the first absent one.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

public final class DevicesActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout devicesActivityRoot;

  @NonNull
  public final TabItem tabFriendTrackers;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TabItem tabLink;

  @NonNull
  public final TabItem tabMyTrackers;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Only bind calls this, after all five lookups have succeeded.
   */
  private DevicesActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout devicesActivityRoot, @NonNull TabItem tabFriendTrackers,
      @NonNull TabLayout tabLayout, @NonNull TabItem tabLink, @NonNull TabItem tabMyTrackers,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.devicesActivityRoot = devicesActivityRoot;
    this.tabFriendTrackers = tabFriendTrackers;
    this.tabLayout = tabLayout;
    this.tabLink = tabLink;
    this.tabMyTrackers = tabMyTrackers;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DevicesActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevicesActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root, which bind casts to
    // RelativeLayout. Attaching to the parent happens below, and a non-null parent is required
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.devices_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevicesActivityLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A failed lookup breaks out here with id holding the id that failed. For example, if
    // view_pager is missing, the message names R.id.view_pager.
    missingId: {
      // Cast first and without an id, so a root that is not a RelativeLayout throws a
      // ClassCastException rather than the missing-view error.
      RelativeLayout devicesActivityRoot = (RelativeLayout) rootView;

      id = R.id.tab_friend_trackers;
      TabItem tabFriendTrackers = ViewBindings.findChildViewById(rootView, id);
      if (tabFriendTrackers == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tab_link;
      TabItem tabLink = ViewBindings.findChildViewById(rootView, id);
      if (tabLink == null) {
        break missingId;
      }

      id = R.id.tab_my_trackers;
      TabItem tabMyTrackers = ViewBindings.findChildViewById(rootView, id);
      if (tabMyTrackers == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new DevicesActivityLayoutBinding((RelativeLayout) rootView, devicesActivityRoot,
          tabFriendTrackers, tabLayout, tabLink, tabMyTrackers, viewPager);
    }
    // Converts the numeric id into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
