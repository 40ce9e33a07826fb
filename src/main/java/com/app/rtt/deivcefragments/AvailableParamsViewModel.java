/*
 * Builds on a background thread the list of parameter name/value pairs that a tracker with the
 * given IMEI reports, and publishes it on the main thread through LiveData. The device is first
 * looked for in the cached "multiple_device_position" preference. If it is not there, it is
 * fetched from the server when a network is available, with a per-IMEI cached reply as fallback.
 * Each field the device reports becomes a Parameter, followed by extra data entries. getResult
 * tells observers whether the last load found the device, reload resets that flag and loads again,
 * and the nested factory passes the IMEI to the constructor.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AvailableParamsViewModel extends AndroidViewModel {
	/**
	 * Values held in result; the loader thread sets it and getResult reads it.
	 */
	public final static int RESULT_OK = 0, RESULT_ERROR = 1;
	private final String Tag = "AvailableParamsViewModel";
	private String imei;
	private MutableLiveData<ArrayList<AvailableParamsFragment.Parameter>> listLiveData;
	private SharedPreferences preferences;
	private int result;
	/**
	 * Loading starts during construction, so observers of getData receive the first list without
	 * calling reload.
	 */
	public AvailableParamsViewModel(@NonNull Application application, String imei) {
		super(application);
		listLiveData = new MutableLiveData<>();
		result = RESULT_OK;
		Logger.v(Tag, "Create model and load data", false);
		preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
		this.imei = imei;
		loadData();
	}

	public LiveData<ArrayList<AvailableParamsFragment.Parameter>> getData() {
		Logger.v(Tag, "Get model data", false);
		return listLiveData;
	}

	private void loadData() {
		// All loading, network calls and preference writes run on a new thread; only the LiveData
		// update is posted to the main looper.
		new Thread(() -> {
			Logger.v(Tag, "Start data loading for tracker " + imei, false);
			ArrayList<AvailableParamsFragment.Parameter> list = new ArrayList<>();
			DeviceModel dev = null;
			String devices = preferences.getString("multiple_device_position", "");
			// res starts as the cached string, so when the device is found locally the log line
			// below prints that cache.
			String res = devices;
			ArrayList<DeviceModel> deviceModels = new ArrayList<>();
			// Matches the device by comparing getCode with imei; the first match wins.
			if (devices.length() != 0) {
				deviceModels.addAll(DeviceModel.fromJson(getApplication().getApplicationContext(), devices));
				if (deviceModels.size() != 0) {
					for (DeviceModel d : deviceModels) {
						if (d.getCode().equals(imei)) {
							dev = d;
							break;
						}
					}
				}
			}
			if (dev == null) {
				if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
					String username = preferences.getString("pref_lgt_login", "");
					String password = preferences.getString("pref_lgt_passwd", "");
					// A blank login is sent as guest, and the MD5 of the password is added only
					// for users other than guest.
					if (username.equals("")) username = "guest";
					Map<String, String> postDeviceDatasParams = new HashMap<>();
					postDeviceDatasParams.put("username", username);
					postDeviceDatasParams.put("code", imei);
					postDeviceDatasParams.put("tgst", "mda");
					postDeviceDatasParams.put("tgsv", "12");
					String pass = CustomTools.getMD5String(password);
					if (!username.equals("guest"))
						postDeviceDatasParams.put("pass", pass);
					res = HttpTools.get_https_post_response(getApplication().getApplicationContext(), WebApi.getViewDevicePositionPhpPath(getApplication().getApplicationContext()), postDeviceDatasParams);
					// A null or empty reply falls back to the last saved response for this IMEI,
					// and whichever string is used is saved again under imei + "_device_params".
					if (res == null || res.length() == 0)
						res = preferences.getString(imei + "_device_params", "");
					if ((res != null) && (res.length() != 0)) {
						preferences.edit().putString(imei + "_device_params", res).commit();
						// deviceModels may already hold entries from the shared cache that had no
						// match, so the search walks those again before reaching the new ones.
						deviceModels.addAll(DeviceModel.fromJson(getApplication().getApplicationContext(), res));
						if (deviceModels.size() != 0) {
							for (DeviceModel d : deviceModels) {
								if (d.getCode().equals(imei)) {
									dev = d;
									break;
								}
							}
						}
					}
				} else {
					// Offline, only the saved per-IMEI response can supply the device; with none
					// saved, result is set to error here and again below because dev stays null.
					res = preferences.getString(imei + "_device_params", "");
					if ((res != null) && (res.length() != 0)) {
						preferences.edit().putString(imei + "_device_params", res).commit();
						deviceModels.addAll(DeviceModel.fromJson(getApplication().getApplicationContext(), res));
						if (deviceModels.size() != 0) {
							for (DeviceModel d : deviceModels) {
								if (d.getCode().equals(imei)) {
									dev = d;
									break;
								}
							}
						}
					} else {
						result = RESULT_ERROR;
					}
				}
			} else {
				// When the device was found in the shared position cache, its per-IMEI copy is
				// removed instead.
				preferences.edit().remove(imei + "_device_params").commit();
			}
			Logger.v(Tag, "Request result: " + res, false);
			// The standard fields are added in a fixed order, each only when the device reports
			// it; speed and altitude are rounded to whole numbers, e.g. 12.6 becomes "13".
			if (dev != null) {
				ArrayList<DeviceModel.BigData> bigData = dev.getBigData();
				if (dev.hasSpeed())
					list.add(new AvailableParamsFragment.Parameter("speed", String.valueOf(Math.round(dev.getSpeed()))));
				if (dev.hasAzimuth())
					list.add(new AvailableParamsFragment.Parameter("azimuth", String.valueOf(dev.getAzimuth())));
				if (dev.hasAltitude())
					list.add(new AvailableParamsFragment.Parameter("altitude", String.valueOf(Math.round(dev.getAltitude()))));
				if (dev.hasBattery())
					list.add(new AvailableParamsFragment.Parameter("battery", dev.getBattery()));
				if (dev.hasPerBattery())
					list.add(new AvailableParamsFragment.Parameter("perbattery", dev.getPerbattery()));
				if (dev.hasIntBattery())
					list.add(new AvailableParamsFragment.Parameter("intbattery", dev.getIntbattery()));
				if (dev.hasExtBattery())
					list.add(new AvailableParamsFragment.Parameter("extbattery", dev.getExtbattery()));
				if (dev.hasExtsBattery())
					list.add(new AvailableParamsFragment.Parameter("extsbattery", String.valueOf(dev.getExtsbattery())));
				if (dev.hasGpsQuantity())
					list.add(new AvailableParamsFragment.Parameter("gpsquantity", String.valueOf(dev.getGpsquantity())));
				if (dev.hasGpsAccuracy())
					list.add(new AvailableParamsFragment.Parameter("gpsaccuracy", dev.getGpsaccuracy() != 0 ? String.valueOf(dev.getGpsaccuracy()) : String.valueOf(Math.round(dev.getGpsaccuracy()))));
				if (dev.hasGpsHdop())
					list.add(new AvailableParamsFragment.Parameter("gpshdop", String.valueOf(dev.getGpshdop())));
				if (dev.hasGpsNoant())
					list.add(new AvailableParamsFragment.Parameter("gpsnoant", String.valueOf(dev.getGpsnoant())));
				if (dev.hasGlonassQuantity())
					list.add(new AvailableParamsFragment.Parameter("glonassquantity", String.valueOf(dev.getGlonassquantity())));
				if (dev.hasGlonassAccuracy())
					list.add(new AvailableParamsFragment.Parameter("glonassaccuracy", String.valueOf(dev.getGlonassaccuracy())));
				if (dev.hasGsmLevel())
					list.add(new AvailableParamsFragment.Parameter("gsmlevel", String.valueOf(dev.getGsmlevel())));
				if (dev.hasGsmAccuracy())
					list.add(new AvailableParamsFragment.Parameter("gsmaccuracy", String.valueOf(dev.getGsmaccuracy())));
				if (dev.hasGsmSim())
					list.add(new AvailableParamsFragment.Parameter("gsmnosim", String.valueOf(dev.getGsmnosim())));
				if (dev.hasGsmNoant())
					list.add(new AvailableParamsFragment.Parameter("gsmnoant", String.valueOf(dev.getGsmnoant())));
				if (dev.hasTemper())
					list.add(new AvailableParamsFragment.Parameter("temper", String.valueOf(dev.getTemper())));
				if (dev.hasIntTemper())
					list.add(new AvailableParamsFragment.Parameter("inttemper", String.valueOf(dev.getInttemper())));
				if (dev.hasExtTemper())
					list.add(new AvailableParamsFragment.Parameter("exttemper", String.valueOf(dev.getExttemper())));
				if (dev.hasOilTemper())
					list.add(new AvailableParamsFragment.Parameter("oiltemper", String.valueOf(dev.getOiltemper())));
				if (dev.hasCoolAntTemper())
					list.add(new AvailableParamsFragment.Parameter("coolanttemper", String.valueOf(dev.getCoolanttemper())));
				if (dev.hasMotion())
					list.add(new AvailableParamsFragment.Parameter("motion", String.valueOf(dev.getMotion())));
				if (dev.hasEngine())
					list.add(new AvailableParamsFragment.Parameter("engine", String.valueOf(dev.getEngine())));
				if (dev.hasAcceleromter())
					list.add(new AvailableParamsFragment.Parameter("accelerometer", String.valueOf(dev.getAccelerometer())));
				if (dev.hasAccelerometerX())
					list.add(new AvailableParamsFragment.Parameter("accelerometerx", String.valueOf(dev.getAccelerometerx())));
				if (dev.hasAccelerometerY())
					list.add(new AvailableParamsFragment.Parameter("accelerometery", String.valueOf(dev.getAccelerometery())));
				if (dev.hasAccelerometerZ())
					list.add(new AvailableParamsFragment.Parameter("accelerometerz", String.valueOf(dev.getAccelerometerz())));
				if (dev.hasCarAlarm())
					list.add(new AvailableParamsFragment.Parameter("caralarm", String.valueOf(dev.getCaralarm())));
				if (dev.hasCarShock())
					list.add(new AvailableParamsFragment.Parameter("carshock", String.valueOf(dev.getCarshock())));
				if (dev.hasCarInclination())
					list.add(new AvailableParamsFragment.Parameter("carinclination", String.valueOf(dev.getCarinclination())));
				if (dev.hasIn1())
					list.add(new AvailableParamsFragment.Parameter("in1", String.valueOf(dev.getIn1())));
				if (dev.hasIn2())
					list.add(new AvailableParamsFragment.Parameter("in2", String.valueOf(dev.getIn2())));
				if (dev.hasIn3())
					list.add(new AvailableParamsFragment.Parameter("in3", String.valueOf(dev.getIn3())));
				if (dev.hasIn4())
					list.add(new AvailableParamsFragment.Parameter("in4", String.valueOf(dev.getIn4())));
				if (dev.hasIn5())
					list.add(new AvailableParamsFragment.Parameter("in5", String.valueOf(dev.getIn5())));
				if (dev.hasIn6())
					list.add(new AvailableParamsFragment.Parameter("in6", String.valueOf(dev.getIn6())));
				if (dev.hasIn7())
					list.add(new AvailableParamsFragment.Parameter("in7", String.valueOf(dev.getIn7())));
				if (dev.hasIn8())
					list.add(new AvailableParamsFragment.Parameter("in8", String.valueOf(dev.getIn8())));
				if (dev.hasIn9())
					list.add(new AvailableParamsFragment.Parameter("in9", String.valueOf(dev.getIn9())));
				if (bigData != null) {
					dev.getParams();
					// Add extra data entries not already listed, skipping data type "3"
					for (DeviceModel.BigData data : bigData) {
						if (!data.getDataType().equals("3")) {
							boolean exist = false;
							for (AvailableParamsFragment.Parameter p : list) {
								// An entry whose id equals a name already in the list, e.g.
								// "speed", is skipped, so each name appears at most once.
								if (p.getName().equals(data.getId())) {
									exist = true;
									break;
								}
							}
							if (!exist)
								list.add(new AvailableParamsFragment.Parameter(data.getId(), data.getValue()));
						}
					}
				}
				Logger.v(Tag, "Data loaded successfully", false);
				// result only records whether the device was found; an empty parameter list still
				// counts as OK.
				result = RESULT_OK;
			} else {
				Logger.v(Tag, "Data loaded failed", false);
				result = RESULT_ERROR;
			}
			// setValue must run on the main thread, hence the post; the list is delivered even on
			// failure, when it is empty, and getResult tells the two cases apart.
			Handler point = new Handler(Looper.getMainLooper());
			point.post(() -> {
				Logger.v(Tag, "Data load complete", false);
				listLiveData.setValue(list);
			});
		}).start();
	}

	public int getResult() {
		return result;
	}

	public void reload() {
		// Resets to OK before the new load starts; the previous list stays in LiveData until the
		// new one is posted.
		result = RESULT_OK;
		loadData();
	}

	/**
	 * Supplies the IMEI argument that the constructor needs; each create call builds a new
	 * instance whatever modelClass is asked for.
	 */
	public static class AvailableParamsViewModelFactory implements ViewModelProvider.Factory {
		private Application mApplication;
		private String imei;

		public AvailableParamsViewModelFactory(Application application, String imei) {
			mApplication = application;
			this.imei = imei;
		}

		@Override
		public <T extends ViewModel> T create(Class<T> modelClass) {
			return (T) new AvailableParamsViewModel(mApplication, imei);
		}
	}
}
