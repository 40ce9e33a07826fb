/*
 * Gives typed references to the views of the create_zone_bottom_layout resource: a
 * MaterialCardView root, an inner ConstraintLayout, save and cancel buttons and an image view. The
 * inflate overloads pass the inflated root to bind, which casts the root and then looks up the
 * four children by id before building the instance.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;

public final class CreateZoneBottomLayoutBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as rootView. bind obtains it by casting the root, not through a lookup.
   */
  @NonNull
  public final MaterialCardView bottomCreatePanel;

  @NonNull
  public final Button cancel;

  @NonNull
  public final ConstraintLayout panelContainer;

  @NonNull
  public final Button save;

  @NonNull
  public final ImageView settingsZoneButton;

  private CreateZoneBottomLayoutBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView bottomCreatePanel, @NonNull Button cancel,
      @NonNull ConstraintLayout panelContainer, @NonNull Button save,
      @NonNull ImageView settingsZoneButton) {
    this.rootView = rootView;
    this.bottomCreatePanel = bottomCreatePanel;
    this.cancel = cancel;
    this.panelContainer = panelContainer;
    this.save = save;
    this.settingsZoneButton = settingsZoneButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateZoneBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateZoneBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is this layout's root. When attachToParent is
    // true, parent must be non-null for the following addView.
    View root = inflater.inflate(R.layout.create_zone_bottom_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateZoneBottomLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a MaterialCardView fails with a
      // ClassCastException even when all child ids exist.
      MaterialCardView bottomCreatePanel = (MaterialCardView) rootView;

      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.panel_container;
      ConstraintLayout panelContainer = ViewBindings.findChildViewById(rootView, id);
      if (panelContainer == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.settings_zone_button;
      ImageView settingsZoneButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsZoneButton == null) {
        break missingId;
      }

      return new CreateZoneBottomLayoutBinding((MaterialCardView) rootView, bottomCreatePanel,
          cancel, panelContainer, save, settingsZoneButton);
    }
    // Reached only after a break. id still holds the id of the first absent view, checked in the
    // order cancel, panel_container, save, settings_zone_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
