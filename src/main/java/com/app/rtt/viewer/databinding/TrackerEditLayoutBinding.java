/*
 * Binds tracker_edit_layout: a RelativeLayout with a tab strip, four tab items, a pager, a save
 * button and a progress bar. inflate creates the tree and calls bind, which looks up each child by
 * id in a fixed order. bind then either constructs the binding with every view or throws a
 * NullPointerException naming the first id not found. trackerEditLayoutRoot is the cast root, not
 * a child, so it and getRoot return the same view.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

public final class TrackerEditLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final TabItem tabFriend;

  @NonNull
  public final TabItem tabFriendTrackers;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TabItem tabLink;

  @NonNull
  public final TabItem tabMyTrackers;

  @NonNull
  public final RelativeLayout trackerEditLayoutRoot;

  /**
   * Bound as the androidx.viewpager ViewPager rather than ViewPager2, so the layout must declare
   * that class and callers use its API.
   */
  @NonNull
  public final ViewPager viewPager;

  /**
   * Private so that instances come only from bind, with every view already checked non-null.
   */
  private TrackerEditLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ProgressBar progress,
      @NonNull Button saveButton, @NonNull TabItem tabFriend, @NonNull TabItem tabFriendTrackers,
      @NonNull TabLayout tabLayout, @NonNull TabItem tabLink, @NonNull TabItem tabMyTrackers,
      @NonNull RelativeLayout trackerEditLayoutRoot, @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.progress = progress;
    this.saveButton = saveButton;
    this.tabFriend = tabFriend;
    this.tabFriendTrackers = tabFriendTrackers;
    this.tabLayout = tabLayout;
    this.tabLink = tabLink;
    this.tabMyTrackers = tabMyTrackers;
    this.trackerEditLayoutRoot = trackerEditLayoutRoot;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackerEditLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackerEditLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent only for layout params; a true attachToParent with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.tracker_edit_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackerEditLayoutBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the view that was not found.
    int id;
    missingId: {
      // Checked first, so when several views are missing, progress is reported ahead of the
      // others.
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

      id = R.id.tab_friend;
      TabItem tabFriend = ViewBindings.findChildViewById(rootView, id);
      if (tabFriend == null) {
        break missingId;
      }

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

      // Cast before the view_pager lookup, so a root that is not a RelativeLayout throws
      // ClassCastException even if view_pager is also missing.
      RelativeLayout trackerEditLayoutRoot = (RelativeLayout) rootView;

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new TrackerEditLayoutBinding((RelativeLayout) rootView, progress, saveButton, tabFriend,
          tabFriendTrackers, tabLayout, tabLink, tabMyTrackers, trackerEditLayoutRoot, viewPager);
    }
    // Resolves the failing id to its resource name for the message; an id unknown to these
    // resources makes getResourceName throw instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
