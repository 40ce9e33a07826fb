/*
 * Gives typed, non-null references to every view of the zone bottom-sheet menu layout, so callers
 * do not have to look each one up by id. A caller can call one of the two inflate overloads, which
 * both end in bind, or it can pass an already inflated root straight to bind. bind looks up each
 * required child under the root in a fixed order. The first one that is absent aborts the whole
 * bind with a NullPointerException that names that id's resource. Only when every lookup succeeds
 * is the private constructor called, and the resulting object then holds the root CardView plus
 * one final field per view.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

/**
 * Instances are created only through bind, so every field refers to a view that was present under
 * the root when bind ran. All fields are final and are never reassigned after construction.
 */
public final class ZoneBottomDialogMenuLayoutBinding implements ViewBinding {
  /**
   * The inflated layout root, which getRoot returns. bind passes the same CardView object that it
   * also stores in zoneMenuBottomSheet.
   */
  @NonNull
  private final CardView rootView;

  /**
   * Each public field below is bound from the id whose snake_case form matches its name, for
   * example bmdIcon1 from R.id.bmd_icon1 and bmdMoreButton2 from R.id.bmd_more_button2.
   */
  @NonNull
  public final ImageView bmdIcon1;

  @NonNull
  public final ImageView bmdItr;

  @NonNull
  public final ImageView bmdMoreButton;

  /**
   * The more-button, zone-alert, zone-enable and zone-name fields come in sets of four. Each set
   * has one unsuffixed field and fields with suffixes 2, 3 and 4, each bound from an id that ends
   * the same way.
   */
  @NonNull
  public final ImageView bmdMoreButton2;

  @NonNull
  public final ImageView bmdMoreButton3;

  @NonNull
  public final ImageView bmdMoreButton4;

  /**
   * Typed as ProgressBar because bind assigns the lookup result to that type. A view of another
   * class under this id would fail with a ClassCastException, not the missing-view error.
   */
  @NonNull
  public final ProgressBar bmdProgress;

  @NonNull
  public final TextView bmdSelectedTrackerName;

  @NonNull
  public final TextView bmdTitleBottom;

  @NonNull
  public final TextView bmdTrackerBottomCount;

  @NonNull
  public final RelativeLayout bmdTrackerBottomLayout;

  /**
   * Zones 1 to 4 each have an ImageView label and a RelativeLayout layout, bound from
   * bmd_zoneN_label and bmd_zoneN_layout.
   */
  @NonNull
  public final ImageView bmdZone1Label;

  @NonNull
  public final RelativeLayout bmdZone1Layout;

  @NonNull
  public final ImageView bmdZone2Label;

  @NonNull
  public final RelativeLayout bmdZone2Layout;

  @NonNull
  public final ImageView bmdZone3Label;

  @NonNull
  public final RelativeLayout bmdZone3Layout;

  @NonNull
  public final ImageView bmdZone4Label;

  @NonNull
  public final RelativeLayout bmdZone4Layout;

  /**
   * The unsuffixed field is bound from R.id.bmd_zone_alert_text, and the 2, 3 and 4 variants from
   * ids ending in those digits.
   */
  @NonNull
  public final TextView bmdZoneAlertText;

  @NonNull
  public final TextView bmdZoneAlertText2;

  @NonNull
  public final TextView bmdZoneAlertText3;

  @NonNull
  public final TextView bmdZoneAlertText4;

  @NonNull
  public final TextView bmdZoneAlertTitle;

  @NonNull
  public final TextView bmdZoneAlertTitle2;

  @NonNull
  public final TextView bmdZoneAlertTitle3;

  @NonNull
  public final TextView bmdZoneAlertTitle4;

  @NonNull
  public final TextView bmdZoneEnableText;

  @NonNull
  public final TextView bmdZoneEnableText2;

  @NonNull
  public final TextView bmdZoneEnableText3;

  @NonNull
  public final TextView bmdZoneEnableText4;

  @NonNull
  public final TextView bmdZoneEnableTitle;

  @NonNull
  public final TextView bmdZoneEnableTitle2;

  @NonNull
  public final TextView bmdZoneEnableTitle3;

  @NonNull
  public final TextView bmdZoneEnableTitle4;

  @NonNull
  public final TextView bmdZoneNameText;

  @NonNull
  public final TextView bmdZoneNameText2;

  @NonNull
  public final TextView bmdZoneNameText3;

  @NonNull
  public final TextView bmdZoneNameText4;

  @NonNull
  public final LinearLayout bmdZonesLayout;

