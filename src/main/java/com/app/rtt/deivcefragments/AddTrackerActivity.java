/*
 * Runs a staged flow for adding a tracker to the user's account. onCreate reads the cached device
 * list from preferences, fills the server and group pickers, then getAccountData fetches account
 * data on a background task. Its result fills the tariff card, and if every check passes,
 * showConnectInfo shows the cost card. The next button hides both cards and calls showMainParams,
 * whose save button starts CreateTrackerTask. That task adds the tracker, optionally updates its
 * group, then on the main thread returns RESULT_OK with the IMEI and finishes. The stages share
 * deviceInfo, groupList, tarifType, priceTracker, trackerModel and the default server name and IP
 * taken from the account response.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTrackerActivity extends AppCompatActivity {

    /**
     * Log tag passed to every Logger call in this activity and its inner task.
     */
    private final String Tag = "AddTracker";

    private Toolbar toolbar;
    private SharedPreferences preferences;
    /**
     * Devices parsed from the "pref_devices_list" preference. After onCreate it is never null; it
     * is used to detect an existing test device, count the user's own trackers, build the group
     * list and build a group's IMEI list.
     */
    private ArrayList<Commons.DeviceInfo> deviceInfo;

    private String login = "", password = "";

    private ProgressBar progressBar;
    private TextView tarifText, limitText, balanceText;
    private CardView tarifCard, costCard, paramCard, extCard;
    private ImageView statusImage;
    private TextView statusText;
    private TextView costText, payText, abonText, abonDateText;
    private CheckBox lawCheckBox;
    private TextView lawButton, nextButton;
    /**
     * Number of devices whose username equals the mydevice string, recounted on each account
     * response and compared with trackerLimit.
     */
    private int countTracker = 0;
    private double priceTracker = 0.0;
    /**
     * Upper bound on own trackers, read from the "select_limit" preference; it only blocks adding
     * when tarifType is 4.
     */
    private int trackerLimit = 4;
    /**
     * Tariff code, first read from the "tarid" preference and then replaced by "tarfree" from the
     * account response. The value 4 selects the limited, zero-cost branches throughout the
     * activity.
     */
    private int tarifType = 4;
    private double balanceLimit = 0.0;
    private String currencyName = "";

    TrackerMainFragment.CustomAdapter adapter;
    private ArrayList<TrackerMainFragment.Group> groupList;
    /**
     * Sent as the "port" extra to TestTrackerActivity when the test-port screen is opened.
     */
    private static final String LGT_SRM_PORT = "3347";
    /**
     * Becomes true only in the success branch of the account check; the tariff card's slide-up end
     * reads it to decide whether showConnectInfo runs.
     */
    boolean isLoaded = false;
    private SearchModelFragment.TrackerModel trackerModel;
    private FrameLayout frameLayout;
    private MaterialAutoCompleteTextView serverSpinner;
    private AppCompatSpinner groupSpinner;
    private TextInputEditText modelText, imeiText, nameText;
    private TextView hintText, hintLabel, testportButton;
    private RelativeLayout testportLayout;
    private CheckBox testCheck;
    private Button saveButton;
    /**
     * Id of the model picked in SearchModelFragment; it stays 0 until a model is chosen and is
     * sent to Commons.addTracker.
     */
    private int modelId = 0;
    /**
     * True when any cached device reports getTestDevice() == 1; it makes the test checkbox refuse
     * a second test tracker.
     */
    boolean hasTestDevice = false;
    private int TEST_PORT_REQUEST = 100;
    private int serverId = 1;
    private ArrayList<Server> serverList;
    /**
     * Name and IP of the account's default server, taken from the "servers" array of the account
     * response. They stay empty until that response arrives, and while empty, the model's own
     * server is shown instead.
     */
    private String defaultServerName = "", defaultServerIp = "";

    /**
     * Kept so that back navigation can be ignored while a save is still running.
     */
    private CreateTrackerTask createTrackerTask;
    /**
     * Receives the result of TestTrackerActivity: the "imei" and "port" extras returned by that
     * screen fill the IMEI field and a server and port hint.
     */
    private final ActivityResultLauncher<Intent> TestPortRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getData() != null) {
                    String imei = result.getData().getExtras().getString("imei");
                    String ports = result.getData().getExtras().getString("port");

                    Logger.i(Tag, "Test port activity result OK. imei: " + imei + " ports: " + ports, true);

                    String text = "";

                    // On a platform other than the main domain only the IP is shown; otherwise the
                    // name is shown, followed by "or IP" when an IP exists.
                    if (trackerModel.getServerName() != null && trackerModel.getServerName().length() != 0) {

                        if(!WebApi.getMonitoringPlatform(AddTrackerActivity.this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(AddTrackerActivity.this, ""))){

                            if(trackerModel.getServerIp() != null && trackerModel.getServerIp().length() != 0)
                                text += this.getString(R.string.add_tracker_server) + "\n   " + trackerModel.getServerIp();

                        } else {
                            text += this.getString(R.string.add_tracker_server) + "\n   " + trackerModel.getServerName();
                            if(trackerModel.getServerIp() != null && trackerModel.getServerIp().length() != 0)
                                text += " " + this.getString(R.string.add_tracker_server_or) + " " + trackerModel.getServerIp();
                        }
                    }

                    // The port line is always appended, so the hint is replaced whenever a result
                    // with data comes back.
                    text += "\n" + this.getString(R.string.add_tracker_port) + " " + ports;

                    if (text.length() != 0) {
                        hintText.setText(text);
                    }
                    imeiText.setText(imei);
                }
            });

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the app locale before the activity attaches to it.
        // SplitCompat.installActivity then makes resources from installed split modules reachable
        // from this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.add_tracker_layout);

        RelativeLayout container = this.findViewById(R.id.add_tracker_layout_root);
        // Edge-to-edge handling is applied to the root layout just after it is inflated, before
        // the other views are looked up.
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), container);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        // The toolbar arrow uses the same final-stage confirmation as the back callback, but it
        // does not first close the search fragment or wait for a running save.
        toolbar.setNavigationOnClickListener(v -> {

            // if it is main params confirmation
            if (paramCard != null && extCard != null) {
                // Both parameter cards become visible only in the last stage, so this case asks
                // before discarding the entered data.
                if (paramCard.getVisibility() == View.VISIBLE && extCard.getVisibility() == View.VISIBLE) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddTrackerActivity.this);
                    dialog.setTitle(getString(R.string.add_tracker_dialog_title));
                    dialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                    dialog.setMessage(getString(R.string.add_tracker_quit));
                    dialog.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog1, which) -> {
                        setResult(RESULT_CANCELED);
                        finish();
                    });
                    dialog.setNegativeButton(R.string.no, (dialog1, which) -> {
                    });
                    dialog.create().show();
                    return;
                }
            }
            finish();
        });

        // A JSONException leaves deviceInfo null; the check below replaces it with an empty list,
        // so later loops see no devices.
        try {

            String devices_json = preferences.getString("pref_devices_list", "");
            deviceInfo = Commons.ParseDevices(this, devices_json, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (deviceInfo == null) {
            deviceInfo = new ArrayList<>();
        }

        // The scan stops at the first test device, since one is enough to set the flag.
        for (Commons.DeviceInfo device : deviceInfo) {
            if (device.getTestDevice() == 1) {
                hasTestDevice = true;
                break;
            }
        }

        serverSpinner = findViewById(R.id.server_spinner);
        // Default server id; on save it is replaced by the id whose name matches the text shown in
        // the server picker.
        serverId = App_Application.getInstance().getDefaultServer();
        Logger.v(Tag, "Set server ID for tracker to " + serverId, false);
        serverList = App_Application.getInstance().getServers();
        // Spinner names follow serverList order, and the one whose id equals serverId is
        // preselected. For example, with servers A (id 1) and B (id 3) and serverId 3, selectIndex
        // is 1 and "B" is shown. With no match, index 0 is shown.
        if (serverList != null && serverList.size() > 0) {
            String[] arraySpinner = new String[serverList.size()];
            int index = 0;
            int selectIndex = 0;
            for (Server server : serverList) {
                arraySpinner[index] = server.getName();
                if (server.getServerId() == serverId)
                    selectIndex = index;
                index++;
            }
            serverSpinner.setSimpleItems(arraySpinner);
            serverSpinner.setText(arraySpinner[selectIndex], false);
        }

        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        tarifText = findViewById(R.id.tarif_text);
        limitText = findViewById(R.id.limit_text);
        balanceText = findViewById(R.id.balance_text);
        tarifCard = findViewById(R.id.tarif_card);
        statusImage = findViewById(R.id.status_icon);
        statusText = findViewById(R.id.status_text);
        costText = findViewById(R.id.cost_text);
        payText = findViewById(R.id.pay_text);
        abonText = findViewById(R.id.abon_text);
        abonDateText = findViewById(R.id.abon_date_text);
        costCard = findViewById(R.id.cost_card);
        lawButton = findViewById(R.id.pravila_text);
        lawCheckBox = findViewById(R.id.apply_law_check);
        nextButton = findViewById(com.lorvito.updater.R.id.next_button);
        // The next button starts in the accent color and turns green when it becomes usable.
        nextButton.setTextColor(getResources().getColor(R.color.colorAccent));
        paramCard = findViewById(R.id.tracker_card);
        modelText = findViewById(R.id.model_edit);
        imeiText = findViewById(R.id.imei_edit);
        frameLayout = findViewById(R.id.search);
        hintText = findViewById(R.id.hint_text);
        hintLabel = findViewById(R.id.hint_label);
        testportButton = findViewById(R.id.testport_button);
        testportLayout = findViewById(R.id.testport_layout);
        testCheck = findViewById(R.id.test_check);
        extCard = findViewById(R.id.extended_card);
        nameText = findViewById(R.id.name_edit);
        groupSpinner = findViewById(R.id.group_spinner);
        saveButton = findViewById(R.id.save_button);

        // The adapter holds this same list, so later rebuilds clear and refill it in place and
        // then call notifyDataSetChanged.
        groupList = new ArrayList<>();
        groupList.addAll(getDeviceGroup());
        adapter = new TrackerMainFragment.CustomAdapter(getApplicationContext(), R.layout.spinner_row, groupList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setSelection(0);

        // The tariff card stays invisible until the account response animates it in.
        tarifCard.setVisibility(View.INVISIBLE);
        trackerLimit = preferences.getInt("select_limit", 4);

        // Clicks do nothing until a model has been chosen, because the server extras fall back to
        // trackerModel.
        testportButton.setOnClickListener(v -> {

            if (trackerModel != null) {

                Intent intent = new Intent(this, TestTrackerActivity.class);

                // The server extra follows the same precedence as the hint: the account's default
                // server first, then the model's own server. On a platform other than the main
                // domain only the IP is sent; otherwise "name or IP" is sent.
                if(!WebApi.getMonitoringPlatform(AddTrackerActivity.this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(AddTrackerActivity.this, ""))){
                    if(!defaultServerIp.equals("")){
                        intent.putExtra("server", defaultServerIp);
                    } else {
                        intent.putExtra("server", trackerModel.getServerIp());
                    }
                } else {
                    if(defaultServerName != null && !defaultServerName.equals("") && defaultServerIp != null && !defaultServerIp.equals(""))
                        intent.putExtra("server", defaultServerName + " " + this.getString(R.string.add_tracker_server_or) + " " + defaultServerIp);
                    else
                        intent.putExtra("server", trackerModel.getServerName() + " " + this.getString(R.string.add_tracker_server_or) + " " + trackerModel.getServerIp());
                }
                intent.putExtra("port", LGT_SRM_PORT);
                TestPortRequestLauncher.launch(intent);
            }
        });

        // Account loading starts last, after all views and the group adapter exist, because its
        // callback writes to them.
        getAccountData();

        this.setOnBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbar.setTitle(getString(R.string.add_tracker_title));
    }

    /**
     * Builds the group choices, always starting with the default group with id 0. Tariffs 4 and 5
     * on the main or an unset platform get only that entry. Otherwise each distinct non-zero group
     * id of own devices is added in first-seen order, since the LinkedHashMap keeps insertion
     * order. For example, groups 7 "Cars", 7 "Cars" and 9 "" give [0 default, 7 Cars, 9 "9"].
     */
    private ArrayList<TrackerMainFragment.Group> getDeviceGroup() {
        LinkedHashMap<Integer, String> groups = new LinkedHashMap<>();
        ArrayList<TrackerMainFragment.Group> list = new ArrayList<>();
        list.add(new TrackerMainFragment.Group(0, getString(R.string.device_default_group)));

        // This reads the stored tariff; on an account response the field is set again from the
        // server before this method is called a second time.
        tarifType = preferences.getInt("tarid", 4);
        if (tarifType == 4 || tarifType == 5) {

            String selectedPlatform = WebApi.getMonitoringPlatform(AddTrackerActivity.this, "");
            if(selectedPlatform.equals("") || WebApi.equalMainDomain(selectedPlatform))
                return list;
        }

        for (Commons.DeviceInfo device : deviceInfo) {
            if (device.GetUsername().equals(getString(R.string.mydevice))) {
                if (device.getGroupId() != 0)
                    groups.put(device.getGroupId(), device.getGroupName().length() != 0 ? device.getGroupName() : String.valueOf(device.getGroupId()));
            }
        }

        Iterator<Integer> iterator = groups.keySet().iterator();
        while (iterator.hasNext()) {
            int key = iterator.next();
            list.add(new TrackerMainFragment.Group(key, groups.get(key)));
        }


        return list;
    }

    /**
     * Loads tariff, balance, price and default server for the stored login. It returns without
     * doing anything when the login or password is empty or "reg_state" is above 0. In that case
     * the tariff card stays invisible and showConnectInfo is never reached.
     */
    private void getAccountData() {
        Logger.i(Tag, "Get account data", true);

        login = preferences.getString("pref_lgt_login", "");
        password = preferences.getString("pref_lgt_passwd", "");

        if (login.equals("") || password.equals("") || preferences.getInt("reg_state", -1) > 0)
            return;

        progressBar.setVisibility(View.VISIBLE);

        Connection.TaskAccountInfoThread taskThread = new Connection.TaskAccountInfoThread(getApplicationContext());

        // The delegate receives the raw response string. Any non-empty string is parsed as JSON,
        // and only a "result" of "1000" counts as success.
        taskThread.delegate = output -> {

            Logger.i(Tag, "Get account result: " + output, true);
            if (output != null && !output.equals("")) {

                try {
                    JSONObject jResult = new JSONObject(output);
                    if (jResult.getString("result").equals("1000")) {

                        double balance;
                        try {
                            // Amounts arrive in hundredths: a "balance" of "12345" becomes 123.45.
                            // A non-numeric value is treated as 0.0.
                            balance = Double.valueOf(jResult.getString("balance")) / 100;
                        } catch (NumberFormatException e) {
                            Logger.i(Tag, "balance format not number", true);
                            balance = 0.0;
                        }
                        balanceLimit = balance;

                        tarifText.setText(jResult.getString("tarname"));
                        currencyName = jResult.getString("vlt");
                        balanceText.setText(balance + " " + currencyName);
                        tarifType = 4;
                        try {
                            // "tarfree" replaces the default 4 and decides both the limit text and
                            // the cost mode of showConnectInfo.
                            tarifType = jResult.getInt("tarfree");
                        } catch (NumberFormatException e) {
                            tarifType = 4;
                        }
                        limitText.setText(tarifType == 4 ? "4" : getString(R.string.add_tracker_balance_unlim));

                        // The groups are rebuilt now that tarifType comes from the server, because
                        // getDeviceGroup may return only the default group for tariffs 4 and 5.
                        groupList.clear();
                        groupList.addAll(getDeviceGroup());
                        adapter.notifyDataSetChanged();

                        try {
                            // "tarcost" is also in hundredths; if it is not numeric, priceTracker
                            // keeps its previous value, which is initially 0.0.
                            priceTracker = Double.parseDouble(jResult.getString("tarcost")) / 100;
                        } catch (NumberFormatException e) {
                            Logger.i(Tag, "tracost not number", true);
                            e.printStackTrace();
                        }

                        countTracker = 0;
                        for (Commons.DeviceInfo device : deviceInfo) {
                            if (device.GetUsername().equals(getString(R.string.mydevice))) {
                                countTracker++;
                            }
                        }

                        Logger.i(Tag, "Count of my trackers in account " + countTracker + " limit + " + trackerLimit, true);

                        // The limit is checked before the balance. For example, with tarifType 4,
                        // a limit of 4 and 4 own trackers the limit error wins. With tarifType 5,
                        // a balance of 50.00 and a price of 120.00 the funds error is shown. Only
                        // the last branch sets isLoaded.
                        if(tarifType == 4 && countTracker >= trackerLimit) {
                            Logger.i(Tag, "Error: tracker limit", true);
                            statusText.setText(getString(R.string.tracker_add_error_limit));
                            statusText.setTextColor(Color.parseColor("#FF0000"));
                            statusImage.setImageResource(R.drawable.ic_close);
                            statusImage.setColorFilter(Color.parseColor("#FF0000"));
                        } else if (balance < priceTracker) {
                            Logger.i(Tag, "Error: No funds", true);
                            statusText.setText(getString(R.string.tracker_add_error_balance));
                            statusText.setTextColor(Color.parseColor("#FF0000"));
                            statusImage.setImageResource(R.drawable.ic_close);
                            statusImage.setColorFilter(Color.parseColor("#FF0000"));
                        } else {
                            Logger.i(Tag, "Test of account completed", true);
                            statusText.setText(getString(R.string.tracker_add_test_complete));
                            statusText.setTextColor(Color.parseColor("#02F22C"));
                            isLoaded = true;
                        }

                        // Each "servers" entry is an array of id, name and IP; the first entry
                        // whose id equals "defaultserver" sets the default name and IP. This runs
                        // after isLoaded is set, so a JSON error here leaves isLoaded true and is
                        // only logged by the catch below.
                        int defaultServerId = jResult.getInt("defaultserver");
                        JSONArray servers = jResult.getJSONArray("servers");
                        for(int i = 0; i < servers.length(); i++){
                            JSONArray server = servers.getJSONArray(i);
                            if(server.getInt(0) == defaultServerId){
                                defaultServerName = server.getString(1);
                                defaultServerIp = server.getString(2);
                                break;
                            }
                        }

                    } else {
                        Logger.i(Tag, "Error of loading account data", true);
                        statusText.setText(getString(R.string.tracker_add_test_error));
                        statusText.setTextColor(Color.parseColor("#FF0000"));
                        statusImage.setImageResource(R.drawable.ic_close);
                        statusImage.setColorFilter(Color.parseColor("#FF0000"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.i(Tag, "Error json parse: " + e.getMessage(), true);
                }
            } else {
                statusText.setText(getString(R.string.tracker_add_test_error));
                statusText.setTextColor(Color.parseColor("#FF0000"));
                statusImage.setImageResource(R.drawable.ic_close);
                statusImage.setColorFilter(Color.parseColor("#FF0000"));
            }

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);


            // The cost card is shown only after the tariff card finishes sliding up and only when
            // the account check passed, so a failed check stops the flow at the tariff card.
            Commons.animationSlideUp(tarifCard, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isLoaded)
                        showConnectInfo();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        };

        taskThread.setParams(login, password, Commons.getCurrentLocale(getApplicationContext())).start();
    }

    /**
     * Fills the cost card in one of two modes. For tarifType 4 all amounts are zero, the terms
     * checkbox is hidden and next is enabled at once. For other tariffs, amounts come from
     * priceTracker and next is enabled only while the terms checkbox is checked.
     */
    private void showConnectInfo() {

        if (tarifType == 4) {

            abonText.setVisibility(View.GONE);
            abonDateText.setVisibility(View.GONE);

            costText.setText("0 " + currencyName);
            payText.setText("0 " + currencyName);

            abonText.setText("0 " + currencyName);
            abonDateText.setText("-");

            lawCheckBox.setVisibility(View.GONE);
            lawButton.setVisibility(View.GONE);
            nextButton.setTextColor(getResources().getColor(R.color.colorPrimaryGreen));
            nextButton.setEnabled(true);

        } else {

            // "%.2f" uses the default locale, so 1.5 becomes "1.50" or "1,50" depending on it.
            costText.setText(String.format("%.2f", priceTracker) + " " + currencyName);
            payText.setText(String.format("%.2f", priceTracker) + " " + currencyName);

            abonText.setText(String.format("%.2f", priceTracker) + " " + currencyName + getString(R.string.add_tracker_abon_suffix));
            abonDateText.setText(getStrDate());

            lawCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    nextButton.setTextColor(getResources().getColor(R.color.colorPrimaryGreen));
                    nextButton.setEnabled(true);

                } else {
                    nextButton.setTextColor(getResources().getColor(R.color.colorAccent));
                    nextButton.setEnabled(false);
                }
            });
        }
        // The test option is hidden only for tarifType 4 on the main or an unset platform.
        if(tarifType == 4 &&
                (WebApi.getMonitoringPlatform(this, "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))))
            testCheck.setVisibility(View.GONE);
        else
            testCheck.setVisibility(View.VISIBLE);

        // When a test device already exists, a dialog is shown and the box is unchecked. That
        // uncheck calls this listener again with false, which restores the priced amounts and
        // hides the test note.
        testCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            TextView test_text = findViewById(R.id.test_text);
            if (isChecked && hasTestDevice) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddTrackerActivity.this);
                dialog.setTitle(getString(R.string.block_device_title));
                dialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                dialog.setMessage(getString(R.string.add_tracker_test_exist));
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {

                });
                dialog.create().show();
                testCheck.setChecked(false);
            } else if (isChecked) {
                costText.setText("0 " + currencyName);
                payText.setText("0 " + currencyName);
                abonText.setText("0 " + currencyName);
                abonDateText.setText("-");
                test_text.setText(getString(R.string.test_tracker_exp) + " " + getExpPeriod());
                test_text.setVisibility(View.VISIBLE);
            } else {
                costText.setText(String.format("%.2f", priceTracker) + " " + currencyName);
                payText.setText(String.format("%.2f", priceTracker) + " " + currencyName);
                abonText.setText(String.format("%.2f", priceTracker) + " " + currencyName + getString(R.string.add_tracker_abon_suffix));
                abonDateText.setText(getStrDate());
                test_text.setVisibility(View.INVISIBLE);
            }
        });

        // The terms label string contains HTML markup, which Html.fromHtml renders.
        lawButton.setText(Html.fromHtml(getString(R.string.add_tracker_law_apply)));

        // On a platform other than the main domain the terms are shown as a message dialog;
        // otherwise the paid terms path from WebApi is opened with ACTION_VIEW.
        lawButton.setOnClickListener(view -> {
            if(!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))){
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddTrackerActivity.this);
                dialog.setTitle(getString(R.string.block_device_title));
                dialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                dialog.setMessage(getString(R.string.add_tracker_law_message));
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {

                });
                dialog.create().show();
            } else {
                String torms = WebApi.getTermsPath(getApplicationContext(), "paid");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(torms));
                startActivity(intent);
            }
        });

        nextButton.setOnClickListener(view -> {

            // Any running slide animation is cleared first so that the GONE visibility takes
            // effect on the card at once.
            tarifCard.clearAnimation();
            tarifCard.setVisibility(View.GONE);

            costCard.clearAnimation();
            costCard.setVisibility(View.GONE);

            showMainParams();
        });

        Commons.animationSlideUp(costCard);
    }

    /**
     * Third stage. It wires the model picker and the save button, then slides in the parameter and
     * extended cards. Those two cards being visible is what back navigation treats as the final
     * stage.
     */
    private void showMainParams() {

        // The model picker needs a network connection. It shows SearchModelFragment in the search
        // frame under the tag "search", which onBackCallBack uses to find and remove it.
        modelText.setOnClickListener(view -> {
            Commons.hideKeyboard(this);

            Logger.i(Tag, "Show main params",true);

            if (CustomTools.haveNetworkConnection(this, Tag)) {

                frameLayout.setVisibility(View.VISIBLE);

                final FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                final SearchModelFragment fragment = new SearchModelFragment();
                // On selection the fragment is removed and the frame hidden in every case. A null
                // item only closes the picker, and trackerModel, modelId, the hint and the
                // test-port row keep their previous values.
                fragment.addOnSelectItemListener((item) -> {

                    final FragmentTransaction ft2 = fragmentManager.beginTransaction();
                    ft2.remove(fragment);
                    ft2.commit();

                    frameLayout.setVisibility(View.INVISIBLE);

                    if(item != null) {
                        trackerModel = item;
                        // Views are updated only while the activity is not finishing.
                        if(!isFinishing()){
                            modelText.setText(item.getName());
                            String infText = "";
                            // The hint uses the same server precedence as the test-port button:
                            // the account's default server first, then the model's own server name
                            // and IP.
                            if(!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))){
                                if(defaultServerIp != null && !defaultServerIp.equals("")){
                                    infText += this.getString(R.string.add_tracker_server) + " " + defaultServerIp;
                                } else if(item.getServerIp() != null && item.getServerIp().length() != 0) {
                                    infText += this.getString(R.string.add_tracker_server) + " " + item.getServerIp();
                                }
                            } else {
                                if(defaultServerName != null && !defaultServerName.equals("") && defaultServerIp != null && !defaultServerIp.equals(""))
                                    infText += this.getString(R.string.add_tracker_server) + " " + defaultServerName + " " + this.getString(R.string.add_tracker_server_or) + " " + defaultServerIp;
                                else {
                                    if(item.getServerName() != null && item.getServerName().length() != 0)
                                        infText += this.getString(R.string.add_tracker_server) + " " + item.getServerName();
                                    if(item.getServerIp() != null && item.getServerIp().length() != 0)
                                        infText += " " + this.getString(R.string.add_tracker_server_or) + " " + item.getServerIp();
                                }
                            }
                            // The model's port is appended after a comma only when the model
                            // provides one.
                            if(item.getPort() != null && item.getPort().length() != 0)
                                infText += ", " + this.getString(R.string.add_tracker_port) + " " + item.getPort();

                            if(infText.length() != 0) {
                                hintText.setText(infText);
                            } else {
                                hintText.setVisibility(View.GONE);
                                hintLabel.setVisibility(View.GONE);
                            }

                            // The test-port row is shown only for models whose getTestport() is 1,
                            // and it is the only way to open TestTrackerActivity.
                            if(item.getTestport() == 1){
                                testportLayout.setVisibility(View.VISIBLE);
                            } else {
                                testportLayout.setVisibility(View.GONE);
                            }

                            modelId = item.getId();
                        }
                    }

                });
                ft.replace(R.id.search, fragment, "search");
                ft.commit();
            } else {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
            }
        });


        Commons.animationSlideUp(paramCard);
        Commons.animationSlideUp(extCard);

        // The save button is re-enabled whenever this stage is shown, and it is disabled again
        // while a save runs.
        saveButton.setEnabled(true);
        saveButton.setOnClickListener(view -> {
            Logger.i(Tag, "Save tracker button click", true);

            // Checks run in this order: model first, then IMEI. The first empty field shows a
            // toast and stops the save.
            if (modelText.getText().toString().equals("")) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_tracker_model_empty));
                return;
            }

            if (imeiText.getText().toString().equals("")) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_tracker_imei_empty));
                return;
            }

            // The server id is taken from the picker's displayed name. If no name matches,
            // serverId keeps the default from onCreate.
            for (Server server : serverList) {
                if (server.getName().equals(serverSpinner.getText().toString())) {
                    serverId = server.getServerId();
                    Logger.v(Tag, "Server ID changed on " + serverId, false);
                    break;
                }
            }

            if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                // The button stays disabled until the task posts its result back, which prevents
                // duplicate add requests.
                saveButton.setEnabled(false);
                // The IMEI is sent as typed; only the IMEI returned to the caller has its spaces
                // removed.
                createTrackerTask = new CreateTrackerTask(getApplicationContext(), imeiText.getText().toString(),
                        modelId, nameText.getText().toString(), testCheck.isChecked() ? 1 : 0, serverId);
                createTrackerTask.start();
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
        });
    }

    private void setOnBackPressed() {
        // The callback is enabled from the start and tied to this activity's lifecycle, so it
        // handles every back press while the activity is alive.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Back is handled in this order: close the open model search, ignore back while a save is
     * running, ask for confirmation in the final stage, and otherwise cancel with RESULT_CANCELED.
     */
    private void onBackCallBack() {

        // If search fragment is open
        if (frameLayout != null) {
            if (frameLayout.getVisibility() == View.VISIBLE) {
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                final SearchModelFragment fragment = (SearchModelFragment) fragmentManager.findFragmentByTag("search");
                // The fragment is looked up by its "search" tag; if none is found, only the frame
                // is hidden.
                if (fragment != null){
                    ft.remove(fragment);
                    ft.commit();
                }
                frameLayout.setVisibility(View.INVISIBLE);
                return;
            }
        }

        // A running save keeps the activity open, so its result can still be posted and the
        // activity can still finish with RESULT_OK.
        if (createTrackerTask != null) {
            if (createTrackerTask.isAlive())
                return;
        }

        Logger.i(Tag, "Add tracker canceled", true);

        // if it is main params confirmation
        if (paramCard != null && extCard != null) {
            if (paramCard.getVisibility() == View.VISIBLE && extCard.getVisibility() == View.VISIBLE) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(AddTrackerActivity.this);
                dialog.setTitle(getString(R.string.add_tracker_dialog_title));
                dialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                dialog.setMessage(getString(R.string.add_tracker_quit));
                dialog.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog1, which) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });
                dialog.setNegativeButton(R.string.no, (dialog1, which) -> {
                });
                dialog.create().show();
                return;
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the next subscription date as dd.MM.yyyy, 31 days from today. On a platform other
     * than the main domain it moves to day 1 of that month. For example, day 10 plus 31 days in a
     * 31-day month gives day 10 of the next month, and then day 1 of that month.
     */
    public String getStrDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 31);

        if(!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))
            cal.set(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat date_format = new SimpleDateFormat("dd.MM.yyyy");
        Date date = new Date(cal.getTimeInMillis());
        return date_format.format(date);
    }

    /**
     * Test-period expiry date: seven days from now, in the same dd.MM.yyyy format.
     */
    public String getExpPeriod() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 7);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(cal.getTime());
    }

    /**
     * Background save. It calls Commons.addTracker off the main thread, may add the new IMEI to
     * the chosen group, and then posts the UI outcome to the main looper.
     */
    private class CreateTrackerTask extends Thread {

        private Context context;

        private int model;
        private String name;
        private int testdevice;
        private String imei;
        private int serverId;

        /**
         * The raw add response; a non-empty string is parsed as a JSON array whose first object
         * holds a numeric "result".
         */
        private String addResult = "";
        private String groupResult = "";

        public CreateTrackerTask(Context context, String imei, int model, String name, int testdevice, int serverId) {
            this.context = context;
            this.model = model;
            this.name = name;
            this.testdevice = testdevice;
            this.imei = imei;
            this.serverId = serverId;
        }

        @Override
        public void run() {

            Logger.i(Tag, "Save tracker task started", true);

            // This blocking call's response decides both the group update below and the message
            // shown to the user.
            addResult = Commons.addTracker(context, imei, model, name, testdevice, serverId);

            // A group update is made only when a non-default group is selected and the add
            // returned 1000. A failed group update does not change the result reported to the
            // user.
            if (groupSpinner.getSelectedItemPosition() != 0) {
                if (addResult != null && addResult.length() != 0) {
                    try {
                        JSONArray arr = new JSONArray(addResult);
                        JSONObject result = arr.getJSONObject(0);

                        if (result.getInt("result") == 1000) {

                            int group = groupList.get(groupSpinner.getSelectedItemPosition()).getId();
                            String name = groupList.get(groupSpinner.getSelectedItemPosition()).getName();
                            if (group != 0) {
                                // Commons.updateGroupDevices receives the group's full membership
                                // from getNewImeiList, not just the new device.
                                groupResult = Commons.updateGroupDevices(context, group, name, getNewImeiList(group));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The value is copied to a local so the posted runnable uses the response from this
            // run.
            String finalAddResult = addResult;
            // Toasts, view changes, setResult and finish run on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {

                Logger.i(Tag, "Save tracker task result: " + finalAddResult, true);

                if (finalAddResult != null && finalAddResult.length() != 0) {
                    try {
                        JSONArray jList = new JSONArray(finalAddResult);
                        JSONObject result = jList.getJSONObject(0);
                        int status = result.getInt("result");
                        // 1000 means success. Any other status is turned into a message by
                        // Commons.getTparamError.
                        if (status == 1000) {
                            CustomTools.ShowToast(context, getString(R.string.add_tracker_complete));

                            final Intent data = new Intent();
                            if (!isFinishing()) {
                                // The caller receives the IMEI with spaces removed. If the
                                // activity is already finishing, RESULT_OK is returned without it.
                                data.putExtra("imei", imeiText.getText().toString().replace(" ", ""));
                            }
                            setResult(RESULT_OK, data);

                            finish();
                        } else {
                            CustomTools.ShowToast(context, Commons.getTparamError(context, status));
                        }
                    } catch (JSONException e) {
                        Logger.e(Tag, "Json error parsing: " + e.getMessage(), true);
                        e.printStackTrace();
                    }
                } else {
                    // An empty or null response is reported as a load timeout.
                    CustomTools.ShowToast(context, getString(R.string.device_load_timeout_error));
                }
                // The button is re-enabled after every outcome, so a failed save can be retried.
                if (saveButton != null) {
                    saveButton.setEnabled(true);
                }
            });
        }

        /**
         * Joins, with commas, the IMEIs of cached devices in the given group and appends the new
         * IMEI last. For example, group 7 holding "111" and "222" with a new "333" gives
         * "111,222,333"; an empty group gives "333".
         */
        private String getNewImeiList(int id) {
            String imeis = "";
            if (deviceInfo != null) {
                for (Commons.DeviceInfo data : deviceInfo) {
                    if (data.getGroupId() == id) {
                        if (imeis.length() > 0)
                            imeis += ",";
                        imeis += data.getImei();
                    }
                }
            }
            if (imeis.length() != 0)
                imeis += ",";
            imeis += imei;
            return imeis;
        }
    }

}
