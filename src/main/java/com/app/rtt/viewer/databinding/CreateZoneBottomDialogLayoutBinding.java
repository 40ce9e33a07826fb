/*
 * Gives typed, final references to the views of the create_zone_bottom_dialog_layout resource: a
 * CardView root holding a drag handle, a scrolling content area, text inputs, an auto-complete
 * text view, a switch and two buttons. The inflate overloads build that tree and pass its root to
 * bind, which resolves each required child by id and calls the private constructor. A missing
 * child stops construction with an exception naming its id, so every public field of a built
 * instance is non-null.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class CreateZoneBottomDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final NestedScrollView contentScroll;

  /**
   * Same CardView as rootView, taken from a cast of the root in bind rather than from an id
   * lookup.
   */
  @NonNull
  public final CardView createZoneBottomSheet;

  @NonNull
  public final ConstraintLayout createZoneBottomSheetContent;

  @NonNull
  public final TextInputEditText createZoneText;

  /**
   * Declared as a plain View, so bind accepts any widget class at this id and only checks that the
   * view is present.
   */
  @NonNull
  public final View devider;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView iconTitle;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final MaterialAutoCompleteTextView zoneAlarmTypeSpinner;

  @NonNull
  public final Button zoneApplyButton;

  @NonNull
  public final TextInputLayout zoneBottomLayout;

  @NonNull
  public final Button zoneSizeBtn;

  @NonNull
  public final MaterialSwitch zoneStateCheckSwitch;

  /**
   * Called only by bind after every lookup has succeeded. Arguments are positional and must stay
   * in the order bind passes them.
   */
  private CreateZoneBottomDialogLayoutBinding(@NonNull CardView rootView,
      @NonNull NestedScrollView contentScroll, @NonNull CardView createZoneBottomSheet,
      @NonNull ConstraintLayout createZoneBottomSheetContent,
      @NonNull TextInputEditText createZoneText, @NonNull View devider,
      @NonNull TextView groupTitleText, @NonNull BottomSheetDragHandleView header,
      @NonNull ImageView iconTitle, @NonNull TextInputLayout textInputLayout,
      @NonNull MaterialAutoCompleteTextView zoneAlarmTypeSpinner, @NonNull Button zoneApplyButton,
      @NonNull TextInputLayout zoneBottomLayout, @NonNull Button zoneSizeBtn,
      @NonNull MaterialSwitch zoneStateCheckSwitch) {
    this.rootView = rootView;
    this.contentScroll = contentScroll;
    this.createZoneBottomSheet = createZoneBottomSheet;
    this.createZoneBottomSheetContent = createZoneBottomSheetContent;
    this.createZoneText = createZoneText;
    this.devider = devider;
    this.groupTitleText = groupTitleText;
    this.header = header;
    this.iconTitle = iconTitle;
    this.textInputLayout = textInputLayout;
    this.zoneAlarmTypeSpinner = zoneAlarmTypeSpinner;
    this.zoneApplyButton = zoneApplyButton;
    this.zoneBottomLayout = zoneBottomLayout;
    this.zoneSizeBtn = zoneSizeBtn;
    this.zoneStateCheckSwitch = zoneStateCheckSwitch;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CreateZoneBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CreateZoneBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false yields layout params suited to the parent
    // while still returning this layout's own root, which bind requires. Attaching happens in the
    // next step and needs a non-null parent.
    View root = inflater.inflate(R.layout.create_zone_bottom_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreateZoneBottomDialogLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so that, after a break, it names the first view found missing.
    // content_scroll is checked before the root is cast, so when it is absent the missing-id
    // exception is thrown even if the root is not a CardView.
    missingId: {
      id = R.id.content_scroll;
      NestedScrollView contentScroll = ViewBindings.findChildViewById(rootView, id);
      if (contentScroll == null) {
        break missingId;
      }

      // The child search does not match the root itself, so the root is cast instead. A root that
      // is not a CardView fails here with a ClassCastException.
      CardView createZoneBottomSheet = (CardView) rootView;

      id = R.id.create_zone_bottom_sheet_content;
      ConstraintLayout createZoneBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (createZoneBottomSheetContent == null) {
        break missingId;
      }

      id = R.id.create_zone_text;
      TextInputEditText createZoneText = ViewBindings.findChildViewById(rootView, id);
      if (createZoneText == null) {
        break missingId;
      }

      id = R.id.devider;
      View devider = ViewBindings.findChildViewById(rootView, id);
      if (devider == null) {
        break missingId;
      }

      id = R.id.group_title_text;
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

      id = R.id.text_input_layout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.zone_alarm_type_spinner;
      // As with every lookup, a view that has this id but is not a MaterialAutoCompleteTextView
      // fails with a ClassCastException, not the missing-id message.
      MaterialAutoCompleteTextView zoneAlarmTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (zoneAlarmTypeSpinner == null) {
        break missingId;
      }

      id = R.id.zone_apply_button;
      Button zoneApplyButton = ViewBindings.findChildViewById(rootView, id);
      if (zoneApplyButton == null) {
        break missingId;
      }

      id = R.id.zone_bottom_layout;
      TextInputLayout zoneBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoneBottomLayout == null) {
        break missingId;
      }

      id = R.id.zone_size_btn;
      Button zoneSizeBtn = ViewBindings.findChildViewById(rootView, id);
      if (zoneSizeBtn == null) {
        break missingId;
      }

      id = R.id.zone_state_check_switch;
      MaterialSwitch zoneStateCheckSwitch = ViewBindings.findChildViewById(rootView, id);
      if (zoneStateCheckSwitch == null) {
        break missingId;
      }

      return new CreateZoneBottomDialogLayoutBinding((CardView) rootView, contentScroll,
          createZoneBottomSheet, createZoneBottomSheetContent, createZoneText, devider,
          groupTitleText, header, iconTitle, textInputLayout, zoneAlarmTypeSpinner, zoneApplyButton,
          zoneBottomLayout, zoneSizeBtn, zoneStateCheckSwitch);
    }
    // Runs only after a break. The id left by the failed lookup is turned into its resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
