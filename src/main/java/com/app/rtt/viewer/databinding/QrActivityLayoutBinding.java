/*
 * Gives typed access to the QR screen layout: a RelativeLayout root holding a close button and an
 * image view. The inflate overloads build the tree from R.layout.qr_activity_layout. bind checks
 * both child ids, then returns the binding or throws with the first missing id's name.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class QrActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final RelativeLayout qrActivityLayoutRoot;

  @NonNull
  public final ImageView qrImage;

  private QrActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Button closeButton,
      @NonNull RelativeLayout qrActivityLayoutRoot, @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.qrActivityLayoutRoot = qrActivityLayoutRoot;
    this.qrImage = qrImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the new root, not the parent, is returned; when attachToParent is true
    // the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.qr_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrActivityLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The root is taken by cast since findChildViewById does not match the root view itself;
      // qrActivityLayoutRoot and rootView therefore hold the same object.
      RelativeLayout qrActivityLayoutRoot = (RelativeLayout) rootView;

      id = R.id.qr_image;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      return new QrActivityLayoutBinding((RelativeLayout) rootView, closeButton,
          qrActivityLayoutRoot, qrImage);
    }
    // If close_button is missing, id still holds R.id.close_button here and the message names that
    // resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
