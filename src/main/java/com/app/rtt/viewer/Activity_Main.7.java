package com.app.rtt.viewer;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.trackstat.TrackStatFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorvito.updater.ChangesDlg;
import com.lorvito.updater.CheckVersionThread;
import com.lorvito.updater.Updater;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import org.json.JSONException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;

public class Activity_Main extends AppCompatActivity implements
        ThreadComplete,
        IRegisterReceiver,
        CheckLoginTaskComplete,
        TopItemFragment.OnTopItemClickListener
        {
	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	private NavigationView navigationView;
	private ProgressBar progress;
	private int lang_pref;
	private ArrayList<Commons.DeviceInfo> devices;
	private BottomSheetBehavior<CardView> deviceSelectBehavior;
	private DeviceRecyclerAdapter deviceSelectAdapter;
	private ViewPager2 topParamsViewPager;
	private MarkerFactory markerInfo;
	private ConstraintLayout zoom_layout;
	private boolean alreadyPressed;
	private int track_color;
	private int track_width;
	private GeoPoint current_device;
	private MaterialCardView infoDialog;
	private MaterialSwitch invertSwitch;
	private boolean oncreate;
	private String titleMessage;
	private ThreadComplete taskListener;

	private TrackerPathViewModel trackerPathViewModel;

	private String oldUsername;
    private FloatingActionButton layerButton;
    private boolean isThemeNeedRestart;

    private void setStartParams() {
		String lgt_login;
		String lgt_passwd;
		int reg_state;
		lgt_login = settings.getString("pref_lgt_login", "");
		lgt_passwd = settings.getString("pref_lgt_passwd", "");
		Intent intent;
		// Credentials are empty, and a monitoring platform is set that is not the main domain.
		// Such users must log in before anything else, so the login form opens with
		// login_required.
		if (lgt_login.equals("") && lgt_passwd.equals("") && !WebApi.getMonitoringPlatform(this, "", settings).equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
			intent = Commons.get_login_form_params(this);
			intent.putExtra("login_required", true);
			// Snapshots the stored login just before the login form is launched.
			oldUsername = settings.getString("pref_lgt_login", "");
			loginActivityLauncher.launch(intent);
		}
		else {
			// First-run path, taken only while no credentials are stored and first_request is
			// unset or true.
			if (settings.getBoolean("first_request", true) && lgt_login.equals("") && lgt_passwd.equals("")) {
				if(settings.getBoolean("select_country_dialog", true)) {
					// The flag is committed synchronously before the launch, so the country picker
					// opens only once, even if the activity is recreated.
					settings.edit().putBoolean("select_country_dialog", false).commit();
                    countryLauncher.launch(FirstRunActivity.createIntent(this, 0));
				}
				// Seeds a single demo device list, only when nothing is checked yet and the stored
				// login contains no "*".
				if(settings.getString("checked_items", "").equals("") && !settings.getString("pref_lgt_login", "").contains("*")){
                    initDevices("{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}");
				}
			}
		}
		// A missing reg_state reads as -1. Only the value 2 reopens the login form, marked as an
		// unconfirmed registration.
		reg_state = settings.getInt("reg_state", -1);
		if(reg_state == 2) {
			intent = Commons.get_login_form_params(this);
			boolean not_lgt = false;
			String caption = getString(R.string.login_form_caption_lgt);
			// Same platform test as above; hosting users get the host caption and
			// reg_hosting=true.
			if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
				not_lgt = true;
				caption = getString(R.string.login_form_caption_host);
			}
			intent.putExtra("reg_hosting", not_lgt);
			intent.putExtra("login_caption", caption);
			intent.putExtra("reg_not_confirm", true);
			oldUsername = settings.getString("pref_lgt_login", "");
			loginActivityLauncher.launch(intent);
		}

		if(settings.getBoolean("update_available", false)){
			Logger.i("RTTViewer_Activity_Main", "update available", true);
            Long update_timestamp = settings.getLong("update_timestamp", 0);
			// update_timestamp works as a "postpone until" time: a nonzero value in the future
			// suppresses the prompt, and 0 means never postponed.
			if((update_timestamp != 0) && (update_timestamp > System.currentTimeMillis())){
				Logger.i("RTTViewer_Activity_Main", "Hide update message since  "+new SimpleDateFormat("dd.MM.yyyy").format(update_timestamp), true);
			}
			else {
				Logger.i("RTTViewer_Activity_Main", "Show update message", true);
				String params = settings.getString("update_params", "");
				if ((params == null) || (params.equals(""))) {
					Logger.i("RTTViewer_Activity_Main", "update params are empty", true);
				} else {
					try {
						// update_params is pipe-separated with at least three fields: version for
						// the title, a second value passed through, and a number parsed as long.
						// For example "2.1|x|123" gives parts[2]=123. Fewer fields throw
						// ArrayIndexOutOfBoundsException, which is caught and logged.
						String parts[] = params.split("\\|");
						Updater.create_ask_dlg(this, 3, getString(R.string.new_version) + " " + parts[0], getPackageName(), settings.getString("pref_app_folder", ""), parts[1], Long.valueOf(parts[2]), true, 1);
					}
					catch (ArrayIndexOutOfBoundsException ex) {
						Logger.e("RTTViewer_Activity_Main", "", ex, true);
					}
				}
			}
		}

		// Skipped while a theme restart is pending. The flag is cleared afterwards, so the changes
		// dialog shows once.
		if((settings.getBoolean("show_update_changes", false)) && (!isThemeNeedRestart)){
			String ver_name = CustomTools.get_version_name(this);
			// The resource key is built from the version name, e.g. "2.5.1" becomes "ver_2_5_1".
			ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white, 1, ver_name, CustomTools.get_string(this, "ver_"+ver_name.replace(".","_")));
			settings_editor.putBoolean("show_update_changes", false);
			settings_editor.commit();
		}
		if (settings.getBoolean("pref_check_update", true)) {
			Logger.i("RTTViewer_Activity_Main", "check for updates true", true);
			Long update_timestamp = settings.getLong("update_timestamp", 0);
			// Opposite of the prompt check above: run when never postponed (0) or when the
			// postpone time has passed.
			if((update_timestamp == 0)||(update_timestamp <= System.currentTimeMillis())) {
				Logger.i("RTTViewer_Activity_Main", "start update check", true);
				String app_name = "";
				boolean host_user = false;
				// Hosting users are checked under "hmd", all others under "md".
				if(!WebApi.getMonitoringPlatform(this, "", settings).equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
					host_user = true;
					app_name = "hmd";
				}
				else {
					app_name = "md";
				}
				int cur_version = CustomTools.get_version_code(this);
				String app_folder = settings.getString("pref_app_folder", "");
				boolean upd_notification = settings.getBoolean("pref_update_notification", false);
				// Final copies are needed because host_user and app_name are reassigned, and the
				// anonymous Runnable may only capture effectively final locals.
				final boolean hostUser = host_user;
				final String appName = app_name;
				// The no-argument Handler posts to the current thread's looper. The version check
				// thread is created and started 5000 ms later.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CheckVersionThread check_ver_thread = new CheckVersionThread(Activity_Main.this, cur_version, 1, hostUser, app_folder, upd_notification, 1);
						check_ver_thread.setParams(appName);
						check_ver_thread.start();
					}
				}, 5000);
			}
			else{
				Logger.i("RTTViewer_Activity_Main", "next update check: "+new SimpleDateFormat("dd.MM.yyyy").format(update_timestamp), true);
			}
		}
		else{
			Logger.i("RTTViewer_Activity_Main", "check for updates false", true);
		}



		Intent i = getIntent();
		if (i != null) {
			// When the intent carries dm_ids, OK removes those downloads from DownloadManager;
			// Cancel leaves them.
			long[] ids = i.getLongArrayExtra("dm_ids");
			if (ids != null) {
				MaterialAlertDialogBuilder msg_dialog = new MaterialAlertDialogBuilder(this);
				msg_dialog.setTitle(getString(R.string.map_loaded_title));
				msg_dialog.setMessage(getString(R.string.map_cancel_load));
				msg_dialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					for(long id: ids){
						dm.remove(id);
					}
				});
				msg_dialog.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {

				});
				msg_dialog.show();
			}
		}


		// download_ids is a comma-separated list of DownloadManager ids. Each failed download adds
		// the last path segment of its local URI, e.g. ".../maps/a.map" adds "a.map". Any
		// exception skips only that id.
		if (!settings.getString("download_ids", "").equals("")) {
			String[] ids_str = settings.getString("download_ids", "").split(",");
			String maps = "";
			boolean has_loaded = false;
			for (int i1 = 0; i1 < ids_str.length; i1++) {
				try {
					long id = Long.valueOf(ids_str[i1]);
					Cursor c = null;
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(id);
					c = dm.query(query);
					if(c != null) {
						if (c.moveToFirst()) {
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
								has_loaded = true;
								String link = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								// A failed download may have no local URI. It still counts as
								// failed, but adds no name.
								if (link != null) {
									String parts[] = link.split("/");
									if (maps.equals("")) {
										maps = parts[parts.length - 1];
									} else {
										maps += "\n" + parts[parts.length - 1];
									}
								}
							}
						}
						c.close();
					}
				} catch (Exception ex) {
				}
			}
			if (has_loaded) {
                MaterialAlertDialogBuilder msg_dialog = new MaterialAlertDialogBuilder(this);
				msg_dialog.setTitle(getString(R.string.map_loaded_title));
				msg_dialog.setMessage(maps + getString(R.string.map_loaded_faild));
				// The stored id list is cleared only when the user confirms the dialog.
				msg_dialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> settings_editor.putString("download_ids", "").commit());
				msg_dialog.show();
			}
		}

		// Set before the dialogs and behaviors below are initialised.
		oncreate = true;

		markerInfo = new MarkerFactory(this, settings);

		setBasicOptions();
		initSelectDeviceDialog();
		initTileDialog();
		initTrackParamsDialog();
		initTrackSelectBehavior();
	}

	private ActivityResultLauncher<Intent> loginActivityLauncher;
	private final ActivityResultLauncher<Intent> countryLauncher;
	private final ActivityResultLauncher<Intent> firstRunActivityLauncher;

    private MotionEvent prevEvent;
    private float initX;
    private float initY;

    /**
     * Removes the fragment tagged "trackfragment" with a close transition. Nothing is committed
     * when it is absent.
     */
    public void hideInfoFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ftTrans = fragmentManager.beginTransaction();
        TrackStatFragment tf = (TrackStatFragment) fragmentManager.findFragmentByTag("trackfragment");
		if(tf != null) {
            ftTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ftTrans.remove(tf);
			ftTrans.commit();
		}
	}

	private void showFirstRunAlert(){
		// first_alert defaults to true, so the first-run screen opens until that flag is stored as
		// false.
		if(settings.getBoolean("first_alert", true)) {
            firstRunActivityLauncher.launch(FirstRunActivity.createIntent(this, 1));
        }
	}

	private String screenBlockType;
	private int tracker_size;

	/**
	 * pref_block_screen "0", "1" or "2" selects unspecified, portrait or landscape. Any other
	 * value leaves the orientation as it is.
	 */
	private void setBasicOptions(){
		screenBlockType = settings.getString("pref_block_screen","");
		if(screenBlockType.equals("0")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if(screenBlockType.equals("1")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(screenBlockType.equals("2")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		track_color = settings.getInt("track_color", Color.BLUE);
		track_width = settings.getInt("track_width", 10);
		tracker_size = settings.getInt("tracker_text_size", 28);
        setTrackerTextColor();
	}

    private int tracker_color;

    /**
     * Picks the tracker label colour. The map type is map_param, or map_param_night in night mode.
     * Types 10 and 11, or night mode with the invert switch on, use the night key with a white
     * default. invertSwitch is read only in night mode, so it must exist by then.
     */
    private void setTrackerTextColor(){
        boolean set_wtite = false;
        if((settings.getInt((Commons.isNightMode(this))?"map_param_night":"map_param", 1)==11) ||
                (Commons.isNightMode(this)&&invertSwitch.isChecked()) ||
                (settings.getInt((Commons.isNightMode(this))?"map_param_night":"map_param", 1)==10)
        ){
            set_wtite = true;
        }
        // For map type 11 in day mode, a stored colour equal to black is replaced by white.
        if(settings.getInt((Commons.isNightMode(this))?"map_param_night":"map_param", 1)==11){
            if(Commons.isNightMode(this)) {
                if(settings.getInt("tracker_text_color_n", Color.WHITE)!=Color.WHITE) {
                    tracker_color = settings.getInt("tracker_text_color_n", Color.WHITE);
                } else{
                    tracker_color = Color.WHITE;
                }
            } else {
                if(settings.getInt("tracker_text_color", Color.BLACK)!=Color.BLACK) {
                    tracker_color = settings.getInt("tracker_text_color", Color.BLACK);
                }else{
                    tracker_color = Color.WHITE;
                }
            }
        } else {
            tracker_color = settings.getInt((set_wtite) ? "tracker_text_color_n" : "tracker_text_color", (set_wtite) ? Color.WHITE : Color.BLACK);
        }
    }

	private void createActivity() {
        if(settings.getBoolean("pref_hide_bottom_panel", true)) {
            setZoomTime();
        }

		zoom_layout = findViewById(R.id.zoom_layout);
		zoom_layout.setVisibility(View.GONE);
		if (!CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main"))
		{
			if(progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
		else
		{
			if(progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}
		// Starts from an empty list, so a parse failure leaves devices non-null and empty rather
		// than stale.
		devices = new ArrayList<Commons.DeviceInfo>();
		try {
			devices = Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), true);
		} catch (JSONException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, false);
		}
		layerButton.setOnClickListener(view -> {
            showTileDialog();
        });
		// With no parsed devices the progress bar is shown and this activity receives the refresh
		// result; otherwise taskListener does.
		if (devices.size() == 0) {
            // createLinkDevices appends to devices, so it must run after the list is parsed.
            createLinkDevices();
			if(progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
            Commons.TaskUpdateDevicesList getDeviceListThread = new Commons.TaskUpdateDevicesList(this);
            getDeviceListThread.delegate = this;
            App_Application.getInstance().getExecutorService().execute(getDeviceListThread);
		} else {
			if (devices.size() != 0) {
                createLinkDevices();
                Commons.TaskUpdateDevicesList getDeviceListThread = new Commons.TaskUpdateDevicesList(this);
                getDeviceListThread.delegate = this.taskListener;
                App_Application.getInstance().getExecutorService().execute(getDeviceListThread);
			}
		}
		String cur_dev = settings.getString("pref_current_multiple_device", "");
		// Falls back to the first entry of the semicolon-separated checked_items, e.g. "a;b"
		// becomes "a", and persists it as the current device.
		if(cur_dev.equals("")){
			String devices_string = settings.getString("checked_items", "");
			if(!devices_string.equals("")) {
				cur_dev = devices_string.split(";")[0];
				settings_editor.putString("pref_current_multiple_device", cur_dev);
				settings_editor.commit();

                current_device = GetCurrentDevicePosition();
			}
		}
		if (!cur_dev.equals("")) {
			updateTopParams(cur_dev);
			ShowTrackersPosition(false);
			// With both login and password stored, the login is confirmed first; otherwise the
			// position task starts directly.
			if((!settings.getString("pref_lgt_login", "").equals("")) && (!settings.getString("pref_lgt_passwd", "").equals(""))){
                Connection.TaskLoginConfirmThread loginConfirmThread = new Connection.TaskLoginConfirmThread(this);
                loginConfirmThread.delegate = this;
                loginConfirmThread.setParams(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", "")).start();
			} else {
				if(progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
                startDevicePositionTask();
			}
		}

        // track_date is reset to the current date on every call.
        settings_editor.putString("track_date", CustomTools.get_current_date(".", 1));
        settings_editor.commit();
		SetBtnCentred();
		SetBtnNext();
		SetBtnPreviouse();
		SetButtonFindMyLocation();
		SetButtonDelFindMe();
		SetButtonChangeMap();
		SetButtonRotateMap();
		// The timer is not started while a theme restart is pending.
		if(!isThemeNeedRestart) {
			StartTimer();
		}
		if(settings.getBoolean("pref_screen_on", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
    /**
     * Turns each entry of the ext_links JSON into a device entry grouped under the device_link
     * string. A null model becomes "", and the username is always empty.
     */
    private void createLinkDevices(){
        String link_list = settings.getString("ext_links", "");
        if (link_list.length() != 0) {
            Gson gson = new Gson();
            ArrayList<TrackerLinkFragment.Link> links = gson.fromJson(link_list, new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
            }.getType());
            if ((links != null) && (links.size() != 0)) {
                for (TrackerLinkFragment.Link l : links) {
                    Commons.DeviceInfo device_info = new Commons.DeviceInfo();
                    device_info.SetDeviceName(l.getDeviceName());
                    device_info.SetHideCode(Commons.getLinkCode(l.getCode()));
                    if (l.getDeviceModel() != null) {
                        device_info.SetModel(l.getDeviceModel());
                    } else {
                        device_info.SetModel("");
                    }
                    device_info.setIcon(l.getIcon());
                    device_info.SetChecked(l.isShown());
                    device_info.setLink(l);
                    device_info.SetUsername("");
                    device_info.setGroupName(Activity_Main.this.getString(R.string.device_link));
                    devices.add(device_info);
                }
            }
        }

    }

    private void initLayoutParams(){
        int orientation = this.getResources().getConfiguration().orientation;
        FrameLayout mapview = (FrameLayout) findViewById(R.id.viewer_mapview);
        setTrackLayoutParams(false);
    }

	/**
	 * Detects a rightward swipe on the visible info panel. It hides the panel when the last
	 * ACTION_MOVE is more than 200 px right of ACTION_DOWN and drifts under 50 px vertically. With
	 * no move event both differences stay 0, so nothing hides.
	 */
	private void swipeInfoPanelOnTouch(MotionEvent ev){
		Logger.v("RTTViewer_Activity_Main","InfoDialog on touch event.",false);
		if (infoDialog.getVisibility() == View.VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				initX = ev.getX();
				initY = ev.getY();
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				float diffX = 0;
				float diffY = 0;
				if (prevEvent != null) {
					diffX = prevEvent.getX() - initX;
					diffY = Math.abs(prevEvent.getY() - initY);
				}
				if (diffX > 200 && (diffY < 50) && (!alreadyPressed)) {
					hideAnimationInfoDialog();
				}
				// Gesture state is reset after every ACTION_UP, so each swipe is measured on its
				// own.
				prevEvent = null;
				initX = 0;
				initY = 0;
			}
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				prevEvent = ev;
			}

		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
        // This callback means the activity was not recreated, so locale-dependent text and dialogs
        // are rebuilt here.
        lang_pref = Commons.initLocale(this);
        initLayoutParams();
        initSelectDeviceDialog();
        initTileDialog();
		initTrackParamsDialog();
		String lgt_login = settings.getString("pref_lgt_login", "");
		String account_message = lgt_login;
		if(account_message.equals("")){
			// Without a stored login the account line shows the demo mode message, and the balance
			// menu items are hidden.
			account_message = " " + getString(R.string.demo_mode_message);
		}
		titleMessage = getString(R.string.nav_account_name) + " " + account_message + " " + getString(R.string.nav_account_balance) + " -";
		if(!lgt_login.equals("")) {
			getBalance();
		}
		else{
			Menu m = navigationView.getMenu();
			TextView bal_msg = findViewById(R.id.account_balance_info_text);
			m.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_log));
			MenuItem balance = m.findItem(R.id.nav_tarif);
			balance.setTitle(getString(R.string.nav_account_tarif) +" -");
			balance.setVisible(false);
			MenuItem money = m.findItem(R.id.nav_balance);
			money.setTitle(getString(R.string.nav_account_balance) + " -");
			bal_msg.setText(getString(R.string.nav_account_balance) + " -");
			money.setVisible(false);
			MenuItem nav_finance = m.findItem(R.id.nav_finance);
			nav_finance.setVisible(false);
		}
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        Logger.i("RTTViewer_Activity_Main", String.valueOf(this.getResources().getConfiguration().orientation), false);

        if(topParamsViewPager != null) {
            int currentPos = topParamsViewPager.getCurrentItem();
            // Moves one page back and returns without animation, so the current page is set again.
            // At position 0 both calls target 0.
            topParamsViewPager.setCurrentItem((currentPos-1)>0?currentPos-1:0, false);
            topParamsViewPager.setCurrentItem(currentPos, false);
        }
        trackerPathViewModel.getTopSheetParams(true);

        // Selection in the device list is re-enabled only while the sheet is not hidden and the
        // model is in bottom-track or parameter-dialog mode.
        if((deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) && (trackerPathViewModel.isBottomTrackMode() || trackerPathViewModel.isParamDialogMode())){
            if(deviceSelectAdapter != null) {
                deviceSelectAdapter.setMaySelect(true);
                deviceSelectAdapter.notifyDataSetChanged();
            }
        }
	}

}
