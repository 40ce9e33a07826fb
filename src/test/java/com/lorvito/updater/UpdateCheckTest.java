/*
 * Tests the app's update check against a server whose stored version for "md" each test can set
 * through an admin request, while the app reports version code 70. One test expects a newer
 * version to be saved in preferences, notified, offered in the Updater dialog and then downloaded
 * into the app's external files. Another accepts an offer and expects an install intent on a
 * content Uri. The last lowers the server version and expects no notification, a "no update"
 * dialog and a false worker result. The @After method puts 3.3.1 back, so every test starts from
 * the newer version whatever an earlier test set.
 */
package com.lorvito.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.app.rtt.viewer.Shown;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update check against the stand-in server, whose version for "md" is 3.3.1 (code 71)
 * while the app is 3.3.0 (code 70).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own activity and reads
     * that activity's default preferences.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

    @After
    public void restoreServerVersion() throws Exception {
        serverVersion("3.3.1|viewer.apk|71");
    }

    /**
     * The value is URL-encoded because it holds "|" separators. Asserting the "ok" reply makes a
     * failed set stop the test, so it cannot quietly run against the previous version.
     */
    private void serverVersion(String value) throws Exception {
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(activity) + "/_admin/set?key=ver.md&value=" + java.net.URLEncoder.encode(value, "UTF-8"), ""));
    }

    /**
     * 70 is the version code the app claims. The thread works off the main thread, so join() waits
     * for the network step and idling the main looper then runs the UI work it posted before any
     * assertion.
     */
    private void check(int checkType) throws InterruptedException {
        CheckVersionThread thread = new CheckVersionThread(activity, 70, checkType, false, "", true, 1);
        thread.setParams("md");
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerVersionIsStoredNotifiedAndOffered() throws Exception {
        // Type 1 with the server at code 71, one above 70, so an update must be found.
        check(1);
        assertTrue(settings.getBoolean("update_available", false));
        // split takes a regex, so "|" is escaped. Index 0 is the version, 1 the package file name
        // and 2 its size in bytes, which the later steps parse as a long.
        String[] params = settings.getString("update_params", "").split("\\|");
        assertEquals("3.3.1", params[0]);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(100006));

        // The next start offers it in the Updater's dialog, with version and size, as Activity_Main does.
        Updater.create_ask_dlg(activity, 3, activity.getString(R.string.new_version) + " " + params[0], activity.getPackageName(), "", params[1], Long.valueOf(params[2]), true, 1);
        // Robolectric records a started activity instead of launching it, so the test builds
        // Updater itself from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(Updater.class, started).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The size is shown in megabytes: 2621440 bytes, the size the second test uses, divided by
        // 1048576 gives 2.5.
        assertTrue(text, text.contains("3.3.1") && text.contains("2.5"));

        // Yes downloads the package from the API host into the app's files.
        Shown.tap(((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
        java.io.File apk = new java.io.File(activity.getExternalFilesDir(null), params[1]);
        // Polls up to 100 times 50 ms, about 5 s, idling the main looper each round so the
        // download's main-thread callbacks run. The loop stops once the file reaches the expected
        // size, and the assertion below fails if time ran out first.
        for (int i = 0; i < 100 && apk.length() != Long.parseLong(params[2]); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Long.parseLong(params[2]), apk.length());
    }

    @Test
    public void anAcceptedUpdateOpensTheInstallerOnTheDownloadedPackage() throws Exception {
        Robolectric.buildActivity(Updater.class, Updater.create_ask_dlg_intent(activity, 2, "3.3.1", activity.getPackageName(), "", "viewer.apk", 2621440, false, 1)).setup();
        Shown.tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent install = null;
        // Polled on the application's shadow rather than the activity's, for up to about 5 s,
        // until the install intent appears.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the package through the app's content address, as Android 7 and newer require.
        assertEquals("content", install.getData().getScheme());
        // Querying the content Uri and comparing its SIZE column with the downloaded file shows
        // that the Uri resolves to that file.
        try (android.database.Cursor file = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new java.io.File(activity.getExternalFilesDir(null), "viewer.apk").length(), file.getLong(file.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
        // The default is true, so this passes only if accepting the update stored false.
        assertFalse(settings.getBoolean("update_available", true));
    }

    @Test
    public void olderOrSameVersionShowsNothing() throws Exception {
        // Code 60 is below the app's 70, so no update may be reported.
        serverVersion("3.2.0|viewer.apk|60");
        settings.edit().putBoolean("update_activity", true).commit();
        check(1);
        assertFalse(settings.getBoolean("update_available", false));
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(100006));
        // An explicit check (type 0) says there is no update instead.
        check(0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_update), message.getText().toString());
        // The default is true, so a missing output key fails as well as a true one.
        assertFalse(runWorker().getBoolean("isUpdateAvailable", true));
    }

    /**
     * The synchronous executor runs the worker on the enqueuing thread, so once getResult().get()
     * returns, the work has finished and its state and output can be read at once.
     */
    private Data runWorker() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(activity,
                new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckUpdatesWorker.class)
                .setInputData(new Data.Builder().putString("app_name", "md").putString("channel_id", "updates").build()).build();
        WorkManager.getInstance(activity).enqueue(request).getResult().get();
        WorkInfo info = WorkManager.getInstance(activity).getWorkInfoById(request.getId()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        return info.getOutputData();
    }
}
