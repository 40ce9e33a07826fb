/*
 * Binds the main_port layout to typed view references. inflate builds the view tree from
 * R.layout.main_port and hands its top view to bind. bind looks up every required child by id in a
 * fixed order and passes them all to the private constructor. The resulting object holds only
 * final references, so callers read its public fields instead of searching the tree themselves.
 * The app_bar child is wrapped in its own AppBarBinding rather than stored as a plain view. If any
 * required id is absent, bind throws a NullPointerException naming the first missing id, so a
 * partly filled binding is never returned.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.viewer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import eightbitlab.com.blurview.BlurView;

/**
 * Implements ViewBinding so code written against that interface can reach the layout's top view
 * through getRoot. Every instance comes from bind, because the only constructor is private.
 */
public final class MainPortBinding implements ViewBinding {
  /**
   * Top of the bound tree, kept private and exposed through getRoot. bind casts the same view it
   * received for both this field and the public root field, so the two always refer to one object.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Holds a nested binding rather than a View. bind finds the app_bar child and passes it straight
   * to AppBarBinding.bind, so that child's own views are reached through appBar's fields, not
   * through fields of this class.
   */
  @NonNull
  public final AppBarBinding appBar;

  /**
   * Barrier is a ConstraintLayout helper that is itself a View subclass, so it is found by id and
   * checked for null exactly like the visible children.
   */
  @NonNull
  public final Barrier barrierNext;

  @NonNull
  public final BlurView blurView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final LinearLayout btnChangeMap;

  @NonNull
  public final ImageButton btnDelFindMe;

  @NonNull
  public final ImageButton btnFindMe;

  @NonNull
  public final ImageButton btnGoToDevice;

  @NonNull
  public final ImageButton btnNext;

  @NonNull
  public final ImageButton btnPreviouse;

  @NonNull
  public final LinearLayout btnRotateMap;

  @NonNull
  public final FrameLayout chartLayout;

  @NonNull
  public final ConstraintLayout constraintRoot;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RelativeLayout en;

  @NonNull
  public final MaterialCheckBox enCheck;

  @NonNull
  public final TextView enText;

  @NonNull
  public final CardView errorCard;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final RelativeLayout es;

  @NonNull
  public final MaterialCheckBox esCheck;

  @NonNull
  public final TextView esText;

  @NonNull
  public final RelativeLayout et;

  @NonNull
  public final MaterialCheckBox etCheck;

  @NonNull
  public final TextView etText;

  @NonNull
  public final FrameLayout helpFragment;

  /**
   * One of four CoordinatorLayout references in this class. Three of them, this one and the next
   * two, each have their own id and lookup. Removing any one of them from the layout makes bind
   * throw, even though root needs no lookup.
   */
  @NonNull
  public final CoordinatorLayout hideBottomPanelsRoot;

  @NonNull
  public final CoordinatorLayout hidePanelsRoot;

  @NonNull
  public final CoordinatorLayout hideZonePanelsRoot;

  @NonNull
  public final ImageView iconEn;

  @NonNull
  public final ImageView iconEs;

  @NonNull
  public final ImageView iconEt;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final ImageView iconRu;

  @NonNull
  public final ImageView imageClose;

  @NonNull
  public final ImageView imageError;

  @NonNull
  public final RelativeLayout langLayout;

  @NonNull
  public final FloatingActionButton layerButton;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final CardView nodeviceCard;

  /**
   * Typed to the app's own CustomPaintingSurface class rather than a platform widget. The layout
   * element under this id must be that class or a subclass.
   */
  @NonNull
  public final CustomPaintingSurface paintingSurface;

  @NonNull
  public final ProgressBar progress;

  /**
   * Same object as the private rootView, taken by casting the view passed to bind rather than
   * found by an id lookup.
   */
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final ImageView rotateMapImg;

  @NonNull
  public final RelativeLayout ru;

  @NonNull
  public final MaterialCheckBox ruCheck;

  @NonNull
  public final TextView ruText;

