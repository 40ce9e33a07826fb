/*
 * Drives the registration form through a chain of background POSTs: the create button runs
 * createAccount, which may check the server first, then checkUserAndCreate checks the login and
 * creates the account. Each POST goes through request, which runs it on a new thread and hands the
 * answer back on the UI thread. The default preferences are the state shared between the steps:
 * creation stores the login, plain password, server and reg_state there. Later, showCodeStep, the
 * resend button and confirmCode read those stored values back instead of the form fields, so the
 * code step also works when the activity is opened fresh with event 2.
 */
package com.app.lgtregistration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.constants.ContextUtils;
import com.lib.constants.InsetsHelper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Registration of a new account: the server (hosting only) and the login are checked, the account is
 * created and waits for the code mailed to it (reg_state 2, credentials stored), then the code confirms
 * it (reg_state 0). Extra "event" 2 opens the code step for the stored account and server. The result extra
 * "finish_state" is the reg_state reached; no result when the user leaves before the account exists.
 */
public class Activity_Registration extends AppCompatActivity {

    private static final String Tag = "Registration";

    /**
     * Default shared preferences that hold pref_lgt_login, pref_lgt_passwd, reg_server and
     * reg_state for the code step and for the caller.
     */
    private SharedPreferences settings;
    /**
     * Taken from the "reg_hosting" extra. It decides whether the server field is shown, required,
     * checked and sent as the "server" parameter.
     */
    private boolean reg_hosting;

    private TextInputEditText serverEdit, loginEdit, passwordEdit, codeEdit;
    private TextInputLayout serverLayout, loginLayout, passwordLayout, codeLayout;
    private View accountLayout, codeStepLayout, progress;

