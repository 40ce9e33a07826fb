/*
 * Binds the views of the app_bar layout, whose root must be an AppBarLayout, to typed non-null
 * fields. Either inflate overload inflates the layout and passes the root to bind. bind looks up
 * each required descendant by ID in a fixed order, throws a NullPointerException naming the first
 * one that is absent, and otherwise builds the binding through the private constructor. The root
 * is stored both as rootView for getRoot and as the public appbar field.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public final class AppBarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final ConstraintLayout geozoneInfoContainer;

  @NonNull
  public final TextView geozoneName;

  @NonNull
  public final ConstraintLayout geozoneRow;

  @NonNull
  public final TextView geozoneSize;

  @NonNull
  public final ImageView infoTrackButton;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ProgressBar toolbarProgress;

  @NonNull
  public final ImageButton zoneHelpButton;

  /**
   * Private and without checks; bind is the only caller and has already ensured every argument is
   * present.
   */
  private AppBarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull TextView deviceName, @NonNull ConstraintLayout geozoneInfoContainer,
      @NonNull TextView geozoneName, @NonNull ConstraintLayout geozoneRow,
      @NonNull TextView geozoneSize, @NonNull ImageView infoTrackButton,
      @NonNull MaterialToolbar toolbar, @NonNull ProgressBar toolbarProgress,
      @NonNull ImageButton zoneHelpButton) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.deviceName = deviceName;
    this.geozoneInfoContainer = geozoneInfoContainer;
    this.geozoneName = geozoneName;
    this.geozoneRow = geozoneRow;
    this.geozoneSize = geozoneSize;
    this.infoTrackButton = infoTrackButton;
    this.toolbar = toolbar;
    this.toolbarProgress = toolbarProgress;
    this.zoneHelpButton = zoneHelpButton;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates detached and attaches by hand, so root is always the inflated AppBarLayout, and
    // parent, if given, only supplies layout parameters; attachToParent set to true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.app_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppBarBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break jumps past the return to the error path, with id still holding the ID whose lookup
    // failed.
    missingId: {
      // The cast happens before any lookup, so a root that is not an AppBarLayout fails at once
      // with a ClassCastException; appbar and rootView are then the same object.
      AppBarLayout appbar = (AppBarLayout) rootView;

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.geozone_info_container;
      ConstraintLayout geozoneInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (geozoneInfoContainer == null) {
        break missingId;
      }

      id = R.id.geozone_name;
      TextView geozoneName = ViewBindings.findChildViewById(rootView, id);
      if (geozoneName == null) {
        break missingId;
      }

      id = R.id.geozone_row;
      ConstraintLayout geozoneRow = ViewBindings.findChildViewById(rootView, id);
      if (geozoneRow == null) {
        break missingId;
      }

      id = R.id.geozone_size;
      TextView geozoneSize = ViewBindings.findChildViewById(rootView, id);
      if (geozoneSize == null) {
        break missingId;
      }

      id = R.id.info_track_button;
      ImageView infoTrackButton = ViewBindings.findChildViewById(rootView, id);
      if (infoTrackButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_progress;
      ProgressBar toolbarProgress = ViewBindings.findChildViewById(rootView, id);
      if (toolbarProgress == null) {
        break missingId;
      }

      // Last lookup; if it succeeds, every argument of the constructor below is non-null.
      id = R.id.zone_help_button;
      ImageButton zoneHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (zoneHelpButton == null) {
        break missingId;
      }

      return new AppBarBinding((AppBarLayout) rootView, appbar, deviceName, geozoneInfoContainer,
          geozoneName, geozoneRow, geozoneSize, infoTrackButton, toolbar, toolbarProgress,
          zoneHelpButton);
    }
    // For example, if toolbar_progress is absent, the block is left right after the toolbar lookup
    // succeeds, id is R.id.toolbar_progress, and the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
