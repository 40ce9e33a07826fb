package com.app.rtt.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.SetTopParamsActivity;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * This activity hosts the top sheet. The sheet shows the current device's parameters either as a
 * grid of cards or as a single-card pager. Its state, mode and page are kept in preferences.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    //region ............................................................... Variable
    private final ArrayList<DeviceModel> deviceModels;

    private int size;

    private ActivityResultLauncher<Intent> settingsActivityLauncher;

    private BottomSheetDragHandleView topHeader;
    private ConstraintLayout cardsLayout;
    private CardView trackOptionsCV;
    private Toolbar toolbar;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private ArrayList<Commons.DeviceInfo> devices;
    private FrameLayout contentLayout;
    private FloatingActionButton layerButton;
    private TextView text_distanse;
    private MaterialCardView topSheet, topBalanceLayout, fullCard;
    private RecyclerView topSheetGridLayout;
    private ViewPager2 topParamsViewPager;
    private TrackerPathViewModel trackerPathViewModel;
    private TopParamsAdapter topParamsAdapter;
    private TopSheetBehavior<CardView> topSheetBehavior;
    private String oldUsername;
    private CardsGridItemAdapter cardsGridItemAdapter;
    private int oldTopSheetState;
    private String TOP_SHEET_LOG;
    //endregion

    //region ............................................................... TopSheet
    private void initTopSheet () {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "initTopSheet", false);
        topSheetGridLayout = findViewById(R.id.recyclerGrid);
        topBalanceLayout = findViewById(R.id.account_balance_layout);
        fullCard = findViewById(R.id.full_param_card);
        cardsLayout = findViewById(R.id.cards_layout);
        topParamsViewPager = findViewById(R.id.item_viewpager);
        topHeader = findViewById(R.id.header);
        topSheet = findViewById(R.id.top_panel_sheet);
        topSheetBehavior = TopSheetBehavior.from(topSheet);

        settings_editor.remove("top_sheet_force_hide");
        // When nothing is saved yet, the sheet starts hidden.
        int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
        topSheetBehavior.setState(topSheetState);

        topSheetBehavior.addTopSheetCallback(new TopSheetBehavior.SheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Logger.i("RTTViewer_Activity_Main", "topSheetBehavior onStateChanged", false);

                if (newState == BottomSheetBehavior.STATE_SETTLING)
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_SETTLING", false);

                if (newState == BottomSheetBehavior.STATE_HIDDEN) { // TopSheetBehavior.STATE_HIDDEN = 5
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_HIDDEN", false);

                    // When the sheet gets hidden while it was saved as expanded and the hide was
                    // not forced, it is sent back to collapsed instead of staying hidden. The
                    // state change is posted so the behavior finishes its current dispatch first.
                    int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
                    boolean forceHide = settings.getBoolean("top_sheet_force_hide", false);
                    if (!forceHide && topSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                        cardsGridItemAdapter.setExpanded(false);
                        cardsGridItemAdapter.notifyDataSetChanged();
                        settings_editor.putInt("top_sheet_state", BottomSheetBehavior.STATE_COLLAPSED).commit();
                        topSheet.post(() -> {
                            topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            updateContentOffset(true);
                        });
                    } else { // forceHide || topSheetState != STATE_EXPANDED
                        cardsGridItemAdapter.setExpanded(false);
                        cardsGridItemAdapter.notifyDataSetChanged();
                        if (!forceHide)
                            settings_editor.putInt("top_sheet_state", newState).commit();
                        else if (topSheetState == BottomSheetBehavior.STATE_EXPANDED)
                            settings_editor.putInt("top_sheet_state", BottomSheetBehavior.STATE_COLLAPSED).commit();
                        topSheetGridLayout.post(() -> updateContentOffset(true));
                    }
                    return;
                }

                if (newState == BottomSheetBehavior.STATE_EXPANDED) { // = 3
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_EXPANDED", false);
                    // In one-item mode the sheet is never left expanded. Expanding it is reverted
                    // to collapsed, and collapsed is saved.
                    if (settings.getBoolean("top_sheet_one_item_mode", false)) { // === one parameter mode
                        settings_editor.putInt("top_sheet_state", BottomSheetBehavior.STATE_COLLAPSED).commit();
                        topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        return;
                    }

                    cardsGridItemAdapter.setExpanded(true);
                    cardsGridItemAdapter.notifyDataSetChanged();
                    settings_editor.putInt("top_sheet_state", newState).commit();
                    topSheetGridLayout.post(() -> updateContentOffset(true));
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) { // = 4
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_COLLAPSED", false);

                    // In one-item mode the grid is not shown, so its expanded flag is left alone.
                    if (!settings.getBoolean("top_sheet_one_item_mode", false)) { // === multi parameters mode
                        cardsGridItemAdapter.setExpanded(false);
                        cardsGridItemAdapter.notifyDataSetChanged();
                    }
                    settings_editor.putInt("top_sheet_state", newState).commit();
                    // This is posted so the peek height is measured after the adapter change has
                    // been laid out.
                    topSheetGridLayout.post(() -> {
                        setTopSheetPeekHeight();
                        updateContentOffset(true);
                    });
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Logger.i("RTTViewer_Activity_Main", "topSheetBehavior onSlide", false);
                // Math.min only affects the logged value, not the offset.
                Logger.v("RTTViewer_Activity_Main", "slideOffset=" + Math.min(1.0f, slideOffset) + ", top=" + topSheet.getTop() + ", bottom=" + topSheet.getBottom() + ", height=" + topSheet.getHeight(), false);
                // While dragging, the content follows the sheet on every frame without animation.
                updateContentOffset(false);
            }
        });

        trackerPathViewModel.getTopSheetParamsData().observe(this, topSheetParamsListItems -> {
            if (topSheetParamsListItems != null) {
                Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "trackerPathViewModel.getTopSheetParamsData()", false);
                boolean onOneItemMode = settings.getBoolean("top_sheet_one_item_mode", false);
                // The data is updated in place in the active view. The code falls through to a
                // full rebuild when the adapter for the current mode does not exist yet.
                if (!onOneItemMode && cardsGridItemAdapter != null) {
                    Logger.i("RTTViewer_Activity_Main", "getTopSheetParamsData() update data in grid", false);
                    DeviceModel topSheetData = getDeviceByCode(getCurrentDevice());
                    Commons.DeviceInfo deviceInfo = Commons.getDeviceInfoByCode(devices, getCurrentDevice());
                    updateDeviceNameAndActivity(deviceInfo, topSheetData);
                    cardsGridItemAdapter.updateItems(topSheetParamsListItems);
                    cardsGridItemAdapter.updateDevice(deviceInfo, topSheetData);
                    return;
                }
                if (onOneItemMode && topParamsAdapter != null) {
                    Logger.i("RTTViewer_Activity_Main", "getTopSheetParamsData() update data in viewpager", false);
                    DeviceModel topSheetData = getDeviceByCode(getCurrentDevice());
                    Commons.DeviceInfo deviceInfo = Commons.getDeviceInfoByCode(devices, getCurrentDevice());
                    updateDeviceNameAndActivity(deviceInfo, topSheetData);
                    topParamsAdapter.updateData(topSheetParamsListItems);
                    return;
                }

                // if grid or viewpager not fully created or recreated
                Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "getTopSheetParamsData() create data", false);
                setTopSheetData(topSheetParamsListItems);
                topSheet.post(() -> {
                    setTopSheetPeekHeight();
                    updateContentOffset(true);
                });
            }
        });
    }

    private void updateContentOffset(boolean animation) {
        // Content is shifted down by the sheet's bottom edge. A negative bottom never moves
        // content upward.
        int offset = Math.max(0, topSheet.getBottom());
        if (animation) {
            contentLayout.animate().translationY(offset).setDuration(200).start();
            layerButton.animate().translationY(offset).setDuration(200).start();
            text_distanse.animate().translationY(offset).setDuration(200).start();
        } else {
            contentLayout.setTranslationY(offset);
            layerButton.setTranslationY(offset);
            text_distanse.setTranslationY(offset);
        }
    }

    private void initTopSheetBehaviorVisibility() {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "initTopSheetBehaviorVisibility", false);

        // The top sheet layout is only set up while the track options card is hidden.
        if (trackOptionsCV.getVisibility() != View.VISIBLE) {
            // These views are looked up here only if initTopSheet has not assigned them yet.
            if (topSheetGridLayout == null)
                topSheetGridLayout = findViewById(R.id.recyclerGrid);

            if (fullCard == null)
                fullCard = findViewById(R.id.full_param_card);

            if (topBalanceLayout == null)
                topBalanceLayout = findViewById(R.id.account_balance_layout);

            // Balance visibility comes from the application-wide settings, not from this
            // activity's preferences.
            if (App_Application.getInstance().getSettings().getBoolean("account_balance_visibility", false))
                topBalanceLayout.setVisibility(View.VISIBLE);
            else
                topBalanceLayout.setVisibility(View.GONE);

            int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);

            if (settings.getBoolean("top_sheet_one_item_mode", false)) {
                topSheetGridLayout.setVisibility(View.GONE);
                fullCard.setVisibility(View.VISIBLE);
            }
            else {
                topSheetGridLayout.setVisibility(View.VISIBLE);
                fullCard.setVisibility(View.GONE);
            }
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "topSheetState = " + topSheetState, false);
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "topSheetBehavior.getState() = " + topSheetBehavior.getState(), false);

            // A sheet that is already expanded is not overridden by the saved state.
            if (topSheetBehavior != null && topSheetBehavior.getState() != topSheetState && topSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "Set topsheet start state", false);
                topSheet.post(() -> {
                    setTopSheetPeekHeight();
                    // The saved state is read again at run time, because callbacks may have
                    // changed it after it was captured. The captured value is only the fallback.
                    int savedState = settings.getInt("top_sheet_state", topSheetState);
                    topSheetBehavior.setState(savedState);
                    updateContentOffset(false);
                });
            }
        }
    }

    private void setTopSheetData(final List<TopSheetParam> params) {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "setTopSheetData", false);
        DeviceModel topSheetData = getDeviceByCode(getCurrentDevice());
        Commons.DeviceInfo dev = Commons.getDeviceInfoByCode(devices, getCurrentDevice());

        updateDeviceNameAndActivity(dev, topSheetData);

        // The grid must be built before the view pager, because setupViewPager reads values
        // through cardsGridItemAdapter.
        setupGrid(params, dev, topSheetData);
        setupViewPager(params);
        setupTopItemButtons();
    }

    private void setupGrid(List<TopSheetParam> params, Commons.DeviceInfo dev, DeviceModel device) {
        // calc grid column count
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // There is one column per 100dp of screen width. For example, 1080px at 2.625 density
        // gives 1080 / 262 = 4 columns.
        int spanCount = displayMetrics.widthPixels / Commons.convertDpToPixel(100.0F, getApplicationContext()); // width

        // This cap stops a short list from leaving empty columns.
        if (spanCount > params.size()) spanCount = params.size();
        // An empty params list would give a span count of 0, which GridLayoutManager rejects
        // because it needs at least 1. Falling back to 3 also keeps the modulo in getSpanSize from
        // dividing by zero.
        if (spanCount <= 0) spanCount = 3;

        // set grid layout
        int finalSpanCount = spanCount;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int totalItems = params.size();
                int spanCount = finalSpanCount;

                int remainder = totalItems % spanCount;
                if (remainder == 0 || position < totalItems - remainder) {
                    return 1;
                }

                // items of the incomplete last row share the full row width
                int lastRowStart = totalItems - remainder;
                int remainingPositions = remainder;
                int maxPositionsInRow = spanCount;

                // The incomplete last row is split so its spans still add up to spanCount, with
                // the leftover spans going to the first items of that row. With 5 items and 3
                // columns, the remainder is 2 and lastRowStart is 3, so position 3 gets 3/2+1 = 2
                // spans and position 4 gets 1. With 7 items and 3 columns, the single last item
                // gets all 3 spans.
                int positionsToSpread = maxPositionsInRow % remainingPositions;
                int positionsToAdd = position - lastRowStart < positionsToSpread ? 1 : 0;
                int spanSizeOfLastItemInRow = maxPositionsInRow / remainingPositions + positionsToAdd;

                return spanSizeOfLastItemInRow;
            }
        });

        topSheetGridLayout.setHasFixedSize(false);
        topSheetGridLayout.setLayoutManager(gridLayoutManager);

        CardsGridItemAdapter.OnItemClickListener itemClickListener = (param, position) -> animateToSingleItem(position);
        cardsGridItemAdapter = new CardsGridItemAdapter(this, params, dev, device, deviceModels, itemClickListener);
        topSheetGridLayout.setAdapter(cardsGridItemAdapter);
    }

    private void setupViewPager(List<TopSheetParam> params) {
        int topSheetPosition = settings.getInt("top_sheet_position", 0);
        List<TrackerPathViewModel.TopItem> items = new ArrayList<>();

        // The pager adapter is reused unless the number of params changed.
        if (topParamsAdapter == null || topParamsAdapter.getItemCount() != params.size()) {
            topParamsAdapter = new TopParamsAdapter(this, params);
            topParamsViewPager.setAdapter(topParamsAdapter);
            // A limit of 19 keeps up to 19 pages on each side of the current page created.
            topParamsViewPager.setOffscreenPageLimit(19);
        }
        topParamsViewPager.setCurrentItem(topSheetPosition, false);

        for (TopSheetParam param : params) {
            String paramValue = cardsGridItemAdapter.getParamValue(param);
            items.add(new TrackerPathViewModel.TopItem(param.getItemCode(), paramValue));
        }
        trackerPathViewModel.setTopItemValue(items);

        topParamsViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The page is remembered only while the single-card view is showing.
                if (fullCard.getVisibility() == View.VISIBLE)
                    settings_editor.putInt("top_sheet_position", position).apply();
            }
        });

        // ViewPager2's inner RecyclerView is reached after layout. The decoration count check
        // stops a repeated setup from adding a second indicator.
        topParamsViewPager.post(() -> {
            RecyclerView recyclerView = (RecyclerView) topParamsViewPager.getChildAt(0);
            if (recyclerView != null && recyclerView.getItemDecorationCount() == 0)
                recyclerView.addItemDecoration(new PagerIndicatorDecoration(this));
        });
    }

    private void animateToSingleItem(int position) {
        // The clicked position is saved before the visibility check, so it is kept even when the
        // single card is already visible.
        settings_editor.putInt("top_sheet_position", position).apply();
        if (fullCard.getVisibility() == View.VISIBLE) return;

        // This state is remembered so animateBackToGrid can return a sheet that was collapsed to
        // collapsed.
        oldTopSheetState = topSheetBehavior.getState();

        cardsLayout.setRotationY(0);
        cardsLayout.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new FastOutLinearInInterpolator())
                .withEndAction(() -> {
                    topSheetGridLayout.setVisibility(View.GONE);
                    fullCard.setVisibility(View.VISIBLE);

                    // The card starts slightly enlarged and then scales down to 1, which gives a
                    // zoom-in after the fade-out.
                    cardsLayout.setScaleX(1.05f);
                    cardsLayout.setScaleY(1.05f);

                    int topSheetPosition = settings.getInt("top_sheet_position", 0);
                    topParamsViewPager.setCurrentItem(topSheetPosition, false);

                    cardsLayout.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(180)
                            .setInterpolator(new LinearOutSlowInInterpolator())
                            .start();

                    // The single-card view always sits collapsed, with the peek height recomputed
                    // for the card.
                    topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    topSheet.post(() -> {
                        setTopSheetPeekHeight();
                        updateContentOffset(false);
                    });
                    settings_editor.putBoolean("top_sheet_one_item_mode", true).apply();
                })
                .start();
    }

    private void animateBackToGrid() {
        cardsLayout.setRotationY(0);
        // The position is cleared so the next switch to one card starts from the item that gets
        // clicked.
        settings_editor.remove("top_sheet_position").apply();
        cardsLayout.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new FastOutLinearInInterpolator())
                .withEndAction(() -> {
                    topSheetGridLayout.setVisibility(View.VISIBLE);
                    fullCard.setVisibility(View.GONE);
                    settings_editor.putBoolean("top_sheet_one_item_mode", false).apply();

                    cardsLayout.setScaleX(1.05f);
                    cardsLayout.setScaleY(1.05f);

                    cardsLayout.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(180)
                            .setInterpolator(new LinearOutSlowInInterpolator())
                            .withEndAction(() -> {
                                topSheet.post(() -> {
                                    setTopSheetPeekHeight();
                                    updateContentOffset(false);
                                });

                                // The earlier collapsed state is restored only if the sheet is now
                                // expanded.
                                if (oldTopSheetState == BottomSheetBehavior.STATE_COLLAPSED && topSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                                    topSheetBehavior.setState(oldTopSheetState);
                            })
                            .start();
                })
                .start();
    }

    private void setupTopItemButtons() {
        Button settingsBtn = findViewById(R.id.top_item_params);
        settingsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, SetTopParamsActivity.class);
            // The login is captured at launch time, before the settings screen can change it.
            oldUsername = settings.getString("pref_lgt_login", "");
            settingsActivityLauncher.launch(intent); // change top sheet params
        });
    }

    @Override
    public void onTopItemClick(String code, String name) {
        animateBackToGrid();
    }

    /**
     * A forced hide is used once: the sheet comes back collapsed. A saved expanded state is also
     * restored as collapsed.
     */
    private void restoreTopSheetState() {
        boolean forceHide = settings.getBoolean("top_sheet_force_hide", false);
        if (forceHide) {
            topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            settings_editor.remove("top_sheet_force_hide");
            return;
        }

        int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
        if (topSheetState == BottomSheetBehavior.STATE_EXPANDED)
            topSheetState = BottomSheetBehavior.STATE_COLLAPSED;
        topSheetBehavior.setState(topSheetState);
    }

    private void hideTopSheet() {
        if (topSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // The flag marks this hide as deliberate, so the HIDDEN callback keeps the sheet
            // hidden instead of collapsing it.
            if (settings_editor != null)
                settings_editor.putBoolean("top_sheet_force_hide", true).apply();
            topSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void updateDeviceNameAndActivity(Commons.DeviceInfo dev, DeviceModel device) {
        String deviceName = "";
        String deviceActivity = "";
        if (device != null) {
            if (dev != null)
                deviceName = dev.GetDeviceName();
            deviceActivity = getString(R.string.device_info_difftime1) + ": " + device.d + " " + device.t + " (" + Commons.getTrackerActiveState(getApplicationContext(), device) + ")";
        }

        // The toolbar is left untouched unless both the name and the activity text are known. The
        // activity text is only built when a device model exists.
        if (deviceName.isEmpty() || deviceActivity.isEmpty()) return;

        toolbar.setTitle(deviceName);
        // The subtitle is set only when its text changed.
        if (toolbar.getSubtitle() == null || !toolbar.getSubtitle().toString().equals(deviceActivity))
            toolbar.setSubtitle(deviceActivity);
        // An act value of 1 is shown green. Any other value is shown red.
        if (device.getAct() == 1)
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.COLOR_GREEN_TRANSPARENT1));
        else
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.colorRed));
    }

    private void setTopSheetPeekHeight() {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "setTopSheetPeekHeight", false);
        int balance_height, content_height, sheetHeight;
        if (topBalanceLayout.getVisibility() == View.VISIBLE)
            balance_height = topBalanceLayout.getHeight();
        else
            balance_height = 0;
        if (fullCard.getVisibility() == View.VISIBLE)
            content_height = fullCard.getHeight();
        else
            content_height = cardsLayout.getHeight();
        // The peek height is balance + content + header + 12dp. For example, 0 + 300 + 60 + 24
        // (12dp at density 2) = 384px.
        sheetHeight = balance_height + content_height + topHeader.getHeight() + Commons.convertDpToPixel(12.0F, this);
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "balance_height = " + balance_height + "\ncontent_height = " + content_height + "\ntopHeader.getHeight() = " + topHeader.getHeight() + "\nsheetHeight = " + sheetHeight + "\ntopSheetBehavior.getPeekHeight() = " + topSheetBehavior.getPeekHeight(), false);
        // The peek height is changed, with animation, only when it differs.
        if (topSheetBehavior.getPeekHeight() != sheetHeight) {
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "Set new peek height: " + sheetHeight, false);
            topSheetBehavior.setPeekHeight(sheetHeight, true);
        }
    }
    //endregion

    public DeviceModel getDeviceByCode(String code) {
        // This is a linear search that returns the first match, or null when no model has the
        // code.
        for (DeviceModel deviceModel : deviceModels) {
            if (deviceModel.getCode().equals(code)) {
                return deviceModel;
            }
        }
        return null;
    }
}
