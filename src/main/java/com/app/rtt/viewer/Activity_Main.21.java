package com.app.rtt.viewer;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lib.logger.Logger;
import java.util.ArrayList;
import org.json.JSONException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class Activity_Main extends AppCompatActivity
		implements ThreadComplete , IRegisterReceiver,
		CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener
{


	private GeoPoint current_device;
	private MapView mMapView;
	private MapController mMapController;
	private Overlay_MyLocation myLocationoverlay;
	private Overlay_DevicePoint my_overlay;
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	private ArrayList<Commons.DeviceInfo> devices;
	private DeviceRecyclerAdapter deviceSelectAdapter;

	private final ArrayList<DeviceModel> deviceModels;

	private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

	private ProgressBar bmpProgress;

	private GeoZone zone;

	private int tracker_color;
	private int tracker_size;

	private boolean center_on_device;
	private MarkerFactory markerInfo;

	private boolean isStart;
	private boolean geozoneLoaded;
	private TrackerPathViewModel trackerPathViewModel;

	private BottomSheetBehavior<CardView> createZoneBehavior;
	private BottomSheetBehavior<CardView> quickZoneBehavior;
	private String tempShowDeviceCode;
	private boolean isResizeZone;

	private void loadZoneWithoutDraw() {
		// Zones are not reloaded while the create or quick-zone sheet is open or a zone is being
		// resized.
		if (createZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN
				&& quickZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {

			zone.getZoneFromServer(
					getCurrentDevice(),
					result -> {
						// The loaded flag is set only while the activity is started and the load
						// returned 1.
						if (isStart) {
							if (result == 1) {
								geozoneLoaded = true;
							}
						}

						if (trackerPathViewModel.getLaunchedDialog() != null) {
							// This is an identity check: the zone panel is refreshed only if it is
							// the dialog that was launched.
							if (trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
								setBottomZonesValues();
								if (bmpProgress != null) {
									bmpProgress.setVisibility(View.GONE);
								}
								String tariffAlertText = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());

								// A non-null text means zone management is not available for this
								// device, so the explanation is shown instead of the zone list.
								if (tariffAlertText != null) {
									findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
									findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
									((TextView)findViewById(R.id.sorry_text)).setText(tariffAlertText);
								} else {
									findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
									findViewById(R.id.sorry_layout).setVisibility(View.GONE);
								}
							}
						}
					}
			);


		}
	}

	private void ShowTrackersPosition(boolean is_real){
		boolean show = false;
		if (deviceModels != null) {
			if (deviceModels.size() != 0) {
				if (mMapView != null) {
					// The first model's limit is written synchronously with commit, so it is
					// stored before drawing starts.
					int cdev = deviceModels.get(0).getCdev();
					settings_editor.putInt("select_limit", cdev);
					settings_editor.commit();
					try {
						show = settings.getBoolean("statobjs_show_hide", false);

						// When static objects are shown, only device markers are cleared;
						// otherwise the whole overlay is emptied.
						if (show) {
							clear_old_devices_position();
						} else {
							if (my_overlay != null) {
								my_overlay.Clear(); //  clear all from overlay
							}
						}
						String pref_devices_list = settings.getString("pref_devices_list", "");
						try {
							for (int i = 0; i < deviceModels.size(); i++) {
								// While a zone is being resized, only the current device is drawn.
								if (isResizeZone) {
									if (!deviceModels.get(i).getCode().equals(getCurrentDevice())) {
										continue;
									}
								}

								// A non-empty code limits drawing to that one device. The field
								// must not be null here.
								if (!tempShowDeviceCode.equals("")) {
									if (!tempShowDeviceCode.equals(deviceModels.get(i).getCode())) {
										continue;
									}
								}


								Double latBox;
								Double lonBox;
								latBox = deviceModels.get(i).getLatitude();
								lonBox = deviceModels.get(i).getLongitude();

								OverlayItem_Marker device_overlay_item;
								Drawable marker = null;
								int image_id = MarkerFactory.TYPE_ICON_RED;

								float azimuth = 0.0f;
								String azimuthTxt = "";
								String deviceCode = "";


								azimuthTxt = deviceModels.get(i).getCode();
								float azi = deviceModels.get(i).getAzimuth();
								float rotation = 0.0f;
								deviceCode = deviceModels.get(i).getCode();
								azimuth = azi;

								if (settings.getBoolean("rotate_map", false)) {
									if (azimuthTxt.equals(settings.getString("pref_current_multiple_device", ""))) {
										if (azimuthTxt.equals(settings.getString("pref_current_multiple_device", ""))) {
											if (center_on_device) {
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED);
											} else {
												// The marker angle is taken relative to the current
												// map rotation; for example, an azimuth of 120 on a
												// map rotated 30 draws the marker at 90.
												rotation = azi - mMapView.getRotation();
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, rotation);
											}
										} else {
											float degrotation = Float.valueOf(Commons.GetDeviceData(this, 1, settings.getString("pref_current_multiple_device", "")).getString("azimuth"));
											rotation = azi - degrotation;
											if (!center_on_device) {
												rotation = azi - mMapView.getRotation();
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, rotation);
											} else {
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, rotation);
											}
										}
									} else {
										marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, azi);
									}
								} else {
									marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, azi);
								}


								// A device that is not real or not enabled is always drawn grey.
								if (is_real && deviceModels.get(i).isEnabled()) {
									int act = 3;
									// If the activity value cannot be parsed, it stays at 3 and
									// picks the red icon.
									try {
										act = deviceModels.get(i).getAct();
										azimuthTxt = deviceModels.get(i).getCode();
									} catch (NumberFormatException e) {
										Logger.e("RTTViewer_Activity_Main", "", e, true);
									}
									String status = deviceModels.get(i).getGpslbs();
									switch (act) {
										case 1: {
											if (status.equalsIgnoreCase("A")) {
												image_id = MarkerFactory.TYPE_ICON_GREEN;
											} else {
												if (status.equalsIgnoreCase("V")) {
													image_id = MarkerFactory.TYPE_ICON_BLUE;
												} else {
													if (status.equalsIgnoreCase("P")) {
														image_id = MarkerFactory.TYPE_ICON_PING;
													} else {
														if (status.equalsIgnoreCase("S")) {
															image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_GREEN;
														}
													}
												}
											}

											break;
										}

										case 2: {
											image_id = MarkerFactory.TYPE_ICON_YELLOW;
											if (status.equalsIgnoreCase("S")) {
												image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_YELLOW;
											}

											break;
										}

										case 3: {
											image_id = MarkerFactory.TYPE_ICON_RED;

											if (status.equalsIgnoreCase("S")) {
												image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_RED;
											}

											break;
										}
									}
								} else {
									image_id = (MarkerFactory.TYPE_ICON_GREY);
								}

								// Icon overrides run in a fixed order and each later one wins:
								// status colour, then grey for a disabled record or inactive link,
								// then event, then custom text, then SOS. Moving a step changes
								// which icon shows.
								for (Commons.DeviceInfo device_record : devices) {
									if (!azimuthTxt.equals(device_record.GetHideCode())) {
										continue;
									}

									if (!device_record.isEnable()) {
										image_id = (MarkerFactory.TYPE_ICON_GREY);
									}
									if (device_record.getLink() != null) {
										long linkstart = parseStringDate(device_record.getLink().getStart());
										long linkend = parseStringDate(device_record.getLink().getStop());
										long sdate = System.currentTimeMillis();

										// the link is active only between its start and stop dates (0 means unset)
										boolean start = false;
										if (linkstart == 0 || sdate >= linkstart) {
											start = true;
										}
										boolean end = true;
										// The stop time itself still counts as active, because
										// only a time strictly after it fails.
										if (linkend != 0 && sdate > linkend) {
											end = false;
										}
										if (!device_record.getLink().isValid() || !start || !end) {
											image_id = (MarkerFactory.TYPE_ICON_GREY);
											// Once the link makes the marker grey, no further
											// records are checked for this device.
											break;
										}
									}
								}
								// An event code of 1 keeps the icon chosen so far; any other code
								// switches to the event icon.
								if (!deviceModels.get(i).getEventsData(getApplicationContext()).equals("")) {
									image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : image_id;
								}
								if (!deviceModels.get(i).getEventsData(getApplicationContext()).equals("") && deviceModels.get(i).getEventcode().equals("customtext")) {
									image_id = (MarkerFactory.TYPE_ICON_TEXT);
								}


								// SOS comes last so that it overrides every other icon.
								if (deviceModels.get(i).hasSos() && deviceModels.get(i).getSos() == 1) {
									image_id = MarkerFactory.TYPE_ICON_SOS;
								}

								if (deviceSelectAdapter != null) {
									deviceSelectAdapter.setDeviceModel(deviceModels);
									deviceSelectAdapter.notifyDataSetChanged();
								}


								if (settings.getBoolean("rotate_map", false)) {
									if (azimuthTxt.equals(settings.getString("pref_current_multiple_device", ""))) {
										if (center_on_device) {
											rotation = 0.0f;
											marker = markerInfo.getDrawable(deviceCode, image_id);
										} else {
											// The selected device's marker angle here is the map
											// orientation plus its own azimuth; for example, 270
											// plus 90 gives 360.
											rotation = mMapView.getMapOrientation() + azimuth;
											marker = markerInfo.getDrawable(deviceCode, image_id, rotation);
										}
									} else {
										// If no model matches the stored selection, a blank model
										// is used. When codes repeat, the last match wins.
										DeviceModel deviceModel = new DeviceModel();
										for (DeviceModel d:deviceModels) {
											if (d.getCode().equals(settings.getString("pref_current_multiple_device",""))) {
												deviceModel = d;
											}
										}
										Float degrotation;

										float declination = deviceModel.getAzimuth();
										// Turning the map by 360 minus the selected device's
										// azimuth puts that heading at the top; for example, an
										// azimuth of 90 gives an orientation of 270.
										degrotation = 360.0f - Float.valueOf(declination);

										rotation = degrotation;
										if (!center_on_device) {
											rotation = mMapView.getMapOrientation();
											marker = markerInfo.getDrawable(deviceCode, image_id, rotation + azimuth);
										} else {
											marker = markerInfo.getDrawable(deviceCode, image_id, rotation + azimuth);
										}
									}
								} else {
									marker = markerInfo.getDrawable(deviceCode, image_id, azimuth);
								}

								// The int constructor takes microdegrees, so each coordinate is
								// scaled by 1e6 and truncated toward zero; for example, a latitude
								// of 55.7558 becomes 55755800, and anything past six decimal
								// places is dropped.
								GeoPoint pnt = new GeoPoint((int) (latBox * 1e6), (int) (lonBox * 1e6));
								String mtext = "";
								// The last matching record supplies the label. An empty device
								// name falls back to the model.
								for (Commons.DeviceInfo device_record : devices) {
									if (!device_record.GetHideCode().equals(deviceModels.get(i).getCode())) {
										continue;
									}
									if (device_record.GetDeviceName().length() != 0) {
										mtext = device_record.GetDeviceName();
									} else {
										mtext = device_record.GetModel();
									}
								}
								device_overlay_item = new OverlayItem_Marker(mtext, "", pnt, 1, deviceModels.get(i).getCode());
								device_overlay_item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
								device_overlay_item.setMarker(marker);

								if (my_overlay != null) {
									my_overlay.addOverlayItem(device_overlay_item);
									my_overlay.setTextSize(tracker_size);
									my_overlay.setTextColor(tracker_color);
								}

							}
							GeoPoint pnt = GetCurrentDevicePosition();
							if (pnt != null) {
								current_device = pnt;
								if (myLocationoverlay != null) {
									// The map is recentred on the device only when it is not
									// following the user's own location.
									if (!myLocationoverlay.isFollowLocationEnabled() && center_on_device) {
										try {
											mMapController.setCenter(current_device);
											mMapController.animateTo(current_device);
											if (settings.getBoolean("rotate_map", false)) {

												DeviceModel deviceModel = new DeviceModel();
												for (DeviceModel d:deviceModels) {
													if (d.getCode().equals(settings.getString("pref_current_multiple_device",""))) {
														deviceModel = d;
													}
												}
												float declination;
												try {
													declination = deviceModel.getAzimuth();
												} catch (NumberFormatException e) {
													Logger.e("RTTViewer_Activity_Main", "", e, false);
													declination = 0.0f;
												}
												// Same rule as the marker pass: an azimuth of 45
												// turns the map to 315. An unparsable azimuth counts
												// as 0, which gives 360.
												Float degrotation = 360.0f - Float.valueOf(declination);
												mMapView.setMapOrientation(degrotation);
											}
										} catch (NullPointerException e) {
											Logger.e("RTTViewer_Activity_Main", "", e, false);
										}
									} else {
										// A path is drawn only for overlay type 1, and only when
										// following the user or when both path end points are set.
										if (((myLocationoverlay.isFollowLocationEnabled() || (trackerPathViewModel.getStartLocation() != null && trackerPathViewModel.getStopLocation() != null)) && myLocationoverlay.GetType() == 1)) {
											try {
												DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
											} catch (NullPointerException e) {
												Logger.e("RTTViewer_Activity_Main", "", e, false);
											}
										}
									}
								} else {
									if (center_on_device) {
										try {
											mMapController.setCenter(current_device);
											mMapController.animateTo(current_device);
											if (settings.getBoolean("rotate_map", false)) {
												DeviceModel deviceModel = new DeviceModel();
												for (DeviceModel d:deviceModels) {
													if (d.getCode().equals(settings.getString("pref_current_multiple_device",""))) {
														deviceModel = d;
													}
												}
												Float degrotation;

												float declination = deviceModel.getAzimuth();
												// An azimuth of 90 turns the map to 270, the same as
												// the other centering branch.
												degrotation = 360.0f - Float.valueOf(declination);
												mMapView.setMapOrientation(degrotation);
											}

										} catch (NullPointerException e) {
											Logger.e("RTTViewer_Activity_Main", "", e, false);
										}
									}
								}
								if (mMapView != null) {
									mMapView.invalidate();
								}
							}
						} catch (JSONException e) {
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}
					} catch (IndexOutOfBoundsException e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Uses the same activity and status mapping as the map markers, but without the grey, link,
	 * event-data or SOS overrides. It returns red if the code is not found or the activity is not
	 * 1 to 3.
	 */
	private int getTrackerIconColor(String selectedDeviceCode) {
		int image_id = MarkerFactory.TYPE_ICON_RED;
		if (deviceModels != null) {
			DeviceModel selectedDeviceModel = null;
			for (int i = 0; i < deviceModels.size(); i++) {
				if (deviceModels.get(i).getCode().equals(selectedDeviceCode)) {
					selectedDeviceModel = deviceModels.get(i);
					break;
				}
			}
			if (selectedDeviceModel != null) {
				int act = selectedDeviceModel.getAct();
				String status = selectedDeviceModel.getGpslbs();

				// In case 1, a status other than A, V, P or S keeps the red default.
				switch (act) {
					case 1: {
						if (status.equalsIgnoreCase("A")) {
							image_id = MarkerFactory.TYPE_ICON_GREEN;
						} else {
							if (status.equalsIgnoreCase("V")) {
								image_id = MarkerFactory.TYPE_ICON_BLUE;
							} else {
								if (status.equalsIgnoreCase("P")) {
									image_id = MarkerFactory.TYPE_ICON_PING;
								} else {
									if (status.equalsIgnoreCase("S")) {
										image_id = (selectedDeviceModel.getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_GREEN;
									}
								}
							}
						}

						break;
					}

					case 2: {
						image_id = MarkerFactory.TYPE_ICON_YELLOW;
						if (status.equalsIgnoreCase("S")) {
							image_id = (selectedDeviceModel.getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_YELLOW;
						}

						break;
					}

					case 3: {
						image_id = MarkerFactory.TYPE_ICON_RED;
						if (status.equalsIgnoreCase("S")) {
							image_id = (selectedDeviceModel.getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_RED;
						}

						break;
					}
				}
			}

		}
		return image_id;
	}

	private void clear_old_devices_position(){
		int i = 0;
		// The index only moves on when nothing was removed, so an item that shifts into slot i is
		// still checked.
		while (i < my_overlay.size()){
			OverlayItem_Marker overlay_item_search;
			overlay_item_search = my_overlay.getItem(i);
			// Type 1 is the item type given to device markers when they are built below, so only
			// device markers are removed.
			if (overlay_item_search.GetItemType() == 1) {
				my_overlay.remove_item(i);
			}else i += 1;
		}
	}

	private void hideDevices(){
		int i = 0;
		while (i < my_overlay.size()){
			OverlayItem_Marker overlay_item_search;
			overlay_item_search = my_overlay.getItem(i);
			if (overlay_item_search.GetItemType() == 1) {
				// Device markers other than the current device are removed; all other items stay.
				if (!overlay_item_search.GetHideCode().equals(getCurrentDevice())) {
					my_overlay.remove_item(i);
					continue;
				}
			}
			i += 1;
		}
	}

}
