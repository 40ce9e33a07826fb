package com.app.rtt.viewer;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.traffic.Algorithms;
import com.app.rtt.traffic.TileUpdater;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonArray;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete,
        TopItemFragment.OnTopItemClickListener {
    private TrackerPathViewModel trackerPathViewModel;
    private MapView mMapView;
    private YandexTilesOverlay tiles_overlay_traffic;
    private MapTileProviderBasic tile_provider_traffic;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private TaskGetMultipleDevicesPosition devicesPosition;
    private BottomSheetBehavior<CardView> statObjectBehavior;
    private BottomSheetBehavior<CardView> mapSelectBehavior;
    private BottomSheetBehavior<CardView> trackSelectBeavior;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private BottomSheetBehavior<CardView> deviceSheetBehavior;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private BottomSheetBehavior<CardView> zoneSheetBehavior;
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    private BottomSheetBehavior<CardView> createZoneBehavior;
    private BottomSheetBehavior<CardView> quickZoneBehavior;
    private MaterialCardView infoDialog;
    private BlurView blurView;
    private boolean isStart;
    private boolean alreadyPressed;

    private void setUpBlurView() {
        blurView = findViewById(R.id.blurView);
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        // Without a blurView in the layout, no tap handler is set up.
        if (blurView != null) {
            blurView.setupWith(rootView)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(new RenderScriptBlur(this))
                    .setBlurRadius(1f)
                    .setHasFixedTransformationMatrix(true);
            // A tap on the blurred background closes every open sheet and dialog
            blurView.setOnClickListener(v -> {
                if (trackSelectBeavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (statObjectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (zoneBottomMenuBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (createZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (quickZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                // The info dialog is not hidden while alreadyPressed is set.
                if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                    hideAnimationInfoDialog();
                }
                if (mapSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (deviceSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                // This sheet closes through hideDeviceSelectDialog, not through a bare state
                // change.
                if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    hideDeviceSelectDialog();
                }
                // Closing the tracks sheet also resets its dialog state and stops showing tracks
                // from the cache.
                if (tracksSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    resetTracksDialogState();
                    trackerPathViewModel.setShowFromCache(false);
                }
                if (zoneSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                // The blur is removed only after every sheet has been asked to hide.
                blurView.setVisibility(View.GONE);

            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void setTrackLayoutParams(boolean setAllways) {
    }

    @Override
    public void destroy() {

    }

    /**
     * Fetches a new traffic timestamp on the calling thread, then swaps the traffic tile source on
     * the main thread.
     */
    public class UpdateTraffic implements Runnable {

        public void run() {
            final String timestamp = TileUpdater.update_time_stamp();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With no timestamp, or an empty one, nothing is cleared and the current
                    // traffic source stays in use.
                    if (isStart && mMapView != null && timestamp != null && !timestamp.equals("")) {
                        String folderName = settings.getString("pref_map_folder", Commons.getMapPath(getApplicationContext()));
                        File dir = new File(folderName + "/tiles/TrafficMD");
                        // Tiles cached under the traffic folder are deleted before the source
                        // changes, so tiles from the earlier timestamp are not reused.
                        Algorithms.removeAllFiles(dir);

                        boolean hdpi_map = settings.getBoolean("pref_hdpi_map", false);
                        int tile_size_pixels = 256;
                        if (hdpi_map) {
                            // On hdpi maps, tiles are scaled by screen density, with the fraction
                            // dropped: density 2.0 gives 512 px, and 2.625 gives 672 px.
                            tile_size_pixels = (int) (256 * getResources().getDisplayMetrics().density);
                        }

                        tile_provider_traffic.setTileSource(
                                TileUpdater.get_new_tile_source(timestamp, tile_size_pixels));

                        settings_editor.putString("traffic_timestamp", timestamp);
                        settings_editor.putLong("last_timestamp", System.currentTimeMillis());
                        // commit() writes synchronously, so both values are stored before the
                        // overlay is re-enabled.
                        settings_editor.commit();
                        // This already runs on the main thread, so runOnUiThread executes the
                        // block at once rather than queuing it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!tiles_overlay_traffic.isEnabled()) {
                                    tiles_overlay_traffic.setEnabled(true);
                                }

                                mMapView.invalidate();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Timer task that restarts the device position fetch, stopping an unfinished one first.
     */
    private class UpdatePosition extends TimerTask {

        @Override
        public void run() {

            // interrupt() only asks the previous fetch to stop. It may still be running when the
            // next task starts.
            if (devicesPosition != null) {
                if (devicesPosition.isAlive()) {
                    Logger.v("RTTViewer_Activity_Main", "Get device position task not completed. Stop force", true);
                    devicesPosition.interrupt();
                }
            }

            startDevicePositionTask();
            runOnUiThread(() -> {
                try {
                    Logger.v("RTTViewer_Activity_Main", "Timer Update Position", true);
                } catch (NullPointerException exception) {
                    Logger.e("RTTViewer_Activity_Main", "", exception, false);
                }
            });
        }
    }

    /**
     * Background thread for loading a track. Its progress dialog is built and shown in the
     * constructor.
     */
    class TaskGetTrack extends Thread {

        private static final int NOT_INET = 1;
        private static final int NOT_TRACK = 2;
        private JSONArray bbox;
        private JsonArray codes;
        private ProgressDialog progressDialog;

        private TextView custom_message;
        private ProgressBar custom_progress;
        private int first_tracks_index;
        private JSONObject j_object = new JSONObject();
        /**
         * -1 means no failure has been recorded. NOT_INET and NOT_TRACK are the failure values.
         */
        private int load_fail_reason = -1;
        private ArrayList<ArrayList<TrackPath.ParkPoint>> parkPoints = new ArrayList<>();
        private HashMap<String, String> trackCacheList;
        private boolean is_cancel_task;

        /**
         * The constructor runs on the creating thread, not the new one, so it must be called on
         * the UI thread: it inflates views and shows the dialog.
         */
        public TaskGetTrack(String caller) {
            Logger.i("TaskGetTrack", caller, true);
            trackCacheList = new HashMap<>();
            is_cancel_task = false;
            Logger.i("TaskGetTrack", "Task prepare", true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressView = inflater.inflate(R.layout.custom_progress, null, false);
            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            custom_message = progressView.findViewById(R.id.custom_message);
            TextView custom_caption = progressView.findViewById(R.id.custom_caption);
            custom_caption.setText(getString(R.string.track_progress_caption));
            custom_progress = progressView.findViewById(R.id.custom_progress);
            custom_progress.setIndeterminate(false);
            custom_progress.setMax(100);
            custom_progress.setProgress(0);
            MaterialButton cancelButton = progressView.findViewById(R.id.progress_cancel);
            // Cancelling sets the flag, interrupts the thread and closes the dialog. The thread
            // must check the flag itself to stop its work.
            cancelButton.setOnClickListener(v -> {
                cancelButton.setTextColor(Color.GRAY);
                is_cancel_task = true;
                TaskGetTrack.this.interrupt();
                progressDialog.dismiss();
            });
            progressDialog = new ProgressDialog(Activity_Main.this,
                    android.R.style.Theme_Panel);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back and outside taps do not close the dialog. Only the cancel button does.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // setContentView comes after show(), because the dialog's own layout is installed when
            // it is first shown and would otherwise replace this view.
            progressDialog.setContentView(progressView);
            // The dialog takes 90% of the visible frame width: 1080 px gives 972 px.
            progressDialog.getWindow()
                    .setLayout((int) ((displayRectangle.width() * 0.9f)),
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            Logger.i("TaskGetTrack", "Task prepare completed", true);
        }

        /**
         * Установка параметров для TASK.
         *
         * @param params Параметры для TASK
         * @return TaskGetTrack - TASK
         */
        public TaskGetTrack setParams(JSONObject... params) {

            try {
                if (params.length > 0) {
                    j_object = params[0];
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
                Logger.e("RTTViewer_Activity_Main", "", exception, false);
            }

            return this;
        }

    }
}
