package com.app.rtt.viewer;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.traffic.TileUpdater;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete,
        TopItemFragment.OnTopItemClickListener {

    private MapView mMapView;
    private MapController mMapController;

    private String titleMessage;

    private YandexTilesOverlay tiles_overlay_traffic;
    private MapTileProviderBasic tile_provider_traffic;

    private Overlay_DevicePoint my_overlay;
    private Overlay_MyLocation myLocationoverlay;
    private Polyline mPathOverlay;

    private boolean oncreate;

    private boolean isStart;
    Handler onDevTap;

    // timers
    private Timer return_tracker_timer;         // вернуть трекер
    private Timer update_position_timer;
    private boolean needClearCache;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private IntentFilter intent_filter;
    private String oldUsername;

    private GeoZone zone;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;

    private TarifParams tarifParams;

    private int lang_pref;
    private NavigationView navigationView;
    private String KEY_LOCATION_ACTIVE;
    private BroadcastReceiver downloadReceiver;
    private ProgressBar progress;
    BroadcastReceiver bcreceiver;
    private ThreadComplete taskListener;
    private TaskGetMultipleDevicesPosition devicesPosition;

    private void setTile(int tile) {
        String[] tile_servers = null;
        String tile_name = "";

        switch (tile) {
            case 11:
                Commons.SetArcGISSatTile(this, mMapView);
                break;
            case 1:
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                break;
            case 2:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.de/tiles/osmde/",
                        "https://b.tile.openstreetmap.de/tiles/osmde/",
                        "https://c.tile.openstreetmap.de/tiles/osmde/"
                };
                tile_name = "OpenStreetMap.DE";
                break;
            case 3:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.fr/hot/",
                        "https://b.tile.openstreetmap.fr/hot/",
                        "https://c.tile.openstreetmap.fr/hot/"
                };
                tile_name = "OpenStreetMap.HOT";
                break;
            case 4:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.fr/osmfr/",
                        "https://b.tile.openstreetmap.fr/osmfr/",
                        "https://c.tile.openstreetmap.fr/osmfr/"
                };
                tile_name = "OpenStreetMap.France";
                break;
            case 5:
                tile_servers = new String[] {
                        "https://a.tile.opentopomap.org/",
                        "https://b.tile.opentopomap.org/",
                        "https://c.tile.opentopomap.org/"
                };
                tile_name = "OpenTopoMap";
                break;
            case 6:
                tile_servers = new String[] {
                        "https://dev.a.tile.openstreetmap.fr/cyclosm/",
                        "https://dev.b.tile.openstreetmap.fr/cyclosm/",
                        "https://dev.c.tile.openstreetmap.fr/cyclosm/",
                };
                tile_name = "CyclOSM";
                break;
            case 7:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.se/hydda/full/",
                        "https://b.tile.openstreetmap.se/hydda/full/",
                        "https://c.tile.openstreetmap.se/hydda/full/"
                };
                tile_name = "Hydda.Full";
                break;
            case 8:
                tile_servers = new String[] {
                        "https://stamen-tiles-a.a.ssl.fastly.net/terrain/",
                        "https://stamen-tiles-b.a.ssl.fastly.net/terrain/",
                        "https://stamen-tiles-c.a.ssl.fastly.net/terrain/"
                };
                tile_name = "Stamen.Terrain";
                break;
            case 9:
                tile_servers = new String[] {
                        "https://a.basemaps.cartocdn.com/rastertiles/voyager/",
                        "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
                        "https://c.basemaps.cartocdn.com/rastertiles/voyager/"
                };
                tile_name = "CartoDB.Voyager";
                break;
            case 10:
                tile_name = "CartoDB.DarkMatter";
                tile_servers = getTileServers();
                break;
        }

        if (tile_servers != null) {
            // Built-in sources cover zoom 1 to 19 with 256 px PNG tiles. User tiles further down
            // allow zoom 0 to 20 and their own file type.
            final OnlineTileSourceBase tile_source = new XYTileSource(tile_name, 1, 19, 256, ".png", tile_servers,
                "© OpenStreetMap contributors", new TileSourcePolicy(2, 15));
            mMapView.setTileSource(tile_source);
        }
        // Ids from 14 up are user tiles, stored as a JSON list under "user_tiles". Ids 1 to 11 are
        // the built-in sources handled by the switch above.
        if (tile >= 0xE) { // tile_user
            Tile userTile = null;
            String mTitile = settings.getString("user_tiles", "");
            if (mTitile.length() != 0) {
                ArrayList<Tile> tiles = new Gson().fromJson(mTitile, new TypeToken<ArrayList<Tile>>() {}.getType());
                if (tiles != null && tiles.size() != 0) {
                    // No break, so when ids repeat, the last matching entry wins.
                    for (Tile element : tiles) {
                        if (element.getId() == tile) {
                            userTile = element;
                        }
                    }
                }
            }
            final Tile tileCopy = userTile;

            if (tileCopy != null) {
                final OnlineTileSourceBase tile_source = new OnlineTileSourceBase(tileCopy.getName(), 0, 20, 256, "." + tileCopy.getFileType(),
                        tileCopy.getServers().toArray(new String[tileCopy.getServers().size()])) {
                    // Builds the URL from the user tile's own placeholder order. Each of "{ z }",
                    // "{ y }" and "{ x }" must appear, spelled with the inner spaces. Any other
                    // spelling matches the pattern but adds nothing, so the three get calls would
                    // not all find a value.
                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        List<Integer> tmp = new ArrayList<Integer>();
                        Pattern pattern = Pattern.compile("\\{[^}]*\\}");
                        Matcher matcher = pattern.matcher(tileCopy.getXyzOrder());
                        while (matcher.find()) {
                            switch (matcher.group()) {
                                case "{ z }":
                                    tmp.add(MapTileIndex.getZoom(pMapTileIndex));
                                    break;
                                case "{ y }":
                                    tmp.add(MapTileIndex.getY(pMapTileIndex));
                                    break;
                                case "{ x }":
                                    tmp.add(MapTileIndex.getX(pMapTileIndex));
                                    break;
                            }
                        }
                        // The list order follows the placeholder order, not z/x/y. For example,
                        // with "{ z }/{ x }/{ y }" at zoom 5, x 10, y 12, the URL is base +
                        // "5/10/12" + the file ending + the extra params. A "{ y }" first would
                        // move 12 to the front.
                        return getBaseUrl() + tmp.get(0) + "/" + tmp.get(1) + "/" + tmp.get(2) + mImageFilenameEnding + tileCopy.getAdditionalParams();
                    }
                };
                mMapView.setTileSource(tile_source);
            } else {
                // The saved user tile is gone, so the map falls back to Mapnik. Map type 1 is
                // written into the day or night keys, whichever mode is current, so the next start
                // does not look for the missing tile again. Offline mode is also switched off.
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                int tmp = Commons.isNightMode(this) ? 1 : 0;
                settings_editor.putInt(tmp == 1 ? "map_param_night" : "map_param", 1).commit();
                settings_editor.putInt(tmp == 1 ? "map_type_night" : "map_type", 1).commit();
                settings_editor.putBoolean("pref_offline_map", false).commit();
            }
        }
        if (needClearCache) {
            needClearCache = false;
        }
    }

    /**
     * The dark style uses four hosts, a to d, where the other built-in sources use three.
     */
    private static String[] getTileServers() {
        return new String[] {
                "https://a.basemaps.cartocdn.com/dark_all/",
                "https://b.basemaps.cartocdn.com/dark_all/",
                "https://c.basemaps.cartocdn.com/dark_all/",
                "https://d.basemaps.cartocdn.com/dark_all/"
        };
    }

    private void initGeozone() {
        geoZone1 = new Polygon(mMapView);
        geoZone2 = new Polygon(mMapView);
        geoZone3 = new Polygon(mMapView);
        geoZone4 = new Polygon(mMapView);
        geoZone1.setFillColor(Color.argb(70, 0, 255, 0));
        geoZone1.setStrokeColor(Color.GREEN);
        geoZone1.setStrokeWidth(2.0f);

        geoZone2.setFillColor(Color.argb(70, 255, 0, 0));
        geoZone2.setStrokeColor(Color.RED);
        geoZone2.setStrokeWidth(2.0f);

        geoZone3.setFillColor(Color.argb(70, 0, 0, 255));
        geoZone3.setStrokeColor(Color.BLUE);
        geoZone3.setStrokeWidth(2.0f);

        geoZone4.setFillColor(Color.argb(70, 255, 255, 0));
        geoZone4.setStrokeColor(Color.YELLOW);
        geoZone4.setStrokeWidth(2.0f);

        // Overlays draw in list order, so zone 4 is drawn over zones 1 to 3. Each fill has alpha
        // 70 of 255, about 27 % opaque, so the map shows through.
        mMapView.getOverlays().add(geoZone1);
        mMapView.getOverlays().add(geoZone2);
        mMapView.getOverlays().add(geoZone3);
        mMapView.getOverlays().add(geoZone4);
    }

    private void init_traffic() {
        boolean isHdpi = settings.getBoolean("pref_hdpi_map", false);
        int tile_size_traffic = 256;
        // On high-density screens traffic tiles are scaled by display density. For example,
        // density 2.0 gives 256 * 2.0 = 512 px.
        if (isHdpi)
            tile_size_traffic = (int) (256 * getResources().getDisplayMetrics().density);
        tile_provider_traffic = new MapTileProviderBasic(getApplicationContext());
        tile_provider_traffic.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());

        tiles_overlay_traffic = new YandexTilesOverlay(tile_provider_traffic, getBaseContext(), tile_size_traffic);

        // The traffic layer starts hidden and without network access, so it only draws tiles
        // already in the cache.
        tiles_overlay_traffic.setEnabled(false);
        tiles_overlay_traffic.setUseDataConnection(false); // кэшировать пробки

        String ts_traffic = settings.getString("traffic_timestamp", "");

        // With no saved traffic timestamp the provider keeps its default source. A source is only
        // built once a timestamp exists.
        if (ts_traffic == null || ts_traffic.equals(""))
            ;
        else
            tile_provider_traffic.setTileSource(TileUpdater.get_new_tile_source(ts_traffic, tile_size_traffic));

        mMapView.getOverlayManager().add(tiles_overlay_traffic);
    }

    private void init_path() {

        mPathOverlay = new Polyline(mMapView);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(10, 153, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(GetStrokeWidth());
        mPathOverlay.getPaint().set(paint);
        // Tapping the track only closes open info windows. Returning true stops the tap from
        // reaching overlays below.
        mPathOverlay.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {

                if (mMapView != null) {
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                }

                return true;
            }
        });

        mMapView.getOverlays().add(mPathOverlay);
    }

    private void init_mylocation() {

        GpsMyLocationProvider imlp = new GpsMyLocationProvider(this.getBaseContext());

        myLocationoverlay = new Overlay_MyLocation(this, mMapView, imlp);

        myLocationoverlay.setDrawAccuracyEnabled(true);
        myLocationoverlay.setLocationEnabled(settings.getBoolean(this.KEY_LOCATION_ACTIVE, false));

        myLocationoverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                // The first-fix callback comes from the location provider thread, so map moves are
                // posted to the UI thread. The overlay may already be nulled by onPause by then,
                // hence the checks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myLocationoverlay != null) {
                            if (myLocationoverlay.getMyLocation() != null) {
                                mMapController.animateTo(myLocationoverlay.getMyLocation());
                                mMapController.setCenter(myLocationoverlay.getMyLocation());
                            }
                        }
                    }
                });
            }
        });

        // Avoids adding the overlay twice when this runs again for the same overlay.
        if (!mMapView.getOverlays().contains(myLocationoverlay))
            mMapView.getOverlays().add(myLocationoverlay);
    }

    private void init_point() {

        Drawable marker = ContextCompat.getDrawable(this, R.drawable.sh_red);
        int markerWidth = marker.getIntrinsicWidth();
        int markerHeight = marker.getIntrinsicHeight();
        marker.setBounds(0, markerHeight, markerWidth, 0);

        my_overlay = new Overlay_DevicePoint(marker, this, onDevTap);
        my_overlay.SetTag(1);

        mMapView.getOverlays().add(my_overlay);

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the cache flag and the last user name across recreation, including the one
        // triggered by a language change.
        bundle.putBoolean("clear_cache", needClearCache);
        bundle.putString("user", oldUsername);
    }
    @Override
    public void onResume() {
        // The locale is applied before any strings are read for the title and menu.
        Commons.initLocale(this);

        Logger.i("RTTViewer_Activity_Main", "onResume", false);

        isStart = true;

        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (settings != null) {
            try {
                String username = settings.getString("pref_lgt_login", "");
                // An empty login shows demo mode. A hidden account shows " -". The balance shows "
                // -" until getBalance fills it in.
                titleMessage = new StringBuilder()
                        .append(getString(R.string.nav_account_name)).append(" ")
                        .append(username.isEmpty() ? " " + getString(R.string.demo_mode_message) : tarifParams.isHideAccount() ? " -" : username).append(" ")
                        .append(getString(R.string.nav_account_balance)).append(" -").toString();


                if (!username.isEmpty()) {
                    getBalance();
                } else {
                    Menu menu = navigationView.getMenu();

                    MenuItem loginItem = menu.findItem(R.id.nav_name);
                    loginItem.setTitle(getString(R.string.nav_account_log));

                    MenuItem tarifItem = menu.findItem(R.id.nav_tarif);
                    tarifItem.setTitle(getString(R.string.nav_account_tarif) + " -");
                    tarifItem.setVisible(false);

                    MenuItem balanceItem = menu.findItem(R.id.nav_balance);
                    balanceItem.setTitle(getString(R.string.nav_account_balance) + " -");
                    ((TextView)findViewById(R.id.account_balance_info_text)).setText(getString(R.string.nav_account_balance) + " -");
                    balanceItem.setVisible(false);
                    MenuItem finance = menu.findItem(R.id.nav_finance);
                    finance.setVisible(false);
                }

                downloadReceiver = Commons.registerDownloadReceivr(this);

                // The saved language differs from the one the activity was built with, so the
                // activity is recreated to apply it. The default "1" is used when nothing is
                // saved.
                if (!settings.getString("pref_language", "1").equals(String.valueOf(lang_pref))){
                    recreate();
                }

                reloadOnResume();
                for (File file : getExternalFilesDirs(null)) {
                    if (file != null)
                        Logger.v("RTTViewer_Activity_Main", "External: " + file.getAbsolutePath() + " can write " + file.canWrite(), false);
                }

            } catch (NullPointerException e) {
                Logger.w("RTTViewer_Activity_Main", "Error on resume with error: " + e.getMessage(), true);
            }
        }
        super.onResume();
    }

    private void reloadOnResume() {
        // oncreate is cleared in onPause, so this block is skipped on a resume that still has
        // oncreate set and runs on every later resume.
        if (!oncreate) {
            Logger.i("RTTViewer_Activity_Main", "onResume", false);
            setZoomTime();

            // проверка видимости панелей
            initTopSheetBehaviorVisibility();



            try {
                Logger.v("RTTViewer_Activity_Main", "register receiver", true);
                // Registering can throw, for example when the receiver is already registered, so
                // failures are only logged.
                this.registerReceiver(bcreceiver, intent_filter);
            } catch (RuntimeException e) {
                Logger.v("RTTViewer_Activity_Main", "register receiver exception", false);
            }


            // Auto update runs only when some devices are checked. Any earlier timer is cancelled
            // first so two update loops never run at once.
            if (IsAutoUpdate() && !settings.getString("checked_items", "").equals("")) {
                if (update_position_timer == null)
                    update_position_timer = new Timer();
                else {
                    update_position_timer.cancel();
                    update_position_timer = new Timer();
                }
                int time = GetUpdateTime(settings.getString("pref_auto_update_position", ""));
                // A period that parses to zero or less falls back to 10000 ms, because
                // Timer.schedule rejects a period that is not positive.
                if (time <= 0)
                    time = 10000;

                try {
                    // The delay of 0 fetches positions at once instead of waiting one full period.
                    update_position_timer.schedule(new UpdatePosition(), 0, time);
                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            }

            if (settings.getBoolean("pref_screen_on", false))
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



            boolean offline = settings.getBoolean("pref_offline_map", false);

            if (mMapView != null)
                mMapView.onResume();

            if (mMapView != null)
                mMapView.setUseDataConnection(!offline);

            if (settings.getBoolean(KEY_LOCATION_ACTIVE, false)) {
                // onPause removes and nulls the location overlay, so it is rebuilt on each resume
                // before it is enabled.
                init_mylocation();
                if (!myLocationoverlay.isMyLocationEnabled()) {
                    myLocationoverlay.setLocationEnabled(true);
                    myLocationoverlay.enableMyLocation();
                    myLocationoverlay.enableFollowLocation();
                }
            }

            CardView listView = findViewById(R.id.nodevice_card);
            // A visible "no device" card means the device list is empty or stale. It is hidden,
            // the progress bar is shown, and the list is reloaded on the app executor, with
            // results sent to taskListener.
            if (listView.getVisibility() == View.VISIBLE) {
                listView.setVisibility(View.INVISIBLE);
                if (progress != null)
                    progress.setVisibility(View.VISIBLE);
                Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(this);
                task.delegate = taskListener;

                App_Application.getInstance().getExecutorService().execute(task);
            }

        }
    }

    @Override
    public void onPause() {
        Logger.i("RTTViewer_Activity_Main", "onPause", true);
        super.onPause();
        // чистим загрузчик геозон
        if (this.zone != null)
            this.zone.stopLoad();

        if (myLocationoverlay != null) {
            myLocationoverlay.disableMyLocation();
            myLocationoverlay.disableFollowLocation();
            // The overlay is nulled only when it was on the map, so a later resume rebuilds it
            // through init_mylocation.
            if (mMapView.getOverlays().contains(myLocationoverlay)) {
                mMapView.getOverlays().remove(myLocationoverlay);
                myLocationoverlay = null;
            }
        }

        // чистим таймер
        if (update_position_timer != null) {
            update_position_timer.cancel();
            update_position_timer = null;
        }

        // если таймер возврата трекера запущен
        if (return_tracker_timer != null && settings.getBoolean("pref_return_track", false)) {
            return_tracker_timer.cancel();
            return_tracker_timer = null;
        }

        if (devicesPosition != null)
            if (!devicesPosition.isAlive())
                devicesPosition.interrupt();

        // отключаем интент фильтр
        try {
            Logger.v("RTTViewer_Activity_Main", "unregister receiver", false);
            // Unregistering throws when the receiver was never registered, for example when
            // reloadOnResume skipped registration, so the error is only logged.
            this.unregisterReceiver(bcreceiver);
        } catch (RuntimeException e) {
            Logger.v("RTTViewer_Activity_Main", "register receiver exception", false);
        }


        // Clears the keep-screen-on flag only under the same setting that added it in
        // reloadOnResume.
        if (settings.getBoolean("pref_screen_on", false))
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        oncreate = false;

        if (mMapView != null)
            mMapView.onPause();

        Commons.unregisterDownloadReceiver(this, downloadReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStart = false;
    }

    /**
     * Runs on the Timer thread, not the UI thread. A position request still running from the last
     * tick is interrupted before a new one starts.
     */
    private class UpdatePosition extends TimerTask {

        @Override
        public void run() {
            if (devicesPosition != null) {
                if (devicesPosition.isAlive()) {
                    Logger.v("RTTViewer_Activity_Main", "Get device position task not completed. Stop force", true);
                    devicesPosition.interrupt();
                }
            }

            startDevicePositionTask();

            // Logging is posted to the UI thread, which keeps its order relative to other UI work.
            runOnUiThread(new Runnable() {
                @Override
                public void run(){

                    try {
                        Logger.v("RTTViewer_Activity_Main", "Timer Update Position", true);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                }
            });
        }
    }

}
