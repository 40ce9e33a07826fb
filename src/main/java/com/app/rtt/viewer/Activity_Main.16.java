package com.app.rtt.viewer;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.lib.customtools.CustomTools;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Screen that hosts the track-parameters bottom sheet; this part builds that sheet and binds each
 * control to trackParams.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private ProgressBar progress, paramDialogProgress;
    private RadioButton trackParamManButton, trackParamCarButton;
    private CheckBox trackParamFilterCheck, trackParamSmoothCheck, trackParamIgnoreCheck, trackParamParkCheck;
    private RadioGroup trackParamTypeRg, trackParamRadioGroup;
    private RadioButton multiRadio;
    private RadioButton periodRadio;
    private MaterialCheckBox trackParamColorTrackCheck, trackParamMoveTrackCheck;
    private TextView trackParamDateText, trackParamParkText, trackParamTurnText, trackParamTypeLabel, trackParamToTime, trackParamFromTime;
    private ImageView trackParamClearDate;
    private MaterialTimePicker timePicker;
    /**
     * Restored into trackParams when the sheet is cancelled, discarding edits made while it was
     * open.
     */
    private TrackPath.TrackParams oldParams;

    private SeekBar trackParamTurnSeek, trackParamParkSeek, trackParamSmoothSeek, zoomSeek;
    private Button trackParamSaveButton;
    private NestedScrollView showScroll, filterScroll, paramsScroll;
    private TabLayout tabParamsLayout;
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private CardView tracksParamSheet;
    private TextView deviceCountText, cacheFolderText, totalSizeText, currentSizeText, deleteCurrentCache, deleteAllCache, currentTrackerText, trackerText, zoomText, zoomLabel;
    private MaterialCheckBox cacheCheck;
    private TrackPath.TrackParams trackParams;
    private Observer<List<Tracker>> paramsObserver;
    /**
     * Only the value 3 lets the date field open a calendar; any other value shows a toast instead.
     */
    private int tarifType;
    private int size;
    /**
     * Set after the date list is cleared; the next date picked in multiple-date mode then replaces
     * the list instead of being added to it.
     */
    private boolean firstDateSelected;
    private RelativeLayout trackerLayout;
    private BlurView blurView;
    private TrackerPathViewModel trackerPathViewModel;

    /**
     * Builds the sheet hidden and wires every control so that a change writes straight into
     * trackParams. The save button is enabled only while isDateInvalid(false) returns false after
     * a date or time change.
     */
    private void initTrackParamsDialog() {
        initTrackParams();
        tracksParamSheet = findViewById(R.id.track_params_bottom_sheet);
        tracksParamsBehavior = BottomSheetBehavior.from(tracksParamSheet);
        // The sheet starts hidden, and dialog mode is off until it is opened.
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        trackerPathViewModel.setParamDialogMode(false);
        tracksParamsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // The blur overlay follows the sheet: hidden removes it, and every other state,
                // including dragging and collapsed, shows it.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else {
                    if (newState != BottomSheetBehavior.STATE_HIDDEN)
                        blurView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        tabParamsLayout = findViewById(R.id.track_params_tab_layout);
        // Tabs are added before the listener is registered, so the automatic selection of the
        // first tab does not run it. showScroll and the other panes are only looked up further
        // down and are still null at that point.
        tabParamsLayout.removeAllTabs();
        tabParamsLayout.addTab(tabParamsLayout.newTab().setId(1).setText(getString(R.string.tab_page_show)));
        tabParamsLayout.addTab(tabParamsLayout.newTab().setId(2).setText(getString(R.string.tab_page_filter)));
        tabParamsLayout.addTab(tabParamsLayout.newTab().setId(3).setText(getString(R.string.tracker_settings)));
        tabParamsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab ids 1, 2 and 3 map to the show, filter and settings panes; any other id
                // falls to the settings pane.
                if (tab.getId() == 1) {
                    showScroll.setVisibility(View.VISIBLE);
                    filterScroll.setVisibility(View.GONE);
                    paramsScroll.setVisibility(View.GONE);
                } else if (tab.getId() == 2) {
                    showScroll.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.VISIBLE);
                    paramsScroll.setVisibility(View.GONE);
                } else {
                    showScroll.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.GONE);
                    paramsScroll.setVisibility(View.VISIBLE);
                }

                // Picking a tab while the sheet is collapsed expands it, so the chosen pane is
                // visible.
                if (tracksParamsBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    blurView.setVisibility(View.VISIBLE);
                    tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        trackerLayout = findViewById(R.id.t_track_params_tracker_layout);
        trackerLayout.setOnClickListener(view -> {
            hideTrackParamsDialog();
            CreateMultiList(true);
        });
        showScroll = findViewById(R.id.track_params_scroll);
        filterScroll = findViewById(R.id.track_params_scroll_fiter);
        paramsScroll = findViewById(R.id.track_params_scroll_settings);
        deviceCountText = findViewById(R.id.t_tracker_count);
        cacheCheck = findViewById(R.id.t_cache_check_dlg);
        cacheFolderText = findViewById(R.id.t_folder_text);
        totalSizeText = findViewById(R.id.t_total_size_text);
        currentSizeText = findViewById(R.id.t_current_size_text);
        currentTrackerText = findViewById(R.id.t_tracker_title);
        trackerText = findViewById(R.id.t_tracker_text);
        deleteAllCache = findViewById(R.id.t_clear_total_button);
        deleteCurrentCache = findViewById(R.id.t_clear_current_button);
        trackParamRadioGroup = findViewById(R.id.t_period_group);
        periodRadio = findViewById(R.id.t_period_btn);
        multiRadio = findViewById(R.id.t_multipe_btn);
        trackParamDateText = findViewById(R.id.t_date_text);
        trackParamClearDate = findViewById(R.id.t_multiply_date_clear_button);
        // Period 1 is a date range and period 2 is a set of separate dates. The shown text swaps
        // its separator to match, "..." for separate dates and "-" for a range, and only separate
        // dates can be cleared.
        trackParamRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {

            if (i == R.id.t_period_btn) {
                trackParams.setPeriod(1);
                trackParamDateText.setText(trackParamDateText.getText().toString().replace("...", "-"));
                trackParamClearDate.setVisibility(View.GONE);
            } else {
                trackParams.setPeriod(2);
                trackParamDateText.setText(trackParamDateText.getText().toString().replace("-", "..."));
                trackParamClearDate.setVisibility(View.VISIBLE);
            }

        });
        trackParamClearDate.setOnClickListener(view -> new MaterialAlertDialogBuilder(Activity_Main.this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.clear_selected_dates)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    // Clearing leaves a single date, today, rather than an empty list. The code
                    // reading the list, such as the range lookup below, expects at least one
                    // entry.
                    trackParams.setDate(List.of(Calendar.getInstance()));
                    trackParamDateText.setText(trackParams.getDateToString());
                    firstDateSelected = true;
                })
                .setNegativeButton(R.string.no, null)
                .show());

        trackParamSaveButton = findViewById(R.id.track_params_save_track_button);
        Button trackParamCancelButton = findViewById(R.id.track_params_cancel_track_button);

        if (trackParamCancelButton != null)
            trackParamCancelButton.setOnClickListener(view -> {
                // The observer is removed before the selection is set to null, so it does not run
                // on that null value.
                trackParams = oldParams;
                trackerPathViewModel.getSelectedTrackersForPath().removeObserver(paramsObserver);
                trackerPathViewModel.getSelectedTrackersForPath().setValue(null);
                hideTrackParamsDialog();
                trackerPathViewModel.setParamDialogMode(false);
            });

        trackParamFromTime = findViewById(R.id.t_track_time_from);
        trackParamToTime = findViewById(R.id.t_track_time_to);

        View.OnClickListener onTimeClickListener = view -> {

            // A from/to time applies only to a single day; with more than one date selected, the
            // picker is refused.
            if (trackParams.getDate().size() > 1) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.time_picker_warning));
                return;
            }

            View.OnClickListener onTimeAcceptListener = view1 -> {
                // Zero-pads both fields; hour 7 and minute 5 give "07:05".
                String timeVar = (timePicker.getHour() < 10 ? "0" : "") + timePicker.getHour() + ":" + (timePicker.getMinute() < 10 ? "0" : "") + timePicker.getMinute();
                if (view.getId() == R.id.t_track_time_from) {
                    trackParamFromTime.setText(getString(R.string.track_time_from_hint) + " " + timeVar);
                    trackParams.setTimeFrom(timeVar);
                }
                if (view.getId() == R.id.t_track_time_to) {
                    trackParamToTime.setText(getString(R.string.track_time_to_hint) + " " + timeVar);
                    trackParams.setTimeTo(timeVar);
                }
                if (isDateInvalid(false)) {
                    trackParamSaveButton.setEnabled(false);
                } else {
                    trackParamSaveButton.setEnabled(true);
                }
            };
            // Defaults used when the field is empty: 00:00 for the start time.
            int hour = 0, minute = 0;
            if (view.getId() == R.id.t_track_time_from) {
                String lastTimeStart = trackParamFromTime.getText().toString();
                if (!lastTimeStart.equals("")) {
                    // The field reads "<hint> HH:mm"; the token after the first space is split
                    // into hour and minute. A non-numeric value falls back to 00:00.
                    String[] timeSplit = lastTimeStart.split(" ")[1].split(":");
                    try {
                        hour = Integer.valueOf(timeSplit[0]);
                        minute = Integer.valueOf(timeSplit[1]);
                    } catch (NumberFormatException e) {
                        hour = 0;
                        minute = 0;
                    }
                }
            }
            if (view.getId() == R.id.t_track_time_to) {
                String lastTimeStart = trackParamToTime.getText().toString();
                if (!lastTimeStart.equals("")) {
                    String[] timeSplit = lastTimeStart.split(" ")[1].split(":");
                    // For the end time, unparsable text falls back to 23:59, the last minute of
                    // the day.
                    minute = 59;
                    try {
                        hour = Integer.valueOf(timeSplit[0]);
                        minute = Integer.valueOf(timeSplit[1]);
                    } catch (NumberFormatException e) {
                        hour = 23;
                        minute = 59;
                    }

                }
            }
            // If presetting the hour and minute throws, the picker is built again without a preset
            // time, so it still opens.
            try {
                timePicker = new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setTitleText(getString(R.string.param_last_update_time))
                        .setHour(hour)
                        .setMinute(minute)
                        .build();
            } catch (NullPointerException e) {
                e.printStackTrace();
                timePicker = new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setTitleText(getString(R.string.param_last_update_time))
                        .build();
            }

            if (timePicker != null) {
                timePicker.addOnPositiveButtonClickListener(onTimeAcceptListener);
                timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
            }

        };

        trackParamFromTime.setOnClickListener(onTimeClickListener);
        trackParamToTime.setOnClickListener(onTimeClickListener);


        zoomSeek = findViewById(R.id.t_zoom_seekbar);
        zoomText = findViewById(R.id.t_zoom_text);
        zoomLabel = findViewById(R.id.t_zoom_label);
        zoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                zoomText.setText(String.valueOf(i));
                trackParams.setZoomTrack(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        trackParamColorTrackCheck = findViewById(R.id.t_color_checkbox);
        trackParamMoveTrackCheck = findViewById(R.id.t_move_checkbox);
        trackParamDateText.setOnClickListener(view -> {
            // Only tariff type 3 may change dates.
            if (tarifType == 3) {
                if (periodRadio.isChecked()) {
                    List<Calendar> calendarList = trackParams.getDate();
                    // In range mode, the calendar opens on the first and last stored dates. The
                    // dates are sorted when added, so these are the range bounds. An empty list
                    // opens on today for both ends.
                    Pair<Long, Long> dateRange = calendarList.size() != 0 ? new Pair<>(calendarList.get(0).getTimeInMillis(), calendarList.get(calendarList.size() - 1).getTimeInMillis()) : new Pair<>(System.currentTimeMillis(), System.currentTimeMillis());
                    Commons.setCalendar(Activity_Main.this, dateRange, getSupportFragmentManager(), selectedDates -> {
                        List<Calendar> dates = new ArrayList<>();
                        Calendar date1 = Calendar.getInstance();
                        date1.setTime(new Date(selectedDates.first));
                        dates.add(date1);
                        // A range whose start equals its end is stored as one date, not two.
                        if (!(selectedDates.second.equals(selectedDates.first))) {
                            Calendar date2 = Calendar.getInstance();
                            date2.setTime(new Date(selectedDates.second));
                            dates.add(date2);
                        }
                        trackParams.setDate(dates);
                        if (isDateInvalid(false)) {
                            trackParamSaveButton.setEnabled(false);
                        } else {
                            trackParamSaveButton.setEnabled(true);
                        }
                        // Range mode shows the dates as an interval; otherwise they are shown as a
                        // list.
                        String result = trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString();
                        trackParamDateText.setText(result);
                        // Colour-by-track is available only when exactly one date is selected.
                        if (dates.size() == 1) {
                            trackParamColorTrackCheck.setEnabled(true);
                        } else {
                            trackParamColorTrackCheck.setEnabled(false);
                        }
                    }, new TrackDayDecorator(Activity_Main.this, trackParams.getDataDate()));

                }
                if (multiRadio.isChecked()) {
                    String dialogTitle = getString(R.string.param_last_update_date) + ": ";
                    List<Calendar> datesCal = trackParams.getDate();
                    List<Calendar> dataDate = trackParams.getDataDate();
                    dialogTitle += trackParams.getDateToString();
                    TrackDayDecorator trackDayDecorator = new TrackDayDecorator(Activity_Main.this, dataDate);
                    // Right after a clear, the old selection is not pre-marked in the calendar,
                    // because the first pick will replace it.
                    if (!firstDateSelected) {
                        trackDayDecorator.setSelectedDates(datesCal);
                    }
                    Commons.setCalendar(Activity_Main.this, dialogTitle, getSupportFragmentManager(), trackDayDecorator, (date) -> {
                        List<Calendar> calendarList = trackParams.getDate();
                        if (firstDateSelected) {
                            calendarList = new ArrayList<>();
                            firstDateSelected = false;
                        }
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTime(new Date(date));
                        calendarList.add(newDate);
                        // Kept sorted, so the first and last entries are the earliest and latest
                        // dates.
                        Collections.sort(calendarList);
                        trackParams.setDate(calendarList);
                        trackParamDateText.setText(trackParams.getDateToString());
                    });
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.material_calendar_tarif));
            }
        });


        // Zoom applies only to move-track playback, so the zoom control and its labels are greyed
        // out when that is off.
        trackParamMoveTrackCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                zoomSeek.setEnabled(true);
                zoomText.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                zoomLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
            } else {
                zoomSeek.setEnabled(false);
                zoomText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                zoomLabel.setTextColor(getResources().getColor(R.color.colorNavHeader));
            }
            trackParams.setMoveTrack(b);
        });
        trackParamParkCheck = findViewById(R.id.t_parking_checkbox);
        trackParamParkText = findViewById(R.id.t_park_time_text);
        trackParamTurnText = findViewById(R.id.t_park_timeoff_text);
        trackParamTurnSeek = findViewById(R.id.t_turnoff_seekbar);
        trackParamParkSeek = findViewById(R.id.t_park_seekbar);
        trackParamTypeRg = findViewById(R.id.t_type_group);
        trackParamManButton = findViewById(R.id.t_man_btn);
        trackParamCarButton = findViewById(R.id.t_car_btn);
        trackParamTypeLabel = findViewById(R.id.t_type_label);
        trackParamParkSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The minimum park time is 1. setProgress(1) calls this listener again with 1, and
                // the text and stored value read getProgress(), so 0 is never stored.
                if (i < 1) {
                    trackParamParkSeek.setProgress(1);
                }
                trackParamParkText.setText(getString(R.string.track_params_stop_time, String.valueOf(trackParamParkSeek.getProgress())));
                trackParams.setTimePark(trackParamParkSeek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        trackParamTurnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // The minimum shutdown time is 5. It is enforced the same way as the park minimum:
                // the listener runs again, and the clamped progress is what gets stored.
                if (i < 5) {
                    trackParamTurnSeek.setProgress(5);
                }
                trackParamTurnText.setText(getString(R.string.track_params_turn_time, String.valueOf(trackParamTurnSeek.getProgress())));
                trackParams.setTimeShutdown(trackParamTurnSeek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The park seekbars and the man/car choice are used only for parking detection, so they
        // are enabled and recoloured together with this check.
        trackParamParkCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                trackParamTurnText.setTextColor(getResources().getColor(R.color.color_text));
                trackParamParkText.setTextColor(getResources().getColor(R.color.color_text));
                trackParamTurnSeek.setEnabled(true);
                trackParamParkSeek.setEnabled(true);
                trackParamManButton.setEnabled(true);
                trackParamCarButton.setEnabled(true);
                trackParamTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
                trackParamCarButton.setTextColor(getResources().getColor(R.color.color_text));
                trackParamManButton.setTextColor(getResources().getColor(R.color.color_text));
                trackParamManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
                trackParamCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
            } else {
                trackParamTurnText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamParkText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamTurnSeek.setEnabled(false);
                trackParamParkSeek.setEnabled(false);
                trackParamManButton.setEnabled(false);
                trackParamCarButton.setEnabled(false);
                trackParamTypeLabel.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamCarButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamManButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorNavHeader)));
                trackParamCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorNavHeader)));
            }
            trackParams.setParkTrack(b);
        });
        // Move type 1 is on foot and 2 is by car; any other checked id leaves the type unchanged.
        trackParamTypeRg.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.t_man_btn) {
                trackParams.setTypeMove(1);
            }
            if (i == R.id.t_car_btn) {
                trackParams.setTypeMove(2);
            }
        });
        trackParamIgnoreCheck = findViewById(R.id.t_ignore_checkbox);
        trackParamFilterCheck = findViewById(R.id.t_filter_checkbox);
        trackParamSmoothCheck = findViewById(R.id.t_scale_checkbox);
        trackParamSmoothSeek = findViewById(R.id.t_scale_seekbar);
        trackParamIgnoreCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            trackParams.setIgnoreCoords(b);
        });
        trackParamFilterCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            trackParams.setFilterTrack(b);
        });
        // The smoothing amount is editable only while smoothing is on. The checkbox label shows
        // the current amount.
        trackParamSmoothCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                trackParamSmoothSeek.setEnabled(true);
            } else {
                trackParamSmoothSeek.setEnabled(false);
            }
            trackParams.setSmoothTrack(b);
        });
        trackParamSmoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                trackParamSmoothCheck.setText(getString(R.string.track_params_type_scale, String.valueOf(i)));
                trackParams.setSmoothValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paramDialogProgress = findViewById(R.id.param_dialog_progress);

    }

}