    /**
     * The locale is applied to the base context before the activity uses it, and SplitCompat makes
     * the resources of installed feature splits available to this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection.initLocale(this);
        setContentView(R.layout.reg_form);
        WindowCompat.enableEdgeToEdge(getWindow());
        InsetsHelper.setInsets(findViewById(R.id.reg_form_root));
        // The status bar colour follows the "app_theme" extra, which is 0 when the caller sends
        // none.
        InsetsHelper.setStatusBarsColor(getWindow(), getIntent().getIntExtra("app_theme", 0));

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        reg_hosting = getIntent().getBooleanExtra("reg_hosting", false);

        serverEdit = findViewById(R.id.reg_server_edit);
        loginEdit = findViewById(R.id.reg_login_edit);
        passwordEdit = findViewById(R.id.reg_password_edit);
        codeEdit = findViewById(R.id.reg_code_edit);
        serverLayout = findViewById(R.id.reg_server_layout);
        loginLayout = findViewById(R.id.reg_login_layout);
        passwordLayout = findViewById(R.id.reg_password_layout);
        codeLayout = findViewById(R.id.reg_code_input_layout);
        accountLayout = findViewById(R.id.reg_account_layout);
        codeStepLayout = findViewById(R.id.reg_code_layout);
        progress = findViewById(R.id.reg_progress);

        String caption = getIntent().getStringExtra("logo_caption");
        if (caption != null && !caption.isEmpty()) {
            ((TextView) findViewById(R.id.reg_caption)).setText(caption);
        }
        // Without hosting, the server field stays hidden, so text(serverEdit) stays "" and
        // accountParams never adds "server".
        serverLayout.setVisibility(reg_hosting ? View.VISIBLE : View.GONE);

        findViewById(R.id.reg_create_button).setOnClickListener(v -> createAccount());
        findViewById(R.id.reg_confirm_button).setOnClickListener(v -> confirmCode());
        // Resend uses the stored credentials rather than the form, because in the event 2 path the
        // login and password fields are empty; "1000" means the code went out.
        findViewById(R.id.reg_resend_button).setOnClickListener(v ->
                request(WebApi.getResendCodePhpPath(this), storedAccountParams(), response ->
                        CustomTools.ShowToast(this, response.equals("1000") ? getString(R.string.reg_code_sent) : Connection.TranslateConfirmLoginCode(this, response))));

        // Event 2 resumes an account created earlier: the stored server is restored into the
        // hidden or visible field so accountParams sends it again.
        if (getIntent().getIntExtra("event", 0) == 2) {
            serverEdit.setText(settings.getString("reg_server", ""));
            showCodeStep();
        }
    }

    private void createAccount() {
        // A bitwise | is used instead of ||, so every required call runs and all empty fields show
        // their error at once.
        boolean errors = required(loginEdit, loginLayout) | required(passwordEdit, passwordLayout);
        if (reg_hosting) errors |= required(serverEdit, serverLayout);
        if (errors) return;

        if (reg_hosting) {
            Map<String, String> params = new HashMap<>();
            params.put("server", text(serverEdit));
            // Only the answer "1000" accepts the server. An empty answer (no connection) gets the
            // translation of "", and any other answer is reported as an unknown server.
            request(WebApi.getCheckServerPhpPath(this), params, response -> {
                if (response.equals("1000")) {
                    checkUserAndCreate();
                } else {
                    setError(serverLayout, response.isEmpty() ? Connection.TranslateConfirmLoginCode(this, "") : getString(R.string.reg_server_unknown));
                }
            });
        } else {
            checkUserAndCreate();
        }
    }

    /** The check-user script answers 1003 for a login nobody has. */
    private void checkUserAndCreate() {
        String login = text(loginEdit);
        String password = text(passwordEdit);
        request(WebApi.getCheckUserPhpPath(this), accountParams(login, password), check -> {
            // Any answer other than 1003 stops here. An empty answer means nothing came back; any
            // other means the login is taken.
            if (!check.equals("1003")) {
                setError(loginLayout, check.isEmpty() ? Connection.TranslateConfirmLoginCode(this, "") : getString(R.string.reg_login_taken));
                return;
            }
            request(WebApi.getRegAccountPhpPath(this), accountParams(login, password), response -> {
                if (response.equals("1000")) {
                    Logger.i(Tag, "Account created, waiting for the code", false);
                    // Credentials are stored before showCodeStep, which reads the login back for
                    // its message, and they feed storedAccountParams later. The password is stored
                    // as typed; only the params hash it.
                    settings.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).putString("reg_server", text(serverEdit)).putInt("reg_state", 2).commit();
                    showCodeStep();
                } else {
                    setError(loginLayout, response.equals("1003") ? getString(R.string.reg_login_taken) : Connection.TranslateConfirmLoginCode(this, response));
                }
            });
        });
    }

    private void showCodeStep() {
        // The result is set as soon as the code step shows, so leaving now still reports
        // finish_state 2 to the caller.
        setResult(RESULT_OK, new Intent().putExtra("finish_state", 2));
        accountLayout.setVisibility(View.GONE);
        codeStepLayout.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.reg_code_message)).setText(getString(R.string.reg_code_message, settings.getString("pref_lgt_login", "")));
    }

    private void confirmCode() {
        if (required(codeEdit, codeLayout)) return;
        // The stored credentials are used, since the form fields are blank when this step was
        // reached through event 2.
        Map<String, String> params = storedAccountParams();
        params.put("code", text(codeEdit));
        request(WebApi.getRegAccountEndPhpPath(this), params, response -> {
            if (response.equals("1000")) {
                Logger.i(Tag, "Registration confirmed", false);
                settings.edit().putInt("reg_state", 0).commit();
                setResult(RESULT_OK, new Intent().putExtra("finish_state", 0));
                finish();
            } else {
                // "1007" is shown as a wrong code; other answers go through the shared
                // translation.
                setError(codeLayout, response.equals("1007") ? getString(R.string.reg_code_wrong) : Connection.TranslateConfirmLoginCode(this, response));
            }
        });
    }

    /**
     * The password is sent only as its MD5 string under "passmd". Server is added only with
     * hosting and a non-empty field.
     */
    private Map<String, String> accountParams(String login, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", CustomTools.getMD5String(password));
        if (reg_hosting && !text(serverEdit).isEmpty()) params.put("server", text(serverEdit));
        return params;
    }

    private Map<String, String> storedAccountParams() {
        return accountParams(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""));
    }

    /** POSTs in the background and hands the answer ("" when none came) to onAnswer on the UI thread. */
    private void request(String url, Map<String, String> params, Consumer<String> onAnswer) {
        // The progress view is hidden when the answer arrives. Answers that land after finish()
        // are dropped so no callback touches a closing screen.
        progress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String response = HttpTools.get_https_post_response(this, url, params);
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                if (!isFinishing()) onAnswer.accept(response);
            });
        }).start();
    }

    /**
     * Returns true and marks the layout when the trimmed text is empty, so a field of spaces
     * counts as missing.
     */
    private boolean required(TextInputEditText edit, TextInputLayout layout) {
        if (!text(edit).isEmpty()) return false;
        setError(layout, getString(R.string.field_required));
        return true;
    }

    private void setError(TextInputLayout layout, String error) {
        layout.setErrorEnabled(true);
        layout.setError(error);
    }

    private static String text(TextInputEditText edit) {
        return edit.getText().toString().trim();
    }
}
