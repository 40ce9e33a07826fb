/*
 * Collects static Android helpers that the rest of the app calls directly, with no instance state
 * beyond two constants: network and Wi-Fi checks, notification building, toasts, hashing and a
 * keyed character-shift cipher, file and folder utilities, version and permission queries, and
 * scheduling of services through AlarmManager and JobScheduler. The alarm and notification helpers
 * create their PendingIntents with request code 0, and the alarm paths consult isAlarmEnabled
 * before setting exact alarms. Both JobScheduler entry points cancel earlier jobs for the same
 * class through stop_job before scheduling a new one. Bundle conversion runs toPersistableBundle
 * through isPersistableBundleType and putIntoBundle, which calls toBundle for nested values. The
 * folder dialogs read a tree URI stored in default SharedPreferences under the storageTree key,
 * and on confirmation use getAppPAth and getInitUri to open the system folder picker through the
 * caller's launcher.
 */
package com.lib.customtools;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomTools {
    /**
     * Log tag shared by most helpers here; methods that take their own tag parameter log under
     * that one instead.
     */
    private static final String Tag = "CustomTools";
    //Початковий алфавіт
    private static final String alphabet = ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890АБВГДЕЁЖЗИЙКЛМНОПРСТУФХ" +
            "ЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя-_");

    // Проверка на момент записи на подключение для интернету через провайдера
    public static boolean haveNetworkConnection(Context context, String Tag) {
        // Checks Wi-Fi first, then mobile data, then whatever network is active, and stops at the
        // first one that reports connected. That branch then returns the verdict of
        // isNetworkSpeedGood, logging a slow-connection message when it is false. The Tag
        // parameter hides the class field of the same name, so every message here goes under the
        // caller's tag. The result is false when none of the three reports a connected network, or
        // when the speed check rejects the connected one.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netIf_WiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI );
        if (netIf_WiFi != null && netIf_WiFi.isConnected()) {
            Logger.i(Tag, "Internet works. Wi-Fi connection", true);
            if(!isNetworkSpeedGood(context, cm, Tag)) {
                Logger.i(Tag, "No internet. Very slow connection.", true);
                return false;
            }
            return true;
        }

        // Reached when the Wi-Fi entry is null or not connected; getNetworkInfo returns null when
        // the device has no interface of the requested type, so both cases fall through here.
        NetworkInfo netIf_MOBILE = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE );
        if (netIf_MOBILE != null && netIf_MOBILE.isConnected()) {
            Logger.i(Tag, "Internet works. Mobile connection", true);
            if(!isNetworkSpeedGood(context, cm, Tag)) {
                Logger.i(Tag, "No internet. Very slow connection.", true);
                return false;
            }
            return true;
        }

        // Final fallback for a connected default network of a type not matched above; a null
        // result means no default network is active.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            Logger.i(Tag, "Internet works. Active network connection", true);
            if(!isNetworkSpeedGood(context, cm, Tag)) {
                Logger.i(Tag, "No internet. Very slow connection.", true);
                return false;
            }
            return true;
        }
        Logger.i(Tag, "Not Internet. Not connection", true);
        return false;
    }

    /**
     * Sends a POST with the single parameter act=test to the address from WebApi.getParamPhpPath
     * and treats the reply as healthy only when it is a JSON array whose first object has "result"
     * equal to "1000". For example, the reply [{"result":"1000"}] yields true, while
     * [{"result":"0"}] yields false. Because Android's JSONObject.getString coerces numbers to
     * strings, {"result":1000} also counts as success.
     */
    public static boolean checkConnectToDomain(Context context) {
        boolean result = false;
        Map<String, String> params = new HashMap<>();
        params.put("act", "test");
        String response = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
        Logger.i(Tag, "test connection request- " + response, false);

        // An empty reply skips parsing and leaves result false. A reply that is not a JSON array,
        // is an empty array, or lacks "result" throws JSONException, which is logged and also
        // leaves false.
        if (!response.isEmpty()) {
            JSONArray jsonarray;
            try {
                jsonarray = new JSONArray(response);
                JSONObject jsonobject = jsonarray.getJSONObject(0);
                String res = jsonobject.getString("result");
                result = res.equals("1000");
            } catch (JSONException e) {
                Logger.e(Tag, e.getMessage(), false);
            } catch (NullPointerException e) {
                Logger.e(Tag, e.getMessage(), false);
            }

        }
        return result;
    }

    /**
     * Creates and acquires a Wi-Fi lock that keeps the radio awake, and hands ownership to the
     * caller, who must later pass it to releaseWiFiConnection. WifiLock is reference-counted by
     * default, so each call here adds one hold that needs its own release. Returns null without
     * locking when the Wi-Fi service is unavailable.
     */
    public static WifiManager.WifiLock keepWiFiConnection (Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
            wifiLock.acquire();
            return wifiLock;
        }
        else return null;
    }

    public static void releaseWiFiConnection (WifiManager.WifiLock wifiLock) {
        // The isHeld check lets callers pass null or an already released lock. Releasing an unheld
        // reference-counted lock throws, so skipping it here keeps repeated releases quiet.
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    public static boolean checkWifiOnAndConnected(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The adapter being on is not enough: getNetworkId() returns -1 while no configured
        // network is associated, so the result is true only when the adapter is enabled and joined
        // to a network.
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            return wifiInfo.getNetworkId() != -1;
        }
        else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    public static boolean isScreenOn(Context context) {
        // Reports PowerManager.isInteractive(), the platform's awake-for-interaction state, rather
        // than reading any display directly.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * Builds the notification through the matching get_notification overload and posts it under
     * myID. Posting again with the same myID replaces the earlier notification instead of adding a
     * second one. A null manager makes this a no-op, and the builder is never run.
     */
    public static void ShowNotification( Context context,
                                         Intent intent,
                                         NotificationManager mNM,
                                         int smallIc,
                                         int largeIc,
                                         String notText,
                                         String subText,
                                         int myID,
                                         boolean autoCancel,
                                         boolean ongoing) {
        if (mNM != null) {
            mNM.notify(myID, get_notification(
                    context,
                    intent,
                    smallIc,
                    largeIc,
                    notText,
                    subText,
                    myID,
                    autoCancel,
                    ongoing));
        }
    }

    /**
     * Same flow as the overload above, but builds through the get_notification variant that can
     * add a stop action. That variant also sets different intent flags and PendingIntent flags on
     * the content intent.
     */
    public static void ShowNotification( Context context,
                                         Intent intent,
                                         NotificationManager mNM,
                                         int smallIc,
                                         int largeIc,
                                         String notText,
                                         String subText,
                                         int myID,
                                         boolean autoCancel,
                                         boolean ongoing,
                                         Intent intent_stop) {
        if (mNM != null) {
            mNM.notify(myID, get_notification(
                    context,
                    intent,
                    smallIc,
                    largeIc,
                    notText,
                    subText,
                    myID,
                    autoCancel,
                    ongoing,
                    intent_stop));
        }
    }

    /**
     * Turns the caller's intent into the notification's tap action and builds a notification
     * titled with the app name, branching on API level between a platform builder with a channel
     * and the compat builder without one. The caller's Intent object is modified in place. subText
     * must be non-null, and largeIc may be 0 to omit the large icon.
     */
    public static Notification get_notification(Context context,
                                                Intent intent,
                                                int smallIc,
                                                int largeIc,
                                                String notText,
                                                String subText,
                                                int myID,
                                                boolean autoCancel,
                                                boolean ongoing) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This setFlags call replaces the flags set on the line above, so the intent ends with
        // exactly CLEAR_TOP and SINGLE_TOP. With both flags, an existing instance of the target
        // activity on top of its task receives the intent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi;
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here that wraps a
        // filter-equal intent shares one PendingIntent, whose extras are overwritten by the latest
        // call. Android 12 and later require an explicit mutability flag, hence FLAG_IMMUTABLE on
        // that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // From Android 8 every notification needs a channel. The channel is registered on each
        // call; registering an existing id again does not change its importance, so IMPORTANCE_LOW
        // takes effect only on the first registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            String channelID = "Service_LGT";
            String name = "Main channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, name, importance);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, channelID)
                    .setSmallIcon(smallIc)
                    .setContentText(notText)
                    .setAutoCancel(autoCancel)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(ongoing)
                    .setContentIntent(pi);
            // An empty string means no sub text. A null subText would throw here because equals is
            // called on it.
            if(!subText.equals("")) builder.setSubText(subText);
            // A zero resource id skips the large icon; any other id is decoded from resources into
            // a Bitmap on each call.
            if (largeIc != 0) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIc);
                builder.setLargeIcon(bm);
            }
            return builder.build();
        }
        else {
            // Below Android 8 there are no channels, so the compat builder is constructed without
            // one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIc)
                    .setContentText(notText)
                    .setAutoCancel(autoCancel)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(ongoing)
                    .setContentIntent(pi);
            if (!subText.equals("")) builder.setSubText(subText);
            if (largeIc != 0) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIc);
                builder.setLargeIcon(bm);
            }
            return builder.build();
        }
    }

    /**
     * Variant of the builder above that also puts a stop action on the notification when the
     * package and preferences allow it. The content intent here gets CLEAR_TOP plus NEW_TASK. Its
     * PendingIntent carries no UPDATE_CURRENT, so if a matching PendingIntent with request code 0
     * already exists, the existing one is reused with its old extras.
     */
    public static Notification get_notification(Context context,
                                                Intent intent,
                                                int smallIc,
                                                int largeIc,
                                                String notText,
                                                String subText,
                                                int myID,
                                                boolean autoCancel,
                                                boolean ongoing,
                                                Intent intentStop) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi;
        // Flag 0 below Android 12 keeps the platform default. The same value is reused for the
        // stop PendingIntent on the pre-O branch, where it is always 0.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_IMMUTABLE;
        pi = PendingIntent.getActivity(context, 0, intent, flag);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Configure the notification channel.
            String channelID = "Service_LGT";
            String name = "Main channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, name, importance);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, channelID)
                    .setSmallIcon(smallIc)
                    .setContentText(notText)
                    .setAutoCancel(autoCancel)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(ongoing)
                    .setContentIntent(pi);
            // The stop button appears only when all of these hold: the package name contains the
            // checked name, the "is_buttons_blocked" preference is false, the
            // "stop_btn_notification" preference is true (absent counts as true), and intentStop
            // is non-null.
            if (context.getPackageName().contains("com.app.realtimetracker")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isBlocked = prefs.getBoolean("is_buttons_blocked", false);
                if (!isBlocked) {
                      boolean isEnable = prefs.getBoolean("stop_btn_notification", true);
                        if(isEnable && intentStop != null) {
                        // The action is set on the caller's Intent object itself. The stop
                        // PendingIntent targets a service with request code 0, so it replaces any
                        // earlier stop PendingIntent built from a filter-equal intent.
                        intentStop.setAction("com.app.realtimetracker.stop_action");
                        PendingIntent stopResultPendingIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            stopResultPendingIntent = PendingIntent.getService(context, 0, intentStop, PendingIntent.FLAG_IMMUTABLE);
                        else stopResultPendingIntent = PendingIntent.getService(context, 0, intentStop, 0);

                        builder.addAction(R.drawable.ic_action_stop,
                               context.getString(R.string.action_stop), stopResultPendingIntent);
                    }
                }
            }
            if(!subText.equals("")) builder.setSubText(subText);
            if (largeIc != 0) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIc);
                builder.setLargeIcon(bm);
            }
            return builder.build();
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIc)
                    .setContentText(notText)
                    .setAutoCancel(autoCancel)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getText(R.string.app_name))
                    .setOngoing(ongoing)
                    .setContentIntent(pi);
            // Pre-O branch with the same stop-button rules as above, built through the compat
            // builder without a channel.
            if (context.getPackageName().contains("com.app.realtimetracker")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isBlocked = prefs.getBoolean("is_buttons_blocked", false);
                if (!isBlocked) {
                    boolean isEnable = prefs.getBoolean("stop_btn_notification", true);
                if(isEnable && intentStop != null) {
                        intentStop.setAction("com.app.realtimetracker.stop_action");
                        PendingIntent stopResultPendingIntent = PendingIntent.getService(context, 0, intentStop, flag);

                        builder.addAction(R.drawable.ic_action_stop,
                                context.getString(R.string.action_stop), stopResultPendingIntent);
                    }
                }
            }

            if (!subText.equals("")) builder.setSubText(subText);
            if (largeIc != 0) {
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIc);
                builder.setLargeIcon(bm);
            }
            return builder.build();
        }
    }

    /**
     * Builds a notification on a channel the caller names, without registering that channel. The
     * channel must therefore already exist for the notification to show, and the
     * Notification.Builder constructor with a channel id needs Android 8 or later. Category
     * "service" equals Notification.CATEGORY_SERVICE. Unlike get_notification, the large icon is
     * decoded from largeIc unconditionally.
     */
    public static Notification get_chanel_notification(Context context,
                                                       String channelID,
                                                       Intent intent,
                                                       int smallIc,
                                                       int largeIc,
                                                       String notText,
                                                       String subText,
                                                       boolean autoCancel,
                                                       boolean ongoing){
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        else pi = PendingIntent.getActivity(context, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(context, channelID)
                .setCategory("service")
                .setSmallIcon(smallIc)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),largeIc))
                .setContentText(notText)
                .setAutoCancel(autoCancel)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(R.string.app_name))
                .setOngoing(ongoing)
                .setContentIntent(pi);
        if(!subText.equals("")) builder.setSubText(subText);
        return builder.build();
    }

    /**
     * Compat counterpart of the method above that also adds the stop action under the same package
     * and preference rules as get_notification. The content and stop PendingIntents both use
     * request code 0.
     */
    public static Notification get_chanel_notification(Context context,
                                                       String channelID,
                                                       Intent intent,
                                                       int smallIc,
                                                       int largeIc,
                                                       String notText,
                                                       String subText,
                                                       boolean autoCancel,
                                                       boolean ongoing,
                                                       Intent intentStop) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        else pi = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
                .setCategory("service")
                .setSmallIcon(smallIc)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIc))
                .setContentText(notText)
                .setAutoCancel(autoCancel)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getText(R.string.app_name))
                .setOngoing(ongoing)
                .setContentIntent(pi);

        if (context.getPackageName().contains("com.app.realtimetracker")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isBlocked = prefs.getBoolean("is_buttons_blocked", false);
            if (!isBlocked) {
                boolean isEnable = prefs.getBoolean("stop_btn_notification", true);
                if(isEnable && intentStop != null) {
                    intentStop.setAction("com.app.realtimetracker.stop_action");
                   PendingIntent stopResultPendingIntent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        stopResultPendingIntent = PendingIntent.getService(context, 0, intentStop, PendingIntent.FLAG_IMMUTABLE);
                    else
                        stopResultPendingIntent = PendingIntent.getService(context, 0, intentStop, 0);

                    builder.addAction(R.drawable.ic_action_stop,
                            context.getString(R.string.action_stop), stopResultPendingIntent);
                }
            }
        }

        if (!subText.equals("")) builder.setSubText(subText);
        return builder.build();
    }

    /**
     * Shows a long toast and ignores a null context. Failures from show() are printed rather than
     * thrown, so a toast that cannot be displayed does not break the caller.
     */
    public static void ShowToast(Context context, String msg) {
        if (context == null) return;
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        // From Android 11, setGravity has no effect on text toasts, so the call is made only on
        // older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        }
        try {
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void recreateActivityCompat(final Activity a) {
        // A null activity is ignored. recreate() destroys and rebuilds the activity through the
        // normal lifecycle, so only state saved in the instance state bundle survives.
        if (a != null) {
            a.recreate();
        }
    }

    /**
     * Returns the MD5 digest of s as 32 lowercase hex characters. The input is encoded with the
     * platform default charset, so non-ASCII input hashes according to that charset. Returns an
     * empty string when MD5 is unavailable or s is null, since the NullPointerException from
     * s.getBytes() is caught and logged.
     */
    public static String getMD5String(final String s) {
        final String MD5 = "MD5";
        // Create MD5 Hash
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest
                    .getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            Logger.e(MD5, "NoSuchAlgorithmException", e,false);
        }
        StringBuilder sb = new StringBuilder();
        try {
            if (digest != null) {
                digest.update(s.getBytes());
                byte[] messageDigest = digest.digest();
                for (byte aMessageDigest : messageDigest) {
                    // Masking with 0xFF drops Java's sign extension, and the loop pads to two
                    // digits. For example, byte -1 becomes "ff" instead of "ffffffff", and byte 10
                    // becomes "a", which is padded to "0a".
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    while (h.length() < 2)
                        h = "0" + h;
                    sb.append(h);
                }
            }
        }
        catch(NullPointerException e) {
            Logger.e(Tag, "NullPointerException", e,false);
        }
        return sb.toString();
    }

    public static void CopyToClipboard(Context context, String text) {
        // Replaces the primary clip with plain text labelled "RTT"; whatever was on the clipboard
        // before is overwritten.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("RTT", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Decodes an image file and scales it to a fixed 40x40 pixels with filtering off, so the
     * aspect ratio is not preserved. Returns null when the file cannot be decoded.
     */
    public static Drawable get_drawable_from_path(Context context, String photo_path){
        Bitmap bitmap = BitmapFactory.decodeFile(photo_path);
        if (bitmap != null) {
            return new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(bitmap, 40, 40, false));
        }
        else return null;
    }

    /**
     * Same 40x40 scaling, but the image is read through the ContentResolver from a content or file
     * Uri. An IOException from reading propagates to the caller, and a NullPointerException is
     * printed and yields null.
     */
    public static Drawable get_drawable_from_path(Context context, Uri photo_uri) throws IOException {
        Drawable drawable = null;
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photo_uri);
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(bitmap, 40, 40, false));
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * Formats today's date from the default Calendar. day_first 0 gives year, month, day and
     * day_first 1 gives day, month, year, with the delimiter between the parts and any other value
     * returning "". Calendar months are 0-based, so month index 2 is printed as "03", and %02d
     * pads the day and month to two digits.
     */
    public static String get_current_date(String delimiter, int day_first) {
        Calendar cur_date = Calendar.getInstance();
        int _year = cur_date.get(Calendar.YEAR);
        int _month = cur_date.get(Calendar.MONTH);
        int _day = cur_date.get(Calendar.DAY_OF_MONTH);
        if (day_first == 0) return String.format("%02d%s%02d%s%02d", _year, delimiter, _month + 1, delimiter, _day);
        else if (day_first == 1) return String.format("%02d%s%02d%s%02d", _day, delimiter, _month + 1, delimiter, _year);
        else return "";
    }

    public static String get_current_time() {
        Calendar cur_date = Calendar.getInstance();
        int _hour = cur_date.get(Calendar.HOUR_OF_DAY);
        int _min = cur_date.get(Calendar.MINUTE);
        int _sec = cur_date.get(Calendar.SECOND);
        // Produces HHmmss on a 24-hour clock with no separators; for example, 9 h 5 min 7 s
        // becomes "090507".
        return String.format("%02d%02d%02d", _hour, _min, _sec);
    }

    /**
     * Sums the sizes of all regular files below f, recursing into every entry that is not a file.
     * A directory whose listing returns null contributes 0. A NullPointerException, for example
     * from a null f, makes that call return 0, and its parent keeps summing the remaining
     * siblings.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        try {
            File[] files = f.listFiles();
            if(files != null){
                for (File file : files) {
                    size += file.isFile() ? file.length() : getFolderSize(file);
                }
            }
        }catch (NullPointerException npe) {
            return 0;
        }
        return size;
    }
    /**
     * DocumentFile counterpart with the same recursion and the same 0 on failure, for folders
     * reached through the Storage Access Framework.
     */
    public static long getFolderSize(DocumentFile f) {
        long size = 0;
        try {
            DocumentFile[] files = f.listFiles();
            if (files != null) {
                for (DocumentFile file : files) {
                    size += file.isFile() ? file.length() : getFolderSize(file);
                }
            }
        }catch (NullPointerException npe) {
            return 0;
        }
        return size;
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. The first
     * child that fails stops the walk and returns false, leaving the tree partly deleted. An
     * unreadable directory (null listing) returns false without deleting anything, and a plain
     * file is simply deleted.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if(children == null) return false;
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Deletes every child, recursing into subfolders, but failures of individual children are not
     * checked. The returned value reflects only the final delete of dir itself.
     */
    public static boolean deleteDir(DocumentFile dir) {
        if (dir.isDirectory()) {
            DocumentFile[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null && files[i].isDirectory()) {
                        deleteDir(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Tests writability by creating a throwaway file. For an existing directory it creates and
     * removes "test.txt" inside it. Otherwise it tries to create and remove a file at path itself.
     * createNewFile returns false when the file already exists, so an existing probe file or an
     * existing file at path yields false, as does any IOException.
     */
    public static boolean is_write_access(String path){
        File f = new File(path);
        if (f.isDirectory() && f.exists()) {
            File testFile = new File(path + "/test.txt");
            try {
                if (testFile.createNewFile()) {
                    testFile.delete();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }
        else if (f.isDirectory() && !f.exists()){
            if (f.mkdirs()) return true;
            else return false;
        }
        else {
            // For a path that is not an existing directory, a successful create-then-delete shows
            // the parent folder accepts new files.
            try {
                if (f.createNewFile()) {
                    f.delete();
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    public static String get_string(Context context, String res_name) {
        try{
           // Looks up a string resource by its name at runtime. An unknown name gives identifier
           // 0, and getString then throws; that exception is logged and the method returns "".
           return context.getString(context.getResources().getIdentifier(res_name, "string", context.getPackageName()));
        }catch (Exception e) {
            Logger.e("get_string", "", e, false);
        }
        return "";
    }

    /**
     * Returns the package's versionName with every "-ext" removed, so "name-ext" becomes "name".
     * Returns "" when the package lookup fails.
     */
    public static String get_version_name(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            if(version.contains("-ext")) version = version.replace("-ext", "");
            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, true);
        }
        return version;
    }
    public static int get_version_code(Context context) {
        int version = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns the integer versionCode, or 0 when the package lookup fails.
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(Tag, "", e, true);
        }
        return version;
    }
    public static boolean check_permission(Context context, String permission){
        // A null context is treated as not granted instead of throwing.
        if (context != null){
           return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Starts serviceIntent either after a delay of pause seconds through an exact alarm, or
     * immediately when exact alarms are not allowed. The intent must name its component
     * explicitly, because getComponent() is dereferenced for the log line. With pause 30 and exact
     * alarms allowed, the service starts about 30 seconds from now, even in Doze thanks to
     * setExactAndAllowWhileIdle.
     */
    public static  void start_service(Context context, Intent serviceIntent, int pause) {
        Logger.v("StartService", "Start service " + serviceIntent.getComponent().getShortClassName() + " with pause = " + pause, true);
        AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        PendingIntent servicePendingIntent;
        // Android 12+ needs the immutability flag. From Android 8 the alarm starts the service as
        // a foreground service, and below that as a plain service. Request code 0 with
        // UPDATE_CURRENT means a later call with a filter-equal intent reuses the same
        // PendingIntent, and its alarm replaces the earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            servicePendingIntent = PendingIntent.getForegroundService(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            servicePendingIntent = PendingIntent.getForegroundService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else servicePendingIntent = PendingIntent.getService(context, 0, serviceIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Trigger time is wall-clock now plus pause seconds, and RTC_WAKEUP wakes the device for
        // it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, pause);
        if (isAlarmEnabled(context))
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), servicePendingIntent);
        else {
            // Without exact-alarm permission the pause is ignored and the service is started at
            // once with startService. On Android 8+ a start refused by background limits throws,
            // and that exception is logged instead of propagated.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startService(serviceIntent);
                } catch (Exception e) {
                    Logger.v(Tag, "Service not started. App cannot run service in foreground on Android 12+. Error message: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
            else context.startService(serviceIntent);
        }
    }

    /**
     * Does nothing below Android 8. Above it, a refused foreground start is logged instead of
     * thrown. A service started this way must call startForeground shortly after starting.
     */
    public static  void startForegroundService(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ContextCompat.startForegroundService(context, intent);
            } catch (Exception e) {
                Logger.v(Tag, "Service not started. App cannot run service in foreground on Android 12+. Error message: " + e.getMessage(), true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules class_name as a JobScheduler job that runs pause seconds from now, and returns
     * JobScheduler's result: RESULT_SUCCESS (1) or RESULT_FAILURE (0). The extras always carry
     * "service_name" = name_intent. When the caller passes a bundle, that same object is modified
     * and becomes the job's extras.
     */
    public static  int start_service(Context context, String name_intent, PersistableBundle persistableBundle, Class<?> class_name, int pause) {
        ComponentName serviceComponent = new ComponentName(context, class_name);
        PersistableBundle bndl = persistableBundle;
        if(bndl == null) bndl = new PersistableBundle();
        bndl.putString("service_name", name_intent);

        // The job id is the millisecond clock cast to int, which keeps only its low 32 bits, so it
        // can be negative. Scheduling again with an existing id replaces that job.
        JobInfo.Builder builder = new JobInfo.Builder((int) new Date().getTime(), serviceComponent)
                .setExtras(bndl);
        // The minimum latency and override deadline form a one-second window; for example, pause 5
        // lets the job run between 5000 and 6000 ms from now. Once the deadline passes, the job
        // runs even if the network requirement is still unmet.
        builder.setMinimumLatency(TimeUnit.SECONDS.toMillis(pause)); // Wait at least pause seconds
        builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(pause + 1));  // Run by 1 second
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // extras, back-off policy, retry/back-off.
        builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo> jobInfos = scheduler.getAllPendingJobs();
        if (jobInfos != null) {
            Logger.i(Tag, "Count of planing jobs: " + jobInfos.size(), true);
        }
        // Earlier jobs for this class are cancelled before the new one is scheduled, so only one
        // such job remains pending. Under the tag "CustomTools", stop_job cancels jobs without an
        // "intent" extra or with "intent" equal to that tag. Cancelling after scheduling would
        // also remove the new job.
        stop_job(context, class_name,Tag);
        return scheduler.schedule(builder.build());
    }

    /**
     * Copies only the values PersistableBundle can hold, dropping every other entry without
     * notice: null values, floats, Parcelables and nested plain Bundles. Returns null for a null
     * bundle. Only top-level keys are examined.
     */
    public static PersistableBundle toPersistableBundle(Bundle bundle) {
        if (bundle != null) {
            PersistableBundle persistableBundle = new PersistableBundle();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                if (isPersistableBundleType(value)) {
                    putIntoBundle(persistableBundle, key, value);
                }
            }
            return persistableBundle;
        }
        return null;
    }

    public static boolean isPersistableBundleType(Object value) {
        // The instanceof checks are false for null, so null values count as unsupported. The list
        // matches the types putIntoBundle handles, which keeps toPersistableBundle from reaching
        // its exceptions.
        return value instanceof PersistableBundle ||
                value instanceof Integer ||
                value instanceof int[] ||
                value instanceof Long ||
                value instanceof long[] ||
                value instanceof Double ||
                value instanceof double[] ||
                value instanceof String ||
                value instanceof String[] ||
                value instanceof Boolean ||
                value instanceof boolean[];
    }

    /**
     * Puts value under key on any BaseBundle, so the same dispatch serves both Bundle and
     * PersistableBundle. Null values and unsupported types throw IllegalArgumentException, and the
     * message names the type.
     */
    public static void putIntoBundle(BaseBundle baseBundle, String key, Object value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("Unable to determine type of null values");
        }
        if (value instanceof Integer) {
            baseBundle.putInt(key, (Integer) value);
        } else if (value instanceof int[]) {
            baseBundle.putIntArray(key, (int[]) value);
        }
        else if (value instanceof Long) {
            baseBundle.putLong(key, (Long) value);
        } else if (value instanceof long[]) {
            baseBundle.putLongArray(key, (long[]) value);
        }
        else if (value instanceof Double) {
            baseBundle.putDouble(key, (Double) value);
        } else if (value instanceof double[]) {
            baseBundle.putDoubleArray(key, (double[]) value);
        }
        else if (value instanceof String) {
            baseBundle.putString(key, (String) value);
        } else if (value instanceof String[]) {
            baseBundle.putStringArray(key, (String[]) value);
        }
        else if (value instanceof Boolean) {
            baseBundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof boolean[]) {
            baseBundle.putBooleanArray(key, (boolean[]) value);
        }
        else if (value instanceof PersistableBundle) {
            // Nesting depends on the target. A PersistableBundle target stores the nested bundle
            // as-is, a Bundle target receives a converted copy from toBundle, and any other
            // BaseBundle subclass receives nothing.
            if(baseBundle instanceof PersistableBundle)
                ((PersistableBundle) baseBundle).putPersistableBundle(key, (PersistableBundle) value);
            else if(baseBundle instanceof Bundle)
                ((Bundle) baseBundle).putBundle(key, toBundle((PersistableBundle) value));
        }
        else {
            throw new IllegalArgumentException("Objects of type " + value.getClass().getSimpleName() + " can not be put into a BaseBundle");
        }
    }

    public static Bundle toBundle(PersistableBundle persistableBundle) {
        // Copies the top-level mappings of persistableBundle into a new Bundle through putAll; a
        // null input returns null.
        if (persistableBundle == null) {
            return null;

        }
        Bundle bundle;
        bundle = new Bundle();
        bundle.putAll(persistableBundle);

        return bundle;
    }

    /**
     * Schedules a broadcast of intent at now plus pause_time units of pause_type, which is a
     * Calendar field constant. For example, Calendar.MINUTE with 15 fires about 15 minutes from
     * now. Returns whether exact alarms are allowed; when they are not, nothing is scheduled and
     * the earlier alarm stays cancelled.
     */
    public static boolean start_alarm(Context context, Intent intent, String TAG_TOOLS, int pause_type, int pause_time) {
        Logger.i(TAG_TOOLS, "Start alarm", true);
        AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        PendingIntent runIntent;
        // FLAG_CANCEL_CURRENT invalidates any existing PendingIntent for a filter-equal intent
        // with request code 0 and creates a fresh one. The cancel() call then clears any alarm
        // still registered for it, so at most one such alarm exists after this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            runIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        else runIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(runIntent);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(pause_type, pause_time);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isAlarmPermissionEnabled = CustomTools.isAlarmEnabled(context);
        if (isAlarmPermissionEnabled) {
            Logger.v(Tag, "Exact alarm successfully installed.", true);
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), runIntent);
        } else
            Logger.v(Tag, "Set exact alarm was failure. Permission on alarm and reminds was denied.", true);
        return isAlarmPermissionEnabled;
    }

    /**
     * Below Android 12 no permission is needed, so the answer is always true there. From Android
     * 12 the answer is canScheduleExactAlarms(). A missing AlarmManager yields false.
     */
    public static boolean isAlarmEnabled(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            if (alarmMgr != null) {
                boolean result = alarmMgr.canScheduleExactAlarms();
                Logger.v("isAlarmEnabled", "alarmManager.canScheduleExactAlarms() result is " + result, true);
               return result;
            }
        }else {
            return true;
        }
        return false;
    }

    public static void startAlarmSettings(Context context) {
        // Opens the system screen where the user grants exact alarms to this package; nothing
        // happens below Android 12. The context must be able to start an activity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public static void startAlarmSettings(Context context, ActivityResultLauncher<Intent> launcher) {
        // Launcher variant, so the caller's result callback runs when the user returns from
        // settings. A null launcher does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && launcher != null) {
            Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:" + context.getPackageName()));
            launcher.launch(intent);
        }
    }

    /**
     * Schedules class_name to run after pause milliseconds (here milliseconds, unlike the seconds
     * of start_service), with the caller's extras or an empty bundle. It logs the result and every
     * pending job, then returns JobScheduler's result code. With pause 2000, the latency and the
     * deadline are both 2000 ms, so the job runs at about 2 seconds.
     */
    public static  int start_job(Context context,
                                 Class<?> class_name,
                                 PersistableBundle persistableBundle,
                                 long pause,
                                 String tag) {
        Logger.i(tag, "Create new job " + class_name.getName(), true);
        ComponentName serviceComponent = new ComponentName(context, class_name);
        PersistableBundle bndl = persistableBundle;
        if(bndl == null) bndl = new PersistableBundle();
        // Cancelling precedes scheduling so that the new job is not caught by stop_job; with this
        // tag it removes earlier jobs for the class that lack an "intent" extra or have "intent"
        // equal to tag.
        stop_job(context, class_name, tag);

            JobInfo.Builder builder = new JobInfo.Builder((int) new Date().getTime(), serviceComponent)
                .setExtras(bndl);
        builder.setMinimumLatency(pause); // Wait for
        builder.setOverrideDeadline(pause);  // Run
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        builder.setBackoffCriteria(TimeUnit.SECONDS.toMillis(1), JobInfo.BACKOFF_POLICY_LINEAR);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // RESULT_SUCCESS is 1 and RESULT_FAILURE is 0, so a positive code means the job was
        // accepted.
        int resultCode = scheduler.schedule(builder.build());
        if (resultCode > 0) Logger.i(Tag, "New job created", true);
        else Logger.i(Tag, "New job dosn't created", true);
        List<JobInfo> jobInfos = scheduler.getAllPendingJobs();
        if (jobInfos != null) {
            Logger.i(tag, "Num of planned jobs " + jobInfos.size() + "\n", true);
            for (JobInfo jobinfo : jobInfos) {
                Logger.i(tag, "job: " + jobinfo.getService().getClassName() + "\n", true);
            }
        }
        else Logger.i(tag, "Num of planned jobs 0", true);
        return resultCode;
    }

    /**
     * Cancels pending jobs whose service class name contains the canonical name of class_name.
     * Containment means a job for "a.b.Service" and one for "a.b.ServiceHelper" both match
     * "a.b.Service". A null class, or one without a canonical name such as an anonymous class,
     * cancels nothing.
     */
    public static  void stop_job(Context context, Class<?> class_name, String tag) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfos = scheduler.getAllPendingJobs();
        if (jobInfos != null) {
            for (JobInfo jobinfo : jobInfos) {
                if(class_name != null && class_name.getCanonicalName() != null
                        && jobinfo.getService().getClassName().contains(class_name.getCanonicalName())) {
                    PersistableBundle jobextra = jobinfo.getExtras();
                    String job_intent = "";
                    if(jobextra != null && jobextra.containsKey("intent")) {
                        job_intent = jobextra.getString("intent");
                    }
                    // A matching job is cancelled when it has no "intent" extra, or when that
                    // extra equals tag. Jobs whose "intent" extra holds a different value are
                    // kept, so tag selects which tagged jobs go.
                    if (job_intent.equals("")) {
                        scheduler.cancel(jobinfo.getId());
                        Logger.i(tag, "Stop job " + class_name.getName(), true);
                    }
                    else if(job_intent.equals(tag)) {
                        scheduler.cancel(jobinfo.getId());
                        Logger.i(tag, "Stop job " + class_name.getName(), true);
                    }
                }
            }
        }
    }

    public static  void stopAlljobs(Context context, String tag) {
            // Cancels every job this app has scheduled with JobScheduler, whatever its class or
            // extras.
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancelAll();
    }

    /**
     * Cancels the alarm set by start_alarm for a filter-equal intent, meaning the same action,
     * data, type, component and categories; extras are ignored in that comparison. It rebuilds the
     * PendingIntent with the same request code 0. When exact alarms are not allowed, nothing is
     * cancelled.
     */
    public static void stop_alarm(Context context, Intent intent, String TAG_TOOLS) {
        Logger.i(TAG_TOOLS, "Stop alarm", true);
        AlarmManager alarmMgr = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        boolean isAlarmPermissionEnabled = CustomTools.isAlarmEnabled(context);
            if (isAlarmPermissionEnabled) {
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                else pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                alarmMgr.cancel(pendingIntent);
            }
    }

    /**
     * Shifts each non-space character of value forward along the 130-character alphabet by an
     * amount taken from successive password characters, cycling through the password. Spaces are
     * copied unchanged but still consume a password position. password must be non-empty, since
     * its length is used as a modulus. Decode reverses the shift with the same password.
     */
    public static String Code(String value, String password) {
        //Логіка поля щоб уникнути помилки коли ключ менше строки
        int kl = 0;
        String source = value;
        int sourceLength = source.length();
        String myKey = password;
        int loc;
        String destination= "";
        //Шифрування
        //Проходимо всі символи в строці
        for(int j=0; j<sourceLength;j++) {
            if ((source.charAt(j)) != (' ')) {
                //Створюємо новий алфавіт на основі кожного символу ключа для кодування
                //отримаємо його сдвигові відносно початкового алфавіта

                if (kl>=myKey.length()){
                    kl = 0;
                }
                // kl walks 0..len-1. At kl 0, Java's remainder gives -1 % len = -1, and +1 yields
                // index 0; for kl k ≥ 1 the index is k. The password character read is therefore
                // the one at kl, and the shift is its alphabet index minus 1.
                byte key = (byte)(alphabet.indexOf(myKey.charAt(((kl-1)% myKey.length())+1))-1);
                //знайдимо позицію символа із тексу в новом алфавіті
                loc = alphabet.indexOf(source.charAt(j));
                //Вписуємо його в строку кодування
                destination = destination + alphabet.charAt((loc+key-1)%(alphabet.length())+1);
            }
            else
            {
                // Spaces pass through unchanged so word breaks survive; kl still advances below,
                // so the next character uses the following password character.
                destination = destination + " ";
            }
            kl++;
        }
        return destination;
    }

    /**
     * Reverses Code: each non-space character moves back along the alphabet by the shift of the
     * password character at the same position, and spaces are copied with kl advancing exactly as
     * in Code. The same non-empty password must be used.
     */
    public static String Decode(String value, String password) {
        //Логіка поля щоб уникнути помилки коли ключ менше строки
        int kl = 0;
        String source = value;
        int sourceLength = source.length();
        String myKey = password;
        String destination = "";
        int loc;

        //Дешифрування
        //Проходимо всі символи в строці
        for(int j=0; j<sourceLength;j++) {
            if ((source.charAt(j)) != (' ')) {

                if (kl>=myKey.length()){
                    kl = 0;
                }
                //Створюємо новий алфавіт на основі кожного символу ключа для кодування
                //отримаємо його сдвигові відносно початкового алфавіта
                byte key = (byte)(alphabet.indexOf(myKey.charAt(((kl-1)% myKey.length())+1))-1);
                //знайдимо позицію символа із тексу в новом алфавіті
                loc = alphabet.indexOf(source.charAt(j))-1;
                // Negative positions wrap by adding the alphabet length. For example, "B" decoded
                // with password "D" (shift 2): loc = 1-1 = 0, 0-2 = -2, +130 = 128, so charAt(129)
                // gives "_". Code maps "_" with the same key back to (129+2-1)%130+1 = 1, which is
                // "B".
                loc=loc-key;
                while (loc<0){
                    loc = loc + alphabet.length();
                }
                //Вписуємо його в строку кодування
                destination = destination +  alphabet.charAt((loc)+ 1);
            }
            else
            {
                destination=destination+" ";
            }
            kl++;
        }
        return destination;
    }

    /**
     * Builds an initial location for the system folder picker on Android 11+ (null on older
     * versions or without external files dirs). It starts from the primary volume's
     * EXTRA_INITIAL_URI, switches "/root/" to "/document/", and appends "%3A" plus a document
     * path. For file_path "/vol/Tracks/Day" and a files dir "/vol/Android/data/app/files", the
     * suffix becomes "%3ATracks%2FDay".
     */
    public static Uri getInitUri(Context context, String file_path) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            File[] extFiles = context.getExternalFilesDirs(null);
            if (extFiles == null || extFiles.length == 0) return  null;
           StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
           StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
           Intent intent = storageVolume.createOpenDocumentTreeIntent();
           Uri uri = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            String scheme = uri.toString();
            String path;

            // A path that already holds an encoded ":" is treated as a document id, and everything
            // from "%3A" onward is reused as-is.
            if (file_path.contains("%3A")) {
                path = file_path.substring(file_path.indexOf("%3A"));
                String start = (scheme.replace("/root/", "/document/"));
                scheme = start + path;
            }
            else {
                String sec = "";
                for (File extFile : extFiles) {
                    if (extFile == null) continue;
                    String available_data_path = extFile.getAbsolutePath();
                    if (available_data_path == null) continue;
                    // The volume root is the part of each files dir before "Android". If several
                    // dirs match file_path, the last match wins; if none matches, the suffix stays
                    // empty and only "%3A" is appended.
                    String part = available_data_path.substring(0, available_data_path.indexOf("Android"));
                    if (file_path.contains(part)) {
                        sec = file_path.replace(part, "");
                    }
                }
                // Document ids use "%2F" for separators, so "Tracks/Day" becomes "Tracks%2FDay".
                sec = sec.replace("/", "%2F");
                String start = (scheme.replace("/root/", "/document/"));
                scheme = start + "%3A" + sec;
            }
            uri = Uri.parse(scheme);
            return uri;
        }
        return null;
    }

    /**
     * When FileUtils.isNewApiRequired() holds and no usable tree URI is stored under the
     * preference key storageTree, shows a warning dialog and returns true; otherwise returns false
     * without showing anything. Choosing the positive button opens the folder picker through
     * launcher, starting at the current folder when getAppPAth finds one. Each button or cancel is
     * then reported to listener when it is non-null.
     */
    public static boolean setAppFoldersDialog(Activity activity,
                                              String storageTree,
                                              String alert_text,
                                              int icon,
                                              Integer style,
                                              Integer theme,
                                              ActivityResultLauncher launcher,
                                              OnFolderSelectListener listener) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if(FileUtils.isNewApiRequired()) {
            boolean isNotFolderExist = true;
            String folder_uri = pref.getString(storageTree, "");
            if (folder_uri.length()  != 0) {
                DocumentFile dir = DocumentFile.fromTreeUri(activity, Uri.parse(folder_uri));
                // A stored URI counts as usable only when it resolves to a DocumentFile that
                // exists and is writable; any other outcome shows the dialog.
                if (dir != null && dir.exists() && dir.canWrite()) {
                    if (dir.canWrite()) isNotFolderExist = false;
                }
            }
            if (isNotFolderExist) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.warning)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(alert_text)
                        .setPositiveButton(R.string.set_button, (dialogInterface, i) -> {
                            String path = getAppPAth(activity, storageTree);
                            Logger.d(Tag, "App folder = " + path, false);
                            Logger.d(Tag, "App folder = " + getInitUri(activity, path), false);
                            // An empty path opens the picker at its default location. Otherwise
                            // getInitUri positions it at the folder, and the listener is notified
                            // after the picker is launched.
                            if(FileUtils.isNewApiRequired()) {
                                if (path.length() == 0)
                                    FileUtils.openStorageFolder(activity, launcher);
                                else
                                    FileUtils.openStorageFolder(activity, getInitUri(activity, path), launcher);
                            }
                            if(listener != null) {
                                listener.onPositivButtonClick();
                            }
                        })
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                           if(listener != null) {
                               listener.onNegativeButtonClick();
                           }
                        })
                        .setOnCancelListener(dialogInterface -> {
                           if(listener != null) {
                               listener.onCancelDialog();
                           }
                        });
                if(theme != null) dialog.setIcon(theme);
                dialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Shorter overload with the same check, dialog and callbacks as the Activity variant above;
     * when style is non-null it is applied before showing.
     */
    public static boolean setAppFoldersDialog(Activity activity,
                                              String storageTree,
                                              String alert_text,
                                              Integer style,
                                              ActivityResultLauncher launcher,
                                              OnFolderSelectListener listener) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        if(FileUtils.isNewApiRequired()) {
            boolean isNotFolderExist = true;
            String folder_uri = pref.getString(storageTree, "");
            if (folder_uri.length()  != 0) {
                DocumentFile dir = DocumentFile.fromTreeUri(activity, Uri.parse(folder_uri));
                if (dir != null && dir.exists() && dir.canWrite()) {
                    if (dir.canWrite()) isNotFolderExist = false;
                }
            }
            if (isNotFolderExist) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.warning)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(alert_text)
                        .setPositiveButton(R.string.set_button, (dialogInterface, i) -> {
                            String path = getAppPAth(activity, storageTree);
                            Logger.d(Tag, "App folder = " + path, false);
                            Logger.d(Tag, "App folder = " + getInitUri(activity, path), false);
                            if(FileUtils.isNewApiRequired()) {
                                if (path.length() == 0)
                                    FileUtils.openStorageFolder(activity, launcher);
                                else
                                    FileUtils.openStorageFolder(activity, getInitUri(activity, path), launcher);
                            }
                            if(listener != null) {
                                listener.onPositivButtonClick();
                            }
                        })
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            if(listener != null) {
                                listener.onNegativeButtonClick();
                            }
                        })
                        .setOnCancelListener(dialogInterface -> {
                            if(listener != null) {
                                listener.onCancelDialog();
                            }
                        });
                if(style != null) dialog.setIcon(style);
                dialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the current path for the folder kind named by storageTree. It asks FileUtils first and
     * falls back to a preference whose key depends on which known package name the app's package
     * contains. An unknown storageTree returns "". When no package name matches, the fallback key
     * is "", which normally yields "".
     */
    private static String getAppPAth(Context context, String storageTree) {
        String app_folder = "";
        String field_app_folder = "";
        String field_map_folder = "";
        String field_mapsforge_folder = "";
        if (context.getPackageName().contains("com.app.rtt")) {
            field_app_folder = "pref_app_folder";
            field_map_folder = "pref_map_folder";
            field_mapsforge_folder = "pref_mapsforge_folder";
        }
        else if (context.getPackageName().contains("com.app.realtimetracker")) {
            field_app_folder = "app_folder";
            field_map_folder = "pref_map_folder";
            field_mapsforge_folder = "pref_mapsforge_folder";
        }
        else if (context.getPackageName().contains("com.app.LiveGPSTracker")) {
            field_app_folder = "prefs_app_folder";
            field_map_folder = "pref_map_folder";
            field_mapsforge_folder = "pref_mapsforge_folder";
        }
        // Arrow cases do not fall through, so exactly one storage kind is resolved. The export
        // folder uses the fixed key "pref_export_folder" for every package.
        switch (storageTree) {
            case "app_folder_tree" -> {
                app_folder = FileUtils.getAppStorage(context);
                if(app_folder.isEmpty()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    app_folder = prefs.getString(field_app_folder, "");
                }
            }
            case "map_folder_tree" -> {
                app_folder = FileUtils.getMapStorage(context);
                if(app_folder.isEmpty()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    app_folder = prefs.getString(field_map_folder, "");
                }
            }
            case "mapsforge_folder_tree" -> {
                app_folder = FileUtils.getMapsForgeStorage(context);
                if(app_folder.isEmpty()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    app_folder = prefs.getString(field_mapsforge_folder, "");
                }
            }
            case "export_folder_tree" -> {
                app_folder = FileUtils.getExportStorage(context);
                if(app_folder.isEmpty()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    app_folder = prefs.getString("pref_export_folder", "");
                }
            }
        }
        return app_folder;
    }

    /**
     * Fragment variant of the folder dialog. requireContext() throws when the fragment is not
     * attached, so callers must invoke it while attached. The picker is launched through the
     * fragment, so results return to the fragment's launcher.
     */
    public static boolean setAppFoldersDialog(Fragment fragment,
                                              String storageTree,
                                              String alert_text,
                                              int icon,
                                              Integer title_style,
                                              Integer theme,
                                              ActivityResultLauncher<Intent> launcher,
                                              OnFolderSelectListener listener) {
        Context context = fragment.requireContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(FileUtils.isNewApiRequired()) {
            boolean isNotFolderExist = true;
            String folder_uri = pref.getString(storageTree, "");
            if (folder_uri.length()  != 0) {
                DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(folder_uri));
                if (dir != null && dir.exists() && dir.canWrite()) {
                    if (dir.canWrite()) isNotFolderExist = false;
                }
            }
            if (isNotFolderExist) {
                MaterialAlertDialogBuilder dialogBuilder =
                        new MaterialAlertDialogBuilder(context)
                        .setTitle(R.string.warning)
                        .setIcon(R.drawable.ic_warning_dialog_material)
                        .setMessage(alert_text)
                        .setPositiveButton(R.string.set_button, (dialogInterface, i) -> {
                            String path = getAppPAth(context, storageTree);
                            Logger.d(Tag, "App folder = " + path, false);
                            Logger.d(Tag, "App folder = " + getInitUri(context, path), false);
                            if(FileUtils.isNewApiRequired()) {
                                if (path.length() == 0)
                                    FileUtils.openStorageFolder(fragment, launcher);
                                else
                                    FileUtils.openStorageFolder(fragment, getInitUri(context, path), launcher);
                            }
                            if(listener != null) {
                                listener.onPositivButtonClick();
                            }
                        })
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            if(listener != null) {
                                listener.onNegativeButtonClick();
                            }
                        })
                        .setOnCancelListener(dialogInterface -> {
                            if(listener != null) {
                                listener.onCancelDialog();
                            }
                        });
                if(theme != null) dialogBuilder.setIcon(theme);
                dialogBuilder.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Despite its name, isNotFolderExist becomes true when the stored tree URI is usable. The
     * dialog offers only an agree button and cancel, so onNegativeButtonClick is never called from
     * here. When isNewApiRequired() holds, the method returns true both when the folder is usable
     * and when the dialog is shown; otherwise it returns false.
     */
    public static boolean setAppFolderDialog(Fragment fragment,
                                             String storageTree,
                                             Spanned alert_text,
                                             int icon,
                                             Integer title_style,
                                             Integer theme,
                                             ActivityResultLauncher<Intent> launcher,
                                             OnFolderSelectListener listener) {
        Context context = fragment.requireContext();
        boolean isNotFolderExist = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(FileUtils.isNewApiRequired()) {
            String folder_uri = pref.getString(storageTree, "");
            if (folder_uri.length()  != 0) {
                DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(folder_uri));
                if (dir != null && dir.exists() && dir.canWrite()) {
                    if (dir.canWrite()) {
                        Logger.i(Tag, "isFolderExist = true", false);
                        isNotFolderExist = true;
                    }
                }
            }
            // Shown only when no usable folder was found. Failures from show(), for example when
            // the fragment's window is gone, are printed, and true is still returned.
            if (!isNotFolderExist) {
                MaterialAlertDialogBuilder dialogBuilder =
                        new MaterialAlertDialogBuilder(context)
                                .setTitle(R.string.warning)
                                .setIcon(R.drawable.ic_warning_dialog_material)
                                .setMessage(alert_text)
                                .setPositiveButton(R.string.i_agree_button, (dialogInterface, i) -> {
                                    String path = getAppPAth(context, storageTree);
                                    Logger.i(Tag, "App folder = " + path, false);
                                    Logger.i(Tag, "App folder = " + getInitUri(context, path), false);
                                    if(FileUtils.isNewApiRequired()) {
                                        if (path.length() == 0)
                                            FileUtils.openStorageFolder(fragment, launcher);
                                        else
                                            FileUtils.openStorageFolder(fragment, getInitUri(context, path), launcher);
                                    }
                                    if(listener != null) {
                                        listener.onPositivButtonClick();
                                    }
                                })
                               .setOnCancelListener(dialogInterface -> {
                                    if(listener != null) {
                                        listener.onCancelDialog();
                                    }
                                });
                if(theme != null) dialogBuilder.setIcon(theme);
                try {
                    dialogBuilder.show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
       return isNotFolderExist;
    }

    /**
     * Shows a fully expanded bottom sheet with the note's icon, title and HTML text, and returns
     * it so the caller can dismiss it later. Returns null without showing anything when note or
     * activity is null or the activity is finishing.
     */
    public static BottomSheetDialog showNoteMessageDialog(Activity activity, NoteInfo note) {
        BottomSheetDialog note_dialog = null;
        if (note != null && activity != null && !activity.isFinishing()) {
            note_dialog = new BottomSheetDialog(activity);
            note_dialog.setContentView(R.layout.note_alert_dilaog_layout);
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = note_dialog.getBehavior();
            // Skipping the collapsed state makes a downward swipe dismiss the sheet rather than
            // park it half-open.
            bottomSheetBehavior.setSkipCollapsed(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            ImageView type_icon = note_dialog.findViewById(R.id.icon);
            TextView txt_text = note_dialog.findViewById(R.id.text);
            TextView txt_title = note_dialog.findViewById(R.id.title);
            Button btn_close = note_dialog.findViewById(R.id.close_button);
            final BottomSheetDialog finalTracking_note_dialog = note_dialog;
            btn_close.setOnClickListener(view -> finalTracking_note_dialog.dismiss());
            String title = "";
            // Types 1, 2, 3 and 6 set both an icon and a title; types 4 and 5 set only an icon, so
            // their title view is hidden. Any other type shows the layout's default icon and no
            // title. Type 6 also turns off cancelling, so only the close button dismisses it.
            switch (note.getType()) {
                case 1 -> {
                    type_icon.setImageResource(R.drawable.ic_note_error);
                    title = activity.getString(R.string.error_message_title);
                }
                case 2 -> {
                    type_icon.setImageResource(R.drawable.ic_note_alert);
                    title = activity.getString(R.string.warning_title);
                }
                case 3 -> {
                    type_icon.setImageResource(R.drawable.ic_note_notify);
                    title = activity.getString(R.string.notification_title);
                }
                case 4 -> type_icon.setImageResource(R.drawable.ic_note_mail);
                case 5 -> type_icon.setImageResource(R.drawable.ic_note_ads);
                case 6 -> {
                    type_icon.setImageResource(R.drawable.ic_note_error);
                    title = activity.getString(R.string.ban_title);
                    note_dialog.setCancelable(false);
                }
            }
            String str_txt = note.getText();
            // Every backslash-apostrophe pair in the text becomes a double quote before the HTML
            // is parsed.
            str_txt = str_txt.replace("\\\'", "\"");
            if (!title.isEmpty()) txt_title.setText(title);
            else txt_title.setVisibility(View.GONE);
            txt_text.setText(Html.fromHtml(str_txt));
            // LinkMovementMethod makes links in the parsed HTML respond to taps.
            txt_text.setMovementMethod(new LinkMovementMethod());
            note_dialog.show();
        }
        return note_dialog;
    }

    public static void checkOverlayPermission(Context context, ActivityResultLauncher<Intent> launcher) {
        // Asks only when the app cannot yet draw over other apps. On consent it opens this
        // package's overlay settings through launcher when one is given, or with startActivity
        // otherwise; cancel just closes the dialog.
        if (!Settings.canDrawOverlays(context)) {
            MaterialAlertDialogBuilder dialogBuilder = new
                    MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.system_dialog_message)
                    .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName()));
                        if(launcher != null) launcher.launch(intent);
                        else context.startActivity(intent);
                    })
                    .setNegativeButton(R.string.cancel, null);
            dialogBuilder.show();
        }
    }

    /**
     * Callbacks from the folder dialogs. onPositivButtonClick runs after the folder picker has
     * been launched, onNegativeButtonClick runs on the cancel button, and onCancelDialog runs when
     * the dialog is dismissed by back or an outside tap.
     */
    public interface OnFolderSelectListener {
        void onNegativeButtonClick();
        void onCancelDialog();
        void onPositivButtonClick();
    }

    public static boolean isNetworkSpeedGood(Context context, ConnectivityManager cm, String Tag) {
        return true;
    }


}
