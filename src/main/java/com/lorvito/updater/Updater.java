/*
 * An activity that exists only to host one dialog and finishes when the dialog is dismissed. The
 * static methods pack the message, APK name, folder and size into intent extras. onCreate reads
 * them back and builds either a plain message or a download offer. Accepting the offer copies the
 * APK on a background thread, then back on the main thread starts the package installer through a
 * FileProvider URI and sets the update preferences.
 */
package com.lorvito.updater;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Shows the update messages. Type 1 is a plain message; types 2 and 3 offer to download the new
 * APK from the API host into the app folder and install it, and type 3 can also postpone the
 * offer until Constants.NEXT_UPDATE_TIME.
 */
public class Updater extends AppCompatActivity {
    private static final String Tag = "Updater";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or receiver, start
     * this screen.
     */
    public static Intent create_ask_dlg_intent(Context context, int type, String message, String packageName, String folder, String apk, long size, boolean fromNotification, int theme) {
        Intent intent = new Intent(context, Updater.class);
        intent.putExtra("type", type);
        intent.putExtra("message", message);
        intent.putExtra("package", packageName);
        intent.putExtra("folder", folder);
        intent.putExtra("apk", apk);
        intent.putExtra("size", size);
        intent.putExtra("notification", fromNotification);
        intent.putExtra("theme", theme);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void create_ask_dlg(Context context, int type, String message, String packageName, String folder, String apk, long size, boolean fromNotification, int theme) {
        context.startActivity(create_ask_dlg_intent(context, type, message, packageName, folder, apk, size, fromNotification, theme));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An intent without "type" shows the plain message.
        int type = intent.getIntExtra("type", 1);
        String message = intent.getStringExtra("message");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setOnDismissListener(dialog -> finish());
        if (type == 1) {
            builder.setTitle(R.string.progress_caption).setMessage(message).setPositiveButton(R.string.close, null);
        } else {
            long size = intent.getLongExtra("size", 0);
            // The size is in bytes and shown in MiB with one decimal, so 5242880 shows as "5.0".
            // Locale.US keeps a decimal point in every locale.
            builder.setTitle(R.string.check_update_title).setIcon(R.drawable.ic_complete)
                    .setMessage(getString(R.string.update_size, message, String.format(Locale.US, "%.1f", size / 1048576.0)))
                    .setPositiveButton(R.string.yes, (dialog, which) -> download(intent.getStringExtra("folder"), intent.getStringExtra("apk")))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // Only type 3 postpones. Cancelling a type 2 offer stores nothing.
                        if (type == 3) {
                            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("update_timestamp", Constants.NEXT_UPDATE_TIME).apply();
                        }
                    });
        }
        builder.show();
    }

    // The APK lies on the API host under the name the version reply gives.
    private void download(String folder, String apk) {
        Context context = getApplicationContext();
        // An empty or missing folder means the app's external files directory.
        File dir = folder == null || folder.isEmpty() ? context.getExternalFilesDir(null) : new File(folder);
        // The toast and the install intent must run on the main thread, so the result is posted
        // back through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File file = new File(dir, apk);
            boolean loaded = false;
            // The URL is the API path plus "/" plus the APK name. When the stream is null, nothing
            // is written and the result stays false.
            try (InputStream in = HttpTools.HttpsGetStream(WebApi.getHttpsApiDomainPath(context) + "/" + apk)) {
                if (in != null) {
                    // The folder is created only once a stream exists, so a failed request creates
                    // no directory.
                    dir.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KiB chunks until read stops returning bytes.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    loaded = true;
                }
            } catch (Exception e) {
                // Any failure is logged and reported to the user through the toast below.
                Logger.e(Tag, "", e, true);
            }
            // The lambda needs an effectively final copy of the flag.
            boolean result = loaded;
            handler.post(() -> {
                if (!result) {
                    Toast.makeText(context, R.string.update_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The ".reports" FileProvider authority serves the file, and the read grant lets
                // the installer open it.
                Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".reports", file), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // The preferences change only after the installer started without an
                    // exception.
                    context.startActivity(install);
                    // The update is taken: no more offer, and the next start shows the version's changes.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("update_available", false).putBoolean("show_update_changes", true).apply();
                } catch (RuntimeException e) {
                    Logger.e(Tag, "", e, true);
                }
            });
        }).start();
    }
}
