package com.app.rtt.viewer;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity implements ThreadComplete,
        IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
    private ProgressBar progress;

    private TrackDayDecorator trackDayDecorator;

    private int tarifType;

    private int size;

    /**
     * Set after a clear so that the next multiple-mode pick replaces the placeholder day.
     */
    private boolean firstDateSelected = false;

    /**
     * Holds the most recently built picker; its positive-button listener reads the hour and minute
     * from this field.
     */
    private MaterialTimePicker timePicker;

    private Button trackParamSaveButton;
    // Окно расширенных настроек трэка
    private void initParamsDialogLayout(View dialogLayout, View.OnClickListener saveTrackParamsListener, boolean dark) {
        RadioGroup rgroup = dialogLayout.findViewById(R.id.period_group);
        RadioButton rbuttonDate = dialogLayout.findViewById(R.id.period_btn);
        RadioButton rbuttonMultiple = dialogLayout.findViewById(R.id.multipe_btn);
        ImageView clearButton = dialogLayout.findViewById(R.id.m_date_clear_button);
        // Period 1 means one continuous range. Any other value means a list of separate days, and
        // only that mode shows the clear button.
        if(trackParams.getPeriod() == 1) {
            rbuttonDate.setChecked(true);
            clearButton.setVisibility(View.GONE);
        } else {
            rbuttonMultiple.setChecked(true);
            clearButton.setVisibility(View.VISIBLE);
        }
        TextView dateText = dialogLayout.findViewById(R.id.date_text);
        //  Дата для трэка
        dateText.setText(trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString());
        rgroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if(i == R.id.period_btn) {
                trackParams.setPeriod(1);
                String currVal = dateText.getText().toString();
                // Switching mode only swaps the visible separator, "-" for a range and "..." for
                // separate days, so "A-B" becomes "A...B". The stored dates stay as they are.
                currVal = currVal.replace("...","-");
                dateText.setText(currVal);
                clearButton.setVisibility(View.GONE);
            } else {
                trackParams.setPeriod(2);
                String currVal = dateText.getText().toString();
                currVal = currVal.replace("-", "...");
                dateText.setText(currVal);
                clearButton.setVisibility(View.VISIBLE);
            }
        });
        clearButton.setOnClickListener((view) -> {
            MaterialAlertDialogBuilder m = new MaterialAlertDialogBuilder(Activity_Main.this)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.clear_selected_dates)
                    .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                        // Clearing leaves one entry, today, rather than an empty list.
                        // firstDateSelected makes the next multiple-mode pick start a fresh list,
                        // so this placeholder day is dropped instead of kept.
                        trackParams.setDate(List.of(Calendar.getInstance()));
                        dateText.setText(trackParams.getDateToString());
                        firstDateSelected = true;
                    })
                    .setNegativeButton(R.string.no, null);
            m.show();

        });
        Button trackSave = dialogLayout.findViewById(R.id.save_track_button);
        trackSave.setOnClickListener(saveTrackParamsListener);
        TextView timeFrom = dialogLayout.findViewById(R.id.track_time_from);
        TextView timeTo = dialogLayout.findViewById(R.id.track_time_to);
        timeFrom.setText(getString(R.string.track_time_from_hint) + " " + trackParams.getTimeFrom());
        timeTo.setText(getString(R.string.track_time_to_hint) + " " + trackParams.getTimeTo());

        View.OnClickListener timeListener = view -> {
            Calendar.getInstance();
            // A start or end time only applies to a single day. With more than one date the picker
            // is not opened and only a toast is shown.
            if(trackParams.getDate().size() > 1)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.time_picker_warning));
            else {
                int timeFromHour = 0;
                int timeFromMinute = 0;
                if (view.getId() == R.id.track_time_from) {
                    String curr = timeFrom.getText().toString();
                    if (!curr.equals("")) {
                        // The label text is the hint, a space, then "HH:MM", and the time is read
                        // from the second space-separated word. This holds only while the hint is
                        // a single word. Otherwise the parse throws NumberFormatException and the
                        // fallback below is used.
                        String[] time = curr.split(" ")[1].split(":");
                        try {
                            timeFromHour = Integer.valueOf(time[0]);
                            timeFromMinute = Integer.valueOf(time[1]);
                        } catch (NumberFormatException e) {
                            // An unreadable start time falls back to 00:00.
                            timeFromHour = 0;
                            timeFromMinute = 0;
                        }
                    }
                }
                int timeToHour = 0;
                int timeToMinute = 0;
                if (view.getId() == R.id.track_time_to) {
                    String curr = timeTo.getText().toString();
                    if (!curr.equals("")) {
                        String[] time = curr.split(" ")[1].split(":");
                        try {
                            timeToHour = Integer.valueOf(time[0]);
                            timeToMinute = Integer.valueOf(time[1]);
                        } catch (NumberFormatException e) {
                            // An unreadable end time falls back to 23:59, so the default covers
                            // the whole day.
                            timeToHour = 23;
                            timeToMinute = 59;
                        }
                    }
                }
                // Only the pair parsed for the clicked field reaches the picker; the other pair
                // stays at 0 and is never used.
                try {
                    timePicker = new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .setTitleText(getString(R.string.param_last_update_time))
                            .setHour(view.getId() == R.id.track_time_from ? timeFromHour : timeToHour)
                            .setMinute(view.getId() == R.id.track_time_from ? timeFromMinute : timeToMinute)
                            .build();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    timePicker = new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .setTitleText(getString(R.string.param_last_update_time))
                            .build();
                }

                // One handler serves both fields and branches on the captured view. Times are
                // stored zero-padded, e.g. hour 7 and minute 5 give "07:05", the same form the
                // labels are parsed from.
                View.OnClickListener tlis = viewClick -> {
                    if (view.getId() == R.id.track_time_from) {
                        timeFrom.setText(getString(R.string.track_time_from_hint) + " " + String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                        trackParams.setTimeFrom(String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                    }
                    if (view.getId() == R.id.track_time_to) {
                        timeTo.setText(getString(R.string.track_time_to_hint) + " " + String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                        trackParams.setTimeTo(String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                    }
                    // The save button follows isDateInvalid after every time change.
                    if(isDateInvalid(false)) {
                        trackSave.setEnabled(false);
                    } else {
                        trackSave.setEnabled(true);
                    }
                };
                if (timePicker != null) {
                    timePicker.addOnPositiveButtonClickListener(tlis);
                    timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
                }
            }
        };
        timeFrom.setOnClickListener(timeListener);
        timeTo.setOnClickListener(timeListener);

        SeekBar trackZoom = dialogLayout.findViewById(R.id.zoom_seekbar);
        trackZoom.setProgress(trackParams.getZoomTrack());
        TextView zoomValue = dialogLayout.findViewById(R.id.zoom_text);
        TextView zoomText = dialogLayout.findViewById(R.id.zoom_label);
        zoomValue.setText(String.valueOf(trackZoom.getProgress()));
        trackZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                zoomValue.setText(String.valueOf(i));
                trackParams.setZoomTrack(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        MaterialCheckBox sameColor = dialogLayout.findViewById(R.id.color_checkbox);
        MaterialCheckBox sameMove = dialogLayout.findViewById(R.id.move_checkbox);
        sameColor.setChecked(trackParams.isColorTrack());
        // The same-colour option is greyed (#868686) and disabled when more than one date is
        // chosen. Its checked state still comes from trackParams.
        if(trackParams.getDate().size() > 1) {
            sameColor.setEnabled(false);
            sameColor.setTextColor(Color.parseColor("#868686"));
            sameColor.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
        }
        // The mask drops the alpha byte, so a colour 0xFF1F1F1F is logged as "#1F1F1F".
        Logger.d("RTTViewer_Activity_Main","Material check box default color = "+String.format("#%06X", 0xFFFFFF & sameColor.getCurrentTextColor()),false);
        sameColor.setOnCheckedChangeListener((compoundButton, checked) -> {
            trackParams.setColorTrack(checked);
        });
        sameMove.setChecked(trackParams.isMoveTrack());
        // The zoom bar is active only while move tracking is on. This start state must match the
        // sameMove listener below.
        if(sameMove.isChecked()) {
            trackZoom.setEnabled(true);
            if(!dark) {
                zoomValue.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                zoomText.setTextColor(getApplicationContext().getResources().getColor((R.color.color_text)));
            } else {
                zoomValue.setTextColor(Color.parseColor("#FFFFFF"));
                zoomText.setTextColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            trackZoom.setEnabled(false);
            zoomValue.setTextColor(Color.parseColor("#868686"));
            zoomText.setTextColor(Color.parseColor("#868686"));
        }
        dateText.setOnClickListener((view) -> {
            // Only tarifType 3 may open the date calendar; other tariffs get a toast.
            if (tarifType == 3) {
                if(rbuttonDate.isChecked()) {
                    Pair<Long, Long> currSelection;
                    List<Calendar> currDates = trackParams.getDate();
                    // The calendar preselects the first to last stored date. With no dates, both
                    // ends are the current time.
                    if(currDates.size() != 0)
                        currSelection = new Pair<>(currDates.get(0).getTimeInMillis(), currDates.get(currDates.size() - 1).getTimeInMillis());
                    else
                        currSelection = new Pair<>(System.currentTimeMillis(), System.currentTimeMillis());
                    // The range decorator is created once and then only gets fresh data dates.
                    // Multiple mode builds a new one on every click.
                    if (trackDayDecorator == null) {
                        trackDayDecorator = new TrackDayDecorator(this, trackParams.getDataDate());
                    } else {
                        trackDayDecorator.setDates(trackParams.getDataDate());
                    }
                    Commons.setCalendar(this, currSelection, getSupportFragmentManager(), (selection) -> {
                        List<Calendar> dates = new ArrayList<>();
                        Calendar date1 = Calendar.getInstance();
                        date1.setTime(new Date((long) selection.first));
                        dates.add(date1);
                        // Range mode stores only the two ends, not every day between. When both
                        // ends are the same instant it stores a single date, which is what
                        // re-enables the same-colour option below.
                        if(((Long) selection.second).longValue() != ((Long) selection.first).longValue()) {
                            Calendar date2 = Calendar.getInstance();
                            date2.setTime(new Date((long) selection.second));
                            dates.add(date2);
                        }
                        trackParams.setDate(dates);
                        if (isDateInvalid(false)) {
                            trackParamSaveButton.setEnabled(false);
                        } else {
                            trackParamSaveButton.setEnabled(true);
                        }
                        dateText.setText(trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString());
                        // The same-colour option is enabled again only for exactly one date.
                        if(dates.size() == 1) {
                            sameColor.setEnabled(true);
                            sameColor.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                            sameColor.setButtonTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.color_text)));
                        } else {
                            sameColor.setEnabled(false);
                            sameColor.setTextColor(Color.parseColor("#868686"));
                            sameColor.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
                        }
                    }, trackDayDecorator);
                }
                if(rbuttonMultiple.isChecked()) {
                    String label = getString(R.string.param_last_update_date) + ": ";
                    List<Calendar> dates = trackParams.getDate();
                    String dateStrings = label + trackParams.getDateToString();
                    List<Calendar> allowedDates = trackParams.getDataDate();
                    TrackDayDecorator tracksDayDecorator = new TrackDayDecorator(this, allowedDates);
                    // Right after a clear, the placeholder day is not shown as selected in the
                    // calendar.
                    if(!firstDateSelected) {
                        tracksDayDecorator.setSelectedDates(dates);
                    }
                    Commons.setCalendar(this, dateStrings, getSupportFragmentManager(),  tracksDayDecorator, (selection) -> {
                        // In multiple mode each pick adds one day to the current list. After a
                        // clear the list is started anew, so only the picked day remains.
                        List<Calendar> curDates = trackParams.getDate();
                        if(firstDateSelected) {
                            curDates = new ArrayList<>();
                            firstDateSelected = false;
                        }
                        Calendar date = Calendar.getInstance();
                        date.setTime(new Date(selection));
                        curDates.add(date);
                        // The list is kept sorted, so the first and last entries are the earliest
                        // and latest days. The range preselection in range mode depends on this
                        // order.
                        Collections.sort(curDates);
                        trackParams.setDate(curDates);
                        dateText.setText(trackParams.getDateToString());
                        if(curDates.size() == 1) {
                            sameColor.setEnabled(true);
                            sameColor.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                            sameColor.setButtonTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.color_text)));
                        } else {
                            sameColor.setEnabled(false);
                            sameColor.setTextColor(Color.parseColor("#868686"));
                            sameColor.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
                        }
                    });
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.material_calendar_tarif));
            }
        });
        sameMove.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(checked) {
                trackZoom.setEnabled(true);
                if(!dark) {
                    zoomValue.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                    zoomText.setTextColor(getApplicationContext().getResources().getColor((R.color.color_text)));
                } else {
                    zoomValue.setTextColor(Color.parseColor("#FFFFFF"));
                    zoomText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            } else {
                trackZoom.setEnabled(false);
                zoomValue.setTextColor(Color.parseColor("#868686"));
                zoomText.setTextColor(Color.parseColor("#868686"));
            }
            trackParams.setMoveTrack(checked);
        });
        CheckBox parkCheck = dialogLayout.findViewById(R.id.parking_checkbox);
        TextView parkText = dialogLayout.findViewById(R.id.park_time_text);
        SeekBar parkMin = dialogLayout.findViewById(R.id.park_seekbar);
        TextView parkTurnOffText = dialogLayout.findViewById(R.id.park_timeoff_text);
        SeekBar parkTurnOff = dialogLayout.findViewById(R.id.turnoff_seekbar);
        RadioGroup pgroup = dialogLayout.findViewById(R.id.type_group);
        RadioButton pManButton = dialogLayout.findViewById(R.id.man_btn);
        RadioButton pCarButton = dialogLayout.findViewById(R.id.car_btn);
        TextView pManCar = dialogLayout.findViewById(R.id.type_label);
        // The seekbar listeners are attached after these initial values. A stored value below the
        // minimum is therefore shown unclamped until the bar is moved.
        parkMin.setProgress(trackParams.getTimePark());
        parkTurnOff.setProgress(trackParams.getTimeShutdown());
        parkText.setText(getString(R.string.track_params_stop_time, String.valueOf(parkMin.getProgress())));
        parkTurnOffText.setText(getString(R.string.track_params_turn_time, String.valueOf(parkTurnOff.getProgress())));
        parkMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The stop time has a minimum of 1. setProgress(1) calls this listener again with
                // 1, so the label and value are taken from getProgress() rather than i.
                if (i < 1) {
                    parkMin.setProgress(1);
                }
                parkText.setText(getString(R.string.track_params_stop_time, String.valueOf(parkMin.getProgress())));
                trackParams.setTimePark(parkMin.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        parkTurnOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The shutdown time has a minimum of 5 and is clamped the same way as the stop
                // time.
                if (i < 5) {
                    parkTurnOff.setProgress(5);
                }
                parkTurnOffText.setText(getString(R.string.track_params_turn_time, String.valueOf(parkTurnOff.getProgress())));
                trackParams.setTimeShutdown(parkTurnOff.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        parkCheck.setChecked(trackParams.isParkTrack());
        // The start state of the parking controls must match the parkCheck listener below.
        if (parkCheck.isChecked()) {
            parkTurnOffText.setTextColor(getResources().getColor(R.color.color_text));
            parkText.setTextColor(getResources().getColor(R.color.color_text));
            parkTurnOff.setEnabled(true);
            parkMin.setEnabled(true);
            pManButton.setEnabled(true);
            pCarButton.setEnabled(true);
            pManCar.setTextColor(getResources().getColor(R.color.color_text));
            pCarButton.setTextColor(getResources().getColor(R.color.color_text));
            pManButton.setTextColor(getResources().getColor(R.color.color_text));
            pManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
            pCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
        } else {
            parkTurnOffText.setTextColor(Color.parseColor("#868686"));
            parkText.setTextColor(Color.parseColor("#868686"));
            parkTurnOff.setEnabled(false);
            parkMin.setEnabled(false);
            pManButton.setEnabled(false);
            pCarButton.setEnabled(false);
            pManCar.setTextColor(Color.parseColor("#868686"));
            pCarButton.setTextColor(Color.parseColor("#868686"));
            pManButton.setTextColor(Color.parseColor("#868686"));
            pManButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
            pCarButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
        }
        parkCheck.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                parkTurnOffText.setTextColor(getResources().getColor(R.color.color_text));
                parkText.setTextColor(getResources().getColor(R.color.color_text));
                parkTurnOff.setEnabled(true);
                parkMin.setEnabled(true);
                pManButton.setEnabled(true);
                pCarButton.setEnabled(true);
                pManCar.setTextColor(getResources().getColor(R.color.color_text));
                pCarButton.setTextColor(getResources().getColor(R.color.color_text));
                pManButton.setTextColor(getResources().getColor(R.color.color_text));
                pManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
                pCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
            } else {
                parkTurnOffText.setTextColor(Color.parseColor("#868686"));
                parkText.setTextColor(Color.parseColor("#868686"));
                parkTurnOff.setEnabled(false);
                parkMin.setEnabled(false);
                pManButton.setEnabled(false);
                pCarButton.setEnabled(false);
                pManCar.setTextColor(Color.parseColor("#868686"));
                pCarButton.setTextColor(Color.parseColor("#868686"));
                pManButton.setTextColor(Color.parseColor("#868686"));
                pManButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
                pCarButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
            }
            trackParams.setParkTrack(checked);
        });
        // Type 1 selects the man button and any other value selects car. The listener only ever
        // writes 1 or 2.
        if (trackParams.getTypeMove() == 1) {
            pManButton.setChecked(true);
        } else {
            pCarButton.setChecked(true);
        }
        pgroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.man_btn) {
                trackParams.setTypeMove(1);
            }
            if (i == R.id.car_btn) {
                trackParams.setTypeMove(2);
            }
        });
        CheckBox sameSpeed = dialogLayout.findViewById(R.id.ignore_checkbox);
        CheckBox passEnter = dialogLayout.findViewById(R.id.filter_checkbox);
        CheckBox smoothPart = dialogLayout.findViewById(R.id.scale_checkbox);
        SeekBar smoothSeek = dialogLayout.findViewById(R.id.scale_seekbar);
        sameSpeed.setChecked(trackParams.isIgnoreCoords());
        sameSpeed.setOnCheckedChangeListener((compoundButton, checked) -> trackParams.setIgnoreCoords(checked));
        passEnter.setChecked(trackParams.isFilterTrack());
        passEnter.setOnCheckedChangeListener((compoundButton, checked) -> trackParams.setFilterTrack(checked));
        smoothPart.setChecked(trackParams.isSmoothTrack());
        if (smoothPart.isChecked()) {
            smoothSeek.setEnabled(true);
        } else {
            smoothSeek.setEnabled(false);
        }
        smoothPart.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                smoothSeek.setEnabled(true);
            } else {
                smoothSeek.setEnabled(false);
            }
            trackParams.setSmoothTrack(checked);
        });
        smoothSeek.setProgress(trackParams.getSmoothValue());
        // The smoothing checkbox label shows the current seekbar value.
        smoothPart.setText(getString(R.string.track_params_type_scale, String.valueOf(smoothSeek.getProgress())));
        smoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                smoothPart.setText(getString(R.string.track_params_type_scale, String.valueOf(i)));
                trackParams.setSmoothValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
    private TrackPath.TrackParams trackParams;

    // количество трекеров без учёта групп
    private int getTrackersCount(List<Tracker> trackers) {
        int size = 0;
        // размер с учетом группы
        if (trackers != null) {
            for (Tracker tracker : trackers) {
                if (tracker.getItemType() != Tracker.ItemType.GROUP)
                    ++size;
            }
        }
        return size;
    }
}
