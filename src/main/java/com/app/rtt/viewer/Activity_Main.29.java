package com.app.rtt.viewer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.RttComFragment;
import com.app.rtt.deivcefragments.RttConfFragment;
import com.app.rtt.deivcefragments.SmsCollection;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.InfoDialogSettingsActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.adapters.SmsCommandAdapter;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

public class Activity_Main extends AppCompatActivity implements ThreadComplete,
													  IRegisterReceiver,
													  CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
	private MaterialCardView infoDialog;
	private ProgressBar progress;
	private GeoZone zone;
	private TarifParams tarifParams;
	private DrawerLayout drawer;
	private TabLayout tabLayout;
	private GeoPoint current_device;
	private String deviceInfoCode;
	private int infoTabSelected;
	private int tarifType;
	private ProgressBar infoProgress;
	private boolean firstDateSelected;
	private MaterialCheckBox deviceInfoCacheCheck;
	private BlurView blurView;
	private ActivityResultLauncher<Intent> deviceActivityLauncher;
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;
	private TrackPath.OnDeviceChanged listener;
	private int noTrack = 0;
	private int size;

	/*
	 * Fills and shows the device info dialog: device fields, info tabs and their visibility,
	 * the tab selection handler, and the delete and sms actions.
	 */
	@SuppressWarnings("deprecation")
	private void showDeviceInfo(final Commons.DeviceInfo device, final String code, final DeviceModel model, final int image, final boolean showbtn) {
		// The flag is raised only when the dialog opens from hidden, so refreshing an open dialog
		// keeps the current date selection state.
		if (infoDialog.getVisibility() != View.VISIBLE)
			firstDateSelected = true;
		deviceInfoCode = code;

		final Context context = getApplicationContext();

		// Blocked devices, and "s" devices whose latitude and longitude are both exactly 1.1, get
		// a warning and return before rtt_imei or any dialog field is touched.
		if(!model.isEnabled()){
			MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
			dialogBuilder.setTitle(getString(R.string.block_device_title))
					.setMessage(getString(R.string.block_device_text))
					.setIcon(R.drawable.ic_warning_dialog_material).setCancelable(false)
					.setNegativeButton("ОК", (di, sm) -> {
                        di.cancel();
                    });
			dialogBuilder.show();
			return;
		}else if(model.getGpslbs().equalsIgnoreCase("s") && model.getLatitude() == 1.1 && model.getLongitude() == 1.1) {
			MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
			dialogBuilder.setTitle(getString(R.string.block_device_title))
					.setMessage(getString(R.string.block_device_nodata))
					.setIcon(R.drawable.ic_warning_dialog_material).setCancelable(false)
					.setNegativeButton("ОК", (di, sm) -> {
                        di.cancel();
                    });
			dialogBuilder.show();
			return;
		}
		else{
			// Dates with data are requested for getCurrentDevice(), not for the device passed in.
			getDatesWithData(List.of(getCurrentDevice()));
		}
		String[] alias = {device.GetDeviceName(),device.GetModel(),device.GetUsername()};
		// An empty device name falls back to the model string.
		String data = (alias[0].equals("")) ? alias[1] : alias[0];
		String model_str = alias[1];
		String username = alias[2];
		// Linked devices show "-" as the user. The delete bar then appears only if the stored
		// login is also "-".
		if(device.getLink() != null)
			username    = "-";
		settings_editor.putString("rtt_imei", device.getImei()).commit();
		try{
			if(device != null) {
				SharedPreferences default_settings = PreferenceManager.getDefaultSharedPreferences(context);
				// The delete bar appears only in the showbtn mode and only for the logged-in
				// user's own device. The scroll view is anchored above it so the bar does not
				// cover the last fields.
				if (showbtn && username.equals(default_settings.getString("pref_lgt_login", ""))) {
					ScrollView scrollView = findViewById(R.id.scroll);
					LinearLayout bottomLayout = findViewById(R.id.delete_layout);
					((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.delete_layout);
					bottomLayout.setVisibility(View.VISIBLE);
				}
				TextView device_name    = findViewById(R.id.device_name_text);
				if(data != null)
					device_name.setText(data);
				TextView device_model   = findViewById(R.id.device_model_text);
				device_model.setText(model_str);
				TextView user           = findViewById(R.id.user_text);
				user.setText(username);
				TextView text_lat       = findViewById(R.id.text_lat);
				// new BigDecimal(double) takes the exact binary value, and scale 4 with
				// RoundingMode.UP rounds away from zero. For example, 55.12341 becomes 55.1235 and
				// -37.00001 becomes -37.0001.
				text_lat.setText(String.valueOf((new BigDecimal(model.getLatitude()).setScale(4, RoundingMode.UP)).doubleValue()));
				TextView text_lon       = findViewById(R.id.text_lon);
				text_lon.setText(String.valueOf((new BigDecimal(model.getLongitude()).setScale(4, RoundingMode.UP)).doubleValue()));
				TextView text_date      = findViewById(R.id.text_date);
				TextView text_date_1	= findViewById(R.id.text_date1);
				text_date.setText(Commons.getTrackerActiveState(getApplicationContext(), model));
				text_date_1.setText(model.getDate() + " " + model.getTime());
				if(showbtn){
					text_date.setVisibility(View.GONE);
					findViewById(R.id.text_date_title).setVisibility(View.GONE);
				}
				TextView text_device = findViewById(R.id.text_tracker);
				// Only an act value whose string form is "1" counts as switched on; everything
				// else shows the off text.
				text_device.setText((String.valueOf(model.getAct()).equals("1"))?context.getResources().getString(R.string.device_info_turnon):context.getResources().getString(R.string.device_info_turnoff));
				if(showbtn)
					text_device.setVisibility(View.GONE);
				else
					text_device.setVisibility(View.VISIBLE);

				TextView text_speed     = findViewById(R.id.text_speed);
				text_speed.setText(String.valueOf(model.getSpeed())+" " + context.getResources().getString(R.string.device_info_spd));
				TextView text_azimuth   = findViewById(R.id.text_azimuth);
				text_azimuth.setText(String.valueOf(model.getAzimuth()));
				TextView text_altitude  = findViewById(R.id.text_altitude);
				text_altitude.setText(String.valueOf(model.getAltitude()));
				//GPS
				TextView gps_text       = findViewById(R.id.valid_title);
				MaterialCardView gps_layout      = findViewById(R.id.gps_layout);
				MaterialCardView send_layout      = findViewById(R.id.send_button_card);
				// The send card is hidden when either coordinate is exactly 0. Otherwise it starts
				// the path with current_device, not this model's coordinates.
				if(model.getLatitude() == 0 || model.getLongitude() == 0){
					send_layout.setVisibility(View.GONE);
				}
				else {
					send_layout.setOnClickListener(view -> {
						PathOnOff(1,current_device,R.string.viewer_distance,R.string.viewer_distance_stop,true);
					});
				}
				// Each info section below follows the same rule: an empty string from its getter
				// hides the card, and any other value is rendered as HTML.
				if(model.getGPSData(context).equals("")){
					gps_layout.setVisibility(View.GONE);
				}
				else {
					gps_layout.setVisibility(View.VISIBLE);
					gps_text.setText(Html.fromHtml(model.getGPSData(context)));
				}
				//GLONASS
				TextView glonass_text   = findViewById(R.id.glonass_text);
				MaterialCardView glonass_layout  = findViewById(R.id.glonass_layout);
				if(model.getGlonassData(context).equals("")){
					glonass_layout.setVisibility(View.GONE);
				}
				else {
					glonass_layout.setVisibility(View.VISIBLE);
					glonass_text.setText(Html.fromHtml(model.getGlonassData(context)));
				}
				//GSM
				TextView gsm_text       = findViewById(R.id.gsm_text);
				MaterialCardView gsm_layout      = findViewById(R.id.gsm_layout);
				// The cache checkbox is cleared on every show, so it never carries over between
				// devices.
				deviceInfoCacheCheck    = findViewById(R.id.cache_check_dlg);
				deviceInfoCacheCheck.setChecked(false);
				if(model.getGsmData(context).equals("")){
					gsm_layout.setVisibility(View.GONE);
				}
				else {
					gsm_layout.setVisibility(View.VISIBLE);
					gsm_text.setText(Html.fromHtml(model.getGsmData(context)));
				}
				//APP
				TextView app_text       = findViewById(R.id.app_text);
				MaterialCardView app_layout      = findViewById(R.id.app_layout);
				if(model.getAppData(context).equals("")){
					app_layout.setVisibility(View.GONE);
				}
				else {
					app_layout.setVisibility(View.VISIBLE);
					app_text.setText(Html.fromHtml(model.getAppData(context)));
				}
				//Температура
				TextView temp_text       = findViewById(R.id.temp_text);
				MaterialCardView temp_layout      = findViewById(R.id.temp_layout);
				if(model.getTemperature(context).equals("")){
					temp_layout.setVisibility(View.GONE);
				}
				else {
					temp_layout.setVisibility(View.VISIBLE);
					temp_text.setText(Html.fromHtml(model.getTemperature(context)));
				}
				//Батарея
				TextView bat_text       = findViewById(R.id.bat_text);
				MaterialCardView bat_layout      = findViewById(R.id.bat_layout);
				if(model.getBatteryData(context).equals("")){
					bat_layout.setVisibility(View.GONE);
				}
				else {
					bat_layout.setVisibility(View.VISIBLE);
					bat_text.setText(Html.fromHtml(model.getBatteryData(context)));
				}
				//Датчик движения
				TextView motion_text    = findViewById(R.id.motion_text);
				MaterialCardView motion_layout   = findViewById(R.id.motion_layout);
				if(model.getMotionData(context).equals("")){
					motion_layout.setVisibility(View.GONE);
				}
				else {
					motion_layout.setVisibility(View.VISIBLE);
					motion_text.setText(Html.fromHtml(model.getMotionData(context)));
				}
				//Одометр
				TextView odo_text       = findViewById(R.id.odo_text);
				MaterialCardView odo_layout      = findViewById(R.id.odo_layout);
				if(model.getOdometrData(context).equals("")){
					odo_layout.setVisibility(View.GONE);
				}
				else {
					odo_layout.setVisibility(View.VISIBLE);
					odo_text.setText(Html.fromHtml(model.getOdometrData(context)));
				}
				//Акселерометр
				TextView accel_text     = findViewById(R.id.accel_text);
				MaterialCardView accel_layout    = findViewById(R.id.accel_layout);
				if(model.getAccelData(context).equals("")){
					accel_layout.setVisibility(View.GONE);
				}
				else {
					accel_layout.setVisibility(View.VISIBLE);
					accel_text.setText(Html.fromHtml(model.getAccelData(context)));
				}
				//Уровень сигнала
				TextView signal_text    = findViewById(R.id.signal_text);
				MaterialCardView signal_layout   = findViewById(R.id.signal_layout);
				if(model.getSignalData(context).equals("")){
					signal_layout.setVisibility(View.GONE);
				}
				else {
					signal_layout.setVisibility(View.VISIBLE);
					signal_text.setText(Html.fromHtml(model.getSignalData(context)));
				}
				//SOS
				TextView sos_text       = findViewById(R.id.sos_text);
				MaterialCardView sos_layout      = findViewById(R.id.sos_layout);
				if(model.getSosData(context).equals("")){
					sos_layout.setVisibility(View.GONE);
				}
				else {
					sos_layout.setVisibility(View.VISIBLE);
					sos_text.setText(Html.fromHtml(model.getSosData(context)));
				}
				//events
				TextView event_text     = findViewById(R.id.event_text);
				ImageView event_image	= findViewById(R.id.event_image);
				MaterialCardView event_layout    = findViewById(R.id.event_layout);
				if(model.getEventsData(context).equals("")){
					event_layout.setVisibility(View.GONE);
				}
				else {
					event_layout.setVisibility(View.VISIBLE);
					// "customtext" events get the green image and a wieventcode of 1 hides the
					// image. Every other event gets the default image.
					if(model.getEventcode().equals("customtext")){
						event_image.setImageResource(R.drawable.eventgreen);
					}
					else if(model.getWieventcode() == 1){
						//don't show image
						event_image.setVisibility(View.GONE);
					}
					else{
						event_image.setImageResource(R.drawable.sh_first);
					}
					event_text.setText(Html.fromHtml(model.getEventsData(context)));
				}
				//BIG DATA
				TextView big_text = findViewById(R.id.big_text);
				MaterialCardView big_layout    = findViewById(R.id.big_layout);
				if(model.getBigData(context).equals("")){
					big_layout.setVisibility(View.GONE);
				}
				else {
					big_layout.setVisibility(View.VISIBLE);
					big_text.setText(Html.fromHtml(model.getBigData(context)));
				}
				//INPUTS
				TextView in_text = findViewById(R.id.in_text);
				MaterialCardView in_layout    = findViewById(R.id.in_layout);
				if(model.getInputData(context).equals("")){
					in_layout.setVisibility(View.GONE);
				}
				else {
					in_layout.setVisibility(View.VISIBLE);
					in_text.setText(Html.fromHtml(model.getInputData(context)));
				}

				ImageView info = findViewById(R.id.info_icon);
				TextView info_len_title = findViewById(R.id.text_lat_title);
				info_len_title.setText(getString(R.string.device_info_lat).replace(":",""));
				TextView info_lat_title = findViewById(R.id.text_lon_title);
				info_lat_title.setText(getString(R.string.device_info_lon).replace(":",""));
				info.setImageResource(image);
				infoProgress = findViewById(R.id.info_progress);
				NestedScrollView scrollMain = findViewById(R.id.scroll_main);
				ScrollView scrollZone = findViewById(R.id.scroll_zone);
				RelativeLayout trackLayout = findViewById(R.id.track_layout);
				ScrollView scrollTrack = findViewById(R.id.scroll_track);
				ScrollView scrollFilter = findViewById(R.id.scroll_filter);
				ImageView trackSortButton = findViewById(R.id.track_sort_button);
				TextView trackTitle = findViewById(R.id.track_title);
				TextView deny = findViewById(R.id.zone_deny);
				RelativeLayout deviceState = findViewById(R.id.scroll_state);
				ScrollView scrollState = findViewById(R.id.scroll_state_layout);
				FrameLayout rttConfLayout = findViewById(R.id.fragment_layout);
				FrameLayout rttCom = findViewById(R.id.fragment1_layout);
				ImageView settingsButton = findViewById(R.id.set_button);
				RecyclerView smsRecycler = findViewById(R.id.sms_recycle);
				RelativeLayout smsCommandLayout = findViewById(R.id.sms_layout);
				TextView smsNoData = findViewById(R.id.sms_no_data);
				LinearLayout smsCommandBtn = findViewById(R.id.sms_btn_layout);
				Button smsCreateBtn = findViewById(R.id.sms_create_button);
				Button smsAssignBtn = findViewById(R.id.sms_assign_button);

				trackSortButton.setOnClickListener((view)->{
					if(scrollTrack.getVisibility() == View.VISIBLE){
						trackSortButton.setImageResource(R.drawable.ic_date_track);
						scrollFilter.setVisibility(View.VISIBLE);
						scrollTrack.setVisibility(View.INVISIBLE);
						trackTitle.setText(context.getString(R.string.info_tab_track_filter));
					}
					else{
						trackSortButton.setImageResource(R.drawable.ic_sort);
						scrollFilter.setVisibility(View.INVISIBLE);
						scrollTrack.setVisibility(View.VISIBLE);
						trackTitle.setText(context.getString(R.string.info_tab_track_main));
					}
				});
				MaterialButton delete_button = findViewById(R.id.delete_button);
				MaterialButton deleteall_button = findViewById(R.id.deleteall_button);

				// The same tab views are reused on every call, so all seven are made visible
				// first. The rules below can then only hide them. The rules run in order, and each
				// later block can hide a tab that an earlier block showed again.
				tabLayout.getTabAt(0).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(1).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(2).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(3).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(4).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(5).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(6).view.setVisibility(View.VISIBLE);

				settingsButton.setVisibility(View.VISIBLE);

				// The visibility flags live in default preferences as a JSON boolean list under
				// "info_dlg_tabs". A missing key, an empty string, a string containing "{}" or a
				// parse failure all reset it to six true entries and write that default back.
				List<Boolean> tabs;
				if(default_settings.contains("info_dlg_tabs")) {
					String json = default_settings.getString("info_dlg_tabs", "");
					if (json.contains("{}") || json.length() == 0) {
						tabs = new ArrayList<>();
						tabs.add(0, true);
						tabs.add(1, true);
						tabs .add(2, true);
						tabs.add(3, true);
						tabs.add(4, true);
						tabs .add(5, true);
						default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
					}
					else
						try {
							tabs = new Gson().fromJson(json, new TypeToken<ArrayList<Boolean>>() {
							}.getType());
						}catch (Exception e){
							tabs = new ArrayList<>();
							tabs.add(0, true);
							tabs.add(1, true);
							tabs .add(2, true);
							tabs.add(3, true);
							tabs.add(4, true);
							tabs .add(5, true);
							default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
						}
				}else {
					tabs = new ArrayList<>();
					tabs.add(0, true);
					tabs.add(1, true);
					tabs .add(2, true);
					tabs.add(3, true);
					tabs.add(4, true);
					tabs .add(5, true);
					default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
				}
				// A stored list of exactly five entries gets a sixth true entry for the sms tab,
				// so tabs.get(5) below has a value. Any other short length is not padded.
				if(tabs.size() == 5){
					tabs.add(5, true);
					default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
				}

				// Entry i of the stored list controls tab i+1, so tab 0 is never hidden by these
				// flags. Changing the tab order needs the stored lists to be rewritten to match.
				if(!tabs.get(0))
					tabLayout.getTabAt(1).view.setVisibility(View.GONE);
				if(!tabs.get(1))
					tabLayout.getTabAt(2).view.setVisibility(View.GONE);
				if(!tabs.get(2))
					tabLayout.getTabAt(3).view.setVisibility(View.GONE);
				if(!tabs.get(3))
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
                if(!tabs.get(4))
                    tabLayout.getTabAt(5).view.setVisibility(View.GONE);
				if(!tabs.get(5))
					tabLayout.getTabAt(6).view.setVisibility(View.GONE);

				// the sms tab stays hidden for other users' devices without a phone number
				boolean lgt_user = device.GetUsername().equals(getString(R.string.mydevice)) || device.getPhone().length() != 0;
				// Besides the rule above, the sms tab is also hidden when the tariff has a
				// non-zero pin code or the login contains "*".
				if((tarifParams != null && (tarifParams.getPinCode() != 0 || default_settings.getString("pref_lgt_login", "").contains("*"))) || !lgt_user){
					tabLayout.getTabAt(6).view.setVisibility(View.GONE);
				}
				else{
					List<SmsCollection> smsCollection = new ArrayList<>();
					// SMS collections are stored per login under "sms_collection_" plus the login.
					// An empty or missing value becomes an empty list, so the loop below never
					// sees null.
					String json = default_settings.getString("sms_collection_" + default_settings.getString("pref_lgt_login", ""), "");
					if(json!=null && json.length()!=0 )
						smsCollection = new Gson().fromJson(json, new TypeToken<ArrayList<SmsCollection>>() {}.getType());
					else
						smsCollection = null;
					if(smsCollection == null)
						smsCollection = new ArrayList<>();

					ArrayList smsCommands = null;
					if(smsCollection != null)
						for (SmsCollection item: smsCollection) {
							if(item.getAssignedTrackers().contains(code))
								smsCommands = item.getSmsList();
						}
					// A null command list means no collection is assigned to this tracker: the
					// no-data text and the create/assign buttons are shown. An assigned but empty
					// list shows a different text and hides the buttons.
					if(smsCommands == null){
						smsCommands = new ArrayList<>();
						smsNoData.setVisibility(View.VISIBLE);
						smsCommandBtn.setVisibility(View.VISIBLE);
						smsNoData.setText(R.string.sms_nodata_dialog);
					}
					else if(smsCommands!=null && smsCommands.size() == 0){
						smsNoData.setVisibility(View.VISIBLE);
						smsCommandBtn.setVisibility(View.GONE);
						smsNoData.setText(R.string.sms_command_nodata_dialog);
					}
					else {
						smsNoData.setVisibility(View.GONE);
						smsCommandBtn.setVisibility(View.GONE);
					}
					smsCreateBtn.setOnClickListener(view->{
						hideAnimationInfoDialog();
						Intent intent = new Intent(this, DeviceActivity.class);
						intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
						intent.setAction("createcommand");
						deviceActivityLauncher.launch(intent);
					});

					// Assigning is disabled when no collection exists at all, since there is
					// nothing to assign. The button is not re-enabled here when collections exist.
					if(smsCollection != null && smsCollection.size() == 0) {
						smsAssignBtn.setEnabled(false);
						smsAssignBtn.setTextColor(getResources().getColor(R.color.colorNavHeader));
					}

					smsAssignBtn.setOnClickListener(view->{
						hideAnimationInfoDialog();
						Intent intent = new Intent(this, DeviceActivity.class);
						intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
						intent.setAction("assigncommand");
						intent.putExtra("code", code);
						deviceActivityLauncher.launch(intent);
					});

					// The adapter calls this callback when the device has no phone number. The
					// positive button opens the same assign screen as the assign button, passing
					// this tracker code.
					SmsCommandAdapter adapter = new SmsCommandAdapter(this, smsCommands,
							device, () -> new MaterialAlertDialogBuilder(this)
															.setTitle(R.string.warning_title)
															.setIcon(R.drawable.ic_warning_dialog_material)
															.setMessage(R.string.no_phone_set)
															.setPositiveButton(R.string.enter_phone, (d,i)->{
																hideAnimationInfoDialog();
																Intent intent = new Intent(this, DeviceActivity.class);
																intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
																intent.setAction("assigncommand");
																intent.putExtra("code", code);
																deviceActivityLauncher.launch(intent);
															})
															.setNegativeButton(R.string.cancel, (d,i)->{})
															.show());
					smsRecycler.setLayoutManager(new LinearLayoutManager(this));
					smsRecycler.setAdapter(adapter);
				}

				// Configuration and COM tabs are shown again only for the user's own Android
				// realtimetracker that is not a test device, and only if the user's flag for that
				// tab is set. Tariff type 4 and a missing full login still hide them further down.
				if(device.GetModel().toLowerCase().contains("realtimetracker") && device.GetModel().toLowerCase().contains("android") && device.GetUsername().equals(getString(R.string.mydevice)) && device.getTestDevice()!=1)
				{
					//Configuration tab
					if(tabs.get(3))
						tabLayout.getTabAt(4).view.setVisibility(View.VISIBLE);
					//COM
                    if(tabs.get(4))
                        tabLayout.getTabAt(5).view.setVisibility(View.VISIBLE);
				}
				else{
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
					tabLayout.getTabAt(5).view.setVisibility(View.GONE);
					if(getSupportFragmentManager().findFragmentByTag("rttconf") != null)
						Logger.v("RTTViewer_Activity_Main",  "RttConf not null", false);
					else
						Logger.v("RTTViewer_Activity_Main",  "RttConf is null", false);
				}

				// A device with this exact hide code, or a test device, loses the track, zone and
				// state tabs and the settings button, whatever the stored flags say.
				if(device.GetHideCode().equals("86456123453142658763587") || device.getTestDevice()==1){
					tabLayout.getTabAt(1).view.setVisibility(View.GONE);
					tabLayout.getTabAt(2).view.setVisibility(View.GONE);
					tabLayout.getTabAt(3).view.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
				}
				boolean isLgt = false;
				// A full login needs a non-empty login and password, no "*" in the login, and
				// "apppass" equal to 0. The repeated login check has no extra effect.
				if(!default_settings.getString("pref_lgt_login", "").equals("") &&
						!default_settings.getString("pref_lgt_passwd", "").equals("") &&
						!default_settings.getString("pref_lgt_login", "").equals("") &&
						!default_settings.getString("pref_lgt_login", "").contains("*") &&
						default_settings.getInt("apppass", 0) == 0)
					isLgt = true;

				if(this.tarifType == 4){
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
					tabLayout.getTabAt(5).view.setVisibility(View.GONE);
				}

				// without a full login or with an app password the device tabs are hidden
				if(!isLgt){
					settingsButton.setVisibility(View.GONE);
					// Without a full login, the track tab is hidden only when noTrack is non-zero.
					// Zone, state, configuration and COM are always hidden.
					if(noTrack != 0){
						//TRACK
						tabLayout.getTabAt(1).view.setVisibility(View.GONE);
					}
					//ZONE
					tabLayout.getTabAt(2).view.setVisibility(View.GONE);
					//STATE
					tabLayout.getTabAt(3).view.setVisibility(View.GONE);
					//Configuration tab
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
					//Communication tab
					tabLayout.getTabAt(5).view.setVisibility(View.GONE);
				}
				FragmentManager fragmentManager = getSupportFragmentManager();

				// The drawer is locked closed while the info dialog is built and shown.
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
                        infoTabSelected = tab.getPosition();
                        deny.setVisibility(View.GONE);
						switch (tab.getPosition()){
							case 0:{
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.VISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
							}
							case 1:{
								initTrackParams();
								setTrackParams();
								initParamsDialogLayout(getWindow().getDecorView().getRootView(),
										(view) -> clickShowTrackDeviceInfo(), false);
								RelativeLayout pathSource = findViewById(R.id.tracker_layout);
								pathSource.setVisibility(View.GONE);
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.VISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
							}
							case 2:{
								scrollZone.setVisibility(View.VISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								// A zone result code of 1 builds the zone list and 3 shows the
								// deny text instead. Anything else, including no zone loaded yet,
								// starts a fresh load.
								if(zone != null && zone.getResultCode() == 1)
                                    initZoneDialogLayout(getWindow().getDecorView().getRootView(), null);
                                else if(zone!=null && zone.getResultCode() == 3){
                                    deny.setVisibility(View.VISIBLE);
									scrollZone.setVisibility(View.GONE);
                                }
								else
									loadGeozone();
								break;
							}
							case 3:{
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.VISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								initDeviceStateDialogLayout(getWindow().getDecorView().getRootView());
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
							}
                            // Tab 4 shows fragment1_layout (held in rttCom), which holds the
                            // "rtt_conf" fragment. Tab 5 shows fragment_layout (held in
                            // rttConfLayout), which holds "rtt_com". Keep these pairs in step with
                            // the transactions below.
                            case 4:{
                                rttCom.setVisibility(View.VISIBLE);
                                rttConfLayout.setVisibility(View.INVISIBLE);
                                scrollZone.setVisibility(View.INVISIBLE);
                                trackLayout.setVisibility(View.INVISIBLE);
                                scrollMain.setVisibility(View.INVISIBLE);
                                deviceState.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
                            }
                            case 5:{
                                rttConfLayout.setVisibility(View.VISIBLE);
                                rttCom.setVisibility(View.INVISIBLE);
                                scrollZone.setVisibility(View.INVISIBLE);
                                trackLayout.setVisibility(View.INVISIBLE);
                                scrollMain.setVisibility(View.INVISIBLE);
                                deviceState.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
                                break;
                            }
							case 6:{
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
					@Override
					public void onTabUnselected(TabLayout.Tab tab) {}
					@Override
					public void onTabReselected(TabLayout.Tab tab) {}
				});

				// Each fragment is created only when its tab is visible and no fragment with that
				// tag exists yet, so reopening the dialog reuses it. The 500 and 700 ms delays
				// stagger the two commits. rtt_imei is written again just before, so the fragments
				// are created after it holds this device's IMEI.
				if(tabLayout.getTabAt(5).view.getVisibility() == View.VISIBLE && fragmentManager.findFragmentByTag("rtt_com") == null){
					settings_editor.putString("rtt_imei", device.getImei()).commit();
					new Handler().postDelayed(()->{
						infoProgress.setVisibility(View.VISIBLE);
						RttComFragment fragment = new RttComFragment();
						fragmentManager.beginTransaction()
								.replace(R.id.fragment_layout,fragment,"rtt_com")
								.commit();
					}, 500);
				}
                if(tabLayout.getTabAt(4).view.getVisibility() == View.VISIBLE && fragmentManager.findFragmentByTag("rtt_conf") == null){
                    settings_editor.putString("rtt_imei", device.getImei()).commit();
                    new Handler().postDelayed(()->{
						RttConfFragment fragment = new RttConfFragment();
						infoProgress.setVisibility(View.VISIBLE);
						fragmentManager.beginTransaction()
								.replace(R.id.fragment1_layout, fragment, "rtt_conf")
								.commit();
					}, 700);
                }

				// This restores the last chosen tab. If it is already selected, TabLayout calls
				// onTabReselected, which does nothing, so the panels keep their current
				// visibility.
				tabLayout.getTabAt(infoTabSelected).select();

				settingsButton.setOnClickListener((v)->{
					hideAnimationInfoDialog();
					startActivity(new Intent(this, InfoDialogSettingsActivity.class));
				});

				// The server reply is checked by substring, so one reply can raise several toasts.
				// Only "1000" broadcasts "need_reload_tracks". An empty or null reply leaves the
				// dialog open.
				final TrackPath.OnDateRequestCompete completeListener = (response)->{
					if(response != null && response.length() != 0) {
						if (response.contains("1000")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_ok_hint));
							context.sendBroadcast(new Intent("need_reload_tracks"));

						}
						if (response.contains("1001")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_1001_hint));
						}
						if (response.contains("1002")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_1002_hint));
						}
						if (response.contains("1003")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_1003_hint));
						}
						hideAnimationInfoDialog();
					}
				};


				final View.OnClickListener listener = (v)->{
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					// The tariff type read here from preferences, defaulting to 4, is separate
					// from the tarifType field. Only type 3 may delete points; every other value
					// shows the tariff error.
					int tarifType = mPrefs.getInt("tarif_type", 4);
					if(tarifType == 3){
						blurView.setVisibility(View.GONE);
						// The info dialog and blur are hidden while the confirmation is up. Both
						// cancel paths restore them.
						infoDialog.setVisibility(View.INVISIBLE);
						MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
						dialogBuilder.setTitle(context.getString(R.string.block_device_title))
								.setMessage(context.getString(R.string.del_point_warning)).setCancelable(false)
								.setPositiveButton(context.getString(R.string.yes), (dialog, which)->{
									// delete_button deletes the single point and any other view
									// using this listener deletes all points. deviceInfoCode is
									// read when "yes" is pressed, so it is the code of the most
									// recently shown device.
									if(v.getId() == R.id.delete_button)
										TrackPath.deletePoints(
												context,
												deviceInfoCode,
												model.getDate(),
												model.getId(),
												TrackPath.DeletePointType.SINGLE,
												completeListener
										);
									else{
										TrackPath.deletePoints(
												context,
												deviceInfoCode,
												model.getDate(),
												model.getId(),
												TrackPath.DeletePointType.ALL,
												completeListener
										);
									}
									hideAnimationInfoDialog();
									dialog.cancel();
								}).setNegativeButton(context.getString(R.string.no), (dialog, which)-> {
                                    dialog.dismiss();
                                    infoDialog.setVisibility(View.VISIBLE);
									blurView.setVisibility(View.VISIBLE);
                                });
						dialogBuilder.show();
					}
					else{
                        blurView.setVisibility(View.GONE);
						infoDialog.setVisibility(View.INVISIBLE);
						MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
						dialogBuilder.setTitle(context.getString(R.string.block_device_title))
								.setMessage(context.getString(R.string.delete_tarif_error))
								.setIcon(R.drawable.ic_warning_dialog_material)
								.setCancelable(false)
								.setNegativeButton(context.getString(R.string.close), (dialog, which)-> {
                                    dialog.dismiss();
                                    infoDialog.setVisibility(View.VISIBLE);
									blurView.setVisibility(View.VISIBLE);
                                });
						dialogBuilder.show();
					}
				};
				delete_button.setOnClickListener(
						listener
				);
				deleteall_button.setOnClickListener(
						listener
				);
			}
		}catch (NullPointerException e){
			Logger.e("show device info", "", e, false);
		}
		// The slide-in runs only when the dialog was hidden, after 200 ms. The progress bar shows
		// until the transition ends, and the blur is made visible as it starts.
		if (infoDialog.getVisibility() != View.VISIBLE) {
			infoDialog.clearAnimation();
			if(progress != null)
				progress.setVisibility(View.VISIBLE);
			new Handler().postDelayed(()->{
				Slide slideRight = new Slide();
				slideRight.setDuration(300);
				slideRight.setSlideEdge(Gravity.END);
				slideRight.addListener(new Transition.TransitionListener() {
					@Override
					public void onTransitionStart(@NonNull Transition transition) {
						blurView.setVisibility(View.VISIBLE);
					}
					@Override
					public void onTransitionEnd(@NonNull Transition transition) {
						if(progress != null)
							progress.setVisibility(View.GONE);

					}
					@Override
					public void onTransitionCancel(@NonNull Transition transition) {}
					@Override
					public void onTransitionPause(@NonNull Transition transition) {}
					@Override
					public void onTransitionResume(@NonNull Transition transition) {}
				});
				TransitionManager.beginDelayedTransition(infoDialog, slideRight);
				infoDialog.setVisibility(View.VISIBLE);
			}, 200);
		}
	}

}
