package com.app.lgtlogin;

import static com.app.lgtlogin.LoginSteps.admin;
import static com.app.lgtlogin.LoginSteps.assertLoggedIn;
import static com.app.lgtlogin.LoginSteps.click;
import static com.app.lgtlogin.LoginSteps.open;
import static com.app.lgtlogin.LoginSteps.openLoginForm;
import static com.app.lgtlogin.LoginSteps.type;
import static com.app.lgtlogin.LoginSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.app.lgtregistration.R;
import com.app.restorepass.RestorePasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J5: a forgotten password restored by the mailed code, then a login with the new one. */
@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest {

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

        type(restore, R.id.name_edit, "demo@example.com");
        click(restore, R.id.send_button);
        waitFor(() -> restore.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE);
        type(restore, R.id.answer_edit, admin("code?login=demo@example.com&kind=restore"));
        type(restore, R.id.newpass_edit, "fresh1");
        click(restore, R.id.confirm_button);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(restore::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());

        shadowOf(form).receiveResult(restoreIntent, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        click(form, R.id.policy_check);
        click(form, R.id.signin_button);
        assertLoggedIn(form, "demo@example.com", "fresh1");
    }
}
