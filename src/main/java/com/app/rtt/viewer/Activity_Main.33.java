package com.app.rtt.viewer;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.settings.Activity_Color;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.google.android.material.button.MaterialButton;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener
{

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	private ArrayList<Double> trackDistances;
	private TracksAdapter trackAdapter;

	private MapView mMapView;
	private MaterialButton trackButton;
	private CardView speedCard;
	private MaterialButton detailButton;

	private ProgressBar progress;

	private TrackPath.TrackParams trackParams;

	private final ArrayList<TrackPath.TrackInfo> trackInfoList;
	private ArrayList<JSONObject> track_info;

	private int selectedTrack;

	private int size;

	private int track_color;
	private int lastColor;		//последний цвет в массиве (для адаптера)

	private boolean center_on_device;
	private boolean one_track_clicked;

	private boolean isStart;

	//region "Получение трека"
	class TaskGetTrack extends Thread
	{
		private ProgressDialog progressDialog;
		private JSONObject j_object = new JSONObject();
		private boolean is_cancel_task;

		private int load_fail_reason = -1;
		private int first_tracks_index;

		private TextView custom_message;
		private ProgressBar custom_progress;

		private ArrayList<ArrayList<TrackPath.ParkPoint>> parkPoints = new ArrayList<>();

		private HashMap<String, String> trackCacheList;

		private JSONArray bbox;

		@Override
		public void run()
		{
			super.run();

			Logger.i("TaskGetTrack", "Task execute",true);

			ArrayList<TrackPath.TrackPoints> t_points = new ArrayList<>();

			// When the activity is not started, loading is skipped, and the finished block below
			// does nothing either.
			if(isStart)
			{
				JSONArray codes = new JSONArray();
				try
				{
					// If codes is missing, it stays an empty array and the loop does nothing.
					codes = j_object.getJSONArray("codes");
				} catch(JSONException e)
				{
					Logger.e("RTTViewer_Activity_Main", "", e, false);
				}

				((BitmapDrawable) getResources().getDrawable(R.drawable.empty_marker)).getBitmap();
				String codes_array[] = getResources().getStringArray(R.array.colors);

				int track_color_index;
				try
				{
					// A missing color_index falls back to 0, which is the activity's own
					// track_color.
					track_color_index = j_object.getInt("color_index");
				} catch(JSONException e)
				{
					Logger.e("RTTViewer_Activity_Main", "", e, false);
					track_color_index = 0;
				}

				String message_text = getString(R.string.track_progress_begin) + "\r\n\r\n" +
						getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
						getString(R.string.track_progress_loadok) + " " + 0 + "\r\n" +
						getString(R.string.track_progress_loadfail) + " " + 0;

				final JSONArray fcodes = codes;
				final String fmessage_text = message_text;
				new Handler(Looper.getMainLooper()).post(() -> {
					if(isStart)
					{
						Logger.i("TaskGetTrack", "Task progress update", false);
						custom_progress.setProgress(0 * 100 / fcodes.length());
						custom_message.setText(fmessage_text);
						Logger.i("TaskGetTrack", "Task progress update completed", false);
					}
				});

				// An existing list is kept, so colours keep counting from tracks already on the
				// map.
				if(track_info == null || track_info.size() <= 0)
					track_info = new ArrayList<>();

				bbox = new JSONArray();

				int load_ok = 0;
				int load_fail = 0;

				for(int i = 0; i < codes.length(); i++)
				{
					if(is_cancel_task)
						break;

					String dev_code = "";
					String dev_name = "";
					String dev_user = "";
					String dev_model = "";

					boolean no_cache = false;
					boolean load_from_inet = false;

					JSONObject g_object = new JSONObject();
					// This local track_info hides the activity field of the same name, which is
					// reached through Activity_Main.this.
					TrackPath.TrackInfo track_info = new TrackPath.TrackInfo();

					try
					{
						g_object = codes.getJSONObject(i);
						dev_code = g_object.getString("code");
						dev_name = g_object.getString("dev_name");
						dev_model = g_object.getString("dev_model");
						dev_user = g_object.getString("dev_user");
						no_cache = g_object.getBoolean("no_cache");
						// load_from_inet comes from the whole request, not from the per-device
						// entry.
						load_from_inet = j_object.getBoolean("load_from_inet");
					} catch(JSONException e)
					{
						Logger.e("RTTViewer_Activity_Main", "", e, false);
					}

					TrackPath.TrackPoints track_points = null;

					// A code whose entry failed to parse is skipped, but it still counts toward
					// progress.
					if(!dev_code.equals(""))
					{
						// Tracks are read with the cache flag only when neither no_cache nor the
						// request's load_from_inet is set. Otherwise getTrack gets false.
						if(!no_cache && !load_from_inet)
						{
							if(!no_cache)
								track_points = TrackPath.getTrack(Activity_Main.this.getApplicationContext(), dev_code,
										trackParams, track_info, true, ended -> {
											if(!ended)
												Activity_Main.this.runOnUiThread(() -> CustomTools.ShowToast(Activity_Main.this.getApplicationContext(), getString(R.string.load_track_data_not_ended)));
										});
						}
						else
							track_points = TrackPath.getTrack(Activity_Main.this.getApplicationContext(), dev_code,
									trackParams, track_info, false, ended -> {
										if(!ended)
											Activity_Main.this.runOnUiThread(() -> CustomTools.ShowToast(Activity_Main.this.getApplicationContext(), getString(R.string.load_track_data_not_ended)));
									});

						// Every code with a non-empty dev_code adds an entry here, whether or not
						// its points loaded. Only successful loads add to the activity's
						// track_info.
						trackInfoList.add(track_info);

						ArrayList<TrackPath.ParkPoint> ppoints = new ArrayList<>();
						if(trackParams.isParkTrack())
						{
							ppoints = TrackPath.getPark(Activity_Main.this.getApplicationContext(), dev_code, trackParams);

							if(ppoints.size() != 0)
								parkPoints.add(ppoints);
						}

						if(track_points != null && track_points.getPoints() != null && track_points.getPoints().size() != 0)
						{
							if(track_color_index > codes_array.length)
								track_color_index = 0;

							// Once the activity already holds loaded tracks, the colour index
							// jumps to their count, so each new track takes the next palette
							// entry. With two tracks shown, the next one uses codes_array[2].
							if(Activity_Main.this.track_info != null && Activity_Main.this.track_info.size() != 0)
								track_color_index = Activity_Main.this.track_info.size();

							int track_color;
							// Index 0 means the activity's own track_color, not the first palette
							// entry.
							if(track_color_index == 0)
								track_color = Activity_Main.this.track_color;
							else
								track_color = Color.parseColor(codes_array[track_color_index]);

							load_ok++;

							String message_text2 = getString(R.string.track_progress_load_ok) + " \"" + dev_name + "\"\r\n\r\n" +
									getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
									getString(R.string.track_progress_loadok) + " " + load_ok + "\r\n" +
									getString(R.string.track_progress_loadfail) + " " + load_fail;

							// Keeps the code index of the first track that produced points. The
							// finished block uses it to pick the current device and then resets it
							// to -1.
							if(first_tracks_index < 0)
								first_tracks_index = i;

							t_points.add(track_points);

							//в JSON формате формируем данные запрошенного трека
							JSONObject top = new JSONObject();
							JSONObject tleft = new JSONObject();
							JSONObject bleft = new JSONObject();
							JSONObject bright = new JSONObject();

							try
							{
								BoundingBox bb = TrackPath.computeArea(track_points.getPoints());

								top.put("lat", bb.getLatNorth());
								top.put("lon", bb.getLonEast());

								tleft.put("lat", bb.getLatNorth());
								tleft.put("lon", bb.getLonWest());

								bleft.put("lat", bb.getLatSouth());
								bleft.put("lon", bb.getLonEast());

								bright.put("lat", bb.getLatSouth());
								bright.put("lon", bb.getLonWest());

								// The field bbox collects four corners for every loaded track, in
								// the order NE, NW, SE, SW. bbox_firstpoint holds only this
								// track's corners.
								bbox.put(top);
								bbox.put(tleft);
								bbox.put(bleft);
								bbox.put(bright);

								JSONArray bbox_firstpoint = new JSONArray();
								bbox_firstpoint.put(top);
								bbox_firstpoint.put(tleft);
								bbox_firstpoint.put(bleft);
								bbox_firstpoint.put(bright);

								JSONObject track_json = new JSONObject();
								track_json.put("code", dev_code);
								track_json.put("color", track_color);
								track_json.put("dev_name", dev_name);
								track_json.put("dev_model", dev_model);
								track_json.put("dev_user", dev_user);
								track_json.put("bbox", bbox_firstpoint);
								Activity_Main.this.track_info.add(track_json);

								// lastColor is written on this worker thread, while the adapter is
								// updated on the UI thread.
								lastColor = track_color;
								if(trackAdapter != null)
									Activity_Main.this.runOnUiThread(() -> trackAdapter.setLastColor(lastColor));

							} catch(JSONException e)
							{
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}

							track_color_index++;

							message_text = message_text2;
						}
						else
						{
							load_fail++;

							// A non-null but empty point list sets reason 2, and a null result
							// sets reason 1. Only the last failure's reason is kept for the toast.
							if(track_points != null && track_points.getPoints() != null)
							{
								if(track_points.getPoints().size() == 0)
								{
									String message_text2 = getString(R.string.track_progress_load_fail) + " \"" + dev_name + "\"\r\n\r\n" +
											getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
											getString(R.string.track_progress_loadok) + " " + load_ok + "\r\n" +
											getString(R.string.track_progress_loadfail) + " " + load_fail;

									message_text = message_text2;
									load_fail_reason = 2;
								}
							}
							else
							{
								String message_text2 = getString(R.string.track_not_inet) + "\r\n\r\n" +
										getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
										getString(R.string.track_progress_loadok) + " " + load_ok + "\r\n" +
										getString(R.string.track_progress_loadfail) + " " + load_fail;

								message_text = message_text2;
								load_fail_reason = 1;
							}
						}
					}

					// When is_apply() is false, only one code is handled per task. The posted
					// block below feeds the codes from remove_JSONArray back into SetLoadType.
					if(!is_apply())
						break;

					// Progress counts finished codes, so the bar reaches 100 after the last one.
					// With 3 codes, after the second it shows 2 * 100 / 3 = 66.
					final int ffi = i + 1;
					final String fmessage_text2 = message_text;
					new Handler(Looper.getMainLooper()).post(() -> {
						if(isStart)
						{
							Logger.i("TaskGetTrack", "Task progress update", false);
							custom_progress.setProgress(ffi * 100 / fcodes.length());
							custom_message.setText(fmessage_text2);
							Logger.i("TaskGetTrack", "Task progress update completed", false);
						}
					});
				}

				// The cache map is keyed by the device of each track's first point, and existing
				// keys are never overwritten. Stored cache is preferred, and the server answer is
				// used only when nothing was read.
				for(TrackPath.TrackPoints tpoints : t_points)
				{
					if(tpoints.getPoints().size() == 0)
						continue;

					if(!trackCacheList.containsKey(tpoints.getPoints().get(0).getDevice()))
					{
						String dev_track_cache = TrackPath.readCache(getApplicationContext(), trackParams, tpoints.getPoints().get(0).getDevice());
						if(dev_track_cache == null || dev_track_cache.isEmpty())
							trackCacheList.put(tpoints.getPoints().get(0).getDevice(), tpoints.getServerAnswer());
						else
							trackCacheList.put(tpoints.getPoints().get(0).getDevice(), dev_track_cache);
					}
				}
			}

			// Effectively final alias so the posted lambda can use the collected tracks.
			ArrayList<TrackPath.TrackPoints> fpoints = t_points;

			// All drawing and view changes run on the main thread. isStart is checked again
			// because the activity may have stopped while the worker ran.
			new Handler(Looper.getMainLooper()).post(() -> {
				if(isStart)
				{
					Logger.i("TaskGetTrack", "Task finished",true);
					int color = Color.RED;
					if(settings != null)
						color = Activity_Color.getPointColor(settings.getInt("point_color",1028));

					try
					{
						JSONArray all_codes = new JSONArray();
						JSONArray ostatok = new JSONArray();
						try
						{
							all_codes = j_object.getJSONArray("codes");
						} catch(JSONException e)
						{
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}

						int col_index = 0;
						try
						{
							col_index = j_object.getInt("color_index");
						} catch(JSONException e)
						{
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}

						if(fpoints.size() > 0)
						{
							int col_idx;
							String codes_array[] = getResources().getStringArray(R.array.colors);

							for(TrackPath.TrackPoints tpoints : fpoints)
							{
								double dist;

								// Speed colouring applies only to a single-date request. Otherwise
								// each track gets one palette colour, with col_index restarting
								// from the request's color_index.
								if(trackParams != null && trackParams.isColorTrack() && trackParams.getDate().size() == 1)
								{
									if(!trackParams.isMoveTrack())
									{
										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), settings.getInt("track_width", 10), mMapView, getDeviceCache(tpoints.getPoints().get(0).getDevice()));
										TrackPath.MarkerDrawable markerdr = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);
									}
									else
									{

										TrackPath.MarkerDrawable markerdr_pre = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), Color.RED, 10, TrackPath.MarkerDrawable.Type.POINT);

										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), settings.getInt("track_width", 10), mMapView, markerdr_pre, getDeviceCache(tpoints.getPoints().get(0).getDevice()));

										markerdr_pre = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr_pre, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);

									}
								}
								else
								{
									if(col_index > codes_array.length)
										col_index = 0;

									if(col_index == 0)
										col_idx = track_color;
									else
										col_idx = Color.parseColor(codes_array[col_index]);

									col_index++;

									if(!trackParams.isMoveTrack())
									{
										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), col_idx, settings.getInt("track_width", 10), mMapView, getDeviceCache(tpoints.getPoints().get(0).getDevice()));
										TrackPath.MarkerDrawable markerdr = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);
									}
									else
									{
										TrackPath.MarkerDrawable markerdr_move = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), col_idx, 10, TrackPath.MarkerDrawable.Type.MOVE);
										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), col_idx, settings.getInt("track_width", 10), mMapView, markerdr_move, getDeviceCache(tpoints.getPoints().get(0).getDevice()));

										markerdr_move = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr_move, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);

									}
								}

								// Each drawn track adds one distance, stored as the drawPath
								// result divided by 1000. For example, 12500 becomes 12.5.
								trackDistances.add(dist / 1000d);
							}

							center_on_device = false;
							mMapView.invalidate();

							// isNull is also true for a missing key, so the map zooms to all
							// tracks unless the request sets a non-null no_resize.
							if(j_object.isNull("no_resize"))
							{
								//перемещение карты к треку
								mMapView.post(() -> {
									final ArrayList<TrackPath.TrackPoint> all_points = new ArrayList<>();

									ArrayList<TrackPath.TrackPoints> points = fpoints;
									for(TrackPath.TrackPoints pp : points)
									{
										for(TrackPath.TrackPoint pt : pp.getPoints())
										{
											all_points.add(pt);
										}
									}

									mMapView.zoomToBoundingBox(TrackPath.computeArea(all_points), true);

									if(trackParams.isMoveTrack())
										TrackPath.clearMarkers(mMapView, trackParams.getZoomTrack());
								});

							}
							else
							{
								if(detailButton != null)
								{
									// Points are shown again only when the detail button currently
									// reads the clear label.
									if(detailButton.getText().toString().equals(getString(R.string.track_button_clear)))
										TrackPath.showPoints(mMapView, true);
								}
							}

							//логика спидкарты
							//установка видимости
							if(trackParams.getDate().size() == 1 && trackParams.isColorTrack())
								speedCard.setVisibility(View.VISIBLE);

							Activity_Main.this.showTrackOptions(true);

							initLayoutParams();

							//установка текущего (выбранного) устройства
							try
							{
								// selectedTrack becomes the last trackInfoList index whose code
								// matches the first loaded code. With no recorded index it falls
								// back to the last entry.
								if(first_tracks_index >= 0)
								{
									JSONObject first_point = all_codes.getJSONObject(first_tracks_index);
									String dev_code = first_point.getString("code");
									settings_editor.putString("pref_current_multiple_device", dev_code);
									settings_editor.commit();

									int idx = 0;
									for(TrackPath.TrackInfo ti : trackInfoList)
									{
										if(ti.getCode().equals(dev_code))
											selectedTrack = idx;

										idx++;
									}
								}
								else
									selectedTrack = trackInfoList.size() - 1;
							} catch(JSONException e)
							{
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}

							first_tracks_index = -1;

							if(trackButton != null)
							{
								Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);

								if(drawable != null)
								{
									// selectedTrack indexes the activity's track_info here, which
									// holds successful loads only.
									JSONObject track_data = track_info.get(selectedTrack);
									int track_color;
									try
									{
										track_color = track_data.getInt("color");
									} catch(JSONException e)
									{
										e.printStackTrace();
										track_color = lastColor;
									}

									// setCompoundDrawables uses the drawable's bounds as given, so
									// they must be set first or the icon is not sized.
									drawable.setBounds(0, 0, 60, 60);
									drawable.setTint(track_color);
									trackButton.setCompoundDrawables(null, null, drawable, null);
								}
							}

							if(one_track_clicked)
								one_track_clicked = false;
						}
						else
						{
							if(load_fail_reason == 1)
								CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_not_inet));
							else
							if(load_fail_reason == 2)
								CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_not_exist));
							else
								CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_load_fail_error));
						}

						if(!is_apply())
						{
							ostatok = remove_JSONArray(all_codes, 0);

							try
							{
								// The colour index is stored as a string. JSONObject.getInt
								// converts numeric strings, so the next pass still reads it at the
								// start of run().
								j_object.put("color_index", String.valueOf(col_index));
							} catch(JSONException e)
							{
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}

							if(ostatok.length() > 0)
							{
								try
								{
									j_object.put("codes", ostatok);

									Activity_Main.this.SetLoadType(j_object);
								} catch(JSONException e)
								{
									Logger.e("RTTViewer_Activity_Main", "", e, false);
								}
							}
						}
					} catch(NullPointerException e)
					{
						Logger.e("RTTViewer_Activity_Main", "", e, false);
					}

					if(trackParams.isParkTrack())
					{
						for(ArrayList<TrackPath.ParkPoint> parks : parkPoints)
						{
							Drawable drj1 = getResources().getDrawable(R.drawable.parking);
							Drawable drj2 = getResources().getDrawable(R.drawable.engine_off);

							TrackPath.drawPark(Activity_Main.this.getApplicationContext(), parks, mMapView, drj1, drj2);
						}
					}

					// The dialog is dismissed only when isStart is still true.
					progressDialog.dismiss();
				}
			});
		}
	}
	//endregion
}
