/*
 * Runs as a WorkManager job that asks a web endpoint whether a newer app build exists and returns
 * the answer as output Data. The constructor takes app_name and channel_id from the input data.
 * doWork first asks to run in the foreground using getForegroundInfo, which also creates the
 * notification channel, then fetches the response only when a network connection is reported. A
 * reply must have four '|'-separated fields: version name, APK name, APK size and integer version
 * code. A newer code is saved to default SharedPreferences and reported in the result; every other
 * outcome still returns success with the flag false.
 */
package com.lorvito.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

public class CheckUpdatesWorker extends Worker {
    private static final String Tag = "CheckVersionWorker";
    private Context context;
    String app_name = "";
    /**
     * Read from the input data and used as the id of both the channel and the foreground
     * notification; Data.getString gives null when the key was not supplied.
     */
    String CHANNEL_ID;

    public CheckUpdatesWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        Data data = getInputData();
        this.app_name = data.getString("app_name");
        this.CHANNEL_ID = data.getString("channel_id");
    }

    @Override // androidx.work.Worker
    @NonNull
    public ListenableWorker.Result doWork() {
        String new_version_apk;
        String new_version_apk_size;
        Logger.d(Tag, "Check App update work starts.", true);
        // The returned future is not awaited, so the check goes ahead at once under the
        // low-priority notification built by getForegroundInfo.
        setForegroundAsync(getForegroundInfo());
        String new_version_number = "";
        // With no connection the response is empty, which skips all parsing and yields a result
        // with no update.
        String response_str = CustomTools.haveNetworkConnection(this.context, this.app_name) ? HttpTools.HttpsGetRequest(WebApi.getVersionAppPhpPath(this.context.getApplicationContext(), this.app_name), WebApi.getUserAgent(this.context)) : "";
        boolean update_available = false;
        if (response_str == null || response_str.equals("")) {
            new_version_apk = "";
            new_version_apk_size = "";
        } else {
            // The pipe is escaped because split takes a regex; e.g. "2.1|app.apk|1048576|42" gives
            // four fields, and any other count is treated as no update.
            String[] response_params = response_str.split("\\|");
            if (response_params == null || response_params.length != 4) {
                new_version_apk = "";
                new_version_apk_size = "";
            } else {
                new_version_apk = "";
                try {
                    int new_version_code;
                    try {
                        // A non-numeric code field becomes 0, which the next check treats like an
                        // unknown current version.
                        new_version_code = Integer.valueOf(response_params[3]).intValue();
                    } catch (NumberFormatException e) {
                        Logger.e(Tag, "", e, true);
                        new_version_code = 0;
                    }
                    int cur_version_code = CustomTools.get_version_code(this.context);
                    Logger.i(Tag, "Current version code = " + cur_version_code + ". New version code = " + new_version_code, true);
                    // Zero on either side means a version could not be determined, so no update is
                    // reported instead of comparing.
                    if (cur_version_code == 0 || new_version_code == 0) {
                        new_version_apk_size = "";
                    } else if (new_version_code <= cur_version_code) {
                        Logger.i(Tag, "No update. Last version of app", true);
                        new_version_apk_size = "";
                    } else {
                        Logger.i(Tag, "Update available", true);
                        update_available = true;
                        // Saves the flag and the whole raw reply under the same keys
                        // CheckVersionThread writes; commit writes synchronously, which is
                        // acceptable on this worker thread.
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("update_available", true);
                        editor.putString("update_params", response_str);
                        editor.commit();
                        new_version_number = response_params[0];
                        new_version_apk = response_params[1];
                        new_version_apk_size = response_params[2];
                    }
                } catch (ArrayIndexOutOfBoundsException e2) {
                    Logger.e(Tag, "", e2, true);
                    new_version_apk_size = "";
                }
            }
        }
        // On the no-update paths the three strings stay empty and the flag stays false.
        Data data = new Data.Builder().putBoolean("isUpdateAvailable", update_available).putString("newVersionNumber", new_version_number).putString("newVersionAPK", new_version_apk).putString("newVersionAPKSize", new_version_apk_size).build();
        return ListenableWorker.Result.success(data);
    }

    @Override // androidx.work.Worker
    public ForegroundInfo getForegroundInfo() {
        Context context = getApplicationContext();
        createNotificationChannel(context);
        // Priority -1 is the low priority for pre-O devices, matching the channel's low
        // importance.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(context.getString(R.string.check_update_title)).setContentText(context.getString(R.string.check_update)).setSmallIcon(R.drawable.ic_launcher).setPriority(-1).build();
        return new ForegroundInfo(100006, notification);
    }

    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance 2 is low importance; channels exist only from Android O, and repeating
            // this call for an existing id only updates that channel.
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "Update Check", 2);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }
}
