package com.app.lgtlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.app.lgtregistration.R;
import com.app.rtt.viewer.Commons;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** What the login-area tests do on screens and at the stand-in server (reached at the API host names). */
final class LoginSteps {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext());
    }

    /** GET /_admin/{query} of the stand-in server: a code as text, "ok" for reset. */
    static String admin(String query) throws IOException {
        try (InputStream in = new URL("https://examplegeo.example/_admin/" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** The login form as the map screen, the drawer and the settings open it. */
    static Activity_LoginForm openLoginForm(boolean startFromSettings, boolean regNotConfirm) {
        Intent intent = Commons.get_login_form_params(ApplicationProvider.getApplicationContext())
                .putExtra("reg_hosting", false).putExtra("start_from_settings", startFromSettings).putExtra("reg_not_confirm", regNotConfirm);
        return Robolectric.buildActivity(Activity_LoginForm.class, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void signIn(Activity form, String login, String password) {
        type(form, R.id.name_edit, login);
        type(form, R.id.password_edit, password);
        click(form, R.id.policy_check);
        click(form, R.id.signin_button);
    }

    static void assertLoggedIn(Activity form, String login, String password) throws InterruptedException {
        waitFor(form::isFinishing);
        assertEquals(10004, shadowOf(form).getResultCode());
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
        assertEquals(login, prefs().getString("pref_lgt_login", ""));
        assertEquals(password, prefs().getString("pref_lgt_passwd", ""));
        assertEquals("examplemonitor.example", prefs().getString("m_platform", ""));
    }

    /** Runs the main looper until done holds: the screens answer from background requests. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoginSteps() {
    }
}
