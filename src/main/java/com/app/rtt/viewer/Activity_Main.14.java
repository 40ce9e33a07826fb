package com.app.rtt.viewer;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.Activity_Color;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class Activity_Main extends AppCompatActivity implements
        ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    ActivityResultLauncher<Intent> showTrackLauncher;
    ActivityResultLauncher<Intent> showAppFolderTrackLauncher;

    private BlurView blurView;
    private BottomNavigationView bottomNavigation;
    private MaterialButton detailButton;
    private ArrayList<Commons.DeviceInfo> devices;
    private MapView mMapView;
    private SharedPreferences settings;
    private CardView speedCard;
    private MaterialButton trackButton;
    private CardView trackOptionsCV;
    private ConstraintLayout zoom_layout;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList;
    private int selectedTrack;
    private ArrayList<Double> trackDistances;
    private boolean one_track_clicked;

    /**
     * The checks run in this order and each one stops on failure: test tracker, enable flag,
     * noTrack, storage access, then the link's validity, notrack flag and date window. If several
     * devices share a hide code, the last one in the list decides.
     */
    private void clickShowTrackButton() {
        String code = getCurrentDevice();
        boolean isTestTracker = false;
        // Starts true, so a code not found in devices passes the enable check.
        boolean isBlocked = true;
        for (Commons.DeviceInfo i : devices) {
            if (i.GetHideCode().equals(code)) {
                isTestTracker = i.getTestDevice() == 1;
                isBlocked = i.isEnable();
            }
        }
        if (isTestTracker) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.test_tracker_deny));
            return;
        }
        if (!isBlocked) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.block_device_text));
            return;
        }
        if (noTrack != 0) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
            return;
        }

        // When storage access is missing, the launcher is started and this click ends here. If
        // PermissionActivity gives no intent, the click goes on without launching anything.
        if (FileUtils.isNewApiRequired()) {
            if (!checkAppFolder(showAppFolderTrackLauncher)) {
                return;
            }
        } else if (!Commons.checkWritePermission(this)) {
            Intent setIntent = PermissionActivity.getIntent(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (setIntent != null) {
                showTrackLauncher.launch(setIntent);
                return;
            }
        }
        Commons.DeviceInfo curDevice = null;
        for (Commons.DeviceInfo i : devices) {
            if (i.GetHideCode().equals(getCurrentDevice()))
                curDevice = i;
        }
        boolean validStartDate = true, validStopDate = true;
        // Devices without a link skip all three link checks.
        if (curDevice != null && curDevice.getLink() != null) {
            long startDate = parseStringDate(curDevice.getLink().getStart());
            long stopDate = parseStringDate(curDevice.getLink().getStop());
            long currDate = System.currentTimeMillis();
            // A zero limit from parseStringDate leaves that side of the window open.
            if (startDate != 0 && currDate < startDate)
                validStartDate = false;
            if (stopDate != 0 && currDate > stopDate)
                validStopDate = false;
            if (!curDevice.getLink().isValid()) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_valid));
                return;
            }
            if (curDevice.getLink().getNotrack() == 1) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_notrack));
                return;
            }
            if (!validStartDate || !validStopDate) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_date));
                return;
            }
        }
        // The button toggles the track. A visible options card means a track is shown, so this
        // clears it. Unlike clearTracks, this path leaves the top sheet and info windows as they
        // are.
        if (isTrackShown()) {
            TrackPath.clearPaths(mMapView);
            speedCard.setVisibility(View.GONE);
            hideInfoFragment();
            showTrackOptions(false);
            if (track_info != null)
                track_info.clear();
            trackDistances.clear();
            trackInfoList.clear();
        } else
            showTrack(null);
    }

    private boolean isTrackShown() {
        return trackOptionsCV != null && trackOptionsCV.getVisibility() == View.VISIBLE;
    }

    private void clearTracks() {
        TrackPath.clearPaths(mMapView);
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);
        if (track_info != null)
            track_info.clear();
        trackDistances.clear();
        trackInfoList.clear();
        initTopSheetBehaviorVisibility();
        InfoWindow.closeAllInfoWindowsOn(mMapView);
    }


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default locale and time zone. It returns 0 both for the
     * "0000-00-00" marker and for text that fails to parse, and callers treat 0 as "no limit on
     * this side". A null string throws NullPointerException here.
     */
    public static long parseStringDate(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (dateString.contains("0000-00-00"))
            return 0;
        Date dateDue = null;
        try {
            dateDue = formatter.parse(dateString);
        } catch (ParseException e) {
            Logger.e("RTTViewer_" + Activity_Main.class.getSimpleName(), "Error of parsing operator date", true);
        }
        if (dateDue != null)
            return dateDue.getTime();
        return 0;
    }

    /**
     * Any value other than 0 blocks showing a track for the current device.
     */
    private int noTrack = 0;
    /**
     * Limits as "yyyy-MM-dd HH:mm:ss". An empty string turns off the date check, and "0000-00-00"
     * marks an open side.
     */
    private String startDate = "";
    private String stopDate = "";

    /**
     * Passing null means a fresh request for the current device. It reloads "track_params" from
     * settings and resets the date to today. Passing a code keeps the existing trackParams and
     * only creates defaults when there are none.
     */
    private void showTrack(String code) {
        TrackPath.clearPaths(mMapView);
        if (track_info != null)
            track_info.clear();
        trackDistances.clear();
        trackInfoList.clear();
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);
        if (code == null) {
            String params = settings.getString("track_params", "");
            List<Calendar> currentDate = new ArrayList<>();
            currentDate.add(Calendar.getInstance());
            if (!params.equals("")) {
                // The stored JSON fixes everything but the date, which is always replaced by
                // today.
                trackParams = new Gson().fromJson(params, new TypeToken<TrackPath.TrackParams>() {
                }.getType());
                trackParams.getDate().clear();
                trackParams.setDate(currentDate);
            } else {
                trackParams = new TrackPath.TrackParams();
                trackParams.setDate(currentDate);
            }
        } else if (trackParams == null) {
            List<Calendar> currentDate = new ArrayList<>();
            currentDate.add(Calendar.getInstance());
            trackParams = new TrackPath.TrackParams();
            trackParams.setDate(currentDate);
        }
        if (!isDateInvalid(true)) {
            ArrayList<String> codes = new ArrayList<>();
            JSONObject track_data = new JSONObject();
            JSONArray codes_array = new JSONArray();
            if (code == null)
                code = getCurrentDevice();
            Logger.v("RTTViewer_" + Activity_Main.class.getSimpleName(), "Device code for show track: " + code, false);

            Commons.DeviceInfo currentDeviceObj = null;
            for (Commons.DeviceInfo obj : devices) {
                if (obj.hide_code.equals(code)) {
                    currentDeviceObj = obj;
                }
            }
            JSONObject jobj = new JSONObject();
            if (currentDeviceObj == null) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_tracker_selected));
                return;
            }
            try {
                jobj.put("code", currentDeviceObj.GetHideCode());
                String deviceName = currentDeviceObj.GetDeviceName();
                // Unnamed devices are shown by their model
                if (deviceName.equals(""))
                    deviceName = currentDeviceObj.GetModel();
                jobj.put("dev_name", deviceName);
                jobj.put("dev_model", currentDeviceObj.GetModel());
                jobj.put("dev_user", currentDeviceObj.GetUsername());
                jobj.put("no_cache", false);
            } catch (JSONException e) {
                Logger.e("RTTViewer_" + Activity_Main.class.getSimpleName(), "", e, false);
            }
            // Only one device is added here, so the single-track branch below is the one that
            // runs.
            codes_array.put(jobj);
            one_track_clicked = true;
            if (codes_array.length() > 1) {
                SetLoadType(CreateJObject("1", "true", "true",
                        codes_array, "0"));
            } else if (codes_array.length() == 1) {
                SetLoadType(CreateJObject("1", "false", "false",
                        codes_array, "0"));
            } else {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
            }
        }
    }

    private ArrayList<JSONObject> track_info;
    private CardView trackSelectCard;
    private BottomSheetBehavior<CardView> trackSelectBeavior;
    private RecyclerView trackSelectRV;
    private TracksAdapter trackAdapter;
    private int lastColor;

    /**
     * The blur layer follows the sheet. It is visible whenever the sheet is not hidden and gone
     * once it hides.
     */
    private void initTrackSelectBehavior() {

        trackSelectCard = findViewById(R.id.track_select_bottom_sheet);
        trackSelectBeavior = BottomSheetBehavior.from(trackSelectCard);
        trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        trackSelectRV = findViewById(R.id.track_select_bottom_recycler_view);
        trackSelectRV.setLayoutManager(new LinearLayoutManager(this));
        trackAdapter = new TracksAdapter(this, new ArrayList<>(), lastColor);
        trackSelectRV.setAdapter(trackAdapter);
        trackSelectBeavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        trackAdapter.setListener((item, position) -> {
            Logger.i("RTTViewer_" + Activity_Main.class.getSimpleName(), "Item.click", false);
            if (item != null) {
                JSONArray point_info = new JSONArray();
                try {
                    point_info = item.getJSONArray("bbox");
                    // Fit the map to the track's bounding box
                    SpanToBoundingBox(point_info);
                } catch (JSONException e) {
                    Logger.e("RTTViewer_" + Activity_Main.class.getSimpleName(), "", e, false);
                }

                if (trackButton != null) {
                    // Adapter positions are one ahead of track indexes. Position 1 selects track
                    // 0.
                    selectedTrack = position - 1;
                    // Red is used when the item has no "color".
                    int color = Color.RED;
                    try {
                        color = item.getInt("color");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                    // SetCompoundDrawables draws with the bounds already set on the drawable, so
                    // they must be set first.
                    d.setBounds(0, 0, 60, 60);
                    d.setTint(color);
                    trackAdapter.setLastColor(color);
                    trackButton.setCompoundDrawables(null, null, d, null);

                    // The old point marker belongs to the previous selection and is dropped before
                    // listeners are told of the change.
                    clearPointMarkers();
                    if (listener != null) {
                        listener.onChange();
                    }
                }
                blurView.setVisibility(View.GONE);
                trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            }

        });
    }

    private void showLoadedTracks() {
        // A null or empty track_info shows an error toast instead of the sheet.
        if (track_info != null && track_info.size() > 0) {
            trackAdapter.setTracks(track_info);
            blurView.setVisibility(View.VISIBLE);
            trackSelectBeavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_not_loaded_error));
        }

    }

    /**
     * Removes only markers with the id "track_info_point". Other markers, such as "play_point",
     * stay on the map.
     */
    public void clearPointMarkers() {
        for (Overlay obj : mMapView.getOverlays()) {
            if (obj instanceof Marker) {
                Marker tmp = ((Marker) obj);
                if (tmp.getId() != null) {
                    if (obj instanceof Marker && tmp.getId().equals("track_info_point")) {
                        mMapView.getOverlayManager().remove(obj);
                    }
                }
            }
        }
    }

    public void restoreParams() {
        ConstraintLayout.LayoutParams zoomLP = (ConstraintLayout.LayoutParams) zoom_layout.getLayoutParams();
        showBottomNavigationView(bottomNavigation);
        zoomLP.bottomToTop = R.id.bottom_navigation;
    }

    public void moveToMapPosition(GeoPoint position, final DeviceModel info) {

        int pointColorValue = Color.RED;
        if (settings != null) {
            // The stored value is an id, and Activity_Color turns it into a color. Red is used
            // when settings is null.
            int id = settings.getInt("point_color", 1028);
            pointColorValue = Activity_Color.getPointColor(id);
        }
        Marker pointMarker = new Marker(mMapView);
        // At most one "track_info_point" marker is kept, so the old one is removed before this one
        // is added.
        clearPointMarkers();
        pointMarker.setId("track_info_point");
        pointMarker.setPosition(position);

        final Drawable pointDrawable = getResources().getDrawable(R.drawable.ic_navigation);
        // The same color is used as both multiplier and additive term, which tints the icon toward
        // that color.
        LightingColorFilter filter = new LightingColorFilter(pointColorValue, pointColorValue);
        pointDrawable.setColorFilter(filter);

        pointMarker.setIcon(pointDrawable);
        pointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);


        pointMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {

                try {

                    String markerID = marker.getId();
                    String _re = markerID.split("_")[2];
                    int _id = !_re.equals("") ? Integer.valueOf(_re) : 0;

                    // A click refreshes this device's data and opens the update dialog with the
                    // stored entry as the previous state.
                    if (info != null) {
                        String jsonString = settings.getString("pref_devices_list", "");
                        Commons.GetDeviceData(Activity_Main.this, 1, info.getCode());
                        Commons.DeviceInfo prevInfo = null;
                        for (Commons.DeviceInfo i : devices) {
                            if (i.GetHideCode().equals(info.getCode())) {
                                prevInfo = i;
                            }
                        }

                        Commons.ShowUpdateDeviceInfo(Activity_Main.this, null, prevInfo, info, R.drawable.sh_red, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Returning true marks the click as handled, so osmdroid does not open its default
                // info window.
                return true;
            }
        });
        mMapView.getOverlayManager().add(pointMarker);

        // Zooms in to at least level 18 but never zooms out a closer view.
        if (mMapView.getZoomLevelDouble() < 18.0) {
            mMapView.getController().zoomTo(18.0);
        }
        mMapView.getController().animateTo(position);
        mMapView.getController().setCenter(position);
    }

    /**
     * False always hides the points. True shows them only under the label condition below.
     */
    public void showTrackDetail(boolean show) {
        if (show) {
            // Points are shown only while the detail button shows the "clear" label.
            if (detailButton.getText().toString().equals(getString(R.string.track_button_clear))) {
                TrackPath.showPoints(mMapView, true);
            }
        } else {
            TrackPath.showPoints(mMapView, false);
        }
    }

    private Marker playTrackMarker;

    /**
     * Setting the field to null makes the next playTrack create and add a new marker.
     */
    public void clearPlayTrack() {
        mMapView.getOverlayManager().remove(playTrackMarker);
        playTrackMarker = null;
        mMapView.invalidate();
    }

    /**
     * One "play_point" marker is reused across calls, and only its position and rotation change.
     * Info must be non-null because its azimuth sets the rotation.
     */
    public void playTrack(GeoPoint position, final DeviceModel info, boolean centerMap) {
        if (playTrackMarker == null) {
            playTrackMarker = new Marker(mMapView);
            playTrackMarker.setId("play_point");
            final Drawable pointDrawable = getResources().getDrawable(R.drawable.ic_play_point);
            playTrackMarker.setIcon(pointDrawable);
            playTrackMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            playTrackMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    return true;
                }

            });
            playTrackMarker.setPosition(position);
            // Turns the clockwise azimuth into osmdroid's counterclockwise marker rotation. An
            // azimuth of 90 gives 270, and 0 gives 360, which is the same as 0.
            playTrackMarker.setRotation(360 - info.getAzimuth());
            mMapView.getOverlayManager().add(playTrackMarker);
        } else {
            playTrackMarker.setPosition(position);
            playTrackMarker.setRotation(360 - info.getAzimuth());
        }
        if (centerMap)
            mMapView.getController().setCenter(position);
    }

    private TrackPath.OnDeviceChanged listener;

    public void setOnDeviceChangeListener(TrackPath.OnDeviceChanged listener) {
        this.listener = listener;
    }

    private TrackPath.TrackParams trackParams;
    private TrackPath.TrackParams oldParams;
    private ProgressBar paramDialogProgress;

    private TrackDayDecorator trackDayDecorator;

    /**
     * Checks the selected days in trackParams against the startDate/stopDate window. An empty
     * limit string skips the check and returns false, as does the "0000-00-00" marker on both
     * sides. This mutates the hour and minute of the Calendar objects held in
     * trackParams.getDate().
     */
    private boolean isDateInvalid(boolean isCurrentDay) {
        String[] from, to;
        long start = parseStringDate(startDate);
        long stop = parseStringDate(stopDate);
        boolean invalid = false;
        int size = trackParams.getDate().size();

        if (startDate.length() == 0 || stopDate.length() == 0)
            return false;

        if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
            invalid = false;
        } else {
            for (Calendar days : trackParams.getDate()) {
                // With several days selected, the day itself is compared rather than the time
                // range. Each day is set to 00:01, the start limit is moved to 00:01 of its day
                // and the stop limit to 23:59 of its day. So any day that shares a calendar day
                // with a limit counts as inside the window.
                if (size > 1) {
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(new Date(start));
                    c1.set(Calendar.HOUR_OF_DAY, 0);
                    c1.set(Calendar.MINUTE, 1);
                    start = c1.getTimeInMillis();
                    c1.setTime(new Date(stop));
                    c1.set(Calendar.HOUR_OF_DAY, 23);
                    c1.set(Calendar.MINUTE, 59);
                    stop = c1.getTimeInMillis();
                    days.set(Calendar.HOUR_OF_DAY, 0);
                    days.set(Calendar.MINUTE, 1);
                    if (start != 0 && stop != 0) {
                        if (!(days.getTimeInMillis() >= start
                                && days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    } else if (start != 0 && stop == 0) {
                        if (!(days.getTimeInMillis() >= start)) {
                            invalid = true;
                        }
                    } else if (start == 0 && stop != 0) {
                        if (!(days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    }

                } else {
                    // With one day selected, both ends of the time range are checked against the
                    // limits as they are. The first check uses the from-time and the second uses
                    // the to-time. TimeFrom and timeTo must be "HH:mm", otherwise parseInt or the
                    // index throws.
                    from = trackParams.getTimeFrom().split(":");
                    to = trackParams.getTimeTo().split(":");

                    days.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from[0]));
                    days.set(Calendar.MINUTE, Integer.parseInt(from[1]));
                    if (start != 0 && stop != 0) {
                        if (days.getTimeInMillis() < start || days.getTimeInMillis() > stop) {
                            invalid = true;
                        }
                    } else if (start != 0 && stop == 0) {
                        if (days.getTimeInMillis() < start) {
                            invalid = true;
                        }
                    } else if (start == 0 && stop != 0) {
                        if (days.getTimeInMillis() > stop) {
                            invalid = true;
                        }
                    }

                    days.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to[0]));
                    days.set(Calendar.MINUTE, Integer.parseInt(to[1]));
                    if (start != 0 && stop != 0) {
                        if (!(days.getTimeInMillis() >= start
                                && days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    } else if (start != 0 && stop == 0) {
                        if (!(days.getTimeInMillis() >= start)) {
                            invalid = true;
                        }
                    } else if (start == 0 && stop != 0) {
                        if (!(days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    }
                }
            }
        }
        // IsCurrentDay only picks which message is shown. The result is the same either way.
        if (invalid) {
            if (isCurrentDay)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.invalid_date_period1, startDate, stopDate));
            else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.invalid_date_period, startDate, stopDate));
        }
        return invalid;
    }

    /**
     * Builds trackParams only when there are none yet. Today is moved into the link window: a date
     * after the end becomes the end, and a date before the start becomes the start. A missing side
     * leaves today unbounded in that direction.
     */
    private void setTrackParams() {
        if (trackParams == null) {
            trackParams = new TrackPath.TrackParams();

            List<Calendar> currentDate = new ArrayList<>();

            if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
                currentDate.add(Calendar.getInstance());
                trackParams.setDate(currentDate);
            } else {
                long start = parseStringDate(startDate);
                long end = parseStringDate(stopDate);
                if (start != 0 && end != 0) {
                    Calendar current = Calendar.getInstance();
                    if (current.getTimeInMillis() < start) {
                        current.setTime(new Date(start));
                    } else if (current.getTimeInMillis() > end) {
                        current.setTime(new Date(end));
                    }
                    currentDate.add(current);
                    trackParams.setDate(currentDate);
                } else if (start != 0 && end == 0) {
                    Calendar current = Calendar.getInstance();
                    if (current.getTimeInMillis() < start) {
                        current.setTime(new Date(start));
                    }
                    currentDate.add(current);
                    trackParams.setDate(currentDate);
                } else if (end != 0 && start == 0) {
                    Calendar current = Calendar.getInstance();
                    if (current.getTimeInMillis() > end) {
                        current.setTime(new Date(end));
                    }
                    currentDate.add(current);
                    trackParams.setDate(currentDate);
                }
            }

        }
        // The clone is taken before the data-date request, whose callback changes trackParams.
        oldParams = (TrackPath.TrackParams) trackParams.clone();
        getDatesWithData(List.of(getCurrentDevice()));
    }

    /**
     * The progress bar is shown until the callback returns. A null list keeps the current data
     * dates, and the bar is hidden in both cases.
     */
    private void getDatesWithData(List<String> hideCodes) {
        paramDialogProgress.setVisibility(View.VISIBLE);
        TrackPath.getDates(getApplicationContext(), hideCodes, list -> {
            if (list != null) {
                trackParams.setDataDate(list);
                if (trackDayDecorator != null) {
                    trackDayDecorator.setDates(trackParams.getDataDate());
                }
            }
            if (paramDialogProgress != null)
                paramDialogProgress.setVisibility(View.GONE);
        });
    }


}