  /**
   * Held as a plain View because bind requests it as View, so any view class with the id
   * R.id.devider is accepted. The same holds for devider1.
   */
  @NonNull
  public final View devider;

  @NonNull
  public final View devider1;

  @NonNull
  public final TextView groupTitleText;

  @NonNull
  public final RelativeLayout hLayout;

  /**
   * A Material bottom-sheet drag handle, bound from R.id.header. Its class must match, or bind
   * fails on the assignment.
   */
  @NonNull
  public final BottomSheetDragHandleView header;

  @NonNull
  public final ImageView iconTitle;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final ImageView sorry;

  @NonNull
  public final RelativeLayout sorryLayout;

  @NonNull
  public final TextView sorryText;

  /**
   * The same object as rootView. bind sets it by casting the root rather than by an id lookup, so
   * this field can never cause the missing-view error.
   */
  @NonNull
  public final CardView zoneMenuBottomSheet;

  /**
   * Found by id under the root. In bind it is the last required lookup and runs after the root
   * cast.
   */
  @NonNull
  public final RelativeLayout zoneMenuBottomSheetContent;

  /**
   * Only bind calls this, and only after every lookup has succeeded. It stores the arguments as
   * given without checking them, so the non-null guarantee on the fields rests entirely on bind.
   */
  private ZoneBottomDialogMenuLayoutBinding(@NonNull CardView rootView, @NonNull ImageView bmdIcon1,
      @NonNull ImageView bmdItr, @NonNull ImageView bmdMoreButton, @NonNull ImageView bmdMoreButton2,
      @NonNull ImageView bmdMoreButton3, @NonNull ImageView bmdMoreButton4,
      @NonNull ProgressBar bmdProgress, @NonNull TextView bmdSelectedTrackerName,
      @NonNull TextView bmdTitleBottom, @NonNull TextView bmdTrackerBottomCount,
      @NonNull RelativeLayout bmdTrackerBottomLayout, @NonNull ImageView bmdZone1Label,
      @NonNull RelativeLayout bmdZone1Layout, @NonNull ImageView bmdZone2Label,
      @NonNull RelativeLayout bmdZone2Layout, @NonNull ImageView bmdZone3Label,
      @NonNull RelativeLayout bmdZone3Layout, @NonNull ImageView bmdZone4Label,
      @NonNull RelativeLayout bmdZone4Layout, @NonNull TextView bmdZoneAlertText,
      @NonNull TextView bmdZoneAlertText2, @NonNull TextView bmdZoneAlertText3,
      @NonNull TextView bmdZoneAlertText4, @NonNull TextView bmdZoneAlertTitle,
      @NonNull TextView bmdZoneAlertTitle2, @NonNull TextView bmdZoneAlertTitle3,
      @NonNull TextView bmdZoneAlertTitle4, @NonNull TextView bmdZoneEnableText,
      @NonNull TextView bmdZoneEnableText2, @NonNull TextView bmdZoneEnableText3,
      @NonNull TextView bmdZoneEnableText4, @NonNull TextView bmdZoneEnableTitle,
      @NonNull TextView bmdZoneEnableTitle2, @NonNull TextView bmdZoneEnableTitle3,
      @NonNull TextView bmdZoneEnableTitle4, @NonNull TextView bmdZoneNameText,
      @NonNull TextView bmdZoneNameText2, @NonNull TextView bmdZoneNameText3,
      @NonNull TextView bmdZoneNameText4, @NonNull LinearLayout bmdZonesLayout,
      @NonNull View devider, @NonNull View devider1, @NonNull TextView groupTitleText,
      @NonNull RelativeLayout hLayout, @NonNull BottomSheetDragHandleView header,
      @NonNull ImageView iconTitle, @NonNull NestedScrollView scroll, @NonNull ImageView sorry,
      @NonNull RelativeLayout sorryLayout, @NonNull TextView sorryText,
      @NonNull CardView zoneMenuBottomSheet, @NonNull RelativeLayout zoneMenuBottomSheetContent) {
    // From bind, rootView and zoneMenuBottomSheet receive the same CardView instance.
    this.rootView = rootView;
    this.bmdIcon1 = bmdIcon1;
    this.bmdItr = bmdItr;
    this.bmdMoreButton = bmdMoreButton;
    this.bmdMoreButton2 = bmdMoreButton2;
    this.bmdMoreButton3 = bmdMoreButton3;
    this.bmdMoreButton4 = bmdMoreButton4;
    this.bmdProgress = bmdProgress;
    this.bmdSelectedTrackerName = bmdSelectedTrackerName;
    this.bmdTitleBottom = bmdTitleBottom;
    this.bmdTrackerBottomCount = bmdTrackerBottomCount;
    this.bmdTrackerBottomLayout = bmdTrackerBottomLayout;
    this.bmdZone1Label = bmdZone1Label;
    this.bmdZone1Layout = bmdZone1Layout;
    this.bmdZone2Label = bmdZone2Label;
    this.bmdZone2Layout = bmdZone2Layout;
    this.bmdZone3Label = bmdZone3Label;
    this.bmdZone3Layout = bmdZone3Layout;
    this.bmdZone4Label = bmdZone4Label;
    this.bmdZone4Layout = bmdZone4Layout;
    this.bmdZoneAlertText = bmdZoneAlertText;
    this.bmdZoneAlertText2 = bmdZoneAlertText2;
    this.bmdZoneAlertText3 = bmdZoneAlertText3;
    this.bmdZoneAlertText4 = bmdZoneAlertText4;
    this.bmdZoneAlertTitle = bmdZoneAlertTitle;
    this.bmdZoneAlertTitle2 = bmdZoneAlertTitle2;
    this.bmdZoneAlertTitle3 = bmdZoneAlertTitle3;
    this.bmdZoneAlertTitle4 = bmdZoneAlertTitle4;
    this.bmdZoneEnableText = bmdZoneEnableText;
    this.bmdZoneEnableText2 = bmdZoneEnableText2;
    this.bmdZoneEnableText3 = bmdZoneEnableText3;
    this.bmdZoneEnableText4 = bmdZoneEnableText4;
    this.bmdZoneEnableTitle = bmdZoneEnableTitle;
    this.bmdZoneEnableTitle2 = bmdZoneEnableTitle2;
    this.bmdZoneEnableTitle3 = bmdZoneEnableTitle3;
    this.bmdZoneEnableTitle4 = bmdZoneEnableTitle4;
    this.bmdZoneNameText = bmdZoneNameText;
    this.bmdZoneNameText2 = bmdZoneNameText2;
    this.bmdZoneNameText3 = bmdZoneNameText3;
    this.bmdZoneNameText4 = bmdZoneNameText4;
    this.bmdZonesLayout = bmdZonesLayout;
    this.devider = devider;
    this.devider1 = devider1;
    this.groupTitleText = groupTitleText;
    this.hLayout = hLayout;
    this.header = header;
    this.iconTitle = iconTitle;
    this.scroll = scroll;
    this.sorry = sorry;
    this.sorryLayout = sorryLayout;
    this.sorryText = sorryText;
    this.zoneMenuBottomSheet = zoneMenuBottomSheet;
    this.zoneMenuBottomSheetContent = zoneMenuBottomSheetContent;
  }

