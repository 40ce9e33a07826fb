/*
 * Robolectric tests of the login form: wrong and right passwords, a two-factor code, logging out,
 * and the account deletion request. Before each test the server is reset through its admin query.
 * Each test opens the form through LoginSteps, types and taps like a user, and waits for replies
 * from background requests. It then checks whether the form finished, the result intent and the
 * stored preferences. The two-factor code is read from the server's admin query, so the test can
 * enter both a wrong and the right code.
 */
package com.app.lgtlogin;

import static com.app.lgtlogin.LoginSteps.admin;
import static com.app.lgtlogin.LoginSteps.assertLoggedIn;
import static com.app.lgtlogin.LoginSteps.click;
import static com.app.lgtlogin.LoginSteps.openFromMap;
import static com.app.lgtlogin.LoginSteps.openLoginForm;
import static com.app.lgtlogin.LoginSteps.prefs;
import static com.app.lgtlogin.LoginSteps.signIn;
import static com.app.lgtlogin.LoginSteps.type;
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
import com.app.rtt.viewer.Shown;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.constants.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in / two-factor code / log out and account deletion, on the login form against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    @Before
    public void reseed() throws Exception {
        // Gives every test the same server state, whatever earlier tests changed.
        admin("reset");
    }

    @Test
    public void wrongPasswordIsRefusedThenTheRightOneLogsIn() throws Exception {
        Activity_LoginForm form = openFromMap();
        // the login field's hint says what goes in it
        assertEquals(form.getString(R.string.login_hint), Shown.shown((TextInputLayout) form.findViewById(R.id.name_layout)).getHint().toString());
        signIn(form, "demo@example.com", "wrong");
        TextInputLayout passwordLayout = form.findViewById(R.id.password_layout);
        // The reply comes from a background request, so the looper is run until the error text
        // appears.
        waitFor(() -> passwordLayout.getError() != null && passwordLayout.getError().length() > 0);
        // The error must match the app's own text for reply code 1002.
        assertEquals(Connection.TranslateConfirmLoginCode(form, "1002"), passwordLayout.getError().toString());
        assertFalse(form.isFinishing());
        // A refused login must not store the login.
        assertEquals("", prefs().getString("pref_lgt_login", ""));

        // Only the password is retyped; the login field and the policy box keep their values from
        // signIn.
        type(form, R.id.password_edit, "demo");
        click(form, R.id.signin_button);
        assertLoggedIn(form, "demo@example.com", "demo");
    }

    @Test
    public void twoFactorAccountRefusesAWrongCodeThenLogsInWithTheRightOne() throws Exception {
        Activity_LoginForm form = openLoginForm(false, false);
        signIn(form, "secure@example.com", "secure");
        Dialog codeDialog = codeDialog(null);
        String code = admin("code?login=secure@example.com&kind=auth2");
        // Picks a code sure to differ from the real one: "111111" if the real code is "000000",
        // "000000" otherwise.
        Shown.type(codeDialog.findViewById(R.id.password), code.equals("000000") ? "111111" : "000000");
        Shown.tap(codeDialog.findViewById(R.id.apply_button));
        // refused: the code is asked again
        Dialog again = codeDialog(codeDialog);
        assertFalse(form.isFinishing());
        assertEquals("", prefs().getString("pref_lgt_login", ""));

        Shown.type(again.findViewById(R.id.password), code);
        Shown.tap(again.findViewById(R.id.apply_button));
        assertLoggedIn(form, "secure@example.com", "secure");
    }

    /** The two-factor code dialog showing next after the one before. */
    private static Dialog codeDialog(Dialog before) throws InterruptedException {
        // The latest dialog must be new, showing and carry apply_button, which tells the code
        // dialog apart from other dialogs. With null as before, any such dialog counts.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.apply_button) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logOutClearsCredentials() {
        // commit writes at once, so the form reads these values when it is created.
        prefs().edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("m_platform", "examplemonitor.example").putInt("reg_state", 0).commit();
        // Opened from settings with stored credentials, the sign-in button logs the user out, and
        // the test expects the form to finish.
        Activity_LoginForm form = openLoginForm(true, false);
        click(form, R.id.signin_button);
        assertTrue(form.isFinishing());
        // The default of true means the test passes only if "exit" is present and false.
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
        // requestDeletion ticks the group's first child, so this relies on the first radio
        // matching the first array entry.
        String reason = form.getResources().getStringArray(R.array.delete_account_variants)[0];

        requestDeletion(form);
        Intent mail = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@examplemonitor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("demo@example.com"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(reason));
        // Delivering the mail result lets the form see the first request as done before the second
        // one is made.
        shadowOf(form).receiveResult(mail, Activity.RESULT_CANCELED, null);

        requestDeletion(form);
        // The repeated request must start no mail app, only the refusal dialog checked below.
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(refusal.isShowing());
        assertEquals(form.getString(R.string.delete_message_send_error), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
    }

    private static void requestDeletion(Activity form) {
        click(form, R.id.delete_account_button);
        // The latest dialog is taken to be the sheet that the delete button just opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        Shown.tap(((RadioGroup) sheet.findViewById(R.id.delete_variant_radio_group)).getChildAt(0));
        Shown.tap(sheet.findViewById(R.id.send_request_button));
    }
}
