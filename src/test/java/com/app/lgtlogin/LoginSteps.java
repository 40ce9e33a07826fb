/*
 * Static helpers for the login-area tests. They read and write the app's default preferences,
 * query the server's admin path, and open the login form either directly or through the launcher
 * screen and its drawer. They also type and tap through Shown, and poll with waitFor, which runs
 * the Robolectric main looper so replies posted by background requests get handled.
 */
package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.app.lgtregistration.R;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Shown;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the login-area tests do on screens and at the stand-in server (reached at the API host names). */
final class LoginSteps {

    static SharedPreferences prefs() {
        // The same default preferences the app reads, so the tests can seed and check its stored
        // login.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
    }

    /** GET /_admin/{query} of the stand-in server: a code as text, "ok" for reset. */
    static String admin(String query) throws IOException {
        // Reads the whole body as UTF-8. The trim removes surrounding whitespace, such as a
        // trailing newline, so codes and "ok" compare exactly.
        try (InputStream in = new URL("https://examplegeo.example/_admin/" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** The login form as the map screen, the drawer and the settings open it. */
    static Activity_LoginForm openLoginForm(boolean startFromSettings, boolean regNotConfirm) {
        // The test's extras are added on top of the app's own login form parameters.
        Intent intent = Commons.get_login_form_params(ApplicationProvider.getApplicationContext())
                .putExtra("reg_hosting", false).putExtra("start_from_settings", startFromSettings).putExtra("reg_not_confirm", regNotConfirm);
        return Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
    }

    /** The login form as a guest opens it from the launcher: the map screen's drawer item for the account. */
    static Activity_LoginForm openFromMap() throws Exception {
        // committed false before the map screen is created, so that screen reads these values at
        // startup.
        prefs().edit().putBoolean("select_country_dialog", false).putBoolean("first_alert", false).commit();
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The intent names the first launcher activity the package manager finds, while
        // Activity_Main is what gets built.
        launch.setClassName(context, context.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
        Activity map = Robolectric.buildActivity(Activity_Main.class, launch).setup().get();
        Shown.drawerItem(map.findViewById(com.app.rtt.viewer.R.id.nav_view), com.app.rtt.viewer.R.id.nav_name);
        // Tapping the drawer item starts the form for result. peek waits without consuming, and
        // get then takes the intent.
        waitFor(() -> shadowOf(map).peekNextStartedActivityForResult() != null);
        Intent form = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Activity_LoginForm.class.getName(), form.getComponent().getClassName());
        return open(Activity_LoginForm.class, form);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void signIn(Activity form, String login, String password) {
        type(form, R.id.name_edit, login);
        type(form, R.id.password_edit, password);
        // The policy box is ticked before each sign-in attempt.
        Shown.check(form.findViewById(R.id.policy_check), true);
        click(form, R.id.signin_button);
    }

    static void assertLoggedIn(Activity form, String login, String password) throws InterruptedException {
        waitFor(form::isFinishing);
        // The form must finish with result code 10004 and an "exit" extra that is present and
        // false, since the default is true.
        assertEquals(10004, shadowOf(form).getResultCode());
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
        assertEquals(login, prefs().getString("pref_lgt_login", ""));
        assertEquals(password, prefs().getString("pref_lgt_passwd", ""));
        assertEquals("examplemonitor.example", prefs().getString("m_platform", ""));
    }

    /** Runs the main looper until done holds: the screens answer from background requests. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round first runs the tasks posted to
        // the main looper. If done still fails, the assertion below reports "timed out".
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void type(Activity activity, int id, String text) {
        Shown.type(activity.findViewById(id), text);
    }

    static void click(Activity activity, int id) {
        Shown.tap(activity.findViewById(id));
    }

    private LoginSteps() {
    }
}