  /**
   * Narrows the View return type of ViewBinding to CardView, so callers can use card methods on
   * the root without casting.
   */
  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. Any layout_* attributes on the root in the XML
   * therefore have no container to resolve against.
   */
  @NonNull
  public static ZoneBottomDialogMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the root is added afterwards only when
   * attachToParent is true. Callers must supply a non-null parent whenever attachToParent is true.
   */
  @NonNull
  public static ZoneBottomDialogMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here, even with attach set to false, lets the inflater build layout params
    // for the root that match the parent's type.
    View root = inflater.inflate(R.layout.zone_bottom_dialog_menu_layout, parent, false);
    // The view is added before bind runs, so when attachToParent is true the root is already in
    // parent even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // Can throw if the inflated layout lacks any required id, in which case no binding is
    // returned.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree contains the required ids, but the root itself must be a
   * CardView. Example: if bmd_icon1 and bmd_itr are found but bmd_more_button is absent, then id
   * holds R.id.bmd_more_button when the block breaks, and the exception message names that
   * resource.
   */
  @NonNull
  public static ZoneBottomDialogMenuLayoutBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first view that is missing.
    int id;
    // The labeled block's only normal exit is the return at its end. Reaching the code after the
    // block therefore always means that some lookup returned null.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one in
      // this order is reported.
      id = R.id.bmd_icon1;
      // findChildViewById is generic, so the target type comes from the assignment. A view of the
      // wrong class under this id throws ClassCastException here instead of producing null.
      ImageView bmdIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (bmdIcon1 == null) {
        break missingId;
      }

