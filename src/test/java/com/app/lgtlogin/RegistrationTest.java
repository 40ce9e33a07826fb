/*
 * Runs the registration screen under Robolectric against the service reached through the
 * LoginSteps helpers, then checks the login form and shared preferences. createAccount fills in
 * the login and password and waits for the code step. confirm first types a code that is sure to
 * be wrong and expects an error with reg_state still 2. It then types the real code and expects
 * finish_state 0 with reg_state reset to 0. One test starts registration from the login form and
 * then signs in as the new account; the other leaves registration at the code step and expects the
 * login form to reopen it there.
 */
package com.app.lgtlogin;

import static com.app.lgtlogin.LoginSteps.admin;
import static com.app.lgtlogin.LoginSteps.assertLoggedIn;
import static com.app.lgtlogin.LoginSteps.click;
import static com.app.lgtlogin.LoginSteps.open;
import static com.app.lgtlogin.LoginSteps.openLoginForm;
import static com.app.lgtlogin.LoginSteps.prefs;
import static com.app.lgtlogin.LoginSteps.signIn;
import static com.app.lgtlogin.LoginSteps.type;
import static com.app.lgtlogin.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration from the login form, its code, and an unconfirmed registration finished later. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * nanoTime makes the login differ for each test instance, so every run registers an account
     * the service has not seen before.
     */
    private final String login = "new" + System.nanoTime() + "@example.com";

    /** Fills the account step and waits for the code step. */
    private Activity_Registration createAccount(Intent intent) throws Exception {
        Activity_Registration registration = open(Activity_Registration.class, intent);
        type(registration, R.id.reg_login_edit, login);
        type(registration, R.id.reg_password_edit, "pass12");
        click(registration, R.id.reg_create_button);
        waitFor(() -> registration.findViewById(R.id.reg_code_layout).getVisibility() == View.VISIBLE);
        return registration;
    }

    private void confirm(Activity_Registration registration) throws Exception {
        String code = admin("code?login=" + login + "&kind=reg");
        // The wrong code is picked to differ from the real one: if the service's code is "000000",
        // "111111" is typed, otherwise "000000".
        type(registration, R.id.reg_code_edit, code.equals("000000") ? "111111" : "000000");
        click(registration, R.id.reg_confirm_button);
        TextInputLayout codeLayout = registration.findViewById(R.id.reg_code_input_layout);
        waitFor(() -> codeLayout.getError() != null);
        assertEquals(registration.getString(R.string.reg_code_wrong), codeLayout.getError().toString());
        // A wrong code leaves reg_state at 2, the same value stored when the account step ends
        // unconfirmed.
        assertEquals(2, prefs().getInt("reg_state", -1));
        type(registration, R.id.reg_code_edit, code);
        click(registration, R.id.reg_confirm_button);
        // Only the correct code finishes the screen, with finish_state 0 in its result and
        // reg_state cleared to 0.
        waitFor(registration::isFinishing);
        assertEquals(0, shadowOf(registration).getResultIntent().getIntExtra("finish_state", -1));
        assertEquals(0, prefs().getInt("reg_state", -1));
    }

    @Test
    public void registersConfirmsAndLogsIn() throws Exception {
        Activity_LoginForm form = openLoginForm(false, false);
        click(form, R.id.signup_button);
        // The intent is kept because receiveResult below needs the same intent to match the form's
        // pending request.
        Intent regIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity_Registration registration = createAccount(regIntent);
        confirm(registration);
        // Passing the registration result back to the form is what makes the form finish.
        shadowOf(form).receiveResult(regIntent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        assertTrue(form.isFinishing());

        Activity_LoginForm again = openLoginForm(false, false);
        signIn(again, login, "pass12");
        assertLoggedIn(again, login, "pass12");
    }

    @Test
    public void unconfirmedRegistrationIsFinishedFromLoginForm() throws Exception {
        // The screen is opened directly, not from the form, and finished at the code step, so
        // reg_state 2 is left in preferences for the form to find.
        createAccount(new Intent(ApplicationProvider.getApplicationContext(), Activity_Registration.class)).finish();
        assertEquals(2, prefs().getInt("reg_state", -1));

        Activity_LoginForm form = openLoginForm(false, true);
        // peek leaves the started intent in place so the next line can take it once it appears.
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent codeStep = shadowOf(form).getNextStartedActivityForResult().intent;
        // Event 2 in the intent makes the registration screen open straight at the code step, as
        // the next assertion shows.
        assertEquals(2, codeStep.getIntExtra("event", 0));
        Activity_Registration registration = open(Activity_Registration.class, codeStep);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.reg_code_layout).getVisibility());
        confirm(registration);
    }
}
