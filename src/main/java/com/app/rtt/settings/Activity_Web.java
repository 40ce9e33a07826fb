/*
 * Shows a web page in a WebView and turns taps on links ending in ".map" into DownloadManager
 * downloads. Each link tap goes through Callback.shouldOverrideUrlLoading. If no map folder came
 * with the intent, a folder chooser opens, and its result handler downloads into a "download"
 * subfolder of the chosen folder; otherwise the file goes to the public Downloads directory. Every
 * enqueued download id is appended to the comma-separated "download_ids" preference. The fields
 * content_url and map_path are set before each download and are read again by get_file_name and
 * download_process_finish, which reports the outcome in a dialog.
 */
package com.app.rtt.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.downloadfile.DownloadTaskComplete;
import com.lib.logger.Logger;

import java.io.File;

public class Activity_Web extends AppCompatActivity implements DownloadTaskComplete{
	private WebView  webView;
	/**
	 * URL of the last ".map" link tapped; get_file_name takes the file name from it, so it must be
	 * set before any request is built.
	 */
	private String content_url;
	/**
	 * Holds the "map_folder" extra, or "" when it is absent. The empty value is what sends a tap
	 * to the folder chooser; once the chooser sets it, later ".map" taps take the direct Downloads
	 * branch.
	 */
	private  String map_path;
	private static final int APP_FOLDER_REQUEST = 2001;
	/**
	 * Registered as a field initializer so registration happens before the activity reaches
	 * STARTED, which the Activity Result API requires.
	 */
	private final ActivityResultLauncher<Intent> AppFolderRequestLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				// Only RESULT_OK is handled, so cancelling the chooser downloads nothing.
				if(result.getResultCode() == Activity.RESULT_OK) {
					Uri uri = result.getData().getData();
					String path;
					// If the returned Uri is null, getPath throws, the catch at the end logs it,
					// and nothing is enqueued.
					try {
						path = uri.getPath();
						map_path = path;
						// The screen is kept on for the download; the flag is cleared by the "no"
						// button or in download_process_finish.
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						try {
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url));
							request.setDescription(get_file_name());
							request.setTitle(getString(R.string.map_download_cation));
							request.allowScanningByMediaScanner();
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

							File download_dir = new File( map_path + "/download" );
							if(!download_dir.exists()){
								download_dir.mkdir();
							}
							request.setDestinationUri( Uri.parse("file://" + download_dir+"/"+get_file_name()) );

							// get download service and enqueue file
							DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
							// The existence check looks at the chosen folder itself, not at the
							// download subfolder the request writes to.
							File chck_file = new File(path + "/"  + get_file_name());

							if(chck_file.exists()) {
								MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
								builder.setTitle(getString(R.string.map_loaded_title));
								builder.setMessage(getString(R.string.map_loaded_exist));

								// "Yes" deletes the file in the chosen folder before enqueueing
								// the new download.
								builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
									// Replace the existing file with a fresh download
									File  temp_file = new File(path + "/"  + get_file_name());
									temp_file.delete();
									long loader_id = manager.enqueue(request);
									// also save download id into prefs
									String dow_ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
									// The first id is stored alone and later ids are appended
									// after a comma, so the value goes "" → "17" → "17,18". commit
									// writes synchronously.
									if (dow_ids.equals("")){
										PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(loader_id)).commit();
									}else {
										dow_ids = dow_ids + "," + String.valueOf(loader_id);
										PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", dow_ids).commit();
									}

									CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));
								});

								// "No" enqueues nothing and only drops the keep-screen-on flag set
								// above.
								builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {
									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

								});

								builder.show();

							}else{
								long loader_id = manager.enqueue(request);
								//also save download id into prefs
								String dow_ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
								if (dow_ids.equals("")){
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(loader_id)).commit();
								}else {
									dow_ids = dow_ids + "," + String.valueOf(loader_id);
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", dow_ids).commit();
								}

								CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));

							}
						}catch (SecurityException err){
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_folder_error));
						}
					}catch (NullPointerException err){
						Logger.e(Tag, "", err, false);
					}
				}
			});

	private static final String Tag = "MD_Activity_Web";
	private BroadcastReceiver downloadReceiver;
	
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Commons.initLocale(this);
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the app locale. SplitCompat.installActivity then makes
		// resources from dynamically installed feature modules usable by this activity.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		// Install base context for features
		SplitCompat.installActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		setTitle(getString(com.lib.logger.R.string.app_name));
		setContentView(R.layout.web);
		LinearLayout web_root = findViewById(R.id.web_root);

		Commons.EnableEgdeToEdgeforActivity(Activity_Web.this, getWindow(), web_root);

		Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getString(com.lib.logger.R.string.app_name));
		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(v -> finish());

		// The page to show comes from the intent data; it must be non-null, because it is loaded
		// unconditionally below.
		Uri url = getIntent().getData();
		Bundle bun = null;
		try{
			bun = getIntent().getExtras();
		}catch (NullPointerException err){
			Logger.e(Tag, "", err, false);
		}
		
		// If the intent had no extras, bun is null. The resulting NullPointerException is caught
		// and map_path falls back to "", which makes ".map" taps open the folder chooser.
		try {
			map_path = bun.getString("map_folder");
		} catch (NullPointerException err) {
			Logger.e(Tag, "", err, false);
			map_path = "";
		}

		webView = findViewById(R.id.web_view);    
		// Callback routes every link tap, so links open inside this WebView and ".map" links are
		// intercepted.
		webView.setWebViewClient(new Callback());
		
		// In night mode, the background is set to a theme colour before the page loads.
		if(Commons.isNightMode(this))
			webView.setBackgroundColor(getResources().getColor(com.app.rtt.viewer.R.color.md_theme_onSecondary));

		webView.loadUrl(url.toString());
		setOnBackPressed();
	}

	/**
	 * On Android 13 and later, back is handled by this dispatcher callback. The version check in
	 * onBackPressed keeps that override from acting on the same devices.
	 */
	private void setOnBackPressed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// Back walks the WebView history first and closes the activity only when no
					// earlier page remains.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
				}
			};

			getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
		}
	}

	@Override
	public void onBackPressed() {
		// Covers devices below Android 13, where the dispatcher callback is not registered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is registered on each resume and unregistered in onPause, so registrations
		// stay balanced; the field always holds the latest one.
		downloadReceiver = Commons.registerDownloadReceivr(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Commons.unregisterDownloadReceiver(this, downloadReceiver);
	}

	private class Callback extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Only URLs ending in ".map" become downloads; any other URL is loaded into the same
	        // view. Returning true in both cases tells the WebView that the app handled the URL.
	        if(url.endsWith(".map")) {
				content_url=url;
				if(map_path.equals("")) {
					Intent theIntent = new Intent(getApplicationContext(), FolderChooser.class);
					// The chooser is set to single selection, and the shared Operations instance
					// is set to show folders only before launch.
					theIntent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
					theIntent.putExtra("INITIAL_DIRECTORY", map_path);
					theIntent.putExtra("lang", Commons.getCurrentLocale(getApplicationContext()));

					Operations.getInstance(getApplicationContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.FOLDER);

					AppFolderRequestLauncher.launch(theIntent);
				}else{
					try {
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(content_url));
						request.setDescription(get_file_name());
						request.setTitle(getString(R.string.map_download_cation));

						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

						// In this branch the download goes to the public Downloads directory, not
						// to map_path.
						request.setDestinationUri( Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + get_file_name()) );

						// get download service and enqueue file
						DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

						// The existing-file check uses map_path, while the new file is written to
						// Downloads.
						File chck_file = new File(map_path + "/" + get_file_name());

						if(chck_file.exists()){
							MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Web.this );
							builder.setTitle(getString(R.string.map_loaded_title));
							builder.setMessage(getString(R.string.map_loaded_exist));

							builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
								// Delete the existing file only if both folders share the same storage and space is short
								long downloads_space = new File(map_path).getFreeSpace();
								long maps_space = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getFreeSpace();

								Logger.v(Tag, "Free size of map folder = " + downloads_space, false);
 								Logger.v(Tag, "Free size of download folder = " + maps_space, false);

								boolean same_folder = downloads_space == maps_space;

								File temp_file = new File(map_path + "/" + get_file_name());

								// The old file is deleted only on the same volume and when free
								// space is below its size. For example, with 500 MB free and an
								// 800 MB file, it is deleted; with 1 GB free, it is kept.
								if (same_folder) {
									if(downloads_space < temp_file.length())
										temp_file.delete();
								}
								long loader_id = manager.enqueue(request);
								// also save download id into prefs
								String dow_ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
								if (dow_ids.equals("")){
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(loader_id)).commit();
								}else {
									dow_ids = dow_ids + "," + String.valueOf(loader_id);
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", dow_ids).commit();
								}

								CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));

							});

							// "No" does nothing here; this branch never set the keep-screen-on
							// flag.
							builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {

							});

							builder.show();
						}else{
							long loader_id = manager.enqueue(request);
							// also save download id into prefs
							String dow_ids = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("download_ids", "");
							if (dow_ids.equals("")){
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", String.valueOf(loader_id)).commit();
							}else {
								dow_ids = dow_ids + "," + String.valueOf(loader_id);
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("download_ids", dow_ids).commit();
							}

							CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_begin_load));

						}
					}catch (SecurityException err){
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.map_folder_error));
					}
				}
	        }else{
	            view.loadUrl(url);
	        }
	        return true;
	    }
	}

	@Override
	public void download_process_finish(int loaded) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View promptsView = li.inflate(R.layout.custom_alert, null, false);
		Rect screen_size = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(screen_size);
		final Dialog custom_alert = new Dialog(this, android.R.style.Theme_Panel);
		custom_alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		custom_alert.setContentView(promptsView);

		// The dialog is 80% of the visible frame width; a 1080 px frame gives 864 px.
		custom_alert.getWindow().setLayout((int) (screen_size.width() * 0.8f), LinearLayout.LayoutParams.WRAP_CONTENT);
		// The dialog is neither cancelable nor dismissed by outside taps, so only the OK button
		// closes it.
		custom_alert.setCancelable(false);
		custom_alert.setCanceledOnTouchOutside(false);

		TextView status = promptsView.findViewById(R.id.Alert_Message);
		if(loaded == 1)
			status.setText(getString(R.string.map_download_success, get_file_name(), map_path));
		else if(loaded == 2 ) {
			status.setText(getString(R.string.map_download_dropped));
			// Delete the partial download from either download destination
			File file = new File(map_path + "/download/" + get_file_name());
			if(file.exists())
				file.delete();
			file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + get_file_name());
			if(file.exists())
				file.delete();
		}

		TextView  yes_but = promptsView.findViewById(R.id.Alert_Yes);
		yes_but.setText(getString(R.string.ok));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 2.2f;
		layoutParams.gravity = Gravity.CENTER;
		yes_but.setLayoutParams(layoutParams);

		yes_but.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				custom_alert.dismiss();
			}
		});

		TextView no_but = promptsView.findViewById(R.id.Alert_No);
		// Only one button is needed to acknowledge the result, so "No" is hidden.
		no_but.setVisibility(View.GONE);
		custom_alert.show();

		// Releases the keep-screen-on flag added when a chooser-started download began.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Returns the text after the last "/" of content_url, so "a/b/city.map" gives "city.map". A
	 * URL with no slash makes lastIndexOf return -1 and yields the whole string.
	 */
	private String get_file_name(){
		String stemp="";
		// find the last "/" in url
		try{
			int last = content_url.lastIndexOf("/");
			stemp=content_url.substring(last+1);
		}catch (IndexOutOfBoundsException err){
			Logger.e(Tag, "", err, true);
		}

		return stemp;
	}
}
