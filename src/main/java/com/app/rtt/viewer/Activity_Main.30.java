package com.app.rtt.viewer;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.MainSettingsFragment;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.lorvito.updater.ChangesDlg;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {


	private SharedPreferences settings;
	private SharedPreferences.Editor settings_editor;

	private RelativeLayout langLayout;
	private ImageView langNavButton;

	private String deviceInfoCode;

	private int curBottomPanelHeight;

	private MaterialCheckBox deviceInfoCacheCheck;

	private TrackerPathViewModel trackerPathViewModel;
	private TrackPath.TrackParams trackParams;

	private String oldUsername;
	private ActivityResultLauncher<Intent> loginActivityLauncher;
	ActivityResultLauncher<Intent> showAppFolderTrackDeviceLauncher;
	ActivityResultLauncher<Intent> showTrackDeviceLauncher;



	public interface OnPincodeInputListener {
		void onClick(String pincode);
		void onCancel();
	}

	private ProgressBar infoProgress;

	public void hideProgress(){
		if (infoProgress != null)
			infoProgress.setVisibility(View.GONE);
	}



	@Override
	protected void onStart() {
		super.onStart();

		// 80 dp is converted to pixels on every start, using the current display density.
		curBottomPanelHeight = Commons.convertDpToPixel(80, this);
	}

	private void clickShowTrackDeviceInfo(){
		boolean show = true;
		// On the new storage API only the app folder is checked. Older versions need write
		// permission first.
		if (FileUtils.isNewApiRequired()) {
			if (!checkAppFolder(showAppFolderTrackDeviceLauncher))
				show = false;
		} else {
			if (!Commons.checkWritePermission(Activity_Main.this)) {
				Intent intent = PermissionActivity.getIntent(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
				if (intent != null) {
					// The permission screen is launched instead of showing the track. If getIntent
					// returns null, the track is shown anyway.
					showTrackDeviceLauncher.launch(intent);
					show = false;
				}
			} else {
				if (!checkAppFolder(showAppFolderTrackDeviceLauncher))
					show = false;
			}
		}
		if (show){

			if (deviceInfoCacheCheck != null)
				trackerPathViewModel.setShowFromCache(deviceInfoCacheCheck.isChecked());

			if (this.trackParams != null){
				// Serialising and parsing back with Gson gives a separate copy, so clearing the
				// date and resetting the times leaves this.trackParams untouched.
				TrackPath.TrackParams trackParamsNew = new Gson().fromJson(new Gson().toJson(this.trackParams),
						TrackPath.TrackParams.class);
				// The stored params carry no dates and span the whole day, "00:00" to "23:59".
				trackParamsNew.getDate().clear();
				trackParamsNew.setTimeFrom("00:00");
				trackParamsNew.setTimeTo("23:59");
				settings_editor.putString("track_params", new Gson().toJson(trackParamsNew));
				// commit() writes synchronously, so the saved params are on disk before showTrack
				// is called.
				settings_editor.commit();
			}

			showTrack(deviceInfoCode);
			hideAnimationInfoDialog();
		}
	}

	private void enterReveal() {
		int[] pos = new int[2];
		langNavButton.getLocationOnScreen(pos);
		int cx = pos[0] + langNavButton.getWidth() / 2;
		int cy = pos[1];


		String[] language_names = getResources().getStringArray(R.array.language_values);

		RelativeLayout en = (RelativeLayout) findViewById(R.id.en);
		RelativeLayout ru = (RelativeLayout) findViewById(R.id.ru);

		MaterialCheckBox checkEn = (MaterialCheckBox) findViewById(R.id.en_check);
		MaterialCheckBox checkRu = (MaterialCheckBox) findViewById(R.id.ru_check);

		TextView textEn = (TextView) findViewById(R.id.en_text);
		TextView textRu = (TextView) findViewById(R.id.ru_text);

		RelativeLayout es = (RelativeLayout) findViewById(R.id.es);
		RelativeLayout et = (RelativeLayout) findViewById(R.id.et);

		MaterialCheckBox checkEs = (MaterialCheckBox) findViewById(R.id.es_check);
		MaterialCheckBox checkEt = (MaterialCheckBox) findViewById(R.id.et_check);

		TextView textEs = (TextView) findViewById(R.id.es_text);
		TextView textEt = (TextView) findViewById(R.id.et_text);

		textEn.setText(language_names[0]);
		textRu.setText(language_names[1]);
		textEs.setText(language_names[2]);
		textEt.setText(language_names[3]);



		// The saved language is read as an integer, defaulting to the first entry of
		// language_int_values. Values 1 to 4 map to en, ru, es and et; any other value leaves the
		// checkboxes as they are. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		Integer language_sel = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));

		if (language_sel == 1){
			checkEn.setChecked(true);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(false);
		} else
		if (language_sel == 2){
			checkEn.setChecked(false);
			checkRu.setChecked(true);
			checkEs.setChecked(false);
			checkEt.setChecked(false);
		} else
		if (language_sel == 3){
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(true);
			checkEt.setChecked(false);
		} else
		if (language_sel == 4){
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(true);
		}


		en.setOnClickListener(view -> {
			checkEn.setChecked(true);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(false);

			boolean update = false;
			// The preference is re-read at click time rather than reusing language_sel, so a
			// second click compares against the value just saved.
			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 1)
				update = true;

			// commit() stores the choice before exitReveal, whose end may call updateLocale and
			// recreate the activity.
			settings.edit().putString("pref_language", "1").commit();

			// Web params and the button image are refreshed only when the language actually
			// changed.
			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(1);
			}

			exitReveal(update);

		});

		ru.setOnClickListener(view -> {
			boolean update = false;
			checkEn.setChecked(false);
			checkRu.setChecked(true);
			checkEs.setChecked(false);
			checkEt.setChecked(false);

			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 2)
				update = true;

			settings.edit().putString("pref_language", "2").commit();


			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(2);
			}


			exitReveal(update);

		});


		es.setOnClickListener(view -> {
			boolean update = false;
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(true);
			checkEt.setChecked(false);

			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 3)
				update = true;
			settings.edit().putString("pref_language", "3").commit();

			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(3);
			}

			exitReveal(update);

		});


		et.setOnClickListener(view -> {
			boolean update = false;
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(true);

			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 4)
				update = true;
			settings.edit().putString("pref_language", "4").commit();

			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(4);
			}

			exitReveal(update);

		});


		// The button stays hidden while the panel is open; exitReveal shows it again.
		langNavButton.setVisibility(View.GONE);

		// The panel grows from zero to full size around the point cx, cy, the horizontal centre of
		// the button's top edge, over 150 ms.
		ScaleAnimation anim =
				new ScaleAnimation(0f, 1f, 0f, 1f,
						Animation.ABSOLUTE, cx,
						Animation.ABSOLUTE, cy);

		anim.setDuration(150);
		anim.setInterpolator(new DecelerateInterpolator());


		langLayout.startAnimation(anim);
		langLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Keeps the auto-update choice by position rather than text. If the saved label is the third
	 * entry of update_time (index 2), the third entry is stored again after the locale change. A
	 * label with no match falls back to index 0.
	 */
	private void updateLocale(){

		final String[] update_times = getResources().getStringArray(R.array.update_time);

		int position = 0;
		for (int j = 0; j < update_times.length; j++)
			if (update_times[j].equals(settings.getString("pref_auto_update_position", ""))) {
				position = j;
			}

		Commons.initLocale(this);
		MainSettingsFragment.set_web_param_table(Activity_Main.this);


		// The array is read again after initLocale, so the stored label is taken from the array
		// resolved at that point.
		settings.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[position]).commit();

		recreate();
	}

	/**
	 * Shrinks the panel to zero around a point at the button's left edge, half its height above
	 * its top. The locale is only updated after the animation ends, because recreate() would cut
	 * it off.
	 */
	private void exitReveal(boolean update) {

		int[] pos = new int[2];
		langNavButton.getLocationOnScreen(pos);

		int cx = pos[0];
		int cy = pos[1] - langNavButton.getHeight()/2;

		ScaleAnimation anim =
				new ScaleAnimation(1f, 0f, 1f, 0f,
						Animation.ABSOLUTE, cx,
						Animation.ABSOLUTE, cy);

		anim.setDuration(150);
		anim.setInterpolator(new DecelerateInterpolator());


		langLayout.startAnimation(anim);
		langLayout.setVisibility(View.INVISIBLE);

		// The listener is attached after startAnimation. It still fires, because the animation
		// begins on the next drawn frame.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				langLayout.setVisibility(View.INVISIBLE);
				if (update)
					updateLocale();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		langNavButton.setVisibility(View.VISIBLE);

	}



	/**
	 * The dialog cannot be cancelled, so only the OK and Cancel buttons close it. Each calls the
	 * listener first and then dismisses.
	 */
	public static void enterPincodeDialog(Activity ctx, OnPincodeInputListener onPincodeInputListener){
		PreferenceManager.getDefaultSharedPreferences(ctx);

		MaterialAlertDialogBuilder dlgAlert = new MaterialAlertDialogBuilder(ctx);

		// On ".com" the title uses the ru message, because the pincode switches to the other
		// domain.
		int req_passwd = WebApi.getDomainPreference(ctx).equals(".com")? R.string.ru_domain_pincode_message : R.string.com_domain_pincode_message;
		dlgAlert.setTitle(ctx.getString(req_passwd));
		View view = ctx.getLayoutInflater().inflate(R.layout.pincode_alert, null);
		dlgAlert.setView(view);

		// Если назначаем кнопку для диалога через AlertDialog.Builder.
		// create() и show() нужно вызывать до назначения кнопки.

		// создаем
		final Dialog dialog = dlgAlert.create();
		dialog.setCancelable(false);
		dialog.show();


		final EditText pinCode = (EditText) dialog.findViewById(R.id.edit_password);
		final Button btnOk = (Button) dialog.findViewById(R.id.passwd_sett_button);
		// OK stays disabled until the field holds non-blank text; the TextWatcher below toggles
		// it.
		btnOk.setEnabled(false);

		btnOk.setOnClickListener(view13 -> {
			String passwd = pinCode.getText().toString();

			onPincodeInputListener.onClick(passwd);

			dialog.dismiss();
		});


		dialog.setOnDismissListener(dialog1 -> {
			try{
				InputMethodManager inputMethodManager = (InputMethodManager)   ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			} catch (Exception e){
				e.printStackTrace();
			}
		});

		pinCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length()!=0)
					btnOk.setEnabled(true);
				else
					btnOk.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		// привязываем к кнопке
		Button btnCancel = (Button)dialog.findViewById(R.id.passwd_cancel_button);
		btnCancel.setOnClickListener(view1 -> {

			onPincodeInputListener.onCancel();

			dialog.dismiss();
		});


		pinCode.requestFocus();
		//Open input method
		try{
			InputMethodManager inputMethodManager = (InputMethodManager)  ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e){
			e.printStackTrace();
		}

	}


	private void create_about_dlg(int res_id, final String dlg_title){

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(res_id, null, false );

		InsetsHelper.setInsetsForDialog(view.findViewById(R.id.about_root));

		TextView about_copyright = view.findViewById(R.id.about_copyright);
		ImageView vk = view.findViewById(R.id.vk);
		ImageView facebook = view.findViewById(R.id.facebook);
		ImageView twitter = view.findViewById(R.id.twitter);
		ImageView instagram = view.findViewById(R.id.instagram);
		ImageView telegram = view.findViewById(R.id.telegram);
		ImageView youtube = view.findViewById(R.id.youtube);
		ImageView ok = view.findViewById(R.id.ok);

		RelativeLayout change_layout = view.findViewById(R.id.change_layout);
		RelativeLayout oferta_layout = view.findViewById(R.id.oferta_layout);
		RelativeLayout policy_layout = view.findViewById(R.id.policy_layout);
		String monitoring_platform = WebApi.getMonitoringPlatform(this);


		ImageView img_icon = view.findViewById(R.id.icon);

		// These are one-element arrays so the click lambda can change the captured counter and
		// timestamp.
		final int [] counts = new int[1];
		final long [] times = new long[1];

		// Ten quick clicks on the icon open the pincode dialog for switching the domain
		img_icon.setOnClickListener(view12 -> {
			if (counts[0] == 0) {
				Logger.d("RTTViewer_Activity_Main", "Click task: first click", false);
				times[0] = System.currentTimeMillis();
			}

			// The 3000 ms window is measured from the first click of a series, not from the last
			// one. A click after it starts a new series with count 1, so all ten clicks must fall
			// within 3 seconds.
			if (System.currentTimeMillis() - times[0] > 3000L) {
				Logger.d("RTTViewer_Activity_Main","Click task: time elapsed. first click", false);
				times[0] = System.currentTimeMillis();
				counts[0] = 1;
				return;
			}

			counts[0]++;

			Logger.d("RTTViewer_Activity_Main", "Click task: count = " + counts[0], false);

			// On the tenth click the counter resets to 0 and the pincode dialog opens.
			if (counts[0] == 10) {
				Logger.d("RTTViewer_Activity_Main","Click task: Ready!", false);
				counts[0] = 0;


				enterPincodeDialog(this, new OnPincodeInputListener() {
					@Override
					public void onClick(String pincode) {
						// Only the matching fixed pincode switches the domain. A wrong pincode
						// leaves pref_domain unchanged, but the activity is still recreated.
						if (WebApi.getDomainPreference(getApplicationContext()).equals(".com")){
							if (pincode.equals("8430")){
								CustomTools.ShowToast(getApplicationContext(), getString(R.string.ru_enable_message));
								settings_editor.putString("pref_domain", ".ru").commit();
							}
						} else
							if (WebApi.getDomainPreference(getApplicationContext()).equals(".ru")){
								if (pincode.equals("3864")){
									CustomTools.ShowToast(getApplicationContext(), getString(R.string.en_enable_message));
									settings_editor.putString("pref_domain", ".com").commit();
								}
							}

						try{
							InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						} catch (Exception e){
							e.printStackTrace();
						}

						ActivityCompat.recreate(Activity_Main.this);
					}

					@Override
					public void onCancel() {
						try{
							InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				});


			}

		});

		if (res_id == R.layout.about_help){
			String versionName;
			try {
				versionName = this.getPackageManager()
						.getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e("RTTViewer_Activity_Main","", e, true);
				versionName = "";
			}
			TextView about_center = view.findViewById(R.id.about_center);
			about_center.setText(getString(R.string.about_help_text, versionName));

			// && binds tighter than ||. Hosting mode applies when a monitoring platform is set and
			// is not the main domain, or when the login contains '*'. In that mode policy, the
			// offer and all social links are hidden.
			if (!WebApi.getMonitoringPlatform(this,"").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this,"")) || settings.getString("pref_lgt_login","").contains("*")) {


				about_copyright.setText(getString(R.string.about_help_hosting, "http://" + monitoring_platform));

				policy_layout.setVisibility(View.INVISIBLE);
				oferta_layout.setVisibility(View.INVISIBLE);

				vk.setVisibility(View.GONE);
				facebook.setVisibility(View.GONE);
				twitter.setVisibility(View.GONE);
				instagram.setVisibility(View.GONE);
				telegram.setVisibility(View.GONE);
				youtube.setVisibility(View.GONE);
				ok.setVisibility(View.GONE);

				view.findViewById(R.id.about_social).setVisibility(View.GONE);
			} else {
				about_copyright.setText(getString(R.string.about_help_copyright, WebApi.getHttpsDomainPath(this)));
			}
		}

		// vk and ok are hidden for the en, es and et locales before SocialManager applies its set.
		if (Commons.getCurrentLocale(this).equalsIgnoreCase("en") ||
				Commons.getCurrentLocale(this).equalsIgnoreCase("es") ||
				Commons.getCurrentLocale(this).equalsIgnoreCase("et")){
			vk.setVisibility(View.GONE);
			ok.setVisibility(View.GONE);
		}

		SocialManager sm = new SocialManager();
		sm.apply(view, sm.resolveSocialSet(settings.getString("pref_country", ""), Commons.getCurrentLocale(this)));

		change_layout.setOnClickListener(view1 -> {
			// The changelog resource name is built from the first version, for example "1.2.3"
			// gives "ver_1_2_3".
			String code = CustomTools.get_string(this, "ver_" + Constants.versions[0].replace(".", "_"));
			ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white , 1, Constants.versions[0], code );
		});

		oferta_layout.setOnClickListener(view78 -> {
			Uri address = Uri.parse( WebApi.getTermsPath(this));
			Intent openlink = new Intent(Intent.ACTION_VIEW, address);
			openlink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openlink);
		});

		policy_layout.setOnClickListener(view89 -> {
			// Records the login in effect before the first-run screen opens.
			oldUsername = settings.getString("pref_lgt_login", "");
			FirstRunActivity.startForResult(this, 3, loginActivityLauncher);
		});

		Dialog dialog = new Dialog(this, R.style.AppTheme);
		dialog.setTitle(dlg_title);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		// Back cancels the dialog, but a touch outside it does not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(dialog1 -> dialog.dismiss());
		dialog.setOnShowListener(dialogInterface -> {
			Window window = dialog.getWindow();
			if (window != null) {
				WindowCompat.enableEdgeToEdge(window);
				InsetsHelper.setStatusBarsColor(window, Commons.isNightMode(dialog.getContext()));
			}
		});
		dialog.show();
	}



	private void startSocial(String url){
		// An empty url does nothing. A failed start, such as no app able to open the link, shows a
		// toast instead of throwing.
		if (url.length()!=0) {
			Uri address = Uri.parse(url);
			Intent openlink = new Intent(Intent.ACTION_VIEW, address);
			openlink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(openlink);
			} catch (Exception e) {
				CustomTools.ShowToast(this, getString(R.string.app_open_error));
			}
		}
	}


	public String getFacebookUrl(String facebook_url) {
		PackageManager packageManager = getPackageManager();

		try {
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

			// From version code 3002850 the app takes the full url through facewebmodal. Older
			// versions get a page path. Without the app installed, the plain web url is returned.
			if (versionCode >= 3002850) { //newer versions of fb app
				return "fb://facewebmodal/f?href=" + facebook_url;
			} else { //older versions of fb app
				return "fb://page/" + splitUrl(this, facebook_url);
			}
		} catch (PackageManager.NameNotFoundException e) {
			return facebook_url; //normal web url
		}
	}

	/**
	 * Returns null when ctx is null.
	 */
	static public String splitUrl(Context ctx, String url){
		if (ctx == null)
			return null;

		try {
			// split() takes a regular expression. The part after the match is returned only when
			// there are exactly two pieces, for example "host.com/name" gives "name". Otherwise,
			// including a null url whose exception is caught, url is returned unchanged.
			String parts [] = url.split(".com/");
			if (parts.length == 2)
				return parts[1];
		}catch (Exception ignored){}

		return url;
	}

}
