package com.app.rtt.viewer;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.deivcefragments.RttConfViewModel;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;
import java.util.Timer;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
    private Toolbar toolbar;
    private BottomNavigationView bottomNavigation;
    private TopSheetBehavior<CardView> topSheetBehavior;
    private BottomSheetBehavior<CardView> quickZoneBehavior, createZoneBehavior, mapSelectBehavior, tracksSheetBehavior,
            tracksParamsBehavior, deviceSelectBehavior, statObjectBehavior, zoneBottomMenuBehavior, deviceSheetBehavior, zoneSheetBehavior, trackSelectBeavior;
    private CardView quickZoneSheet, statObjectSheet, zoneBottomMenuSheet, trackSelectCard, trackOptionsCV;
    private BlurView blurView;
    private Timer zoom_timer;
    private DrawerLayout drawer;
    private SharedPreferences.Editor settings_editor;
    private RelativeLayout langLayout;
    private boolean alreadyPressed;
    private String tempShowDeviceCode;
    private boolean isAlreadyShowing;
    private ImageView infoButton;
    private MaterialCardView infoDialog, zone_apply_cancel_panel;
    private MaterialButton detailButton;
    private MaterialAutoCompleteTextView onSpinner, offSpinner;
    private TrackerPathViewModel trackerPathViewModel;
    private TrackPath.TrackParams oldParams;
    private TrackPath.TrackParams trackParams;
    private boolean isResizeZone;


    private boolean isTrackPermissionsEnabled() {
        boolean[] result = {true};
        Commons.checkWritePermission(this, (requestCode, isGranted) -> {
            if (FileUtils.isNewApiRequired()) {
                if (!isGranted) {
                    showAppFolderError();
                    result[0] = false;
                }
            } else {
                if (!isGranted) {
                    showMemoryDialogError();
                    result[0] = false;
                }
            }
        });
        return true;
    }

    private void showMemoryDialogError() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.warning_title).setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.track_write_error_message)
                .setPositiveButton(R.string.i_agree_button, (dialog, which) -> {
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved locale before the base context is attached, so every resource this
        // activity loads uses that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase, App_Application.getInstance().getSettings()));
        // Runs after super so the split-installed code and resources are usable from this
        // activity's context.
        SplitCompat.installActivity(this);
    }

    /**
     * Every touch restarts the zoom timer: the pending one is cancelled and dropped before
     * setZoomTime() schedules a new one, so at most one stays pending. The event is still passed
     * to super, so views receive it as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.v("RTTViewer_Activity_Main", "Main activity touch.", false);
        if (zoom_timer != null) {
            zoom_timer.cancel();
            zoom_timer = null;
        }
        setZoomTime();
        swipeInfoPanelOnTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Each back press closes only the first open layer found, checked in this fixed order, so
     * changing the order changes which panel a press closes. Returns false only when
     * twoClickExit() is false, after the temporary keys are cleared. Every other path returns
     * true.
     */
    private boolean handleBack() {
        DrawerLayout drawer1 = findViewById(R.id.drawer_layout);

        if (drawer1.isDrawerOpen(GravityCompat.START)) {
            if (langLayout.getVisibility() == View.VISIBLE) {
                exitReveal(false);
            } else {
                drawer1.closeDrawer(GravityCompat.START);
            }
        } else {
            // alreadyPressed stays true while the hide animation runs, so repeated presses skip
            // this branch instead of starting it again. Sheets whose card is checked count as open
            // only if the behavior is not hidden and the card is visible.
            if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                hideAnimationInfoDialog();
            } else if (trackSelectBeavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    trackSelectCard.getVisibility() == View.VISIBLE) {
                trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                blurView.setVisibility(View.GONE);
            } else if (statObjectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    statObjectSheet.getVisibility() == View.VISIBLE) {
                statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                blurView.setVisibility(View.GONE);
            } else if (zoneBottomMenuBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    zoneBottomMenuSheet.getVisibility() == View.VISIBLE) {
                blurView.setVisibility(View.GONE);
                zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                initTopSheetBehaviorVisibility();
            } else if (quickZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    quickZoneSheet.getVisibility() == View.VISIBLE) {
                blurView.setVisibility(View.GONE);
                quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else if (createZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                exitFromCreateZone();
            } else if (tracksParamsBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideTrackParamsDialog();
                trackerPathViewModel.setParamDialogMode(false);
                // Restoring the saved params drops any edits made in the parameters dialog.
                trackParams = oldParams;
            } else if (mapSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                blurView.setVisibility(View.GONE);
                mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideDeviceSelectDialog();
                if (!trackerPathViewModel.isBottomTrackMode() && !trackerPathViewModel.isParamDialogMode()) {
                    // The device sheet comes back 400 ms after the select dialog starts hiding,
                    // not at the same moment.
                    new Handler().postDelayed(() -> {
                        blurView.setVisibility(View.VISIBLE);
                        deviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }, 400);
                } else if (trackerPathViewModel.isBottomTrackMode()) {
                    // Setting the same value again makes the LiveData notify its active observers,
                    // so they re-run with the current selection.
                    trackerPathViewModel.getSelectedBottomTrackers().setValue(trackerPathViewModel.getSelectedBottomTrackers().getValue());
                } else if (trackerPathViewModel.isParamDialogMode()) {
                    // Same re-emit as above, for the trackers chosen for the path.
                    trackerPathViewModel.getSelectedTrackersForPath().setValue(trackerPathViewModel.getSelectedTrackersForPath().getValue());
                } else if (trackerPathViewModel.getLaunchedDialog() != null) {
                    if (trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                        blurView.setVisibility(View.VISIBLE);
                        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            } else if (deviceSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                deviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (deviceSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                blurView.setVisibility(View.GONE);
                initTopSheetBehaviorVisibility();
            } else if (zoneSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                blurView.setVisibility(View.GONE);
                zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                initTopSheetBehaviorVisibility();
            } else if (tracksSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                blurView.setVisibility(View.GONE);
                tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                resetTracksDialogState();
                trackerPathViewModel.setShowFromCache(false);
                initTopSheetBehaviorVisibility();
            } else if (isResizeZone) {
                CustomPaintingSurface customPaintingSurface = findViewById(R.id.paintingSurface);
                Fragment frag = getSupportFragmentManager().findFragmentByTag("helpfragment");
                if (frag != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(frag);
                    transaction.commit();
                    findViewById(R.id.help_fragment).setVisibility(View.GONE);
                    zone_apply_cancel_panel.setVisibility(View.VISIBLE);
                    customPaintingSurface.setVisibility(View.VISIBLE);
                } else {
                    MaterialCardView materialCardView = findViewById(R.id.bottom_edit_panel);
                    if (materialCardView.getVisibility() == View.VISIBLE) {
                        Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                        materialCardView.startAnimation(bottom_down);
                        materialCardView.setVisibility(View.GONE);
                    } else {
                        zone_apply_cancel_panel.setVisibility(View.GONE);
                        customPaintingSurface.setVisibility(View.GONE);
                        ((ImageView) findViewById(R.id.settings_zone_button)).setVisibility(View.GONE);
                        blurView.setVisibility(View.VISIBLE);
                        ((ConstraintLayout) findViewById(R.id.geozone_info_container)).setVisibility(View.GONE);
                        // Mode 1 reopens the full zone creation sheet and mode 2 the quick zone
                        // sheet. Any other mode reopens neither.
                        if (trackerPathViewModel.getCreateZoneMode() == 1) {
                            createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else if (trackerPathViewModel.getCreateZoneMode() == 2) {
                            quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        StartTimer();
                        isResizeZone = false;
                        setButtonsVisibilityOnEditZone(true);
                    }
                }
            } else {
                if (isTrackShown()) {
                    clearTracks();
                } else {
                    if (topSheetBehavior.getState() == TopSheetBehavior.STATE_EXPANDED) {
                        topSheetBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                    } else {
                        if (!twoClickExit()) {
                            showBottomNavigationView(bottomNavigation);
                            isAlreadyShowing = false;
                            // Both removals go through the same editor, so the one commit() writes
                            // them together and synchronously.
                            settings_editor.remove("temp_pass_finance");
                            settings_editor.remove("temp_pass_time").commit();
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return true;
    }


    private void hideTrackParamsDialog() {
        blurView.setVisibility(View.GONE);
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void hideAnimationInfoDialog() {
        // Set before the animation starts. It is reset in hideInfoDialog once the animation ends.
        alreadyPressed = true;
        if (onSpinner != null) {
            onSpinner.dismissDropDown();
        }
        if (offSpinner != null) {
            offSpinner.dismissDropDown();
        }
        // Slides the dialog right by the full screen width, for example 1080 px over 300 ms on a
        // 1080 px wide display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, displayMetrics.widthPixels, 0, 0);
        translateAnimation.setDuration(300);
        // With fill-after off, the view snaps back when the animation ends, so onAnimationEnd has
        // to hide it.
        translateAnimation.setFillAfter(false);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideInfoDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        infoDialog.startAnimation(translateAnimation);
    }

    /**
     * Hides the info dialog, restores the tracker markers and top panel, and tears down the
     * dialog's fragments.
     */
    private void hideInfoDialog() {
        infoDialog.setVisibility(View.INVISIBLE);
        // Clears the code of the device the dialog was showing.
        tempShowDeviceCode = "";
        ShowTrackersPosition(true);
        showTopPanel();
        dismissInfoDialog();
        alreadyPressed = false;
        blurView.setVisibility(View.GONE);
    }

    private void dismissInfoDialog() {
        // The config view model instance is cleared before its fragments are removed.
        RttConfViewModel.setInstance(null);
        // Each fragment is removed only if it is attached under its tag, so calling this with
        // neither present only resets the views. The two removals use separate transactions.
        if (getSupportFragmentManager().findFragmentByTag("rtt_com") != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentByTag("rtt_com")).commit();
        }
        if (getSupportFragmentManager().findFragmentByTag("rtt_conf") != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentByTag("rtt_conf")).commit();
        }
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Expects the tab layout to hold at least one tab. The first tab is selected so the dialog
        // reopens on it.
        tabLayout.getTabAt(0).select();

        NestedScrollView scrollView1 = findViewById(R.id.scroll_main);
        ScrollView scrollView2 = findViewById(R.id.scroll_zone);
        RelativeLayout scrollView3 = findViewById(R.id.track_layout);
        ScrollView scrollView4 = findViewById(R.id.scroll_track);
        ScrollView scrollView5 = findViewById(R.id.scroll_filter);
        // Scroll positions return to the top so the next opening does not start mid-page.
        scrollView1.scrollTo(0, 0);
        scrollView2.scrollTo(0, 0);
        scrollView3.scrollTo(0, 0);
        scrollView4.scrollTo(0, 0);
        scrollView5.scrollTo(0, 0);
        // The drawer is unlocked again once the info dialog is gone.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * When true, the track options card takes the place of the toolbar, top sheet and info button.
     * When false, the toolbar and info button come back and the detail button text is reset to its
     * "show" label.
     */
    private void showTrackOptions(boolean show) {
        FrameLayout mapview = findViewById(R.id.viewer_mapview);
        mapview.getLayoutParams();
        if (show) {
            trackOptionsCV.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            hideTopSheet();
            infoButton.setVisibility(View.GONE);
        } else {
            trackOptionsCV.setVisibility(View.GONE);
            detailButton.setText(getString(R.string.track_button_show));
            toolbar.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            if (topSheetBehavior.getState() != TopSheetBehavior.STATE_HIDDEN) {
                infoButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
