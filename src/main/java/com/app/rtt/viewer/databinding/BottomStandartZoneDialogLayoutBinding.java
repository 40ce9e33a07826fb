/*
 * Binds the views of the bottom_standart_zone_dialog_layout resource to typed final fields for
 * callers that build or edit a zone from this sheet. Either inflate overload ends in bind, which
 * resolves each required view by id in a fixed order, throws on the first one absent, and only
 * then calls the private constructor. The root must be a CardView; getRoot returns it and
 * quickZoneBottomSheet holds the same object. The size radio buttons, the group and the remaining
 * widgets are all separate lookups on the same root, so each must carry its own id somewhere in
 * that tree.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

public final class BottomStandartZoneDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Typed as plain View, so a widget of any class with this id satisfies bind.
   */
  @NonNull
  public final View devider;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView iconTitle;

  /**
   * Same object as rootView; bind assigns the root here without a child lookup.
   */
  @NonNull
  public final CardView quickZoneBottomSheet;

  @NonNull
  public final ConstraintLayout quickZoneBottomSheetContent;

  @NonNull
  public final TextInputLayout tEventLayout;

  @NonNull
  public final MaterialAutoCompleteTextView zoneAlertSpinner;

  @NonNull
  public final Button zoneBottomCreateButton;

  @NonNull
  public final Button zoneBottomDeleteButton;

  /**
   * Held as a TextView, so the layout may place a TextView or any subclass, such as a Button,
   * under this id.
   */
  @NonNull
  public final TextView zoneSizeCustomButton;

  /**
   * Found directly from the root, not through zoneSizeRadioGroup; bind never checks that the three
   * size buttons sit inside that group.
   */
  @NonNull
  public final RadioButton zoneSizeLarge;

  @NonNull
  public final RadioButton zoneSizeMedium;

  @NonNull
  public final RadioGroup zoneSizeRadioGroup;

  @NonNull
  public final RadioButton zoneSizeSmall;

  @NonNull
  public final TextView zoneSizeTitle;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private BottomStandartZoneDialogLayoutBinding(@NonNull CardView rootView, @NonNull View devider,
      @NonNull TextView groupTitleText, @NonNull BottomSheetDragHandleView header,
      @NonNull ImageView iconTitle, @NonNull CardView quickZoneBottomSheet,
      @NonNull ConstraintLayout quickZoneBottomSheetContent, @NonNull TextInputLayout tEventLayout,
      @NonNull MaterialAutoCompleteTextView zoneAlertSpinner,
      @NonNull Button zoneBottomCreateButton, @NonNull Button zoneBottomDeleteButton,
      @NonNull TextView zoneSizeCustomButton, @NonNull RadioButton zoneSizeLarge,
      @NonNull RadioButton zoneSizeMedium, @NonNull RadioGroup zoneSizeRadioGroup,
      @NonNull RadioButton zoneSizeSmall, @NonNull TextView zoneSizeTitle) {
    this.rootView = rootView;
    this.devider = devider;
    this.groupTitleText = groupTitleText;
    this.header = header;
    this.iconTitle = iconTitle;
    this.quickZoneBottomSheet = quickZoneBottomSheet;
    this.quickZoneBottomSheetContent = quickZoneBottomSheetContent;
    this.tEventLayout = tEventLayout;
    this.zoneAlertSpinner = zoneAlertSpinner;
    this.zoneBottomCreateButton = zoneBottomCreateButton;
    this.zoneBottomDeleteButton = zoneBottomDeleteButton;
    this.zoneSizeCustomButton = zoneSizeCustomButton;
    this.zoneSizeLarge = zoneSizeLarge;
    this.zoneSizeMedium = zoneSizeMedium;
    this.zoneSizeRadioGroup = zoneSizeRadioGroup;
    this.zoneSizeSmall = zoneSizeSmall;
    this.zoneSizeTitle = zoneSizeTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomStandartZoneDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no container to resolve the root's layout_ attributes against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomStandartZoneDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching so the returned view is the card itself, which bind casts;
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.bottom_standart_zone_dialog_layout, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails here with NullPointerException.
      parent.addView(root);
    }
    // Runs after attaching, so if bind throws, the incomplete view remains in parent.
    return bind(root);
  }

  @NonNull
  public static BottomStandartZoneDialogLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named below.
    int id;
    // Success returns from inside the block; reaching the lines after it means a break left id set
    // to the absent view.
    missingId: {
      id = R.id.devider;
      View devider = ViewBindings.findChildViewById(rootView, id);
      if (devider == null) {
        break missingId;
      }

      id = R.id.group_title_text;
      // A view with this id that is not a TextView fails with ClassCastException at this
      // assignment, not with the missing-view error, because the generic lookup is cast here.
      TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleText == null) {
        break missingId;
      }

      id = R.id.header;
      BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.icon_title;
      ImageView iconTitle = ViewBindings.findChildViewById(rootView, id);
      if (iconTitle == null) {
        break missingId;
      }

      // A root that is not a CardView fails here with ClassCastException before the remaining ids
      // are checked.
      CardView quickZoneBottomSheet = (CardView) rootView;

      id = R.id.quick_zone_bottom_sheet_content;
      ConstraintLayout quickZoneBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (quickZoneBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.t_event_layout;
      TextInputLayout tEventLayout = ViewBindings.findChildViewById(rootView, id);
      if (tEventLayout == null) {
        break missingId;
      }

      id = R.id.zone_alert_spinner;
      MaterialAutoCompleteTextView zoneAlertSpinner = ViewBindings.findChildViewById(rootView, id);
      if (zoneAlertSpinner == null) {
        break missingId;
      }

      id = R.id.zone_bottom_create_button;
      Button zoneBottomCreateButton = ViewBindings.findChildViewById(rootView, id);
      if (zoneBottomCreateButton == null) {
        break missingId;
      }

      id = R.id.zone_bottom_delete_button;
      Button zoneBottomDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (zoneBottomDeleteButton == null) {
        break missingId;
      }

      id = R.id.zone_size_custom_button;
      TextView zoneSizeCustomButton = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeCustomButton == null) {
        break missingId;
      }

      id = R.id.zone_size_large;
      RadioButton zoneSizeLarge = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeLarge == null) {
        break missingId;
      }

      id = R.id.zone_size_medium;
      RadioButton zoneSizeMedium = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeMedium == null) {
        break missingId;
      }

      id = R.id.zone_size_radio_group;
      // Checked after the large and medium buttons, so when both a button and the group are absent
      // the button's id is the one reported.
      RadioGroup zoneSizeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeRadioGroup == null) {
        break missingId;
      }

      id = R.id.zone_size_small;
      RadioButton zoneSizeSmall = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeSmall == null) {
        break missingId;
      }

      id = R.id.zone_size_title;
      TextView zoneSizeTitle = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeTitle == null) {
        break missingId;
      }

      // The root is cast again for the private field; this cannot fail once the earlier cast for
      // quickZoneBottomSheet has passed.
      return new BottomStandartZoneDialogLayoutBinding((CardView) rootView, devider,
          groupTitleText, header, iconTitle, quickZoneBottomSheet, quickZoneBottomSheetContent,
          tEventLayout, zoneAlertSpinner, zoneBottomCreateButton, zoneBottomDeleteButton,
          zoneSizeCustomButton, zoneSizeLarge, zoneSizeMedium, zoneSizeRadioGroup, zoneSizeSmall,
          zoneSizeTitle);
    }
    // getResourceName turns the numeric id into its qualified package:type/entry name for the
    // message, so the failure names the exact layout id that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
