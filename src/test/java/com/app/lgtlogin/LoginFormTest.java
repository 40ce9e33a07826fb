package com.app.lgtlogin;

import static com.app.lgtlogin.LoginSteps.admin;
import static com.app.lgtlogin.LoginSteps.assertLoggedIn;
import static com.app.lgtlogin.LoginSteps.click;
import static com.app.lgtlogin.LoginSteps.openLoginForm;
import static com.app.lgtlogin.LoginSteps.prefs;
import static com.app.lgtlogin.LoginSteps.signIn;
import static com.app.lgtlogin.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.constants.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J3 log in / two-factor code / log out and J6 account deletion, on the login form against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    @Before
    public void reseed() throws Exception {
        admin("reset");
    }

    @Test
    public void logsInWithSeededAccount() throws Exception {
        Activity_LoginForm form = openLoginForm(false, false);
        signIn(form, "demo@example.com", "demo");
        assertLoggedIn(form, "demo@example.com", "demo");
    }

    @Test
    public void wrongPasswordShowsFieldError() throws Exception {
        Activity_LoginForm form = openLoginForm(false, false);
        signIn(form, "demo@example.com", "wrong");
        TextInputLayout passwordLayout = form.findViewById(R.id.password_layout);
        waitFor(() -> passwordLayout.getError() != null && passwordLayout.getError().length() > 0);
        assertEquals(Connection.TranslateConfirmLoginCode(form, "1002"), passwordLayout.getError().toString());
        assertFalse(form.isFinishing());
        assertEquals("", prefs().getString("pref_lgt_login", ""));
    }

    @Test
    public void twoFactorAccountAsksForCodeThenLogsIn() throws Exception {
        Activity_LoginForm form = openLoginForm(false, false);
        signIn(form, "secure@example.com", "secure");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.apply_button) != null);
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((TextView) codeDialog.findViewById(R.id.password)).setText(admin("code?login=secure@example.com&kind=auth2"));
        codeDialog.findViewById(R.id.apply_button).performClick();
        assertLoggedIn(form, "secure@example.com", "secure");
    }

    @Test
    public void logOutClearsCredentials() {
        prefs().edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("m_platform", "examplemonitor.example").putInt("reg_state", 0).commit();
        Activity_LoginForm form = openLoginForm(true, false);
        click(form, R.id.signin_button);
        assertTrue(form.isFinishing());
        assertFalse(shadowOf(form).getResultIntent().getBooleanExtra("exit", true));
        assertEquals("", prefs().getString("pref_lgt_login", "x"));
        assertEquals("", prefs().getString("pref_lgt_passwd", "x"));
        assertEquals("", prefs().getString("m_platform", "x"));
        assertEquals(-1, prefs().getInt("reg_state", 0));
    }

    @Test
    public void deletionRequestMailsReasonOnceInThreeDays() {
        prefs().edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        Activity_LoginForm form = openLoginForm(true, false);
        String reason = form.getResources().getStringArray(R.array.delete_account_variants)[0];

        requestDeletion(form);
        Intent mail = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@examplemonitor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("demo@example.com"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(reason));
        shadowOf(form).receiveResult(mail, Activity.RESULT_CANCELED, null);

        requestDeletion(form);
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(form.getString(R.string.delete_message_send_error), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
    }

    private static void requestDeletion(Activity form) {
        click(form, R.id.delete_account_button);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RadioGroup) sheet.findViewById(R.id.delete_variant_radio_group)).check(0);
        sheet.findViewById(R.id.send_request_button).performClick();
    }
}