      id = R.id.bmd_itr;
      ImageView bmdItr = ViewBindings.findChildViewById(rootView, id);
      if (bmdItr == null) {
        break missingId;
      }

      id = R.id.bmd_more_button;
      ImageView bmdMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (bmdMoreButton == null) {
        break missingId;
      }

      id = R.id.bmd_more_button2;
      ImageView bmdMoreButton2 = ViewBindings.findChildViewById(rootView, id);
      if (bmdMoreButton2 == null) {
        break missingId;
      }

      id = R.id.bmd_more_button3;
      ImageView bmdMoreButton3 = ViewBindings.findChildViewById(rootView, id);
      if (bmdMoreButton3 == null) {
        break missingId;
      }

      id = R.id.bmd_more_button4;
      ImageView bmdMoreButton4 = ViewBindings.findChildViewById(rootView, id);
      if (bmdMoreButton4 == null) {
        break missingId;
      }

      // A null here stops the remaining lookups, so none of the later ids are checked.
      id = R.id.bmd_progress;
      ProgressBar bmdProgress = ViewBindings.findChildViewById(rootView, id);
      if (bmdProgress == null) {
        break missingId;
      }

      id = R.id.bmd_selected_tracker_name;
      TextView bmdSelectedTrackerName = ViewBindings.findChildViewById(rootView, id);
      if (bmdSelectedTrackerName == null) {
        break missingId;
      }

      id = R.id.bmd_title_bottom;
      TextView bmdTitleBottom = ViewBindings.findChildViewById(rootView, id);
      if (bmdTitleBottom == null) {
        break missingId;
      }

      id = R.id.bmd_tracker_bottom_count;
      TextView bmdTrackerBottomCount = ViewBindings.findChildViewById(rootView, id);
      if (bmdTrackerBottomCount == null) {
        break missingId;
      }

