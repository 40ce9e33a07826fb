package com.app.rtt.viewer;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ZoomControls;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.settings.Activity_Settings_Map;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class Activity_Main extends AppCompatActivity implements 	ThreadComplete, IRegisterReceiver,
																		CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

	private long interval;

	private FloatingActionButton layerButton;

	//Timers
	private Timer zoom_timer;

	private MapView mMapView;
	private CustomPaintingSurface paint;
	private MapController mMapController;
	private Overlay_MyLocation myLocationoverlay;
	private int size;
	private FrameLayout contentLayout;
	private boolean isResizeZone;

	private String KEY_LOCATION_ACTIVE;
	private ConstraintLayout zoom_layout;
	private ZoomControls zoomControls;

	private BottomNavigationView bottomNavigation;
	private RecyclerView tileRV;
	private Dialog mapFolderDialog;

	private Timer return_tracker_timer;
	private boolean center_on_device;

	private long move_counter;
	/**
	 * Reset to 1 each time the map is built.
	 */
	private int firstPositionRequestCount = 1;

	float xPos;
	float yPos;
	float dx;
	float dy;

	private CardView trackOptionsCV;
	private CardView errorCard;
	private TrackPath.TrackParams trackParams;

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	private MaterialSwitch invertSwitch;

	/**
	 * -1 means no earlier type or layer is known; see mapLayerUndo().
	 */
	private int oldMapType;
	private int oldMapLayer;

	private final ActivityResultLauncher<Intent> mapsForgeFolderLauncher;
	private final ActivityResultLauncher<Intent> settingsMapLauncher;

	private void init_map() {


		// Day and night use separate preference keys. Mode 1 builds an osmdroid tile map and mode
		// 2 a mapsforge offline map. Any other value creates no MapView.
		int map_mode = !Commons.isNightMode(Activity_Main.this)
				? settings.getInt("map_type", 1)
				: settings.getInt("map_type_night", 1);

		contentLayout = findViewById(R.id.viewer_mapview);
		boolean needWrite = Commons.checkWritePermission(Activity_Main.this);
		boolean hdpi = settings.getBoolean("pref_hdpi_map", false);
		boolean back_map = settings.getBoolean("pref_offline_map", false);
		firstPositionRequestCount = 1;

		if (map_mode==1) {

			mMapView = new MapView(this);
			Logger.d("RTTViewer_Activity_Main", "Current layer type = " + mMapView.getLayerType(), false);

			String pathToOsmdroid = settings.getString("pref_map_folder", Commons.getMapPath(getApplicationContext()));
			// If the configured folder is not writable, the app-specific external folder is tried.
			// It is checked again below, and the warning is shown only when write permission is
			// needed.
			if (!CustomTools.is_write_access(pathToOsmdroid))
				pathToOsmdroid = getExternalFilesDir(null).getAbsolutePath() + "/osmdroid";

			// Set osmdroid configuration.
			if (CustomTools.is_write_access(pathToOsmdroid)) {
				File basePath = new File(pathToOsmdroid);
				org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(basePath);

				File cacheDir = new File(pathToOsmdroid + "/tiles");
				org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(cacheDir);
				org.osmdroid.config.Configuration.getInstance().setUserAgentValue("lgtmd");
			} else if (needWrite){
				// Show a warning if there is no write access to the map data directory
				Commons.show_alert(Activity_Main.this, getWindow(), getString(R.string.map_folder_error));
			}
			mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));
			int tile = this.settings.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);
			setTile(tile);

			mMapView.setTilesScaledToDpi(hdpi);
			mMapView.setUseDataConnection(!back_map);

		} else if (map_mode == 2) {

			String mapsforgeFolderPath = settings.getString("pref_mapsforge_folder", Commons.getAppPath(getApplicationContext()));

			// The mapsforge graphic factory must exist before the render theme and MapFile objects
			// are created.
			AndroidGraphicFactory.createInstance(getApplication());
			AssetsRenderTheme mRenderTheme = null;
			try {
				// If the theme asset fails to load, mRenderTheme stays null and is passed on as
				// null.
				mRenderTheme = new AssetsRenderTheme(getAssets(), "mapsforge/" , "osmarender.xml");
			} catch (Exception e) {
				Logger.e("RTTViewer_Activity_Main", e.getMessage(), false);
			}

			mMapView = new MapView(this);
			if (FileUtils.isNewApiRequired()) {

				String mapsforgeFolder = FileUtils.getMapsForgeStorage(this);

				// An empty stored tree URI means no folder has been granted yet. Declining or
				// cancelling the picker restores the previous map layer.
				if (mapsforgeFolder.length() == 0) {
					String message = getString(R.string.api31_mapsforge_folder_message);
					showAppFolderDialog("mapsforge_folder_tree", message, mapsForgeFolderLauncher, new CustomTools.OnFolderSelectListener() {
						@Override
						public void onPositivButtonClick() {
						}

						@Override
						public void onNegativeButtonClick() {
							mapLayerUndo();
						}

						@Override
						public void onCancelDialog() {
							mapLayerUndo();
						}
					});
				} else {

					Uri uri = Uri.parse(mapsforgeFolder);
					DocumentFile mappsforgeFile = DocumentFile.fromTreeUri(this, uri);
					Logger.v("RTTViewer_Activity_Main", "Found file " + uri.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(this, uri), true);
					if (mappsforgeFile != null && mappsforgeFile.exists() && mappsforgeFile.canRead()) {
						Logger.v("RTTViewer_Activity_Main", "Mapsforge folder access granted", true);
						DocumentFile[] mapsDocFiles = mappsforgeFile.listFiles();
						Logger.v("RTTViewer_Activity_Main", "Mapsforge folder access granted.", true);
						if (mapsDocFiles != null) {
							List<MapFile> mapFiles = new ArrayList<>();
							int i = 0;
							for (DocumentFile mapsDocFile : mapsDocFiles) {
								// The ".map" match ignores case.
								if (mapsDocFile.canRead() && mapsDocFile.getName().toLowerCase().endsWith(".map")) {
									try {
										// The stream is cast to FileInputStream for MapFile. If
										// the resolver returns another stream type, the cast
										// throws, and the catch below logs the file as corrupted,
										// the same as for unreadable map data.
										mapFiles.add(new MapFile((FileInputStream) getContentResolver().openInputStream(mapsDocFile.getUri())));
										++i;
										Logger.v("RTTViewer_Activity_Main", "Found file " + mapsDocFile.getName() + " with size " + mapsDocFile.length() + " URI " + mapsDocFile.getUri().getLastPathSegment() + ". File loaded", true);
									} catch (Exception e) {
										e.printStackTrace();
										Logger.v("RTTViewer_Activity_Main", "Found file " + mapsDocFile.getName() + " with size " + mapsDocFile.length() + " URI " + mapsDocFile.getUri().getLastPathSegment() + ". File corrupted", true);
									}
								}
							}
							Logger.v("RTTViewer_Activity_Main", "Loaded " + i + " map files.", true);
							// i counts only files that opened without error. A folder holding just
							// broken .map files therefore shows the same dialog as an empty
							// folder.
							if (i != 0) {
								MapsForgeTileSource mapsForgeTileSource = MapsForgeTileSource.createFromFiles(mapFiles.toArray(new MapFile[]{}), mRenderTheme, "osmarender.xml");
								MapsForgeTileProvider mapsForgeTileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), mapsForgeTileSource, null);
								// Clearing the cache keeps tiles drawn by an earlier tile source
								// from being shown.
								mapsForgeTileProvider.clearTileCache();
								mMapView.setTileProvider(mapsForgeTileProvider);
							} else {
								downloadMapDialog(R.string.map_nofiles_message);
							}
						} else {
							downloadMapDialog(R.string.map_nofiles_message);
						}
					} else {
						downloadMapDialog(R.string.mapsforge_scoped_empty_message);
					}
				}

			} else {
				Set<File> mapFilesSet = findMapFiles(mapsforgeFolderPath);
				// The dialog does not stop the flow. checkMapsForgeFile below also reports the
				// empty array through the error card.
				if (mapFilesSet.size() == 0) {
					downloadMapDialog(R.string.map_nofiles_message);
				}
				File[] mapFiles = mapFilesSet.toArray(new File[mapFilesSet.size()]);
				try {
					if (!FileUtils.isNewApiRequired()) {
						// Create a tile source using the currently selected render theme.
						MapsForgeTileSource mapsForgeTileSource = MapsForgeTileSource.createFromFiles(mapFiles, mRenderTheme, "osmarender.xml");
						MapsForgeTileProvider mapsForgeTileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), mapsForgeTileSource, null);
						mapsForgeTileProvider.clearTileCache();
						mMapView.setTileProvider(mapsForgeTileProvider);
					}
					// Runs whether or not building the tile source threw, so each file is still
					// checked individually.
					checkMapsForgeFile(mapFiles);

				} catch (RuntimeException e) {
					e.printStackTrace();
					checkMapsForgeFile(mapFiles);
				}

			}

		}

		int w = MapView.LayoutParams.MATCH_PARENT;
		int h = MapView.LayoutParams.MATCH_PARENT;
		android.view.ViewGroup.LayoutParams layoutParams = new MapView.LayoutParams(w, h , null, 0, 0, 0);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setMultiTouchControls(true);

		mMapView.setMapOrientation(0);

		mMapController = (MapController)mMapView.getController();
		mMapController.setZoom(16);

		zoomControls = findViewById(R.id.zoomcontrols);
		zoomControls.setOnZoomInClickListener(view -> mMapController.zoomIn());
		zoomControls.setOnZoomOutClickListener(view -> mMapController.zoomOut());


		// Set touch screen listener
		mMapView.setOnTouchListener((view, my_event) -> {
			Logger.v("RTTViewer_Activity_Main", "mMapView on touch event.", false);
			final int action = my_event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					Logger.i("RTTViewer_Activity_Main", "ACTION_DOWN", false);

					move_counter = 0;
					interval = System.currentTimeMillis();

					xPos = my_event.getRawX();
					yPos = my_event.getRawY();

					// Cancelling the hide timer keeps the zoom controls visible while the finger
					// is down. ACTION_UP restarts it through setZoomTime().
					if (zoom_timer!=null) {
						zoom_timer.cancel();
						zoom_timer = null;
					}
					if (!isResizeZone){
						ImageView fab = (ImageView)findViewById(R.id.rotate_map_img);
						fab.setVisibility(View.VISIBLE);
						zoom_layout.setVisibility(View.VISIBLE);
						if (layerButton != null)
							layerButton.show();
						if (settings.getBoolean("pref_hide_bottom_panel", true) && getSupportFragmentManager().findFragmentByTag("trackfragment") == null) {
							showBottomNavigationView(bottomNavigation);
							trackOptionsCV.getVisibility();
						}
					}else{
						zoom_layout.setVisibility(View.VISIBLE);
						if (layerButton != null)
							layerButton.show();
						ImageView fab = (ImageView)findViewById(R.id.rotate_map_img);
						fab.setVisibility(View.INVISIBLE);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					Logger.i("RTTViewer_Activity_Main", "ACTION_MOVE", false);
					move_counter++;
					dx = my_event.getRawX() - xPos;
					dy = my_event.getRawY() - yPos;

					break;
				}
				case MotionEvent.ACTION_UP: {
					Logger.i("RTTViewer_Activity_Main", "ACTION_UP", false);
					setZoomTime();

					dx = mMapView.getMapScrollX();
					dy = mMapView.getMapScrollY();

					// On release dx/dy are overwritten with the map's scroll offset. Only a scroll
					// of more than 30 px on either axis stops following the device and map
					// rotation.
					if (Math.abs(dx) > 30 || Math.abs(dy) > 30) {
						if (myLocationoverlay!=null) {
							myLocationoverlay.disableFollowLocation();
							myLocationoverlay.setRotation(false);
						}

						center_on_device = false;
					}
					if (!center_on_device || settings.getBoolean(KEY_LOCATION_ACTIVE,false)){
						// A cancelled Timer cannot be rescheduled, so it is dropped here and a new
						// one is created below. This keeps at most one pending return per touch.
						if (return_tracker_timer!=null) {
							return_tracker_timer.cancel();
							return_tracker_timer = null;
						}
						if (settings.getBoolean("pref_return_track", false) ){

							int  return_tracker;
							try{
								// The return delay is stored as a string of seconds. Non-numeric
								// values and values <= 0 fall back to 20, e.g. "45" schedules the
								// return after 45000 ms.
								return_tracker = Integer.valueOf(settings.getString("pref_return_time", "20"));
							}catch(NumberFormatException ex){
								return_tracker = 20;
							}

							if (return_tracker_timer==null)
								return_tracker_timer = new Timer();
							if(return_tracker <=0)
								return_tracker = 20;
							return_tracker_timer.schedule(new ReturnToObject(), return_tracker * 1000);
						}
					}
					move_counter = 0;
					break;
				}
			}
			// Returning false lets the MapView still handle the event itself, so panning and pinch
			// zoom keep working.
			return false;
		});

		initGeozone();

		init_traffic();
		init_path();
		init_mylocation();
		init_point();

		mMapView.addMapListener(new DelayedMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				//Remove markers on map
				if (isTrackShown()){
					// DelayedMapListener batches zoom events, so markers are cleared once after
					// zooming settles rather than on every step.
					TrackPath.clearMarkers(mMapView, trackParams.getZoomTrack());
				}
				return true;
			}
		}));


		// The map is attached only after its listeners and overlays are set up. setNightMode()
		// then styles the attached tiles overlay.
		contentLayout.addView(mMapView, layoutParams);
		setNightMode();

		/**
		 * Create geozones
		 * */
		TextView tv_gzone_size = findViewById(R.id.geozone_size);
		TextView tv_name_device = findViewById(R.id.device_name);	//Device name TextView
		TextView tv_name_zone = findViewById(R.id.geozone_name);
		paint = findViewById(R.id.paintingSurface);

		// Needs the MapView created above, so it must stay after the map setup.
		paint.init(mMapView);
		paint.setSizeTextView(tv_gzone_size);
		paint.setMode(CustomPaintingSurface.Mode.Polygon);
	}

	private void setNightMode() {
		if (Commons.isNightMode(Activity_Main.this)) {
			// Night layers 10 and 11 keep whatever colour filter they already have. The invert
			// switch affects only the other layers.
			if (settings.getInt("map_param_night", 1) != 11 && settings.getInt("map_param_night", 1) != 10) {
				if (invertSwitch.isChecked())
					mMapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
				else
					mMapView.getOverlayManager().getTilesOverlay().setColorFilter(null);
			}
			mMapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(getResources().getColor(R.color.color_card_view));
			mMapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.argb(255, 100, 100, 100));
			invertSwitch.setVisibility(View.VISIBLE);

		} else
			invertSwitch.setVisibility(View.GONE);

		setTrackerTextColor();
	}

	private void mapLayerUndo() {
		// -1 in either field means no previous layer was recorded. In that case both keys are
		// reset to 1 and offline mode is turned off.
		if (oldMapLayer != -1 && oldMapType != -1) {
			// commit() writes synchronously, so reloadMapData() reads the restored values.
			settings.edit().putInt(Commons.isNightMode(Activity_Main.this) ? "map_param_night" : "map_param", oldMapLayer).commit();
			settings_editor.putInt(Commons.isNightMode(Activity_Main.this) ? "map_type_night" : "map_type", oldMapType).commit();
		} else {
			settings_editor.putInt(Commons.isNightMode(Activity_Main.this) ? "map_param_night" : "map_param", 1).commit();
			settings_editor.putInt(Commons.isNightMode(Activity_Main.this) ? "map_type_night" : "map_type", 1).commit();
			settings_editor.putBoolean("pref_offline_map", false).commit();
		}
		reloadMapData();
	}

	private void downloadMapDialog(int messRes) {
		// init_map can request this dialog from several branches. Only one is shown at a time.
		if (mapFolderDialog != null && mapFolderDialog.isShowing()) {
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.warning_title)
				.setMessage(messRes)
				.setPositiveButton(R.string.map_settings_go_text,
						(dialogInterface, i) -> {
							Intent map_settings = new Intent(this, Activity_Settings_Map.class);
							settingsMapLauncher.launch(map_settings);
						}
				)
				.setNegativeButton(R.string.set_online_map_button,
						(dialogInterface, i) -> setOnlineMapOnMapsforgeError()
				);
		// Dismissing the dialog is treated like choosing the online map.
		DialogInterface.OnCancelListener onCancelListener = dialog -> setOnlineMapOnMapsforgeError();
		builder.setOnCancelListener(onCancelListener);

		mapFolderDialog = builder.create();

		mapFolderDialog.show();
	}

	private void setOnlineMapOnMapsforgeError() {
		String currentCountry = settings.getString("pref_country", "");
		// The keys to reset follow the "user_night_modes" preference, which defaults to the
		// current night state. A Russian country setting or locale gets layer 9, every other case
		// layer 1.
		if (!settings.getBoolean("user_night_modes", Commons.isNightMode(this))) {
			if ((!currentCountry.isEmpty() && currentCountry.equals("ru")) || Commons.getCurrentLocale(getApplicationContext()).equals("ru")) {
				settings_editor.putInt("map_param", 9);
			} else {
				settings_editor.putInt("map_param", 1);
			}
			settings_editor.putInt("map_type", 1);
		} else {
			if ((!currentCountry.isEmpty() && currentCountry.equals("ru")) || Commons.getCurrentLocale(getApplicationContext()).equals("ru")) {
				settings_editor.putInt("map_param_night", 9);
			} else {
				settings_editor.putInt("map_param_night", 1);
			}
			settings_editor.putInt("map_type_night", 1);
		}
		settings_editor.commit();
		reloadMapData();
		// The tile chooser is rebuilt only if it has already been shown, so its selection matches
		// the new layer.
		if (tileRV != null && (TileRecycleAdapter)tileRV.getAdapter()!=null){
			initTileDialog();
		}
	}

	private void checkMapsForgeFile(File[] mapFiles) {
		if (mapFiles.length == 0) {
			if (errorCard != null) {
				showErrorMessage(getString(R.string.mapsforge_no_data), "Check map file");
			}
		} else {
			// The error card is hidden only when it shows the no-data message. Other errors stay
			// visible.
			if (((TextView) findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.mapsforge_no_data))) {
				errorCard.setVisibility(View.GONE);
			}
			int i = 0;
			try {
				// i is declared outside the loop so that, after a throw, mapFiles[i] is the file
				// that failed. The dialog names that file and may delete it.
				for (; i < mapFiles.length; ++i) {
					new MapFile(mapFiles[i]);
				}
			} catch (RuntimeException e) {
				long loadSize = 0;
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(getString(R.string.error));
				builder.setIcon(R.drawable.ic_warning_dialog_material);
				String[] mess = e.getMessage().split(":");
				try {
					// The size is read from the text after the first ':' in the exception message
					// and converted from bytes to whole megabytes, e.g. "...: 209715200" gives
					// 200. A missing part, non-numeric text or a value under 1 MB leaves loadSize
					// at 0, and the generic message is used.
					loadSize = Long.valueOf(mess[1].trim()) / 1048576;
				} catch (RuntimeException ex) {
				}
				if (loadSize != 0) {
					builder.setMessage(mapFiles[i].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(loadSize) + " Mb\n" +
							getString(R.string.map_question_error));
				} else {
					builder.setMessage(mapFiles[i].getName() + "\n" + getString(R.string.map_load1_error) + " " +
							getString(R.string.map_question_error));

				}
				File finalFile = mapFiles[i];
				// "Yes" deletes the failing file before closing the activity. "No" only closes it.
				builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
					finalFile.delete();
					finish();
				});
				builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> finish());
				builder.show();
			}

		}
	}

}
