/*
 * Runs the account sign-in screen and reports its outcome to the calling activity through result
 * code 10004 with a boolean "exit" extra. onCreate reads the launch extras into fields and builds
 * one of three views: a fresh login form, a three-mode chooser in front of that form, or a
 * read-only signed-in view with quit and delete-account actions. It may also first run a
 * background registration-confirmation request. Submitting goes through loginConfirm, which either
 * asks DeviceViewModel for a PIN-mode account check or calls fullLoginConfirm, whose Connection
 * thread answers in checkLoginProcessFinish. Default SharedPreferences hold the stored credentials
 * and cross-call flags such as auth2_show, and the registration, password-restore and add-device
 * screens run as child activities whose results come back here.
 */
package com.app.lgtlogin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtregistration.Activity_Registration;
import com.app.lgtregistration.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CheckLoginTaskComplete so that both login-confirmation threads started here deliver
 * their raw reply to checkLoginProcessFinish. The paths that report to the caller all use result
 * code 10004. The "exit" extra is true when a required login is abandoned, through back or through
 * an empty submit with login_required set. It is false when credentials were stored or cleared, or
 * device registration has returned.
 */
public class Activity_LoginForm extends AppCompatActivity implements CheckLoginTaskComplete{

    private static final String Tag = "LoginForm";

    /**
     * Holds the always-enabled callback registered in setOnBackPressed, which sends every back
     * press to onBackCallBack instead of the default finish.
     */
    private OnBackPressedCallback backCallback;

    /**
     * settings is read throughout the class. settings_editor is a single editor created once in
     * onCreate and shared by all callbacks, so values put by one step stay pending and are written
     * together on the next commit or apply, whichever callback makes it.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    /**
     * Set true once the views are found in onCreate and cleared again by the first onResume after
     * it.
     */
    private boolean is_oncreate = false;
    /**
     * Theme code taken from the "app_theme" extra, defaulting to 0. A value of 1 switches the
     * logo, caption and login caption to R.color.color_text, and the value is forwarded unchanged
     * to the registration and password-restore screens.
     */
    private int app_theme = 0;

    private TextInputEditText loginEdit;
    private TextInputEditText passwordEdit;
    private TextInputEditText imeiEdit;
    private ImageView imeiEditButton;
    private Button saveButton;
    private Button regButton;
    private TextView restoreButton;
    private CheckBox policyCheck;
    private TextView logoText;
    private TextView logoCaption;
    private RelativeLayout logoFrame;
    private TextView login_caption_view;

    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout imeiLayout;
    private RelativeLayout imeiMainLayout;

    private LinearLayoutCompat firstLayout;
    private LinearLayoutCompat fullLayout;
    private RadioGroup modeGroup;

    private RadioButton fullButton;
    private RadioButton pinButton;
    private RadioButton rButton;
    private Button nextButton;

    /**
     * app_prefix and app_version are joined as prefix + "_" + version for the registration
     * screen's "app_ver" extra. For example, prefix "ab" and version "3" give "ab_3".
     */
    private String app_version;
    private String app_prefix;
    private String reg_logo_caption;

    /**
     * auth2Dialog is the single second-factor dialog, and setGoogleAuthCode refuses to open
     * another while it shows. authPass mirrors the code typed into it, and onSaveInstanceState
     * saves it so a recreated activity can refill the dialog.
     */
    private AlertDialog auth2Dialog;
    private ProgressDialog progressDialog;
    private String authPass = "";

    /**
     * Flags read from the launch extras. reg_hosting hides the logo frame and the policy checkbox.
     * device_reg decides whether a finished registration continues to the add-device screen.
     * login_required makes abandoning the screen report exit true instead of clearing the stored
     * credentials.
     */
    private boolean reg_hosting;
    private boolean device_reg;
    private boolean login_required;

    /**
     * These values match the literals 0, 1 and 2 that the mode radio listener assigns to
     * loginMode. They are compared in loginConfirm, AddDeviceRegistrationStep and regLauncher.
     */
    public static final int LOGIN_FULL_MODE = 0;
    public static final int LOGIN_PIN_MODE = 1;
    public static final int LOGIN_REG_MODE = 2;

    /**
     * Starts at LOGIN_FULL_MODE, so pressing Next with no radio button selected opens the full
     * form. Only the chooser's radio listener changes it, and that listener is installed only in
     * the tracker package outside settings mode.
     */
    private int loginMode = 0;

    /**
     * These request codes are RESTORE_PASSWORD_REQUEST for the restore screen, ADD_TRACKER_REQUEST
     * passed to AddDeviceActivity, and IMEI_REQUEST for the phone-state permission request in
     * selectImeiDialog. They are matched in onActivityResult and onRequestPermissionsResult.
     */
    private static final int RESTORE_PASSWORD_REQUEST = 5000;
    private static final int ADD_TRACKER_REQUEST = 5001;
    private static final int IMEI_REQUEST = 5002;

    /**
     * Used only for PIN-mode login: loginConfirm calls loadAccount, and the observer attached at
     * the end of onCreate handles the account it publishes.
     */
    private DeviceViewModel viewModel;

