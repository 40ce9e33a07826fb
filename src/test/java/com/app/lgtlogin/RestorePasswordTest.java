/*
 * Tests the password restore screen opened from the login form, with the service's codes read and
 * its data reset through LoginSteps.admin. The first test sends an unknown e-mail and expects an
 * alert showing the text for error 1003. It then sends a known e-mail, reads the mailed code
 * through the admin call, sets a new password, accepts the success dialog and signs in with the
 * new password from the same form. The second test asks for a code with a hosting server typed in.
 * It then opens the screen again from the same intent and expects the confirm step and that
 * server.
 */
package com.app.lgtlogin;

import static com.app.lgtlogin.LoginSteps.admin;
import static com.app.lgtlogin.LoginSteps.assertLoggedIn;
import static com.app.lgtlogin.LoginSteps.click;
import static com.app.lgtlogin.LoginSteps.open;
import static com.app.lgtlogin.LoginSteps.openLoginForm;
import static com.app.lgtlogin.LoginSteps.type;
import static com.app.lgtlogin.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Shown;
import com.lib.constants.Connection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A forgotten password restored by the mailed code, then a login with the new one. */
@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest {

    /**
     * Resetting after each test keeps the password changed to "fresh1" from reaching later tests
     * that log in as demo.
     */
    @After
    public void reseed() throws Exception {
        admin("reset");
    }

    @Test
    public void restoresPasswordByCodeThenLogsIn() throws Exception {
        Activity_LoginForm form = openLoginForm(false, false);
        click(form, R.id.lost_paswword_button);
        Intent restoreIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        RestorePasswordActivity restore = open(RestorePasswordActivity.class, restoreIntent);

        // an e-mail the service does not know is refused
        type(restore, R.id.name_edit, "nobody@example.com");
        click(restore, R.id.send_button);
        // ShadowDialog records the latest dialog shown, so the wait ends once an AlertDialog from
        // the send is on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert must show exactly the text Connection gives for error code 1003.
        assertEquals(Connection.getTparamError(restore, 1003), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        Shown.tap(refusal.getButton(DialogInterface.BUTTON_POSITIVE));
        // Once the refusal is dismissed, the confirm step must still be hidden.
        assertFalse(restore.findViewById(R.id.confirm_layout).isShown());

        type(restore, R.id.name_edit, "demo@example.com");
        click(restore, R.id.send_button);
        waitFor(() -> restore.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE);
        // The restore code is read from the service's admin endpoint with kind=restore, the way
        // the registration test reads kind=reg.
        type(restore, R.id.answer_edit, admin("code?login=demo@example.com&kind=restore"));
        type(restore, R.id.newpass_edit, "fresh1");
        click(restore, R.id.confirm_button);
        // The refusal stays reported as the latest dialog until a new one appears, so waiting for
        // a different dialog picks out the success dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != refusal && ShadowDialog.getLatestDialog().isShowing());
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(restore::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());

        // Only the policy box is ticked before signing in, so the form must take the login and new
        // password from this result.
        shadowOf(form).receiveResult(restoreIntent, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        Shown.check(form.findViewById(R.id.policy_check), true);
        click(form, R.id.signin_button);
        assertLoggedIn(form, "demo@example.com", "fresh1");
    }

    /** A code asked for on a hosting server: the screen reopened at the confirm step still names that server. */
    @Test
    public void reopenedConfirmStepKeepsTheServer() throws Exception {
        // Builds the login form's intent as the app builds it, then sets the three extras
        // explicitly.
        Intent login = Commons.get_login_form_params(ApplicationProvider.getApplicationContext())
                .putExtra("reg_hosting", true).putExtra("start_from_settings", false).putExtra("reg_not_confirm", false);
        Activity_LoginForm form = open(Activity_LoginForm.class, login);
        click(form, R.id.lost_paswword_button);
        Intent restoreIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        RestorePasswordActivity restore = open(RestorePasswordActivity.class, restoreIntent);
        type(restore, R.id.name_edit, "demo@example.com");
        type(restore, R.id.server_edit, "gps.hosting.example");
        click(restore, R.id.send_button);
        waitFor(() -> restore.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE);

        // restoreIntent holds no server, so the server shown here must come from state the first
        // screen stored when the code was asked for.
        RestorePasswordActivity again = open(RestorePasswordActivity.class, restoreIntent);
        assertTrue(again.findViewById(R.id.confirm_layout).isShown());
        assertEquals("gps.hosting.example", Shown.shown((TextView) again.findViewById(R.id.server_edit)).getText().toString());
    }
}
