package com.app.rtt.viewer;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.settings.dao.TopSheetParam;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.downloadfile.DownloadParam;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;

public class Activity_Main extends AppCompatActivity
		implements
		ThreadComplete,
		IRegisterReceiver,
		CheckLoginTaskComplete,
		TopItemFragment.OnTopItemClickListener {

	private ProgressBar progress;

	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	private MapController mMapController;

	private GeoPoint current_device;

	private MarkerFactory markerInfo;

	private TarifParams tarifParams;

	private CardView errorCard;

	private TrackerPathViewModel trackerPathViewModel;
	private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
	private ArrayList<Commons.DeviceInfo> devices = null;
	private int login_approved;

	private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
	private int selectedTrack;

	private AlertDialog loginAlert;
	private String oldUsername;
	private boolean isStart = false;
	private ActivityResultLauncher<Intent> loginActivityLauncher;
	private ActivityResultLauncher<Intent> deviceActivityLauncher;

	private void updateTopParams(String currentDevCode) {
		Logger.i("RTTViewer_Activity_Main", "updateTopParams", false);
		//Получаем настройки верхнего окошка с параметрами
		trackerPathViewModel.getTopSheetParams(true);
		// Reads the value held right now. Null or empty skips the update, so the top items keep
		// their previous values.
		List<TopSheetParam> params_set = trackerPathViewModel.getTopSheetParamsData().getValue();
		if (params_set != null && !params_set.isEmpty()) {
			//Параметры устройства
			ArrayList<TrackerPathViewModel.TopItem> params = new ArrayList<>();
			JSONObject carInfo = null;
			DeviceModel currentModel = getDeviceByCode(currentDevCode);
			Commons.DeviceInfo device = Commons.getDeviceInfoByCode(this.devices, currentDevCode);
			//Перебираем настройки и заполняем параметры
			for (TopSheetParam s : params_set) {
				Logger.i("RTTViewer_Activity_Main", "params_set.size() > 0", false);
				String itemCode = s.getItemCode();
				// "-" is the default shown whenever no branch below supplies a value, including a
				// null item code.
				String itemValue = "-";
				if (itemCode != null) {
					if (itemCode.equalsIgnoreCase("username") ||
							itemCode.equalsIgnoreCase("device") ||
							itemCode.equalsIgnoreCase("devname")) {
						if (device != null) {
							if (itemCode.equalsIgnoreCase("username")) {
								// Username is shown only for devices without a link; linked
								// devices keep "-".
								if (device.getLink() == null) {
									itemValue = device.GetUsername();
								}
							} else if (itemCode.equalsIgnoreCase("device")) {
								if (device.GetModel() != null) {
									itemValue = device.GetModel();
								}
							} else if (itemCode.equalsIgnoreCase("devname")) {
								itemValue = device.GetDeviceName();
							}
						}
					} else if (itemCode.equalsIgnoreCase("diff_time")) {
						int diff_time = 0;
						String _temp;
						if (currentModel != null) {
							diff_time = currentModel.getDiff_time();
						}
						// Rounds down through each unit, so ">" marks a lower bound. For example,
						// 59 gives "59 sec", 150 gives ">2 min", 7200 gives ">2 hour" and 90000
						// (1500 min, 25 h) gives ">1 day".
						if (diff_time < 60) {
							_temp = String.valueOf(diff_time) + " "
									+ getString(R.string.device_app_sec);
						} else {
							int temp_time = diff_time / 60;
							if (temp_time < 60) {
								_temp = ">" + String.valueOf(temp_time) + " "
										+ getString(R.string.device_app_min);
							} else {
								temp_time = temp_time / 60;
								if (temp_time < 24) {
									_temp = ">" + String.valueOf(temp_time) + " "
											+ getString(R.string.device_app_hour);
								} else {
									temp_time = temp_time / 24;
									_temp = ">" + String.valueOf(temp_time) + " "
											+ getString(R.string.device_app_day);
								}
							}
						}
						// A device without a real position keeps the placeholder value
						if (currentModel != null
								&& !(currentModel.getGpslbs().equalsIgnoreCase("s")
								&& currentModel.getLatitude() == 1.1 && currentModel.getLongitude() == 1.1)) {
							itemValue = _temp;
						}
					} else {
						if (currentModel != null && currentModel.isEnabled()) {
							carInfo = Commons.GetDeviceData(this, 1, currentDevCode);
							if (carInfo == null) {
								itemValue = "";
							} else {
								try {
									DeviceModel model = null;
									// This does not break, so if codes repeat, the last matching
									// model wins.
									for (DeviceModel d : deviceModels) {
										if (d.getCode().equals(currentDevCode)) {
											model = d;
										}
									}
									// This is the same placeholder-position test as above, written
									// in negated form. Values from carInfo are shown only when the
									// model has a real position; otherwise the item keeps "-".
									if (model != null && (!model.getGpslbs().equalsIgnoreCase("s")
											|| model.getLatitude() != 1.1 || model.getLongitude() != 1.1)) {
										if (itemCode.equalsIgnoreCase("battery")) {
											if (model != null) {
												itemValue = model.getBattery(getApplicationContext());
											} else {
												itemValue = carInfo.getString(itemCode);
											}
										} else {
											itemValue = carInfo.getString(itemCode);
										}
									}
								} catch (JSONException e) {
									Logger.e("RTTViewer_Activity_Main", "", e, false);
								} catch (NullPointerException ignored) {
									itemValue = "";
								}
							}
						}
					}
				}
				// One item per setting, in settings order, even when the code is null.
				TrackerPathViewModel.TopItem item = new TrackerPathViewModel.TopItem(itemCode, itemValue);
				params.add(item);
			}
			trackerPathViewModel.setTopItemValue(params);
		}
	}

	public TrackPath.TrackInfo getTrackParams() {
		// A negative selection or an empty list yields a fresh empty TrackInfo rather than an
		// element.
		if (selectedTrack >= 0 && trackInfoList.size() != 0) {
			return trackInfoList.get(selectedTrack);
		}
		return new TrackPath.TrackInfo();
	}

	private void showErrorMessage(String message, String error_tag) {
		try {
			TextView error_text = findViewById(R.id.error_message);
			error_text.setText(message);
			createCircularReveal(errorCard);
			ImageView btnClose = findViewById(R.id.image_close);
			btnClose.setOnClickListener(v -> errorCard.setVisibility(View.GONE));
			Logger.v(error_tag, "Error with message: " + message + " from " + error_tag, false);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	private void createCircularReveal(final View view) {
		if(view != null) {
			int cx = (int) view.getX() + ((view.getWidth()) / 2);
			int cy = (int) view.getY();
			// The radius is the view's diagonal. For example, a 300x400 view gives 500.
			float finalRadius = (float) Math.hypot(view.getWidth(), view.getHeight());
			try {
				// The reveal animator needs an attached view. Otherwise, and on
				// IllegalStateException, the card is simply made visible without animation.
				if (view.isAttachedToWindow()) {
					Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
					view.setVisibility(View.VISIBLE);
					anim.start();
				} else {
					view.setVisibility(View.VISIBLE);
				}
			} catch (IllegalStateException e) {
				view.setVisibility(View.VISIBLE);
				Logger.e("RTTViewer_Activity_Main", e.getMessage(), false);
			}
		}
	}

	private void initDevices(String device_list) {
		// With an empty response nothing stored or in memory changes; only a toast is shown.
		if(device_list == null || device_list.length() == 0) {
			CustomTools.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
			Logger.i("TaskUpdateDevicesList", "Loading failed", true);
			return;
		}
		Logger.i("RTTViewer_Activity_Main", "Load devices. Request: " + device_list, true);
		Commons.DeviceInfo first_selected_device = null;

		JSONObject json_devices = null;
		try {
			// If parsing fails, result stays "" and the response falls through to the "001"
			// substring test or the failure branch.
			json_devices = new JSONObject(new String(device_list));
		} catch (JSONException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, false);
		}
		String result = "";
		try {
			if (json_devices != null) {
				result = json_devices.getString("result");
				if (json_devices.isNull("apppass")) {
					// A null apppass is stored as 0; commit writes synchronously.
					settings_editor.putInt("apppass", 0).commit();
				} else {
					settings_editor.putInt("apppass", json_devices.getInt("apppass")).commit();
				}
			}
		} catch (JSONException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, false);
		}
		if (result.equalsIgnoreCase("ok")) {
			// The raw response is stored first and then re-read for parsing, so memory matches the
			// saved copy.
			settings_editor.putString("pref_devices_list", device_list);
			settings_editor.commit();
			if(markerInfo != null) {
				markerInfo.updateDevices();
			}
			if (this.devices != null) {
				// Cleared in place, so the field keeps the same list instance.
				this.devices.clear();
			} else {
				this.devices = new ArrayList<>();
			}
			try {
				ArrayList<Commons.DeviceInfo> parse_result = Commons.ParseDevices(this,
						settings.getString("pref_devices_list", ""), false);
				if (parse_result != null) {
					if (parse_result.size() != 0) {
						this.devices.addAll(parse_result);
					}
				}
			} catch (JSONException e) {
				Logger.e("RTTViewer_Activity_Main", "", e, false);
			}
			if (this.devices == null) {
				this.devices = new ArrayList<>();
			}
			if (settings.getBoolean("statobjs_show_hide", false)) {
				showStatObjects();
			}

			createLinkDevices();

			// Both a stored login and a stored password select the account path; otherwise the
			// demo/hosting path below runs.
			if (!settings.getString("pref_lgt_login", "").equals("")
					&& !settings.getString("pref_lgt_passwd", "").equals("")) {
				//Запрашиваем список отмеченных устройств
				ArrayList<String> list_checked_hidecodes = new ArrayList<String>();
				String checked_items = settings.getString("checked_items", "");
				if (!checked_items.equals("")) {
					// Semicolon-separated hide codes with duplicates dropped. For example,
					// "a;b;a;" becomes [a, b], because split drops the trailing empty piece.
					String[] temp_items_arr = checked_items.split(";");
					for (String s : temp_items_arr) {
						if (!list_checked_hidecodes.contains(s)) {
							list_checked_hidecodes.add(s);
						}
					}
				}

				// The limit defaults to 4 and nocheck to false when not stored.
				DeviceActivity.setDeviceEnable(this, settings, list_checked_hidecodes, devices,
						settings.getBoolean("device_nocheck", false),
						settings.getInt("select_limit", 4));
				String cdevice = getCurrentDevice();
				boolean adevice_selected = false;
				boolean cdevice_selected = false;

				// Finds whether the current device is still checked and remembers the first
				// checked device.
				for (Commons.DeviceInfo s : this.devices) {
					if (s.isChecked()) {
						if (s.GetHideCode().equals(cdevice)) {
							cdevice_selected = true;
						}
						if (first_selected_device == null) {
							first_selected_device = s;
						}
						adevice_selected = true;
					}
				}

				if (!adevice_selected) {
					showDeviceAlert(true);
				}

				// The current device is replaced only when it is no longer checked, and the map
				// recentres on the new one.
				if (!cdevice_selected && first_selected_device != null) {
					setCurrentDevice(first_selected_device);
					current_device = GetCurrentDevicePosition();
					if (current_device != null) {
						try {
							mMapController.setCenter(current_device);
							mMapController.animateTo(current_device);
						} catch (NullPointerException e) {
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}
					}
				}

				// The position task and timer start only when the stored checked list is
				// non-empty.
				if (list_checked_hidecodes.size() != 0) {
					if (progress != null)
						progress.setVisibility(View.VISIBLE);
					if (trackerPathViewModel != null && trackerPathViewModel.isNeedFirstTracker()) {
						// Select the first enabled device other than the demo one
						for (Commons.DeviceInfo di : devices) {
							if (!di.GetHideCode().equals("86456123453142658763587")) {
								if (di.isEnable()) {
									setCurrentDevice(di);
									trackerPathViewModel.setNeedFirstTracker(false);
									break;
								}
							}
						}
					}
					startDevicePositionTask();
					StartTimer();
				}
				// && binds tighter than ||, so this means "only the demo device" or "no devices at
				// all".
				if (this.devices.size() == 1 && this.devices.get(0).GetHideCode().equals("86456123453142658763587")
						|| this.devices.size() == 0) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
					builder.setTitle(getString(R.string.block_device_title));
					builder.setIcon(R.drawable.ic_warning_dialog_material);
					builder.setMessage(getString(R.string.demo_warning));

					// The device-settings button is left out when the tariff hides settings; only
					// "later" remains.
					if (!tarifParams.isHideSettings()) {
						builder.setPositiveButton(
								R.string.nav_signal_device,
								(dialog, which) -> {
									Intent newActivity = new Intent(Activity_Main.this, DeviceActivity.class);
									newActivity.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
									deviceActivityLauncher.launch(newActivity);
								});
					}
					builder.setNegativeButton(R.string.button_later,
							(dialog, which) -> {

							});

					builder.show();
				}

				Logger.i("TaskUpdateDevicesList", "Data loaded", true);
			} else {
				// On a monitoring platform other than the main domain the checked list is emptied;
				// otherwise only the demo device is checked.
				if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("") &&
						!(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, "")))) {
					settings_editor.putString("checked_items", "");
					settings_editor.commit();
				} else {
					// The trailing ";" follows the format split at the top of the account branch.
					settings_editor.putString("checked_items", "86456123453142658763587;");
					settings_editor.commit();

					//Активируем демоустройство
					for (Commons.DeviceInfo s : this.devices) {
						if (s.GetHideCode().equals("86456123453142658763587")) {
							s.SetChecked(true);
						}
					}

					startDevicePositionTask();

					StartTimer();

				}

				Logger.i("TaskUpdateDevicesList", "Demo data loaded", true);

				//Проверим выбрано ли хотя бы одно устройство для показа трека
				boolean isChecked = false;
				for (Commons.DeviceInfo s : this.devices) {
					if (s.isChecked()) {
						isChecked = true;
					}
				}
				if (!isChecked) {
					showDeviceAlert(true);
				}
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
				StartTimer();
			}
		} else if (device_list.contains("result\":\"001")) {
			//Нет устройств, но логин авторизован
			if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("") &&
					!(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, "")))) {
				settings_editor.putString("pref_devices_list", "").commit();
			} else {
				// A login containing "*" gets an empty list instead of the demo device list.
				if (!settings.getString("pref_lgt_login", "").contains("*")) {
					settings_editor.putString("pref_devices_list", "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}")
							.commit();
				} else {
					settings_editor.putString("pref_devices_list", "").commit();
				}
			}
			if (this.devices != null) {
				this.devices.clear();
			} else {
				this.devices = new ArrayList<>();
			}
			try {
				ArrayList<Commons.DeviceInfo> parse_result = Commons.ParseDevices(this,
						settings.getString("pref_devices_list", ""), false);
				if (parse_result != null) {
					if (parse_result.size() != 0) {
						this.devices.addAll(parse_result);
					}
				}
			} catch (JSONException e) {
				Logger.e("RTTViewer_Activity_Main", "", e, false);
			}
			createLinkDevices();
			boolean isSelect = false;
			//Проверяем выбрано ли хоть одно устройство
			for (Commons.DeviceInfo di : this.devices) {
				if (di.isChecked()) {
					isSelect = true;
					break;
				}
			}
			if (!isSelect) {
				//Если не выбрано ни одно ТС, открываем настройки отметки ТС
				showDeviceAlert(true);
			}
			StartTimer();
		} else {
			CustomTools.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
			Logger.i("TaskUpdateDevicesList", "Loading failed", true);
		}
	}

	@Override
	public void processFinish(String output) {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		// Responses arriving while isStart is false only hide the progress bar; the devices are
		// not touched.
		if (isStart) initDevices(output);
	}

	private void addLinkToLoadImage(String url, JSONObject carInfo, ArrayList<DownloadParam> arrayList) throws JSONException {
		Logger.i("RTTViewer_Activity_Main", "file not exist", false);
		String path_folder = "";
		try {
			// With no "/", lastIndexOf gives -1 and substring throws.
			// StringIndexOutOfBoundsException is caught here as IndexOutOfBoundsException, leaving
			// the folder "". For example, "a/b/c.png" gives "a/b".
			int last_index_markerfolder = url.lastIndexOf("/");
			path_folder = url.substring(0, last_index_markerfolder);
			Logger.i("RTTViewer_Activity_Main", path_folder, false);
		} catch (IndexOutOfBoundsException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, true);
		}
		DownloadParam param = new DownloadParam();
		param.set_folder(path_folder);
		// A missing "image" key throws JSONException to the caller, and nothing is added.
		param.set_url(WebApi.getHttpsApiDomainPath(Activity_Main.this) + "/" + carInfo.getString("image"));
		arrayList.add(param);
	}

	private String get_stat_objects_list() {
		String login = settings.getString("pref_lgt_login", "");
		String passwd_md5 = settings.getString("pref_lgt_passwd", "");
		// The stored password is sent as its MD5 hash under "passmd".
		passwd_md5 = CustomTools.getMD5String(passwd_md5);

		Map<String, String> params = new HashMap<>();
		params.put("username", login);
		params.put("passmd", passwd_md5);
		params.put("action", "get");
		params.put("app", "mda");
		String response = HttpTools.get_https_post_response(this, WebApi.getStatObjectsPhpPath(this), params);

		return response;
	}

	private String TranslateStatObjAnswer(String answer) {
		String result = "";
		// Any code other than 1001–1004 yields an empty string.
		if (answer.equalsIgnoreCase("1001")) {
			result = getString(R.string.error_code_1001);
		} else if (answer.equalsIgnoreCase("1002")) {
			result = getString(R.string.error_code_1002);
		} else if (answer.equalsIgnoreCase("1003")) {
			result = getString(R.string.error_code_1003);
		} else if (answer.equalsIgnoreCase("1004")) {
			result = getString(R.string.error_code_1004);
		}
		return result;
	}

	@Override
	public void checkLoginProcessFinish(String output) {
		if (output != null && !output.equals("")) {
			String temp = "";
			try {
				// The first four characters are the status code. A shorter answer throws, so temp
				// stays "" and takes the not-approved branch.
				temp = output.substring(0, 4);
			} catch (StringIndexOutOfBoundsException e) {
				Logger.e("RTTViewer_Activity_Main", "", e, true);
			}
			Logger.d("RTTViewer_Activity_Main", "Output: " + temp, false);
			if (temp.equals("1000")) {
				Logger.i("RTTViewer_Activity_Main", "approved", false);
				// login_approved is 1 when approved, 2 when not approved and 3 when the answer was
				// empty.
				login_approved = 1;
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
				startDevicePositionTask();
			} else if (temp.equals("1004")) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
				builder.setTitle(getString(R.string.warning_title));
				builder.setIcon(R.drawable.ic_warning_dialog_material);
				builder.setMessage(getString(R.string.account_banned));
				builder.setPositiveButton(
						R.string.i_agree_button,
						null);
				loginAlert = builder.create();
				loginAlert.setOnDismissListener(dialog -> loginAlert = null);
			} else {
				Logger.i("RTTViewer_Activity_Main", "not approved", false);
				login_approved = 2;
				if (!settings.getString("pref_lgt_login", "").equals("")
						&& !settings.getString("pref_lgt_passwd", "").equals("")
				) {
					// For reg_state 2 no dialog is shown.
					if (settings.getInt("reg_state", -1) != 2) {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
						builder.setTitle(getString(R.string.error));
						builder.setIcon(R.drawable.ic_warning_dialog_material);
						builder.setMessage(getString(R.string.viewer_login_not_approved));

						builder.setPositiveButton(R.string.change_pass_button, (dialog, which) -> {
							try {
								// Read again at click time, not taken from the check above.
								int reg_state = settings.getInt("reg_state", -1);
								Intent nextActivity = Commons.get_login_form_params(getApplicationContext());

								if (reg_state == 2) {
									nextActivity.putExtra("reg_not_confirm", true);
								} else {
									nextActivity.putExtra("reg_not_confirm", false);
								}
								nextActivity.putExtra("start_from_settings", true);
								boolean reg_hosting = false;
								String login_caption = getString(R.string.login_form_caption_lgt);
								if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("") &&
										!(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, "")))) {
									reg_hosting = true;
									login_caption = getString(R.string.login_form_caption_host);
								}
								nextActivity.putExtra("reg_hosting", reg_hosting);
								nextActivity.putExtra("login_caption", login_caption);
								// Records the login in effect before the login form opens.
								oldUsername = settings.getString("pref_lgt_login", "");
								loginActivityLauncher.launch(nextActivity);
							} catch (WindowManager.BadTokenException e) {
								e.printStackTrace();
							}
						});
						builder.setNegativeButton(R.string.close, (dialog, which) -> showErrorMessage(getString(R.string.error_code_1002), "Check login process"));
						loginAlert = builder.create();
						loginAlert.setOnDismissListener(dialog -> loginAlert = null);
						loginAlert.show();
					}
				} else {
					// Without stored credentials the position task still starts.
					if (progress != null)
						progress.setVisibility(View.VISIBLE);
					startDevicePositionTask();
				}
			}
		} else {
			Logger.i("RTTViewer_Activity_Main", "can't be approved. answer null or empty", false);
			login_approved = 3;
		}
	}

	/**
	 * Запрашиваем данные о позиции устройств
	 */
	private TaskGetMultipleDevicesPosition devicesPosition;
	private void startDevicePositionTask() {
		// At most one position task runs at a time; a finished one is replaced by a new instance.
		if(devicesPosition != null && devicesPosition.isAlive()) return;
		devicesPosition = new TaskGetMultipleDevicesPosition();
		devicesPosition.start();
	}
}
