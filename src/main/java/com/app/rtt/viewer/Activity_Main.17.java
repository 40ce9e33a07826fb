package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.Observer;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete,
				IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	
	private String startDate = "", stopDate = "";

	private MaterialCheckBox cacheCheck;
	private TextView deviceCountText;

	private final ArrayList<TrackPath.TrackInfo> trackInfoList;
	private ArrayList<JSONObject> track_info;
	private ArrayList<Double> trackDistances;
	private int size;
	private TrackerPathViewModel trackerPathViewModel;

	private boolean firstDateSelected;

	private CardView speedCard;

	private SeekBar trackParamParkSeek;
	private SeekBar trackParamTurnSeek;
	private SeekBar trackParamSmoothSeek;
	private SeekBar zoomSeek;
	private TextView zoomText;

	private CheckBox trackParamParkCheck;
	private RadioButton trackParamManButton;
	private RadioButton trackParamCarButton;
	private CheckBox trackParamIgnoreCheck;
	private CheckBox trackParamFilterCheck;
	private CheckBox trackParamSmoothCheck;
	private MaterialCheckBox trackParamMoveTrackCheck;
	private MaterialCheckBox trackParamColorTrackCheck;
	private TextView trackParamTypeLabel;
	private TextView zoomLabel;

	private TextView trackParamParkText;
	private TextView trackParamTurnText;

	private TrackPath.TrackParams trackParams;

	private Button trackParamSaveButton;

	private TextView trackParamDateText;

	private ImageView trackParamClearDate;
	private RadioButton periodRadio;
	private RadioButton multiRadio;


	private TextView cacheFolderText;
	private TextView totalSizeText;
	private TextView currentSizeText;
	private TextView deleteAllCache;
	private TextView deleteCurrentCache;
	private TextView trackerText;

	private TextView currentTrackerText;

	private TextView trackParamFromTime;
	private TextView trackParamToTime;

	private BlurView blurView;
	private BottomSheetBehavior<CardView> tracksParamsBehavior;
	private NestedScrollView filterScroll;
	private NestedScrollView paramsScroll;
	private NestedScrollView showScroll;

	private TabLayout tabParamsLayout;

	private MapView mMapView;

	/**
	 * Opens the track-parameters bottom sheet, filled from the stored params and the current
	 * tracker selection. It does nothing unless the sheet is hidden, so a second call while it is
	 * open does not reset what the user has changed.
	 */
	private void showParamDialog() {
		if (tracksParamsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
			firstDateSelected = true;
			showScroll.setVisibility(View.VISIBLE);
			filterScroll.setVisibility(View.GONE);
			paramsScroll.setVisibility(View.GONE);
			tabParamsLayout.getTabAt(0).select();

			// initTrackParams must run first: it replaces trackParams, and every later read in
			// this method uses that new object.
			initTrackParams();
			setTrackLayoutParams(false);
			setTrackParams();

			trackParamColorTrackCheck.setEnabled(true);
			trackParamSaveButton.setEnabled(true);

			ArrayList<Tracker> trakers_list = createTrakersList();
			String cur_tracker = getCurrentDevice();
			Tracker curTr = null;
			if (!cur_tracker.isEmpty()) {
				for (Tracker tracker : trakers_list) {
					if (tracker.getCode().equals(cur_tracker)) {
						curTr = tracker;
						break;
					}
				}
			}

			// Outside bottom-track mode the selection is just the current device. In bottom-track
			// mode the bottom list is reused, and the current device is the fallback only when
			// that list is null. A null current tracker leaves the selection as it was.
			if (!trackerPathViewModel.isBottomTrackMode()) {
				addCurTrackerToSelectList(curTr);
			} else {
				ArrayList<Tracker> curList = trackerPathViewModel.getSelectedBottomTrackers().getValue();
				if (curList != null) {
					trackerPathViewModel.getSelectedTrackersForPath().setValue(curList);
				} else {
					addCurTrackerToSelectList(curTr);
				}
			}

			if (trackParams.getPeriod() == 1) {
				periodRadio.setChecked(true);
				trackParamClearDate.setVisibility(View.GONE);
			} else {
				multiRadio.setChecked(true);
				trackParamClearDate.setVisibility(View.VISIBLE);
			}

			final String dt = trackParams.getPeriod() == 1 ?
						trackParams.getDateToInterval() :
						trackParams.getDateToString();
			trackParamDateText.setText(dt);
			// The old observers are removed before observing again, so reopening the sheet never
			// registers paramsObserver twice on the same owner.
			trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
			trackerPathViewModel.getSelectedTrackersForPath().observe(Activity_Main.this, paramsObserver);
			// With no selection yet, the count shows "1/" when a current device is set and "0/"
			// otherwise. The total comes from getTrackersCount.
			if (trackerPathViewModel.getSelectedTrackersForPath().getValue() == null) {
				if (trakers_list != null)
					deviceCountText.setText((getCurrentDevice().isEmpty() ? "0/" : "1/") + getTrackersCount(trakers_list));
			} else {
				if (trakers_list != null && trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
					int i = 0;
					// Only non-null entries count toward the selected number.
					for (Tracker tracker : trackerPathViewModel.getSelectedBottomTrackers().getValue()) {
						if (tracker != null) i++;
					}
					deviceCountText.setText(i + "/" + getTrackersCount(trakers_list));
				}
			}

			if (trackerPathViewModel.isBottomTrackMode()){
				cacheCheck.setChecked(trackerPathViewModel.isShowFromCache());
			}

			zoomSeek.setProgress(trackParams.getZoomTrack());
			zoomText.setText(String.valueOf(zoomSeek.getProgress()));

			trackParamSaveButton.setOnClickListener(v -> {

				// An invalid date disables the button rather than showing an error. Nothing is
				// loaded or saved in that case.
				if (isDateInvalid(false)) {
					v.setEnabled(false);
				} else {
					if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null) {
						hideTopSheet();
						TrackPath.clearPaths(mMapView);
						if (track_info != null) {
							track_info.clear();
						}
						trackDistances.clear();
						trackInfoList.clear();
						speedCard.setVisibility(CardView.GONE);
						hideInfoFragment();
						showTrackOptions(false);

						// The size is read once, but each pass reads the live list again. A
						// shrinking list then ends in a logged IndexOutOfBoundsException instead
						// of a crash. Null or hidden trackers are skipped.
						int size = trackerPathViewModel.getSelectedTrackersForPath().getValue().size();

						JSONObject pref_obj;
						JSONArray code_list = new JSONArray();
						Tracker tracker;
						for (int i = 0; i < size; i++) {
							try {
								if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null &&
											trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i) != null &&
											trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i).isShown()) {
									tracker = trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i);
									pref_obj = new JSONObject();

									try {

										pref_obj.put("code", tracker.getCode());

										// An empty track name falls back to the model, so dev_name
										// is still filled.
										String name = tracker.getTrackName();
										if (name.equals(""))
											name = tracker.getModel();

										pref_obj.put("dev_name", name);
										pref_obj.put("dev_model", tracker.getModel());
										pref_obj.put("dev_user", tracker.getUsername());
										pref_obj.put("no_cache", false);

									} catch (JSONException e) {
										Logger.e("RTTViewer_Activity_Main", "", e, false);
									}
									code_list.put(pref_obj);
								}
							} catch (IndexOutOfBoundsException e) {
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}
						}
						// Several trackers and a single tracker differ only in the two flag
						// strings passed to CreateJObject. With no shown tracker, a toast appears
						// and the sheet stays open with its observers attached.
						if (code_list.length() > 1) {
							trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
							resetTracksDialogState();
							trackerPathViewModel.setShowFromCache(cacheCheck.isChecked());
							SetLoadType(CreateJObject("1", "true", "true", code_list, "0"));
							hideTrackParamsDialog();
							trackerPathViewModel.setParamDialogMode(false);
						} else if (code_list.length() == 1) {
							trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
							resetTracksDialogState();
							trackerPathViewModel.setShowFromCache(cacheCheck.isChecked());
							SetLoadType(CreateJObject("1", "false", "false", code_list, "0"));
							hideTrackParamsDialog();
							trackerPathViewModel.setParamDialogMode(false);
						} else {
							CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
						}
					}
					// The params are saved even when nothing was loaded. The Gson round trip makes
					// a deep copy, so clearing dates and resetting the times to a full day changes
					// only the stored copy, not the live trackParams. commit writes synchronously.
					if (trackParams != null) {
						TrackPath.TrackParams copy_track_params =
									new Gson().fromJson(new Gson().toJson(trackParams), TrackPath.TrackParams.class);
						copy_track_params.getDate().clear();
						copy_track_params.setTimeFrom("00:00");
						copy_track_params.setTimeTo("23:59");
						settings_editor.putString("track_params", new Gson().toJson(copy_track_params));
						settings_editor.commit();
					}
				}
			});
			
			trackParamFromTime.setText(getString(R.string.track_time_from_hint)
									+ " "
									+ trackParams.getTimeFrom());
			trackParamToTime.setText(getString(R.string.track_time_to_hint)
									+ " "
									+ trackParams.getTimeTo());

			
			trackParamColorTrackCheck.setChecked(trackParams.isColorTrack());
			// The colour-track option applies to a single date only. With more than one date it is
			// locked and tinted grey, though its checked state is kept.
			if (trackParams.getDate().size() > 1) {
				trackParamColorTrackCheck.setEnabled(false);
				trackParamColorTrackCheck.setButtonTintList(ColorStateList
											.valueOf(getResources()
											.getColor(R.color.colorNavHeader)));
			}
			
			// The mask drops the alpha byte, so a colour of 0xFF757575 is logged as "#757575".
			Logger.d("RTTViewer_Activity_Main", "Material check box default color = "
						+ String.format("#%06X",
									(0xFFFFFF & trackParamColorTrackCheck.getCurrentTextColor())),
						false);
			
			trackParamColorTrackCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
						trackParams.setColorTrack(isChecked));
			
			trackParamMoveTrackCheck.setChecked(trackParams.isMoveTrack());

			// The zoom seek only matters when the map follows the track. With move-track off it is
			// disabled and greyed. With it on, the text colour follows night mode.
			if (trackParamMoveTrackCheck.isChecked()) {
				zoomSeek.setEnabled(true);
				if (!Commons.isNightMode(this)) {
					zoomText.setTextColor(getApplicationContext()
												.getResources().getColor(R.color.color_text));
					zoomLabel.setTextColor(getApplicationContext()
												.getResources().getColor(R.color.color_text));
				} else {
					zoomText.setTextColor(Color.parseColor("#FFFFFF"));
					zoomLabel.setTextColor(Color.parseColor("#FFFFFF"));
				}
			} else {
				zoomSeek.setEnabled(false);
				zoomText.setTextColor(Color.parseColor("#868686"));
				zoomLabel.setTextColor(Color.parseColor("#868686"));
			}

			trackParamParkSeek.setProgress(trackParams.getTimePark());
			trackParamTurnSeek.setProgress(trackParams.getTimeShutdown());
			
			trackParamParkText.setText(getString(R.string.track_params_stop_time,
										String.valueOf(trackParamParkSeek.getProgress())));
			trackParamTurnText.setText(getString(R.string.track_params_turn_time,
										String.valueOf(trackParamTurnSeek.getProgress())));
			
			trackParamParkCheck.setChecked(trackParams.isParkTrack());
			
			// The park and turn seeks and the man/car type are only meaningful with park detection
			// on. Otherwise they are disabled and drawn in grey.
			if (trackParamParkCheck.isChecked()) {
				trackParamTurnText.setTextColor(getResources().getColor(R.color.color_text));
				trackParamParkText.setTextColor(getResources().getColor(R.color.color_text));

				trackParamTurnSeek.setEnabled(true);
				trackParamParkSeek.setEnabled(true);
				trackParamManButton.setEnabled(true);
				trackParamCarButton.setEnabled(true);
				
				trackParamTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
				trackParamCarButton.setTextColor(getResources().getColor(R.color.color_text));
				trackParamManButton.setTextColor(getResources().getColor(R.color.color_text));
				
				trackParamManButton.setButtonTintList(ColorStateList
											.valueOf(getResources().getColor(R.color.color_text)));
				trackParamCarButton.setButtonTintList(ColorStateList
											.valueOf(getResources().getColor(R.color.color_text)));
			} else {
				trackParamTurnText.setTextColor(Color.parseColor("#868686"));
				trackParamParkText.setTextColor(Color.parseColor("#868686"));
				
				trackParamTurnSeek.setEnabled(false);
				trackParamParkSeek.setEnabled(false);
				trackParamManButton.setEnabled(false);
				trackParamCarButton.setEnabled(false);
				
				trackParamTypeLabel.setTextColor(Color.parseColor("#868686"));
				trackParamCarButton.setTextColor(Color.parseColor("#868686"));
				trackParamManButton.setTextColor(Color.parseColor("#868686"));
				
				trackParamManButton.setButtonTintList(ColorStateList
											.valueOf(Color.parseColor("#868686")));
				trackParamCarButton.setButtonTintList(ColorStateList
											.valueOf(Color.parseColor("#868686")));
			}
			
			if (trackParams.getTypeMove() == 1) {
				trackParamManButton.setChecked(true);
			} else {
				trackParamCarButton.setChecked(true);
			}
			
			trackParamIgnoreCheck.setChecked(trackParams.isIgnoreCoords());
			trackParamFilterCheck.setChecked(trackParams.isFilterTrack());
			trackParamSmoothCheck.setChecked(trackParams.isSmoothTrack());

			if (trackParamSmoothCheck.isChecked()) {
				trackParamSmoothSeek.setEnabled(true);
			} else {
				trackParamSmoothSeek.setEnabled(false);
			}
			
			trackParamSmoothSeek.setProgress(trackParams.getSmoothValue());
			trackParamSmoothCheck.setText(getString(R.string.track_params_type_scale,
										String.valueOf(trackParamSmoothSeek.getProgress())));

			// Until loadCacheInfo delivers, the cache fields show "-". The observer below replaces
			// them once data arrives, and it ignores a null value.
			cacheFolderText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
						trackerPathViewModel.getCacheInfoData().getValue().getPath() :
						"-");
			totalSizeText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
						trackerPathViewModel.getCacheInfoData().getValue().getAllSize() :
						"-");
			currentSizeText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
						trackerPathViewModel.getCacheInfoData().getValue().getCurrentSize() :
						"-");

			String trName = "-";
			for (Tracker tracker : trakers_list) {
				if (tracker.getCode().equals(getCurrentDevice())) {
					trName = tracker.getTrackName();
					break;
				}
			}

			currentTrackerText.setText(getString(R.string.current_cache_size) + ": ");
			trackerText.setText(trName);

			trackerPathViewModel.getCacheInfoData().observe(this, cacheInfo -> {
				if (cacheInfo != null) {
					cacheFolderText.setText(cacheInfo.getPath());
					totalSizeText.setText(cacheInfo.getAllSize());
					currentSizeText.setText(cacheInfo.getCurrentSize());
				}
			});

			deleteAllCache.setOnClickListener(v -> {
				// Storage is reached either through a document tree URI or through a plain folder
				// path, depending on FileUtils.isNewApiRequired. In the tree branch, an empty
				// stored URI or a missing "cache" folder deletes nothing, yet the sheet is still
				// hidden.
				if (FileUtils.isNewApiRequired()) {
					String cacheFolderPrefStr = settings.getString("app_folder_tree", "");
					if (!cacheFolderPrefStr.isEmpty()) {
						DocumentFile appDir = DocumentFile.fromTreeUri(getApplicationContext(),
									Uri.parse(cacheFolderPrefStr));
						if (appDir != null) {
							appDir = appDir.findFile("cache");
						}
						if (appDir != null) {
							DeleteCacheFolder(getString(R.string.tracks_cache_all_delete), appDir);
						}
					}
				} else {
					String cache_folder = settings.getString("pref_app_folder", "").concat("/cache");
					File appDir = new File(cache_folder);
					DeleteCacheFolder(getString(R.string.tracks_cache_all_delete), appDir);
				}
				hideTrackParamsDialog();
			});

			deleteCurrentCache.setOnClickListener(v -> {
				if (FileUtils.isNewApiRequired()) {
					String cacheFolderPrefStr = settings.getString("app_folder_tree", "");
					if (!cacheFolderPrefStr.isEmpty()) {
						DocumentFile appDir = DocumentFile.fromTreeUri(getApplicationContext(),
									Uri.parse(cacheFolderPrefStr));
						if (appDir != null) {
							appDir = appDir.findFile("cache");
						}
						if (appDir != null) {
							// A device's cache is the subfolder of "cache" named by its device
							// code.
							appDir = appDir.findFile(getCurrentDevice());
						}
						if (appDir != null) {
							DeleteCacheFolder(getString(R.string.tracks_cache_tracker_delete), appDir);
						}
					}
				} else {
					String cache_folder = settings.getString("pref_app_folder", "")
										.concat("/cache/")
										.concat(getCurrentDevice());
					File appDir = new File(cache_folder);
					DeleteCacheFolder(getString(R.string.tracks_cache_tracker_delete), appDir);
				}
				hideTrackParamsDialog();
			});

			// Order matters: bottom-track state is reset and dialog mode set before the sheet
			// expands. Cache info is requested last and fills the texts through the observer.
			resetTracksDialogState();
			trackerPathViewModel.setParamDialogMode(true);
			blurView.setVisibility(View.VISIBLE);
			tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

			trackerPathViewModel.loadCacheInfo(getApplicationContext(), getCurrentDevice());
		}
	}

	private Observer<ArrayList<Tracker>> tracksObserver;
	private Observer<List<Tracker>> paramsObserver;

	private void addCurTrackerToSelectList(Tracker trackerForPath) {
		if (trackerForPath != null) {
			ArrayList<Tracker> trackerForPathList = new ArrayList<>();
			trackerForPathList.add(trackerForPath);
			trackerPathViewModel.getSelectedTrackersForPath().setValue(trackerForPathList);
		}
	}

	/**
	 * Leaves bottom-track mode. tracksObserver is detached before the value is cleared, so it is
	 * never notified with null.
	 */
	private void resetTracksDialogState() {
		trackerPathViewModel.setBottomTrackMode(false);
		trackerPathViewModel.getSelectedBottomTrackers().removeObserver(tracksObserver);
		trackerPathViewModel.getSelectedBottomTrackers().setValue(null);
	}

	/**
	 * Initialise locally persisted tracker params object
	 */
	private void initTrackParams() {
		String trackParamsStr = settings.getString("track_params", "");
		List<Calendar> dateList = new ArrayList<>();
		// Both bounds holding "0000-00-00" means no limit, so today is used without parsing.
		if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
			dateList.add(Calendar.getInstance());
		} else {
			long sDateInMillis = parseStringDate(startDate);
			long stDateInMillis = parseStringDate(stopDate);

			// A zero parse result is treated as a missing bound, so only the other bound clamps.
			// When both are zero, today is used.
			if (sDateInMillis != 0 && stDateInMillis != 0) {
				Calendar curCal = Calendar.getInstance();
				if (curCal.getTimeInMillis() < sDateInMillis) {
					curCal.setTime(new Date(sDateInMillis));
				} else if (curCal.getTimeInMillis() > stDateInMillis) {
					curCal.setTime(new Date(stDateInMillis));
				}
				dateList.add(curCal);
			} else if (sDateInMillis != 0 && stDateInMillis == 0) {
				Calendar curCal = Calendar.getInstance();
				if (curCal.getTimeInMillis() < sDateInMillis) {
					curCal.setTime(new Date(sDateInMillis));
				}
				dateList.add(curCal);
			} else if (stDateInMillis != 0 && sDateInMillis == 0) {
				Calendar curCal = Calendar.getInstance();
				if (curCal.getTimeInMillis() > stDateInMillis) {
					curCal.setTime(new Date(stDateInMillis));
				}
				dateList.add(curCal);
			} else {
				dateList.add(Calendar.getInstance());
			}
		}
		
		if (!trackParamsStr.equals("")) {
			trackParams = new Gson()
										.fromJson(
													trackParamsStr,
													new TypeToken<TrackPath.TrackParams>() {
													}.getType()
										);
			// Stored dates are dropped. The persisted copy has none, and the date must come from
			// the range computed above.
			trackParams.getDate().clear();
			trackParams.setDate(dateList);
		} else {
			trackParams = new TrackPath.TrackParams();
			trackParams.setDate(dateList);
		}
	}

}
