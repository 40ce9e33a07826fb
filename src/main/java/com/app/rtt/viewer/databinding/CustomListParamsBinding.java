/*
 * Gives typed references to the views of the custom_list_params resource: a LinearLayout root
 * holding a ListView and a TextView. inflate passes the inflated root to bind, which requires both
 * children. If either is missing, bind fails with an exception naming the first one absent,
 * checking the list before the text view.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class CustomListParamsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView customlistparams;

  @NonNull
  public final TextView empty;

  private CustomListParamsBinding(@NonNull LinearLayout rootView,
      @NonNull ListView customlistparams, @NonNull TextView empty) {
    this.rootView = rootView;
    this.customlistparams = customlistparams;
    this.empty = empty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomListParamsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomListParamsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.custom_list_params, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomListParamsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.customlistparams;
      ListView customlistparams = ViewBindings.findChildViewById(rootView, id);
      if (customlistparams == null) {
        break missingId;
      }

      // The text view uses the platform id android.R.id.empty rather than an app id.
      // getResourceName resolves platform ids as well, so the failure message still names it.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups succeed, so a missing child is reported
      // before a wrong root type.
      return new CustomListParamsBinding((LinearLayout) rootView, customlistparams, empty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