    /**
     * Registered in a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. Whatever the mail app returns, the callback stamps the current time
     * into del_account_send_time, which the delete dialog uses for its three-day resend limit.
     */
    private ActivityResultLauncher<Intent> delAccauntLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Logger.v(Tag, "Delete login request was sended to email.", true);
                    settings_editor.putLong("del_account_send_time", System.currentTimeMillis()).apply();
                }
            });

    /**
     * mainPass replaces the typed password for device registration only in PIN mode and only when
     * it is non-empty. serverId starts at 1, is overwritten by the "server_id" extra and later by
     * the account's "defaultserver" value, and is passed to AddDeviceActivity.
     */
    private String mainPass = "";
    private String server = "";
    private int serverId = 1;

    /**
     * Wraps the base context with the chosen locale before handing it to super, so every resource
     * this activity loads resolves in that language. SplitCompat.installActivity then gives the
     * activity access to code and resources from split APKs installed at runtime.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));

        // The locale is initialised before setContentView so that the inflated layout's strings
        // already use it.
        Logger.v(Tag,"Locale type = " + Connection.getCurrentLocale(this), false);
            Connection.initLocale(this);
            setContentView(R.layout.login_form);

        Logger.i(Tag, "onCreate", false);
        // Draws the window edge to edge and lets InsetsHelper pad the root view for the system
        // bars. The back callback is registered here, before any user interaction can reach the
        // default back behaviour.
        WindowCompat.enableEdgeToEdge(getWindow());
        InsetsHelper.setInsets(findViewById(R.id.login_form_root));
        setOnBackPressed();

        viewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        
        policyCheck = findViewById(R.id.policy_check);
        regButton = findViewById(R.id.signup_button);
        restoreButton = findViewById(R.id.lost_paswword_button);
        logoFrame = findViewById(R.id.logo_frame);
        passwordLayout = findViewById(R.id.password_layout);
        loginLayout = findViewById(R.id.name_layout);
        imeiMainLayout = findViewById(R.id.imei_main_layout);
        imeiLayout = findViewById(R.id.imei_layout);
        imeiEdit = findViewById(R.id.imei_edit);
        imeiEditButton = findViewById(R.id.edit_imei_button);

        firstLayout = findViewById(R.id.first);
        fullLayout = findViewById(R.id.full);
        modeGroup = findViewById(R.id.radio_group);
        fullButton = findViewById(R.id.full_button);
        pinButton = findViewById(R.id.pin_button);
        rButton = findViewById(R.id.reg_button);
        nextButton = findViewById(R.id.next_button);

        is_oncreate = true;

        // The "auth" key is written only while the second-factor dialog is showing, so authPass
        // carries over a half-typed code across recreation. When that dialog reopens in onResume,
        // it fills the code field from authPass.
        if (savedInstanceState != null) {
            authPass = savedInstanceState.getString("auth");
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings_editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Restores the policy checkbox from the value loginConfirm last saved, so an accepted
        // policy stays accepted across launches.
        policyCheck.setChecked(settings.getBoolean("privacy_policy", false));

        reg_hosting = false;
        device_reg = false;
        app_version = "";
        app_prefix = "";

        if(getIntent() != null) {
            serverId = getIntent().getIntExtra("server_id", 1);
        }

        // When the activity has no extras, each getter below throws NullPointerException, which is
        // caught. The field then keeps its default set above (false, "" or 0), and
        // reg_logo_caption is set to "" explicitly.
        Bundle extras = null;

        try {
            extras = getIntent().getExtras();
        } catch (NullPointerException e) {
        }

        try {
            app_theme = extras.getInt("app_theme");
        } catch (NullPointerException e) {
        }

        boolean start_from_settings = false;
        try {
            start_from_settings = extras.getBoolean("start_from_settings");

        } catch (NullPointerException e) {
        }

        boolean reg_not_confirm = false;
        try {
            reg_not_confirm = extras.getBoolean("reg_not_confirm");

        } catch (NullPointerException e) {
        }

        try {
            app_version = extras.getString("app_version");

        } catch (NullPointerException e) {
        }

        try {
            app_prefix = extras.getString("app_prefix");
        } catch (NullPointerException e) {
        }

        try {
            device_reg = extras.getBoolean("device_reg");
        } catch (NullPointerException e) {
        }

        try {
            reg_hosting = extras.getBoolean("reg_hosting");
        } catch (NullPointerException e) {
        }

        String login_caption ="";
        try {
            login_caption = extras.getString("login_caption");
        } catch (NullPointerException e) {
        }

        login_required = false;
        try {
            login_required = extras.getBoolean("login_required");
        } catch (NullPointerException e) {
        }

        try {
            reg_logo_caption = extras.getString("reg_logo_caption");
        } catch (NullPointerException e) {
            reg_logo_caption = "";
        }

        InsetsHelper.setStatusBarsColor(getWindow(), app_theme);

        // Runs only when the caller passes reg_not_confirm. It posts the stored login and the MD5
        // of the stored password to the registration-confirm endpoint on a background thread and
        // handles the reply on the UI thread. A null response does nothing and leaves the normal
        // form in place.
        if(reg_not_confirm) {
            new Thread(() -> {

                String reg_login = settings.getString("pref_lgt_login", "");
                String reg_password = CustomTools.getMD5String(settings.getString("pref_lgt_passwd", ""));

                Map<String, String> postParamsMap = new HashMap<>();

                postParamsMap.put("username", reg_login);
                postParamsMap.put("passmd", reg_password);

                String response = HttpTools.get_https_post_response(Activity_LoginForm.this, WebApi.getRegConfirmPhpPath(getApplicationContext()), postParamsMap);
                runOnUiThread(() -> {
                    if (response != null) {
                        // Reply "1000" reopens Activity_Registration with event 2 and the same
                        // version, hosting, caption and theme extras as the normal sign-up button.
                        // Its result goes to regLauncher.
                        if (response.equalsIgnoreCase("1000")) {

                            Intent intent = new Intent(Activity_LoginForm.this, Activity_Registration.class);

                            intent.putExtra("event", 2);
                            intent.putExtra("app_ver", app_prefix + "_" + app_version);
                            intent.putExtra("reg_hosting", reg_hosting);
                            intent.putExtra("logo_caption", reg_logo_caption);
                            intent.putExtra("app_theme", app_theme);
                            regLauncher.launch(intent);

                        } else if (response.equalsIgnoreCase("1001")) { //device reg
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Activity_LoginForm.this).edit();
                            editor.putInt("reg_state", 0);
                            editor.commit();
                            if (device_reg) {

                                AddDeviceRegistrationStep();
                            } else {
                                finish();
                            }
                        } else {
                            // Any other reply is translated by
                            // Connection.TranslateCheckCodeConfirmation and shown in a dialog. The
                            // isFinishing check and the BadTokenException catch cover a reply that
                            // arrives after the window is gone.
                            View dialog_view = View.inflate(Activity_LoginForm.this, R.layout.alert_message, null);
                            TextView textView = dialog_view.findViewById(R.id.text_alert);
                            textView.setText(Connection.TranslateCheckCodeConfirmation(Activity_LoginForm.this, response));

                            if (!isFinishing()) {
                                MaterialAlertDialogBuilder confAlert = new MaterialAlertDialogBuilder(Activity_LoginForm.this);
                                confAlert.setView(dialog_view);
                                confAlert.setTitle(getString(R.string.registration_alert_title));
                                confAlert.setNegativeButton(getString(R.string.close), (dialog, which) -> {

                                    // Closing the dialog forgets the pending registration: it
                                    // empties the stored login and password and sets reg_state to
                                    // -1. It then relaunches this same intent with reg_not_confirm
                                    // false so the check does not repeat, and
                                    // overridePendingTransition(0, 0) makes the restart appear
                                    // without animation.
                                    settings_editor.putInt("reg_state", -1);
                                    settings_editor.putString("pref_lgt_login", "");
                                    settings_editor.putString("pref_lgt_passwd", "");
                                    settings_editor.commit();
                                    dialog.dismiss();
                                    startActivity(getIntent().putExtra("reg_not_confirm", false));
                                    finish();
                                    overridePendingTransition(0, 0);
                                });

                                try {
                                    confAlert.show();

                                } catch (WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                });
            }).start();
        }

        logoText = findViewById(R.id.logo_text);
        // setSpan colours characters 5, 6 and 7 of the logo name red, so the name must be at least
        // 8 characters long or setSpan throws.
        String s = WebApi.getLogoName(this);

        Spannable spanText = new SpannableString(s);
        spanText.setSpan(new ForegroundColorSpan(Color.RED), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(spanText, TextView.BufferType.SPANNABLE);

        logoCaption = findViewById(R.id.logo_caption);
        // The caption under the logo is shown only when the "reg_logo_caption" extra is present
        // and non-empty.
        if(reg_logo_caption == null || reg_logo_caption.isEmpty()) {
            logoCaption.setVisibility(View.GONE);
        } else {
            logoCaption.setText(reg_logo_caption);
        }

        if(app_theme == 1) {
            logoText.setTextColor(getResources().getColor(R.color.color_text));
            logoCaption.setTextColor(getResources().getColor(R.color.color_text));
        }

        if(reg_hosting) {

            logoFrame.setVisibility(View.GONE);

        }

        saveButton = findViewById(R.id.signin_button);
        delAccountButton = findViewById(R.id.delete_account_button);

        // Without hosting, the sign-in button is enabled only while the policy box is checked. The
        // listener leaves the button alone when it shows the quit_account label, so a signed-in
        // user can always quit. With hosting, the box is hidden but checked, so every later
        // isChecked test passes.
        if(!reg_hosting) {

            if (!policyCheck.isChecked()) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }

            policyCheck.setOnCheckedChangeListener((compoundButton, bol) -> {
                if (!saveButton.getText().toString().equals(getString(R.string.quit_account))) {
                    if (!bol) {
                        saveButton.setEnabled(false);
                    } else {
                        saveButton.setEnabled(true);
                    }
                }
            });
        } else {

            policyCheck.setVisibility(View.GONE);
            policyCheck.setChecked(true);
        }

        String privacyPolicyUrl = WebApi.getPrivacyPolicyPath(this);
        String termsUrl = WebApi.getTermsPath(this);

        // The policy text is an HTML string resource formatted with the privacy-policy and terms
        // URLs. LinkMovementMethod makes its links clickable without toggling the box on every
        // tap.
        policyCheck.setText(Html.fromHtml(getString(R.string.policy_and_ofert_check_text, privacyPolicyUrl, termsUrl)));
        policyCheck.setMovementMethod(new LinkMovementMethod());

        loginEdit = findViewById(R.id.name_edit);
        passwordEdit = findViewById(R.id.password_edit);
        // The add-device placeholder starts hidden and is shown only in settings mode when
        // device_reg is false.
        FrameLayout empty_layout_add_device = findViewById(R.id.empty_layout_add_device);
        empty_layout_add_device.setVisibility(View.GONE);
        login_caption_view = findViewById(R.id.login_caption_view);
        login_caption_view.setText(login_caption);

        String reg_login = settings.getString("pref_lgt_login", "");
        String reg_password = settings.getString("pref_lgt_passwd", "");

        // With no stored login and no stored password there is nothing to show in the signed-in
        // view, so the normal sign-in form is used even when the "start_from_settings" extra was
        // true.
        if (reg_login.equals("") && reg_password.equals("")) {
            start_from_settings = false;
        }

        // The IMEI block exists only in the tracker package, and only on the sign-in form, not in
        // settings mode. It is prefilled from pref_imei.
        if(getPackageName().contains("realtimetracker")) {
            if(!start_from_settings) {
                imeiMainLayout.setVisibility(View.VISIBLE);
            } else {
                imeiMainLayout.setVisibility(View.GONE);
            }
            imeiEdit.setText(settings.getString("pref_imei", ""));

        } else {
            imeiMainLayout.setVisibility(View.GONE);
        }

        // Settings mode shows the stored account read-only. Both fields are filled and disabled,
        // restore and sign-up are hidden, and the main button becomes quit_account and is always
        // enabled. The delete-account button is hidden when either the "account_deny" or the
        // "pin_enabled" extra is true.
        if (start_from_settings) {

            loginEdit.setText(reg_login);
            passwordEdit.setText(reg_password);
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            // On the keyboard's Done action, login starts only if the policy box is checked, while
            // the keyboard is hidden either way. Returning false lets the editor's default Done
            // handling run as well.
            passwordEdit.setOnEditorActionListener((v1, actionId, event) -> {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if(policyCheck.isChecked()) {
                        loginConfirm();
                    }

                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                return false;
            });

            regButton.setVisibility(View.GONE);
            delAccountButton.setVisibility(View.VISIBLE);
            if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("account_deny") && getIntent().getExtras().getBoolean("account_deny", false)) {
                delAccountButton.setVisibility(View.GONE);
            }
            if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("pin_enabled") && getIntent().getExtras().getBoolean("pin_enabled", false)) {
                delAccountButton.setVisibility(View.GONE);
            }

            // The visibility toggle is turned off because the field holds the stored password and
            // is disabled here.
            passwordLayout.setPasswordVisibilityToggleEnabled(false);
            loginEdit.setEnabled(false);
            passwordEdit.setEnabled(false);
            restoreButton.setVisibility(View.GONE);
            saveButton.setText(R.string.quit_account);
            saveButton.setEnabled(true);

            if(device_reg) {
                empty_layout_add_device.setVisibility(View.GONE);
            } else {
                empty_layout_add_device.setVisibility(View.VISIBLE);
            }

            // Opens a fully expanded bottom sheet listing the reasons from
            // R.array.delete_account_variants. Sending the request needs one reason chosen, and
            // the request goes out through an email app as a support message.
            delAccountButton.setOnClickListener(v -> {
                BottomSheetDialog dialog = new BottomSheetDialog(Activity_LoginForm.this);
                dialog.setContentView(R.layout.delete_account_bottom_dialog_layout);
                BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                Button send_request_button = dialog.findViewById(R.id.send_request_button);
                RadioGroup delete_variant_radio_group = dialog.findViewById(R.id.delete_variant_radio_group);

                String[] delete_account_variants_array = getResources().getStringArray(R.array.delete_account_variants);

                // Each radio button's id is its index i, so the checked id returned by the group
                // directly indexes delete_account_variants_array. For example, choosing the third
                // reason gives id 2 and array element 2.
                int i=0;
                for (String delete_account_variant : delete_account_variants_array) {
                    RadioButton button = new RadioButton(this);
                    button.setPadding(10,10,10,10);
                    button.setId(i);
                    button.setText(delete_account_variant);
                    delete_variant_radio_group.addView(button);
                    i++;
                }

                send_request_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int checked_selection = delete_variant_radio_group.getCheckedRadioButtonId();

                        if(checked_selection != -1) {
                            String variant = delete_account_variants_array[checked_selection];
                            dialog.dismiss();

                            long send_request_time = settings.getLong("del_account_send_time", 0);
                            // Limits requests to one per three days, which is 3 × 86,400,000 =
                            // 259,200,000 ms. A request sent two days ago (172,800,000 ms) is
                            // inside the limit, so the warning appears, where "repeat now" sends
                            // anyway and the positive button only closes. A zero time means
                            // nothing has been sent yet.
                            long day_millis = DateUtils.DAY_IN_MILLIS * 3;
                            if (send_request_time == 0 || (System.currentTimeMillis() - send_request_time > day_millis)) {
                                // ACTION_SENDTO with a bare mailto: URI limits the chooser to
                                // email apps. The body carries the stored login and the chosen
                                // reason, and delAccauntLauncher records the send time when the
                                // mail app returns.
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(Activity_LoginForm.this)});
                                intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.delete_account_title));
                                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.delete_account_message) + " - " + reg_login + "\n" + getString(R.string.del_variant_title, variant));
                                delAccauntLauncher.launch(intent);
                            } else {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_LoginForm.this)
                                        .setTitle(R.string.warning_title)
                                        .setMessage(R.string.delete_message_send_error)
                                        .setPositiveButton(R.string.i_agree_button, null)
                                        .setNegativeButton(R.string.repeat_now, (dialog1, which) -> {
                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                            intent.setData(Uri.parse("mailto:"));
                                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(Activity_LoginForm.this)});
                                            intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.delete_account_title));
                                            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.delete_account_message) + " - " + reg_login + "\n" + getString(R.string.del_variant_title, variant));
                                            delAccauntLauncher.launch(intent);
                                        });
                                builder.show();
                            }
                        } else {
                            CustomTools.ShowToast(Activity_LoginForm.this, getString(R.string.select_variant));
                        }
                    }
                });

                dialog.show();
            });
        } else {

            // On the sign-in form, the sign-up button opens Activity_Registration with version,
            // hosting, caption and theme extras, and regLauncher handles its result.
            regButton.setOnClickListener(arg0 -> {
                Intent intent = new Intent(Activity_LoginForm.this, Activity_Registration.class);
                intent.putExtra("app_ver", app_prefix + "_" + app_version);
                intent.putExtra("reg_hosting", reg_hosting);
                intent.putExtra("logo_caption", reg_logo_caption);
                intent.putExtra("app_theme", app_theme);
                regLauncher.launch(intent);

            });

            delAccountButton.setVisibility(View.GONE);

            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            passwordEdit.setOnEditorActionListener((v1, actionId, event) -> {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if(policyCheck.isChecked()) {
                        loginConfirm();
                    }

                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                }
                return false;
            });

            // In the tracker package the form starts behind a chooser. The radio group sets
            // loginMode, and Next reveals the form in full or PIN mode. PIN mode relabels the
            // password hint and hides sign-up and restore.
            if (getPackageName().contains("realtimetracker")) {

                firstLayout.setVisibility(View.VISIBLE);
                fullLayout.setVisibility(View.GONE);

                modeGroup.setOnCheckedChangeListener((radioGroup, checkId) -> {
                    if (checkId == R.id.full_button) {
                        loginMode = 0;
                    }
                    if (checkId == R.id.pin_button) {
                        loginMode = 1;
                    }
                    if (checkId == R.id.reg_button) {
                        loginMode = 2;
                    }
                });

                nextButton.setOnClickListener((v)->{
                    if (loginMode == 0) {
                        firstLayout.setVisibility(View.GONE);
                        fullLayout.setVisibility(View.VISIBLE);
                    }
                    if (loginMode == 1) {
                        firstLayout.setVisibility(View.GONE);
                        fullLayout.setVisibility(View.VISIBLE);
                        TextInputLayout textInputLayout = findViewById(R.id.password_layout);
                        textInputLayout.setHint(getString(R.string.pin_pass_hint));
                        regButton.setVisibility(View.GONE);
                        restoreButton.setVisibility(View.GONE);
                    }
                    // Registration mode hides the chooser without showing the form and triggers
                    // the sign-up click. If registration returns no data, regLauncher finishes the
                    // activity because nothing is left on screen.
                    if (loginMode == 2) {
                        firstLayout.setVisibility(View.GONE);
                        regButton.callOnClick();
                    }

                });
            }
        }

        // Menu item 0 fills the IMEI field automatically and locks it, while item 1 unlocks it for
        // manual entry. On API 23 and below the device IMEI is used when phone-state permission is
        // held, otherwise ANDROID_ID. Above API 28, ANDROID_ID is used.
        imeiEditButton.setOnClickListener((v)-> {

            PopupMenu popupMenu = new PopupMenu(Activity_LoginForm.this, imeiEditButton);
            popupMenu.getMenu().add(0, 0, 0, getString(R.string.auto_imei));
            popupMenu.getMenu().add(0, 1, 0, getString(R.string.hand_imei));
            popupMenu.setOnMenuItemClickListener(menuItem -> {

                    if (menuItem.getItemId() == 0) {

                        String imei = "";

                        if (Build.VERSION.SDK_INT <= 23) {

                            if(CustomTools.check_permission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                                imei = Connection.getImei(Activity_LoginForm.this);
                            } else {
                                imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            }

                        } else if (Build.VERSION.SDK_INT > 23 && Build.VERSION.SDK_INT <= 28) {
                            // On API 24 to 28 the choice is delegated to selectImeiDialog, which
                            // stores pref_imei and then calls back to copy it into the field.
                            // Returning here skips the empty-value check below. When permission
                            // must first be requested, onRequestPermissionsResult fills the field
                            // instead.
                            selectImeiDialog(Activity_LoginForm.this, () -> {
                                imeiEdit.setText(settings.getString("pref_imei", ""));
                                imeiEdit.setEnabled(false);
                            });
                            return true;
                        } else if (Build.VERSION.SDK_INT > 28) {
                            imei = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        }

                        // An empty or null identifier shows an error, unlocks the field, places
                        // the cursor at the end and opens the keyboard so the user can type one.
                        if (imei != null && !imei.equals("")) {
                            imeiEdit.setText(imei);
                            imeiEdit.setEnabled(false);
                        } else {
                            imeiLayout.setError(getString(R.string.pref_imei_not_exist));
                            imeiLayout.setErrorEnabled(true);
                            imeiEdit.setEnabled(true);
                            imeiEdit.requestFocus();
                            imeiEdit.setSelection(imeiEdit.getText().toString().length());
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    } else {
                        imeiEdit.setEnabled(true);
                        imeiEdit.requestFocus();
                        imeiEdit.setSelection(imeiEdit.getText().toString().length());

                        // The keyboard is requested 100 ms later, after the popup has closed and
                        // the field has taken focus. That gives showSoftInput a focused view to
                        // attach to.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(imeiEdit, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 100);

                    }
                    return true;
                });
            popupMenu.show();
        });

        // These three watchers clear a field's error as soon as its text changes, including the
        // setText calls made in loginConfirm and onActivityResult.
        loginEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                loginLayout.setError("");
                loginLayout.setErrorEnabled(false);
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                passwordLayout.setError("");
                passwordLayout.setErrorEnabled(false);
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        imeiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                imeiLayout.setError("");
                imeiLayout.setErrorEnabled(false);
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        imeiEdit.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                if(policyCheck.isChecked()) {
                    loginConfirm();
                }

                InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(imeiEdit.getWindowToken(), 0);
            }
            return false;
        });

        saveButton.setOnClickListener(arg0 -> {

            InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

            // Quitting empties both fields, unchecks the policy and forgets the delete-request
            // time before calling loginConfirm. With empty fields fullLoginConfirm takes its
            // sign-out path. If the device is offline, loginConfirm stops first and nothing is
            // cleared.
            if (saveButton.getText().toString().equals(getString(R.string.quit_account))) {
                loginEdit.setText("");
                passwordEdit.setText("");
                policyCheck.setChecked(false);
                settings_editor.remove("del_account_send_time").apply();
                loginConfirm();
            } else {

                // Both fields are checked before returning, so a blank login and a blank password
                // are flagged in one pass. Whitespace-only text counts as blank.
                boolean logErrors = false;
                if (loginEdit.getText().toString().trim().length() == 0) {
                    logErrors = true;
                    loginLayout.setError(getString(R.string.field_required));
                    loginLayout.setErrorEnabled(true);
                }

                if (passwordEdit.getText().toString().trim().length() == 0) {
                    logErrors = true;
                    passwordLayout.setError(getString(R.string.field_required));
                    passwordLayout.setErrorEnabled(true);
                }

                if(logErrors) return;

                // Login needs the policy box checked. In the tracker package it also needs an
                // IMEI, which is committed to pref_imei before login starts because
                // checkLoginProcessFinish reads it from preferences for the account-info request.
                if (policyCheck.isChecked()) {
                    if(getPackageName().contains("realtimetracker")) {

                        if (imeiEdit.getText().toString().length() == 0) {
                            imeiLayout.setError(getString(R.string.field_required));
                            imeiLayout.setErrorEnabled(true);
                            return;
                        }

                        settings_editor.putString("pref_imei", imeiEdit.getText().toString()).commit();

                    }
                    loginConfirm();
                }
            }

        }
        );

        if(app_theme == 1) {
            login_caption_view.setTextColor(getResources().getColor(R.color.color_text));
        }

        restoreButton.setOnClickListener((arg0 -> {
            Intent intent = new Intent(this, com.app.restorepass.RestorePasswordActivity.class);
            intent.putExtra("caption", reg_hosting);
            intent.putExtra("app_theme", app_theme);
            startActivityForResult(intent, RESTORE_PASSWORD_REQUEST);
        }));

        // Handles PIN-mode replies from DeviceViewModel. The progress dialog is dismissed first,
        // and a null account leaves the screen as it is. Result 1000 with PIN enabled proceeds to
        // fullLoginConfirm, while result 1000 without PIN shows a dialog whose buttons only close
        // it or refocus the password field.
        viewModel.getAccountData().observe(this, account -> {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(account != null) {
                if(account.getResult() == 1000) {
                    if(account.isPinEnabled()) {
                        fullLoginConfirm();
                    } else {
                        new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.pin_code_required)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            passwordEdit.requestFocus();
                            passwordEdit.setSelection(passwordEdit.getText().toString().length());
                        })
                        .setNegativeButton(R.string.create_app_password, (dialog, which) -> {
                        }).show();
                    }

                } else {

                    // Other results go to the field they concern. For example, 1001 with an empty
                    // login marks the login field, and 1001 with a filled login but empty password
                    // marks the password field. 1004 always marks the login field, 1002 the
                    // password field, and 1103 or 1105 the IMEI field; any other code becomes a
                    // toast.
                    String resultCode = String.valueOf(account.getResult());
                    if ((resultCode.equalsIgnoreCase("1001") && loginEdit.getText().toString().trim().isEmpty()) || (resultCode.equalsIgnoreCase("1004"))) {
                        loginLayout.setErrorEnabled(true);
                        loginLayout.setError(Connection.TranslateConfirmLoginCode(this, resultCode));
                    } else if ((resultCode.equalsIgnoreCase("1001") && passwordEdit.getText().toString().trim().isEmpty()) || (resultCode.equalsIgnoreCase("1002"))) {
                        passwordLayout.setErrorEnabled(true);
                        passwordLayout.setError(Connection.TranslateConfirmLoginCode(this, resultCode));
                    } else if (resultCode.equalsIgnoreCase("1103") || resultCode.equalsIgnoreCase("1105")) {
                        imeiLayout.setErrorEnabled(true);
                        imeiLayout.setError(Connection.TranslateConfirmLoginCode(this, resultCode));
                    } else {
                        CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, resultCode));
                    }
                }
            }
        });

    }

    /**
     * Shows the non-cancelable second-factor code dialog, refilled from authPass. Cancel and a
     * successful apply both dismiss it, remove auth2_show and reset authPass. Apply ignores a
     * blank code, and without a network connection it shows a toast and keeps the dialog open.
     */
    private void setGoogleAuthCode() {
         if (auth2Dialog != null && auth2Dialog.isShowing()) return;

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.google_auth_dialog_layout, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        EditText pass = dialogView.findViewById(R.id.password);
        TextView apply = dialogView.findViewById(R.id.apply_button);
        TextView cancel_button = dialogView.findViewById(R.id.cancel_button);

        auth2Dialog = builder.create();
        auth2Dialog.show();

        pass.setText(authPass);
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                authPass = pass.getText().toString();
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        cancel_button.setOnClickListener(view -> {
            auth2Dialog.dismiss();
            settings_editor.remove("auth2_show").commit();
            authPass = "";
        });
        apply.setOnClickListener(view -> {
            if(pass.getText().toString().trim().length() != 0){
                if (CustomTools.haveNetworkConnection(this, Tag)) {

                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.progress_auth));
                    progressDialog.show();

                    // Resends the trimmed login and password together with the code on the same
                    // confirmation thread. Its reply again arrives in checkLoginProcessFinish,
                    // which may show this dialog again if the reply is 1005.
                    Connection.TaskLoginConfirmThread taskLoginConfirmThread = new Connection.TaskLoginConfirmThread(this, true, pass.getText().toString());
                    taskLoginConfirmThread.delegate = this;
                    taskLoginConfirmThread.setParams(loginEdit.getText().toString().trim(), passwordEdit.getText().toString().trim()).start();

                    auth2Dialog.dismiss();
                    settings_editor.remove("auth2_show").commit();
                    authPass = "";
                } else {
                    CustomTools.ShowToast(this, getString(R.string.no_inent_connection));
                }
            }
        });
        pass.requestFocus();
        // The apply button's enabled state and colour follow the code text only after the first
        // edit; before that it keeps its layout state. The apply handler rejects blank input on
        // its own.
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (cs.length() == 0 ) {
                    apply.setEnabled(false);
                    apply.setTextColor(Color.GRAY);
                } else {
                    apply.setEnabled(true);
                    int color = getResources().getColor(R.color.colorBtn);
                    apply.setTextColor(color);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }
            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }

    private void setOnBackPressed() {

        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Back with login_required reports exit true. Otherwise no result is set, so the caller
     * receives the default cancelled result. auth2_show is removed in both cases so the
     * second-factor dialog does not reopen next time.
     */
    private void onBackCallBack() {

        if(login_required) {
            Intent intent = new Intent();
            intent.putExtra("exit", true);
            setResult(10004, intent);
        }

        settings_editor.remove("auth2_show").commit();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.i(Tag, "onActivityResult", false);

        // A successful restore fills in the returned user and password only when the login field
        // is empty or already holds the same user, so a different login being typed is not
        // overwritten.
        if (requestCode == RESTORE_PASSWORD_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (intent != null && (loginEdit.getText().toString().trim().length()==0 || loginEdit.getText().toString().equals(intent.getExtras().getString("user")))) {
                    loginEdit.setText(intent.getExtras().getString("user"));
                    passwordEdit.setText(intent.getExtras().getString("pass"));
                }
            }
        }
        // Any return from AddDeviceActivity, whatever its result code, ends this screen and
        // reports exit false to the caller.
        if (requestCode == ADD_TRACKER_REQUEST) {
            Intent intentResult = new Intent();
            intentResult.putExtra("exit", false);
            setResult(10004, intentResult);
            finish();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(is_oncreate) {
            is_oncreate = false;
        }
        // auth2_show is set when the server asks for a second factor, so the dialog reappears when
        // the activity resumes. If either credential field is empty, the code could not be sent
        // with them, so the flag is dropped instead.
        if (settings.getBoolean("auth2_show", false)) {
            if (loginEdit.getText().toString().trim().length() == 0 || passwordEdit.getText().toString().trim().length() == 0) {
               settings_editor.remove("auth2_show").commit();
            } else {
                setGoogleAuthCode();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if(auth2Dialog != null && auth2Dialog.isShowing()) {
            outState.putString("auth", authPass);
        }

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    /**
     * Entry point for every login attempt from the button, the Done actions and quitting. It
     * requires a network connection, trims both fields in place and saves the policy choice. It
     * then branches on loginMode: PIN mode asks viewModel and waits for the observer, and every
     * other mode calls fullLoginConfirm directly.
     */
    private void loginConfirm() {

        if (!CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            return;
        }

        loginEdit.setText(loginEdit.getText().toString().trim());
        passwordEdit.setText(passwordEdit.getText().toString().trim());

        settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();

        if(loginMode == LOGIN_PIN_MODE) {
            if (CustomTools.haveNetworkConnection(this, Tag)) {

                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_auth));
                progressDialog.show();
                viewModel.loadAccount(loginEdit.getText().toString(), passwordEdit.getText().toString());

            } else {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
            }
        } else {
            fullLoginConfirm();
        }
    }

    private void fullLoginConfirm() {
        // Empty credentials mean the user is leaving. With login_required the stored account is
        // kept and exit true is reported. Otherwise the stored login, password and platform are
        // wiped, reg_state is set to -1 and imei_valid is cleared in the tracker package, and exit
        // false is reported.
        if(loginEdit.getText().toString().trim().equals("") || passwordEdit.getText().toString().trim().equals("")) {

            if(login_required) {
                Intent intent = new Intent();
                intent.putExtra("exit", true);
                setResult(10004, intent);
            } else {
                settings_editor.putString("pref_lgt_login", "");
                settings_editor.putString("pref_lgt_passwd", "");
                settings_editor.putString("m_platform", "");
                settings_editor.putInt("reg_state", -1);
                if(getPackageName().contains("realtimetracker")) {
                    settings_editor.putBoolean("imei_valid", false);
                }
                settings_editor.commit();

                Intent intent = new Intent();
                intent.putExtra("exit", false);
                setResult(10004, intent);
            }
            finish();
            return;
        }

        // The previously stored login is copied to old_login before the attempt. A failed reply
        // later resets it to "".
        settings_editor.putString("old_login", settings.getString("pref_lgt_login", ""));
        settings_editor.commit();

        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_auth));
        progressDialog.show();

        // Starts the confirmation thread with this activity as delegate. A replaced progress
        // dialog is dismissed first, so at most one stays on screen.
        Connection.TaskLoginConfirmThread taskLoginConfirmThread = new Connection.TaskLoginConfirmThread(this, true);
        taskLoginConfirmThread.delegate = this;
        taskLoginConfirmThread.setParams(loginEdit.getText().toString().trim(), passwordEdit.getText().toString().trim()).start();
    }

    /**
     * The add-device screen gets the typed login and a password, which is mainPass only in PIN
     * mode when mainPass is non-empty. Its return comes back through ADD_TRACKER_REQUEST in
     * onActivityResult, which finishes this activity.
     */
    private void AddDeviceRegistrationStep() {

        String pass = passwordEdit.getText().toString();

        if(loginMode == LOGIN_PIN_MODE && !mainPass.isEmpty()) {
            pass = mainPass;
        }

        AddDeviceActivity.startActivityForResult(this, "", reg_hosting, serverId, ADD_TRACKER_REQUEST, loginEdit.getText().toString(), pass);
    }

    /**
     * Returns a dd.MM.yyyy string for the day 31 days from now. With hosting, or when a monitoring
     * platform is set and is not the main domain, the day is moved to the 1st of that same month.
     * For example, day 10 plus 31 days lands near day 10 of the next month and then becomes its
     * day 1.
     */
    public String getStrDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 31);
        if(reg_hosting || (!WebApi.getMonitoringPlatform(Activity_LoginForm.this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_LoginForm.this, "")))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return simpleDateFormat.format(calendar.getTimeInMillis());
    }

    /**
     * Handles the raw reply of the confirmation thread. The first four characters are the result
     * code. "1000" stores the account or, in the tracker package, first checks it and its IMEI.
     * "1005" asks for a second factor, and any other code is shown on the matching field or as a
     * toast.
     */
    @Override
    public void checkLoginProcessFinish(String result) {

        if(!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // A null or empty reply is shown as the translation of an empty code.
        if(result == null || result.equals("")){
            CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, ""));
            return;
        }

        // A reply shorter than four characters throws, which is logged, and check_result stays "".
        // It then falls through to the final else, where it shows as a toast.
        String check_result = "";
        try {
            check_result = result.substring(0, 4);
        } catch (StringIndexOutOfBoundsException e) {
            Logger.e(Tag, "", e, true);
        }

        if(check_result.equals("1000")){

            // The platform is the text after the code and the character at index 4. For example, a
            // 9-character reply starting with "1000" yields its last four characters.
            String m_platform = result.substring(5);
            if (getPackageName().contains("realtimetracker")) {

                // In the tracker package a second request sends the login, password, locale and
                // stored IMEI. Its JSON reply decides whether credentials are saved and whether
                // the IMEI is accepted, so nothing is stored until it answers.
                Connection.TaskAccountInfoThread taskAccountInfoThread = new Connection.TaskAccountInfoThread(getApplicationContext());
                taskAccountInfoThread.delegate = res -> {
                    if (res==null || res.equals("")||isFinishing()) {

                        CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, ""));

                    } else {
                        try {
                            JSONObject json = new JSONObject(res);
                            if (json.getString("result").equals("1000")) {
                                try {

                                    String apppass = "";
                                    int j;
                                    // A present "apppass" is left-padded with zeros to nine
                                    // characters. For example, "4321" needs 9 − 4 = 5 zeros and
                                    // becomes "000004321". A value of nine or more characters
                                    // gives j ≤ 0, so it is stored unchanged, and a missing value
                                    // is stored as "0".
                                    if (!json.isNull("apppass")) {
                                        String appPassStr = json.getString("apppass");
                                        // left-pad the app password with zeros to 9 digits
                                        j = 9 - appPassStr.length();
                                        for (int i = 0; i < j; i++) {
                                            apppass += "0";
                                        }
                                        apppass += appPassStr;
                                        settings_editor.putString("apppass", apppass).commit();
                                    } else {
                                        settings_editor.putString("apppass", "0").commit();
                                    }

                                    // A server named by the account replaces the launch
                                    // "server_id", so a later add-device step uses it.
                                    if(!json.isNull("defaultserver")) {
                                        serverId = json.getInt("defaultserver");
                                        Logger.d(Tag, "Set default server for new tracker to " + serverId,false);
                                    }


                                    // Without a stored IMEI, only a warning is shown. No
                                    // credentials are saved and the screen stays open.
                                    if(settings.getString("pref_imei", "").length() == 0) {
                                        MaterialAlertDialogBuilder remove_ref_delete_dlg = new MaterialAlertDialogBuilder(Activity_LoginForm.this);
                                        remove_ref_delete_dlg.setTitle(getString(R.string.warning_title));
                                        remove_ref_delete_dlg.setMessage(getString(R.string.imei_empty_error_dlg));
                                        remove_ref_delete_dlg.setPositiveButton(R.string.close, (dialog, which) -> {

                                        });
                                        remove_ref_delete_dlg.show();
                                    } else {

                                        if (!json.isNull("checkimei")) {
                                            int checkimei = json.getInt("checkimei");

                                            Logger.v(Tag, "IMEI check result: " + checkimei, false);

                                            // Code 1102 saves the credentials and platform, marks
                                            // imei_valid true and finishes with exit false.
                                            if (checkimei == 1102) {
                                                settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                settings_editor.putString("m_platform", m_platform);
                                                settings_editor.commit();

                                                settings_editor.putBoolean("imei_valid", true).commit();

                                                Intent intent = new Intent();
                                                intent.putExtra("exit", false);
                                                setResult(10004, intent);
                                                finish();
                                            } else if (checkimei == 1104) {
                                                // Code 1104 saves the credentials and platform in
                                                // every branch and continues to the add-device
                                                // screen. A missing or other checkimei value leaves
                                                // the screen as it is.
                                                if (apppass.length() == 0) {
                                                    settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                    settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                    settings_editor.putString("m_platform", m_platform);
                                                    settings_editor.commit();
                                                    AddDeviceRegistrationStep();

                                                } else {
                                                    char[] mac = apppass.toCharArray();
                                                    if (mac == null || mac.length == 0) {
                                                        settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                        settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                        settings_editor.putString("m_platform", m_platform);
                                                        settings_editor.commit();
                                                        AddDeviceRegistrationStep();

                                                    } else {
                                                        settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                        settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                        settings_editor.putString("m_platform", m_platform);
                                                        settings_editor.commit();
                                                        AddDeviceRegistrationStep();
                                                    }
                                                }

                                            } else if (checkimei == 1103 || checkimei == 1105) {
                                                // Code 1103 clears old_login and marks the IMEI
                                                // field. Code 1105 saves the credentials, marks
                                                // imei_valid false and finishes with exit false.
                                                if (checkimei == 1103) {
                                                    settings_editor.putString("old_login", "");
                                                    settings_editor.commit();
                                                    imeiLayout.setError(Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, String.valueOf(checkimei)));
                                                    imeiLayout.setErrorEnabled(true);
                                                } else {

                                                    settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                                                    settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                                                    settings_editor.putString("m_platform", m_platform);
                                                    settings_editor.commit();

                                                    settings_editor.putBoolean("imei_valid", false).commit();

                                                    Intent intent = new Intent();
                                                    intent.putExtra("exit", false);
                                                    setResult(10004, intent);
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    Logger.e(Tag, "unavailable json format", true);
                                }
                            } else {
                                CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, json.getString("result")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CustomTools.ShowToast(Activity_LoginForm.this, Connection.TranslateConfirmLoginCode(Activity_LoginForm.this, ""));
                        }
                    }
                };

                taskAccountInfoThread.setParams(loginEdit.getText().toString(), passwordEdit.getText().toString(), Connection.getCurrentLocale(this), settings.getString("pref_imei", ""));
                taskAccountInfoThread.start();
            } else {
                                
                settings_editor.putString("pref_lgt_login", loginEdit.getText().toString());
                settings_editor.putString("pref_lgt_passwd", passwordEdit.getText().toString());
                settings_editor.putString("m_platform", m_platform);
                settings_editor.commit();

                Intent intent = new Intent();
                intent.putExtra("exit", false);
                setResult(10004, intent);
                finish();
            }
        } else if(check_result.equals("1005")) {
            // Code 1005 sets auth2_show before opening the dialog, so onResume can reopen it if
            // the activity is recreated or returned to.
            settings_editor.putBoolean("auth2_show", true).commit();
            setGoogleAuthCode();
        } else {
            // Any other code resets old_login and is mapped to a field the same way as in the
            // PIN-mode observer, using the four-character code string.
            settings_editor.putString("old_login", "");
            settings_editor.commit();
            if ((check_result.equalsIgnoreCase("1001") && loginEdit.getText().toString().trim().isEmpty()) || (check_result.equalsIgnoreCase("1004"))) {
                loginLayout.setErrorEnabled(true);
                loginLayout.setError(Connection.TranslateConfirmLoginCode(this, check_result));
            } else if ((check_result.equalsIgnoreCase("1001") && passwordEdit.getText().toString().trim().isEmpty()) || (check_result.equalsIgnoreCase("1002"))) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(Connection.TranslateConfirmLoginCode(this, check_result));
            } else if (check_result.equalsIgnoreCase("1103") || check_result.equalsIgnoreCase("1105")) {
                imeiLayout.setErrorEnabled(true);
                imeiLayout.setError(Connection.TranslateConfirmLoginCode(this, check_result));
            } else {
                CustomTools.ShowToast(this, Connection.TranslateConfirmLoginCode(this, check_result));
            }
        }
    }

    /**
     * Registered at construction like delAccauntLauncher. The child's "finish_state" and
     * "checkimei" extras default to -1 when absent.
     */
    private ActivityResultLauncher<Intent> regLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result != null) {
                        Intent data = result.getData();
                        if (data != null) {
                            int reg_state = data.getIntExtra("finish_state", -1);
                            int checkimei = data.getIntExtra("checkimei", -1);

                            // A finish state of 0 continues to device registration when device_reg
                            // is set or checkimei is 1104, and otherwise finishes. Any other state
                            // shows registration_not_finished and finishes. When no data comes
                            // back, the activity finishes only in the tracker package's
                            // registration mode, where Next had hidden the chooser.
                            if(reg_state == 0) {
                                    if(device_reg || checkimei == 1104) {
                                        AddDeviceRegistrationStep();
                                    } else {
                                        finish();
                                    }
                            } else {
                                CustomTools.ShowToast(Activity_LoginForm.this, getResources().getString(R.string.registration_not_finished));
                                finish();
                            }
                        } else if (getPackageName().contains("realtimetracker") && loginMode == LOGIN_REG_MODE) finish();
                    }
                }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Completes the permission request made by selectImeiDialog. Here the listener was never
        // called, so on API 28 and below the IMEI is read and locked into the field directly once
        // permission is held.
        if(requestCode == IMEI_REQUEST) {
            if (Build.VERSION.SDK_INT <= 28) {

                if (CustomTools.check_permission(this, Manifest.permission.READ_PHONE_STATE)) {
                    String imei = Connection.getImei(this);
                    if (imei != null && !imei.equals("")) {
                        imeiEdit.setText(imei);
                        imeiEdit.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. It is shown only in settings mode, and the "account_deny" and
     * "pin_enabled" extras can hide it even there.
     */
    private Button delAccountButton;

    /**
     * Offers the IMEI or the Android ID as the device identifier. Each choice first commits
     * imei_valid false. On API 28 and below a non-empty value is committed to pref_imei, and above
     * that nothing is stored though the listener still runs. Without phone-state permission, the
     * IMEI choice only requests it under IMEI_REQUEST and skips the listener, leaving the rest to
     * the activity's onRequestPermissionsResult.
     */
    public static void selectImeiDialog(Activity activity, Activity_LoginForm.OnSelectImeiDialogListener listener) {
        SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);

        String[] imei_type_method_array = {activity.getString(R.string.imei_method), activity.getString(R.string.id_method)};

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.imei_dialog_title);
        builder.setItems(imei_type_method_array, (dialog, item) -> {

            String imei = "";
            settings.edit().putBoolean("imei_valid", false).commit();

            if (item == 0) {

                if (!CustomTools.check_permission(activity, Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, IMEI_REQUEST);
                } else {

                    if (Build.VERSION.SDK_INT <= 28) {
                        if (CustomTools.check_permission(activity, Manifest.permission.READ_PHONE_STATE)) {
                            imei = Connection.getImei(activity);
                        }

                        if (imei != null && !imei.equals("")) {
                            settings.edit().putString("pref_imei", imei).commit();
                        }
                    }
                    if(listener != null) {
                        listener.onClick();
                    }
                }
            }
            if (item == 1) {

                if (Build.VERSION.SDK_INT <= 28) {
                    imei = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

                    if (imei != null && !imei.equals("")) {
                        settings.edit().putString("pref_imei", imei).commit();
                    }
                }

                if(listener != null) {
                    listener.onClick();
                }
            }
        });

        builder.show();
    }

    /**
     * Called by selectImeiDialog after an identifier choice has been handled, so the caller can
     * read pref_imei back into its own views.
     */
    public interface OnSelectImeiDialogListener {
        void onClick();
    };
}