  @NonNull
  public final CardView speedCard;

  @NonNull
  public final TextView textDistance;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final CoordinatorLayout topPanelRoot;

  @NonNull
  public final MaterialCardView trackCard;

  @NonNull
  public final ConstraintLayout trackCardRoot;

  @NonNull
  public final MaterialButton trackDetailButton;

  @NonNull
  public final MaterialButton trackInfoButton;

  @NonNull
  public final MaterialButton trackLoadedButton;

  @NonNull
  public final ConstraintLayout trackOptionsLayout;

  @NonNull
  public final Button trackerButton;

  @NonNull
  public final FrameLayout viewerMapview;

  @NonNull
  public final LinearLayout warningLayout;

  @NonNull
  public final TextView warningText;

  @NonNull
  public final ConstraintLayout zoomLayout;

  @NonNull
  public final ZoomControls zoomcontrols;

  private MainPortBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarBinding appBar,
      @NonNull Barrier barrierNext, @NonNull BlurView blurView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull LinearLayout btnChangeMap,
      @NonNull ImageButton btnDelFindMe, @NonNull ImageButton btnFindMe,
      @NonNull ImageButton btnGoToDevice, @NonNull ImageButton btnNext,
      @NonNull ImageButton btnPreviouse, @NonNull LinearLayout btnRotateMap,
      @NonNull FrameLayout chartLayout, @NonNull ConstraintLayout constraintRoot,
      @NonNull DrawerLayout drawerLayout, @NonNull RelativeLayout en,
      @NonNull MaterialCheckBox enCheck, @NonNull TextView enText, @NonNull CardView errorCard,
      @NonNull TextView errorMessage, @NonNull RelativeLayout es,
      @NonNull MaterialCheckBox esCheck, @NonNull TextView esText, @NonNull RelativeLayout et,
      @NonNull MaterialCheckBox etCheck, @NonNull TextView etText,
      @NonNull FrameLayout helpFragment, @NonNull CoordinatorLayout hideBottomPanelsRoot,
      @NonNull CoordinatorLayout hidePanelsRoot, @NonNull CoordinatorLayout hideZonePanelsRoot,
      @NonNull ImageView iconEn, @NonNull ImageView iconEs, @NonNull ImageView iconEt,
      @NonNull ImageView iconImage, @NonNull ImageView iconRu, @NonNull ImageView imageClose,
      @NonNull ImageView imageError, @NonNull RelativeLayout langLayout,
      @NonNull FloatingActionButton layerButton, @NonNull NavigationView navView,
      @NonNull CardView nodeviceCard, @NonNull CustomPaintingSurface paintingSurface,
      @NonNull ProgressBar progress, @NonNull CoordinatorLayout root,
      @NonNull ImageView rotateMapImg, @NonNull RelativeLayout ru, @NonNull MaterialCheckBox ruCheck,
      @NonNull TextView ruText, @NonNull CardView speedCard, @NonNull TextView textDistance,
      @NonNull TextView title, @NonNull TextView titleText, @NonNull CoordinatorLayout topPanelRoot,
      @NonNull MaterialCardView trackCard, @NonNull ConstraintLayout trackCardRoot,
      @NonNull MaterialButton trackDetailButton, @NonNull MaterialButton trackInfoButton,
      @NonNull MaterialButton trackLoadedButton, @NonNull ConstraintLayout trackOptionsLayout,
      @NonNull Button trackerButton, @NonNull FrameLayout viewerMapview,
      @NonNull LinearLayout warningLayout, @NonNull TextView warningText,
      @NonNull ConstraintLayout zoomLayout, @NonNull ZoomControls zoomcontrols) {
    // Plain assignments in declaration order with no null checks. A non-null value for every field
    // depends on bind having rejected each missing view before this constructor runs.
    this.rootView = rootView;
    this.appBar = appBar;
    this.barrierNext = barrierNext;
    this.blurView = blurView;
    this.bottomNavigation = bottomNavigation;
    this.btnChangeMap = btnChangeMap;
    this.btnDelFindMe = btnDelFindMe;
    this.btnFindMe = btnFindMe;
    this.btnGoToDevice = btnGoToDevice;
    this.btnNext = btnNext;
    this.btnPreviouse = btnPreviouse;
    this.btnRotateMap = btnRotateMap;
    this.chartLayout = chartLayout;
    this.constraintRoot = constraintRoot;
    this.drawerLayout = drawerLayout;
    this.en = en;
    this.enCheck = enCheck;
    this.enText = enText;
    this.errorCard = errorCard;
    this.errorMessage = errorMessage;
    this.es = es;
    this.esCheck = esCheck;
    this.esText = esText;
    this.et = et;
    this.etCheck = etCheck;
    this.etText = etText;
    this.helpFragment = helpFragment;
    this.hideBottomPanelsRoot = hideBottomPanelsRoot;
    this.hidePanelsRoot = hidePanelsRoot;
    this.hideZonePanelsRoot = hideZonePanelsRoot;
    this.iconEn = iconEn;
    this.iconEs = iconEs;
    this.iconEt = iconEt;
    this.iconImage = iconImage;
    this.iconRu = iconRu;
    this.imageClose = imageClose;
    this.imageError = imageError;
    this.langLayout = langLayout;
    this.layerButton = layerButton;
    this.navView = navView;
    this.nodeviceCard = nodeviceCard;
    this.paintingSurface = paintingSurface;
    this.progress = progress;
    // root gets the same reference that rootView got above, so getRoot() and the root field are
    // interchangeable.
    this.root = root;
    this.rotateMapImg = rotateMapImg;
    this.ru = ru;
    this.ruCheck = ruCheck;
    this.ruText = ruText;
    this.speedCard = speedCard;
    this.textDistance = textDistance;
    this.title = title;
    this.titleText = titleText;
    this.topPanelRoot = topPanelRoot;
    this.trackCard = trackCard;
    this.trackCardRoot = trackCardRoot;
    this.trackDetailButton = trackDetailButton;
    this.trackInfoButton = trackInfoButton;
    this.trackLoadedButton = trackLoadedButton;
    this.trackOptionsLayout = trackOptionsLayout;
    this.trackerButton = trackerButton;
    this.viewerMapview = viewerMapview;
    this.warningLayout = warningLayout;
    this.warningText = warningText;
    this.zoomLayout = zoomLayout;
    this.zoomcontrols = zoomcontrols;
  }

  /**
   * Satisfies ViewBinding by returning the private rootView. Its declared return type is narrowed
   * to CoordinatorLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * One-argument shortcut that delegates with parent null and attachToParent false. The inflated
   * top view therefore gets no layout params from a container and is not added to any view group.
   */
  @NonNull
  public static MainPortBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Lets a caller choose whether the inflated tree is added to a container. Either way, the method
   * returns the binding built by bind over the newly inflated view.
   */
  @NonNull
  public static MainPortBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, even when a parent is given. LayoutInflater still uses
    // parent to build the top view's layout params, but it returns the inflated view itself rather
    // than the parent. That matters because bind needs the new view as its root.
    View root = inflater.inflate(R.layout.main_port, parent, false);
    // Attaching is done by hand on this branch only. parent is dereferenced nowhere else, so a
    // null parent is accepted whenever attachToParent is false.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView. If a required view is missing, the exception is thrown
    // with the inflated tree already added to parent.
    return bind(root);
  }

  /**
   * Turns an existing view tree into a binding. rootView must be a CoordinatorLayout and must
   * contain every id looked up below, otherwise this method throws instead of returning.
   */
  @NonNull
  public static MainPortBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // The labeled block gives all failures one exit. Each null lookup breaks out to the code after
    // the block, while full success returns from inside it, so the statements after the block run
    // only when a view is missing.
    missingId: {
      // Lookups run in this fixed order, so when several views are missing only the first one in
      // this sequence is reported. For example, if both barrier_next and zoomcontrols are absent,
      // id still holds R.id.barrier_next when the block is left, and zoomcontrols is never
      // searched for.
      id = R.id.app_bar;
      // findChildViewById returns null when no view with this id is found under rootView. That
      // null result is the only condition that breaks out of the block.
      View appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      // app_bar is bound as a nested binding immediately, before any later lookup runs. Nothing in
      // this method catches what AppBarBinding.bind may throw, so such an exception propagates
      // from this line rather than through the missing-id path at the end.
      AppBarBinding binding_appBar = AppBarBinding.bind(appBar);

      id = R.id.barrier_next;
      // The generic result is cast to the declared local type at this assignment. A view of some
      // other class under this id therefore throws ClassCastException here instead of breaking out
      // of the block.
      Barrier barrierNext = ViewBindings.findChildViewById(rootView, id);
      if (barrierNext == null) {
        break missingId;
      }

      id = R.id.blurView;
      BlurView blurView = ViewBindings.findChildViewById(rootView, id);
      if (blurView == null) {
        break missingId;
      }

      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btn_change_map;
      LinearLayout btnChangeMap = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeMap == null) {
        break missingId;
      }

      id = R.id.btn_del_find_me;
      ImageButton btnDelFindMe = ViewBindings.findChildViewById(rootView, id);
      if (btnDelFindMe == null) {
        break missingId;
      }

      id = R.id.btn_find_me;
      ImageButton btnFindMe = ViewBindings.findChildViewById(rootView, id);
      if (btnFindMe == null) {
        break missingId;
      }

      id = R.id.btn_go_to_device;
      ImageButton btnGoToDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToDevice == null) {
        break missingId;
      }

      id = R.id.btn_next;
      ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_previouse;
      ImageButton btnPreviouse = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviouse == null) {
        break missingId;
      }

      id = R.id.btn_rotate_map;
      LinearLayout btnRotateMap = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateMap == null) {
        break missingId;
      }

      id = R.id.chart_layout;
      FrameLayout chartLayout = ViewBindings.findChildViewById(rootView, id);
      if (chartLayout == null) {
        break missingId;
      }

      id = R.id.constraint_root;
      ConstraintLayout constraintRoot = ViewBindings.findChildViewById(rootView, id);
      if (constraintRoot == null) {
        break missingId;
      }

      id = R.id.drawer_layout;
      DrawerLayout drawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (drawerLayout == null) {
        break missingId;
      }

      id = R.id.en;
      RelativeLayout en = ViewBindings.findChildViewById(rootView, id);
      if (en == null) {
        break missingId;
      }

      id = R.id.en_check;
      MaterialCheckBox enCheck = ViewBindings.findChildViewById(rootView, id);
      if (enCheck == null) {
        break missingId;
      }

      id = R.id.en_text;
      TextView enText = ViewBindings.findChildViewById(rootView, id);
      if (enText == null) {
        break missingId;
      }

      id = R.id.error_card;
      CardView errorCard = ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.es;
      RelativeLayout es = ViewBindings.findChildViewById(rootView, id);
      if (es == null) {
        break missingId;
      }

      id = R.id.es_check;
      MaterialCheckBox esCheck = ViewBindings.findChildViewById(rootView, id);
      if (esCheck == null) {
        break missingId;
      }

      id = R.id.es_text;
      TextView esText = ViewBindings.findChildViewById(rootView, id);
      if (esText == null) {
        break missingId;
      }

      id = R.id.et;
      RelativeLayout et = ViewBindings.findChildViewById(rootView, id);
      if (et == null) {
        break missingId;
      }

      id = R.id.et_check;
      MaterialCheckBox etCheck = ViewBindings.findChildViewById(rootView, id);
      if (etCheck == null) {
        break missingId;
      }

      id = R.id.et_text;
      TextView etText = ViewBindings.findChildViewById(rootView, id);
      if (etText == null) {
        break missingId;
      }

      id = R.id.help_fragment;
      FrameLayout helpFragment = ViewBindings.findChildViewById(rootView, id);
      if (helpFragment == null) {
        break missingId;
      }

      // Each CoordinatorLayout container is a separate required lookup, and there are three of
      // them in a row here. None of them is the root, which is handled by a cast further down
      // rather than by a search.
      id = R.id.hide_bottom_panels_root;
      CoordinatorLayout hideBottomPanelsRoot = ViewBindings.findChildViewById(rootView, id);
      if (hideBottomPanelsRoot == null) {
        break missingId;
      }

      id = R.id.hide_panels_root;
      CoordinatorLayout hidePanelsRoot = ViewBindings.findChildViewById(rootView, id);
      if (hidePanelsRoot == null) {
        break missingId;
      }

      id = R.id.hide_zone_panels_root;
      CoordinatorLayout hideZonePanelsRoot = ViewBindings.findChildViewById(rootView, id);
      if (hideZonePanelsRoot == null) {
        break missingId;
      }

      id = R.id.icon_en;
      ImageView iconEn = ViewBindings.findChildViewById(rootView, id);
      if (iconEn == null) {
        break missingId;
      }

      id = R.id.icon_es;
      ImageView iconEs = ViewBindings.findChildViewById(rootView, id);
      if (iconEs == null) {
        break missingId;
      }

      id = R.id.icon_et;
      ImageView iconEt = ViewBindings.findChildViewById(rootView, id);
      if (iconEt == null) {
        break missingId;
      }

      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.icon_ru;
      ImageView iconRu = ViewBindings.findChildViewById(rootView, id);
      if (iconRu == null) {
        break missingId;
      }

      id = R.id.image_close;
      ImageView imageClose = ViewBindings.findChildViewById(rootView, id);
      if (imageClose == null) {
        break missingId;
      }

      id = R.id.image_error;
      ImageView imageError = ViewBindings.findChildViewById(rootView, id);
      if (imageError == null) {
        break missingId;
      }

      id = R.id.lang_layout;
      RelativeLayout langLayout = ViewBindings.findChildViewById(rootView, id);
      if (langLayout == null) {
        break missingId;
      }

      id = R.id.layer_button;
      FloatingActionButton layerButton = ViewBindings.findChildViewById(rootView, id);
      if (layerButton == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.nodevice_card;
      CardView nodeviceCard = ViewBindings.findChildViewById(rootView, id);
      if (nodeviceCard == null) {
        break missingId;
      }

      // The element under this id must be a CustomPaintingSurface or a subclass of it. Otherwise
      // the cast made at this assignment fails with ClassCastException rather than the
      // missing-view exception.
      id = R.id.paintingSurface;
      CustomPaintingSurface paintingSurface = ViewBindings.findChildViewById(rootView, id);
      if (paintingSurface == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // root is not searched for; it is rootView itself, cast to CoordinatorLayout. Because the
      // cast sits between the progress and rotate_map_img lookups, a root of another type throws
      // ClassCastException only if every earlier lookup succeeded. If an earlier view is missing,
      // the NullPointerException path is taken first.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.rotate_map_img;
      ImageView rotateMapImg = ViewBindings.findChildViewById(rootView, id);
      if (rotateMapImg == null) {
        break missingId;
      }

      id = R.id.ru;
      RelativeLayout ru = ViewBindings.findChildViewById(rootView, id);
      if (ru == null) {
        break missingId;
      }

      id = R.id.ru_check;
      MaterialCheckBox ruCheck = ViewBindings.findChildViewById(rootView, id);
      if (ruCheck == null) {
        break missingId;
      }

      id = R.id.ru_text;
      TextView ruText = ViewBindings.findChildViewById(rootView, id);
      if (ruText == null) {
        break missingId;
      }

      id = R.id.speed_card;
      CardView speedCard = ViewBindings.findChildViewById(rootView, id);
      if (speedCard == null) {
        break missingId;
      }

      id = R.id.text_distance;
      TextView textDistance = ViewBindings.findChildViewById(rootView, id);
      if (textDistance == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.top_panel_root;
      CoordinatorLayout topPanelRoot = ViewBindings.findChildViewById(rootView, id);
      if (topPanelRoot == null) {
        break missingId;
      }

      id = R.id.track_card;
      MaterialCardView trackCard = ViewBindings.findChildViewById(rootView, id);
      if (trackCard == null) {
        break missingId;
      }

      id = R.id.track_card_root;
      ConstraintLayout trackCardRoot = ViewBindings.findChildViewById(rootView, id);
      if (trackCardRoot == null) {
        break missingId;
      }

      id = R.id.track_detail_button;
      MaterialButton trackDetailButton = ViewBindings.findChildViewById(rootView, id);
      if (trackDetailButton == null) {
        break missingId;
      }

      id = R.id.track_info_button;
      MaterialButton trackInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (trackInfoButton == null) {
        break missingId;
      }

      id = R.id.track_loaded_button;
      MaterialButton trackLoadedButton = ViewBindings.findChildViewById(rootView, id);
      if (trackLoadedButton == null) {
        break missingId;
      }

      id = R.id.track_options_layout;
      ConstraintLayout trackOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackOptionsLayout == null) {
        break missingId;
      }

      // tracker_button is typed as a plain Button, while the three track buttons above it are
      // MaterialButton. MaterialButton extends Button, so either class placed under this id in the
      // layout satisfies this cast.
      id = R.id.tracker_button;
      Button trackerButton = ViewBindings.findChildViewById(rootView, id);
      if (trackerButton == null) {
        break missingId;
      }

      id = R.id.viewer_mapview;
      FrameLayout viewerMapview = ViewBindings.findChildViewById(rootView, id);
      if (viewerMapview == null) {
        break missingId;
      }

      id = R.id.warning_layout;
      LinearLayout warningLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningLayout == null) {
        break missingId;
      }

      id = R.id.warning_text;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      id = R.id.zoom_layout;
      ConstraintLayout zoomLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoomLayout == null) {
        break missingId;
      }

      // Last required lookup. Reaching the return below means every id in the sequence was found
      // and, for app_bar, successfully wrapped.
      id = R.id.zoomcontrols;
      ZoomControls zoomcontrols = ViewBindings.findChildViewById(rootView, id);
      if (zoomcontrols == null) {
        break missingId;
      }

      // The explicit cast here repeats the one made for root, so the private rootView and the
      // public root field hold the same object. The argument order mirrors the constructor's
      // parameter list one for one.
      return new MainPortBinding((CoordinatorLayout) rootView, binding_appBar, barrierNext, blurView,
          bottomNavigation, btnChangeMap, btnDelFindMe, btnFindMe, btnGoToDevice, btnNext,
          btnPreviouse, btnRotateMap, chartLayout, constraintRoot, drawerLayout, en, enCheck,
          enText, errorCard, errorMessage, es, esCheck, esText, et, etCheck, etText, helpFragment,
          hideBottomPanelsRoot, hidePanelsRoot, hideZonePanelsRoot, iconEn, iconEs, iconEt,
          iconImage, iconRu, imageClose, imageError, langLayout, layerButton, navView, nodeviceCard,
          paintingSurface, progress, root, rotateMapImg, ru, ruCheck, ruText, speedCard,
          textDistance, title, titleText, topPanelRoot, trackCard, trackCardRoot, trackDetailButton,
          trackInfoButton, trackLoadedButton, trackOptionsLayout, trackerButton, viewerMapview,
          warningLayout, warningText, zoomLayout, zoomcontrols);
    }
    // Reached only by a break, with id still holding the resource id whose lookup returned null.
    // getResourceName turns it into the package:type/entry form, so a missing barrier_next is
    // reported as a name ending in id/barrier_next.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so neither bind nor inflate declares it. The
    // failure reaches whichever caller first inflates or binds a layout lacking one of the
    // required ids, with the resolved resource name appended to the fixed message prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
