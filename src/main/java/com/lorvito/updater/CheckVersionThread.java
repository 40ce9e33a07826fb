/*
 * Checks for a newer app build on a background thread, then reacts on the main thread with a
 * dialog, saved preferences or a notification. Either constructor stores the context, the running
 * version code, the check type, hosting flag, app folder, notification flag and theme, and creates
 * a Handler on the main looper. setParams has to supply the app name before start(), because run
 * uses it for the connection check and the request path. run makes the blocking HTTPS request and
 * posts processResponse to that handler. processResponse first applies the saved language
 * override, then parses a four-field '|' reply and picks a branch from the check type and two
 * preferences.
 */
package com.lorvito.updater;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckVersionThread extends Thread {
    private static final String Tag = "CheckVersionTask";
    /**
     * Set only by the Activity constructor; the no-update branch uses it for an in-activity dialog
     * and falls back to Updater when it is null or no longer alive.
     */
    private Activity activity;
    private Handler mainHandler;
    /**
     * Only 0 lets processResponse open dialogs, and then only when update_activity or check_first
     * allows it; otherwise a newer version is just saved and optionally notified.
     */
    private final int check_type;
    String app_name = "";
    private final Context context;
    /**
     * Zero makes processResponse treat the comparison as failed.
     */
    private int version_code = 0;
    private final boolean is_hosting;
    private String app_folder = "";
    private boolean update_notification = false;
    private int color_theme = 0;

    /**
     * Keeps the Activity as well as its application context so the no-update message can be shown
     * as a dialog inside that activity.
     */
    public CheckVersionThread(Activity act, int ver_code, int check, boolean hosting, String folder, boolean show_notification, int theme) {
        this.context = act.getApplicationContext();
        this.version_code = ver_code;
        this.check_type = check;
        this.is_hosting = hosting;
        this.app_folder = folder;
        this.update_notification = show_notification;
        this.color_theme = theme;
        this.activity = act;
        this.mainHandler = new Handler(this.context.getMainLooper());
    }

    /**
     * Leaves activity null, so every dialog from this instance goes through
     * Updater.create_ask_dlg.
     */
    public CheckVersionThread(Context cont, int ver_code, int check, boolean hosting, String folder, boolean show_notification, int theme) {
        this.context = cont;
        this.version_code = ver_code;
        this.check_type = check;
        this.is_hosting = hosting;
        this.app_folder = folder;
        this.update_notification = show_notification;
        this.color_theme = theme;
        this.mainHandler = new Handler(this.context.getMainLooper());
    }

    /**
     * Only the first argument is used; null or no arguments keep the current name, which defaults
     * to empty.
     */
    public void setParams(String... params) {
        if (params != null && params.length > 0) {
            try {
                this.app_name = params[0];
            } catch (IndexOutOfBoundsException e) {
                this.app_name = "";
            }
        }
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        super.run();
        Logger.d(Tag, "Update task start.", false);
        // Blocking network call, hence on this thread; no connection gives an empty string, which
        // interactive checks report as an error.
        String response_str = CustomTools.haveNetworkConnection(this.context, this.app_name) ? HttpTools.HttpsGetRequest(WebApi.getVersionAppPhpPath(this.context.getApplicationContext(), this.app_name), WebApi.getUserAgent(this.context)) : "";
        Handler handler = this.mainHandler;
        if (handler != null) {
            final String final_response_str = response_str;
            // Preference, locale and dialog work all run on the main looper; the lambda captures
            // the response as a final local.
            handler.post(() -> processResponse(final_response_str));
        }
    }

    // Runs on the main thread: shows dialogs or a notification depending on the server response
    private void processResponse(String final_response_str) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        // update_activity (default false) lets an interactive check show every result; check_first
        // (default true) lets the first update found be announced once even when update_activity
        // is off.
        boolean show_result = settings.getBoolean("update_activity", false);
        boolean show_update_message = settings.getBoolean("check_first", true);
        SharedPreferences settingsLang = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        // Localizes the dialog strings: pref_language "3" maps to es, 2 to ru, 4 to et and any
        // other positive number to en, while 0, negatives or non-numbers leave the locale as it
        // is.
        if (settingsLang.contains("pref_language")) {
            try {
                String loc_language = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).getString("pref_language", "1");
                int value = Integer.valueOf(loc_language).intValue();
                if (value > 0) {
                    String language = "en";
                    switch (value) {
                        case 2:
                            language = "ru";
                            break;
                        case 3:
                            language = "es";
                            break;
                        case 4:
                            language = "et";
                            break;
                    }
                    Locale locale = new Locale(language);
                    // This also changes the JVM-wide default locale, not only this context.
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    this.context.getResources().updateConfiguration(config, this.context.getResources().getDisplayMetrics());
                }
            } catch (NumberFormatException e) {
            }
        }
        if (final_response_str != null && !final_response_str.equals("")) {
            Logger.i("", final_response_str, false);
            int dialog_type;
            // Type 3 for non-hosting builds whose name lacks that substring, type 2 otherwise;
            // type 1 is used below for message-only dialogs with no APK, folder or size.
            if (!this.is_hosting && !this.app_name.contains("ertt")) {
                dialog_type = 3;
            } else {
                dialog_type = 2;
            }
            String[] response_params = final_response_str.split("\\|");
            // Exactly four fields are required; e.g. "2.1|app.apk|1048576|42" gives version name
            // 2.1, APK app.apk, size 1048576 and code 42.
            if (response_params != null && response_params.length == 4) {
                try {
                    int new_version_code = 0;
                    try {
                        // An unparsable code stays 0 and leads to the update_error branch below.
                        new_version_code = Integer.valueOf(response_params[3]).intValue();
                    } catch (NumberFormatException e2) {
                        Logger.e(Tag, "", e2, true);
                    }
                    Logger.i(Tag, "Current version code = " + this.version_code + ". New version code = " + new_version_code, true);
                    if (this.version_code != 0 && new_version_code != 0) {
                        if (new_version_code > this.version_code) {
                            if (this.check_type == 0 && show_result) {
                                // Interactive check with update_activity on; a non-numeric size
                                // field throws NumberFormatException, which the outer catch only
                                // logs, so no dialog appears.
                                Updater.create_ask_dlg(this.context, dialog_type, this.context.getString(R.string.new_version) + " " + response_params[0], this.context.getPackageName(), this.app_folder, response_params[1], Long.valueOf(response_params[2]).longValue(), false, this.color_theme);
                            } else if (this.check_type == 0 && show_update_message) {
                                Updater.create_ask_dlg(this.context, dialog_type, this.context.getString(R.string.new_version1) + " " + response_params[0], this.context.getPackageName(), this.app_folder, response_params[1], Long.valueOf(response_params[2]).longValue(), false, this.color_theme);
                                // Cleared after the first announcement, so later checks with
                                // update_activity off fall through to the silent branch below.
                                settings.edit().putBoolean("check_first", false).commit();
                            } else {
                                // Silent branch: saves the flag and the raw reply under the same
                                // keys CheckUpdatesWorker uses.
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                                editor.putBoolean("update_available", true);
                                editor.putString("update_params", final_response_str);
                                editor.commit();
                                if (this.update_notification) {
                                    // The flag and params are already committed, so the second
                                    // commit only adds update_timestamp, taken from
                                    // Constants.NEXT_UPDATE_TIME and logged as dd.MM.yyyy.
                                    long timestamp = Constants.NEXT_UPDATE_TIME;
                                    Logger.i(Tag, "next update check: " + new SimpleDateFormat("dd.MM.yyyy").format(Long.valueOf(timestamp)), true);
                                    editor.putLong("update_timestamp", timestamp);
                                    editor.commit();
                                    NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService("notification");
                                    // Same dialog arguments as the interactive offer, but with the
                                    // boolean set to true, wrapped in an intent for the
                                    // notification.
                                    Intent intent = Updater.create_ask_dlg_intent(this.context, dialog_type, this.context.getString(R.string.new_version) + " " + response_params[0], this.context.getPackageName(), this.app_folder, response_params[1], Long.valueOf(response_params[2]).longValue(), true, this.color_theme);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        String CHANNEL_ID = "Service_FakeChecker";
                                        CharSequence name = this.context.getString(R.string.notification_ext_service_channel);
                                        // Low-importance channel (2) created before posting; later
                                        // checks only update the existing channel.
                                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, 2);
                                        NotificationManager mNotificationManager2 = (NotificationManager) this.context.getSystemService("notification");
                                        mNotificationManager2.createNotificationChannel(mChannel);
                                        // Uses the same id 100006 as CheckUpdatesWorker's
                                        // foreground notification.
                                        mNotificationManager.notify(100006, CustomTools.get_chanel_notification(this.context, CHANNEL_ID, intent, android.R.drawable.ic_menu_upload, 0, this.context.getText(R.string.notification_update_text).toString(), "", true, false));
                                    } else {
                                        // Before Android O the helper posts directly with the same
                                        // id and no channel.
                                        CustomTools.ShowNotification(this.context, intent, mNotificationManager, android.R.drawable.ic_menu_upload, 0, this.context.getText(R.string.notification_update_text).toString(), "", 100006, true, false);
                                    }
                                }
                            }
                        } else if (this.check_type == 0 && show_result) {
                            // Up to date: the Material dialog is shown only while the activity is
                            // neither finishing nor destroyed, since a dialog needs a live window.
                            Activity activity = this.activity;
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                new MaterialAlertDialogBuilder(activity).setTitle(R.string.progress_caption).setMessage((CharSequence) this.context.getString(R.string.no_update)).setPositiveButton(R.string.close, null).show();
                            } else {
                                Context context2 = this.context;
                                // Fallback with no live activity: a type 1 message dialog with
                                // empty folder and APK and size 0.
                                Updater.create_ask_dlg(context2, 1, context2.getString(R.string.no_update), this.context.getPackageName(), "", "", 0L, false, this.color_theme);
                            }
                        }
                    } else if (this.check_type == 0 && show_result) {
                        // Reached when either version code is 0.
                        Context context3 = this.context;
                        Updater.create_ask_dlg(context3, 1, context3.getString(R.string.update_error), this.context.getPackageName(), "", "", 0L, false, this.color_theme);
                    }
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e3) {
                    // Malformed fields stop processing here with only a log entry, even for
                    // interactive checks.
                    Logger.e(Tag, "", e3, true);
                }
            } else if (this.check_type == 0 && show_result) {
                // Reply with a field count other than four.
                Context context4 = this.context;
                Updater.create_ask_dlg(context4, 1, context4.getString(R.string.update_error), this.context.getPackageName(), "", "", 0L, false, this.color_theme);
            }
        } else if (this.check_type == 0 && show_result) {
            // Null or empty reply, including the no-network case.
            Context context5 = this.context;
            Updater.create_ask_dlg(context5, 1, context5.getString(R.string.update_error), this.context.getPackageName(), "", "", 0L, false, this.color_theme);
        }
        Logger.d(Tag, "Update task finish.", false);
    }
}