      id = R.id.bmd_tracker_bottom_layout;
      RelativeLayout bmdTrackerBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bmdTrackerBottomLayout == null) {
        break missingId;
      }

      // Zone lookups alternate label then layout, so a missing bmd_zone1_layout is reported only
      // when bmd_zone1_label was found.
      id = R.id.bmd_zone1_label;
      ImageView bmdZone1Label = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone1Label == null) {
        break missingId;
      }

      id = R.id.bmd_zone1_layout;
      RelativeLayout bmdZone1Layout = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone1Layout == null) {
        break missingId;
      }

      id = R.id.bmd_zone2_label;
      ImageView bmdZone2Label = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone2Label == null) {
        break missingId;
      }

      id = R.id.bmd_zone2_layout;
      RelativeLayout bmdZone2Layout = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone2Layout == null) {
        break missingId;
      }

      id = R.id.bmd_zone3_label;
      ImageView bmdZone3Label = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone3Label == null) {
        break missingId;
      }

      id = R.id.bmd_zone3_layout;
      RelativeLayout bmdZone3Layout = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone3Layout == null) {
        break missingId;
      }

      id = R.id.bmd_zone4_label;
      ImageView bmdZone4Label = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone4Label == null) {
        break missingId;
      }

      id = R.id.bmd_zone4_layout;
      RelativeLayout bmdZone4Layout = ViewBindings.findChildViewById(rootView, id);
      if (bmdZone4Layout == null) {
        break missingId;
      }

      // The four alert texts are checked before the four alert titles. Enable texts, enable titles
      // and names follow in the same pattern.
      id = R.id.bmd_zone_alert_text;
      TextView bmdZoneAlertText = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertText == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_text2;
      TextView bmdZoneAlertText2 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertText2 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_text3;
      TextView bmdZoneAlertText3 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertText3 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_text4;
      TextView bmdZoneAlertText4 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertText4 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_title;
      TextView bmdZoneAlertTitle = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertTitle == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_title2;
      TextView bmdZoneAlertTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertTitle2 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_title3;
      TextView bmdZoneAlertTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertTitle3 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_alert_title4;
      TextView bmdZoneAlertTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneAlertTitle4 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_text;
      TextView bmdZoneEnableText = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableText == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_text2;
      TextView bmdZoneEnableText2 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableText2 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_text3;
      TextView bmdZoneEnableText3 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableText3 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_text4;
      TextView bmdZoneEnableText4 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableText4 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_title;
      TextView bmdZoneEnableTitle = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableTitle == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_title2;
      TextView bmdZoneEnableTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableTitle2 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_title3;
      TextView bmdZoneEnableTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableTitle3 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_enable_title4;
      TextView bmdZoneEnableTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneEnableTitle4 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_name_text;
      TextView bmdZoneNameText = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneNameText == null) {
        break missingId;
      }

      id = R.id.bmd_zone_name_text2;
      TextView bmdZoneNameText2 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneNameText2 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_name_text3;
      TextView bmdZoneNameText3 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneNameText3 == null) {
        break missingId;
      }

      id = R.id.bmd_zone_name_text4;
      TextView bmdZoneNameText4 = ViewBindings.findChildViewById(rootView, id);
      if (bmdZoneNameText4 == null) {
        break missingId;
      }

      id = R.id.bmd_zones_layout;
      LinearLayout bmdZonesLayout = ViewBindings.findChildViewById(rootView, id);
      if (bmdZonesLayout == null) {
        break missingId;
      }

      // Requested as plain View, so this check fails only on absence and never on the view's
      // class.
      id = R.id.devider;
      View devider = ViewBindings.findChildViewById(rootView, id);
      if (devider == null) {
        break missingId;
      }

      id = R.id.devider1;
      View devider1 = ViewBindings.findChildViewById(rootView, id);
      if (devider1 == null) {
        break missingId;
      }

      id = R.id.group_title_text;
      TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
      if (groupTitleText == null) {
        break missingId;
      }

      id = R.id.h_layout;
      RelativeLayout hLayout = ViewBindings.findChildViewById(rootView, id);
      if (hLayout == null) {
        break missingId;
      }

      // The drag handle must be a BottomSheetDragHandleView; any other class throws on assignment
      // rather than being reported as missing.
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

      // Bound as NestedScrollView; the check only guards against absence.
      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sorry;
      ImageView sorry = ViewBindings.findChildViewById(rootView, id);
      if (sorry == null) {
        break missingId;
      }

      id = R.id.sorry_layout;
      RelativeLayout sorryLayout = ViewBindings.findChildViewById(rootView, id);
      if (sorryLayout == null) {
        break missingId;
      }

      // After this check every id lookup has run except zone_menu_bottom_sheet_content.
      id = R.id.sorry_text;
      TextView sorryText = ViewBindings.findChildViewById(rootView, id);
      if (sorryText == null) {
        break missingId;
      }

      // The root is cast, not searched for. Because this cast comes after nearly all lookups, a
      // root that is not a CardView but is also missing children reports the missing id first, and
      // only otherwise throws ClassCastException.
      CardView zoneMenuBottomSheet = (CardView) rootView;

      // id is reassigned before this lookup, so a failure here reports
      // zone_menu_bottom_sheet_content rather than the last id that was checked.
      id = R.id.zone_menu_bottom_sheet_content;
      RelativeLayout zoneMenuBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
      if (zoneMenuBottomSheetContent == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Many neighbours share a type,
      // such as the TextViews, so a swap would still compile and silently bind the wrong view.
      return new ZoneBottomDialogMenuLayoutBinding((CardView) rootView, bmdIcon1, bmdItr,
          bmdMoreButton, bmdMoreButton2, bmdMoreButton3, bmdMoreButton4, bmdProgress,
          bmdSelectedTrackerName, bmdTitleBottom, bmdTrackerBottomCount, bmdTrackerBottomLayout,
          bmdZone1Label, bmdZone1Layout, bmdZone2Label, bmdZone2Layout, bmdZone3Label,
          bmdZone3Layout, bmdZone4Label, bmdZone4Layout, bmdZoneAlertText, bmdZoneAlertText2,
          bmdZoneAlertText3, bmdZoneAlertText4, bmdZoneAlertTitle, bmdZoneAlertTitle2,
          bmdZoneAlertTitle3, bmdZoneAlertTitle4, bmdZoneEnableText, bmdZoneEnableText2,
          bmdZoneEnableText3, bmdZoneEnableText4, bmdZoneEnableTitle, bmdZoneEnableTitle2,
          bmdZoneEnableTitle3, bmdZoneEnableTitle4, bmdZoneNameText, bmdZoneNameText2,
          bmdZoneNameText3, bmdZoneNameText4, bmdZonesLayout, devider, devider1, groupTitleText,
          hLayout, header, iconTitle, scroll, sorry, sorryLayout, sorryText, zoneMenuBottomSheet,
          zoneMenuBottomSheetContent);
    }
    // Converts the numeric id held at the break into its full resource name, in the
    // package:type/entry form, so the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a partially bound object, since every field is
    // either set or no binding exists at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
