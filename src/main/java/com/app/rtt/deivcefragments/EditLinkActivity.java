/*
 * Lets the user create a new tracker link or edit an existing one through a form, then sends it to
 * a server from a background thread. onCreate reads the mode, the imei and a Gson-encoded link
 * from the intent extras, fills the form when a link was given, and wires the pickers, the clear
 * buttons, the link-type spinner and the checkbox dependencies. Save copies every form value into
 * an AddLinkTask, which calls Commons.addTrackerLink off the main thread and posts the JSON reply
 * back to the main looper. The task reads the activity's mode, progressBar and saveButton fields,
 * so it works only as an inner class of this activity.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the form and hands back RESULT_OK only after the server accepts the link, and
 * RESULT_CANCELED from the toolbar arrow, the cancel button and the back press.
 */
public class EditLinkActivity extends AppCompatActivity {
    /**
     * Log tag shared by the activity, the back callback and the background task.
     */
    private final String Tag = "Add/Edit Link";

    /**
     * Both values are passed unchanged to Commons.addTrackerLink as the mode argument.
     */
    public static final int ADD_MODE = 0;
    public static final int EDIT_MODE = 1;

    /**
     * Stays ADD_MODE when the intent has no "mode" extra, so the form then opens empty.
     */
    private int mode = ADD_MODE;

    private Toolbar toolbar;

    private String imei;
    /**
     * Non-null only in edit mode when a "link" extra was supplied; it drives prefilling and
     * provides the code sent with the save.
     */
    private TrackerLinkFragment.Link link;

    private TextInputEditText nameEdit;
    private TextInputEditText passEdit;
    private TextInputEditText dFromEdit;
    private TextInputEditText tFromEdit;
    private TextInputEditText dToEdit;
    private TextInputEditText tToEdit;

    private AppCompatSpinner spinner;

    private CheckBox denyCheck;
    private CheckBox chatCheck;
    private CheckBox guestCheck;

    private Button saveButton;
    private Button cancelButton;

    private TextView clearFromButton;
    private TextView clearToButton;

    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before super, and SplitCompat is installed
        // afterwards so resources from installed split modules can be reached by this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Localization
        Commons.initLocale(this);
        setContentView(R.layout.edit_link_layout);
        Logger.e(Tag, "Activity started", true);

        RelativeLayout layout = findViewById(R.id.edit_link_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), layout);
        // Registered early so a back press is logged and returns RESULT_CANCELED instead of the
        // default finish with no result.
        setOnBackPressed();
        // Actionbar settings
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Every extra is optional; without "imei" the field stays null and is sent as null.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("mode")) {
            mode = getIntent().getExtras().getInt("mode");
            if (getIntent().getExtras().containsKey("imei"))
                imei = getIntent().getExtras().getString("imei");
            if (mode == EDIT_MODE && getIntent().getExtras().containsKey("link")) {
                // The link arrives as a JSON string and is decoded into the fragment's Link type.
                link = new Gson().fromJson(getIntent().getExtras().getString("link"), TrackerLinkFragment.Link.class);
            }
        }

        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        nameEdit = findViewById(R.id.name_edit);
        passEdit = findViewById(R.id.password_edit);
        dFromEdit = findViewById(R.id.datefrom_edit);
        tFromEdit = findViewById(R.id.timefrom_edit);
        dToEdit = findViewById(R.id.dateto_edit);
        tToEdit = findViewById(R.id.timeto_edit);

        spinner = findViewById(R.id.group_spinner);

        denyCheck = findViewById(R.id.deny_track_check);
        chatCheck = findViewById(R.id.chat_check);
        guestCheck = findViewById(R.id.chat_quest_check);

        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);

        clearFromButton = findViewById(R.id.clear_from_button);
        clearToButton = findViewById(R.id.clear_to_button);

        if (link != null) {
            nameEdit.setText(link.getComment());
            passEdit.setText(link.getPass());
            // Start and stop are split on the first space into a date part and a time part; a date
            // part of "0000-00-00" is shown as blank.
            dFromEdit.setText(link.getStart().split(" ")[0].equals("0000-00-00")?
                    "":link.getStart().split(" ")[0]);
            dToEdit.setText(link.getStop().split(" ")[0].equals("0000-00-00")?
                    "":link.getStop().split(" ")[0]);
            // The time part is filled only when a date was shown, so a "0000-00-00" value leaves
            // both fields blank; index 1 relies on the value containing a space.
            if (!dFromEdit.getText().toString().equals(""))
                tFromEdit.setText(link.getStart().split(" ")[1]);
            if (!dToEdit.getText().toString().equals(""))
                tToEdit.setText(link.getStop().split(" ")[1]);
            denyCheck.setChecked(link.getNotrack() == 1);
            // Chat is stored as one number: 0 is off, 1 is chat on and 2 is chat with guests, so 2
            // ticks both boxes.
            chatCheck.setChecked(link.getChat() > 0);
            guestCheck.setChecked(link.getChat() == 2);
            if (link.getChat() == 0)
                guestCheck.setEnabled(false);
        } else {
            guestCheck.setEnabled(false);
        }

        // Guests can be ticked only while chat is ticked; unticking chat does not clear the guest
        // box, but the save then sends 0 anyway.
        chatCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    guestCheck.setEnabled(true);
                else
                    guestCheck.setEnabled(false);
            }
        });

        dFromEdit.setOnClickListener(view -> {
            // A null selection is ignored; after a date is picked an empty start time defaults to
            // 00:01.
            setDate(R.string.start_date, new MaterialPickerOnPositiveButtonClickListener<Long>() {
                @Override
                public void onPositiveButtonClick(Long aLong) {
                    if (aLong != null) {
                        dFromEdit.setText(Commons.dateToYMD(aLong));
                        if (tFromEdit.getText().toString().equals(""))
                            tFromEdit.setText("00:01");
                    }
                }
            });
        });

        // Same as the start picker, but an empty end time defaults to 23:59 so the last day is
        // covered.
        dToEdit.setOnClickListener(view -> {
            setDate(R.string.start_date, new MaterialPickerOnPositiveButtonClickListener<Long>() {
                @Override
                public void onPositiveButtonClick(Long aLong) {
                    if (aLong != null) {
                        dToEdit.setText(Commons.dateToYMD(aLong));
                        if (tToEdit.getText().toString().equals(""))
                            tToEdit.setText("23:59");
                    }
                }
            });
        });

        tFromEdit.setOnClickListener(view -> {
            setTime(tFromEdit);
        });

        tToEdit.setOnClickListener(view -> {
            setTime(tToEdit);
        });

        // Date and time are cleared together so a time is never sent without its date.
        clearFromButton.setOnClickListener(view -> {
            dFromEdit.setText(""); tFromEdit.setText("");
        });

        clearToButton.setOnClickListener(view -> {
            dToEdit.setText(""); tToEdit.setText("");
        });

        // The spinner position is sent as the network value, so the order here must match the
        // server's link types 0 and 1.
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.add_link_type_1));
        data.add(getString(R.string.add_link_type_2));

        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(),
                R.layout.spinner_row, data);
        spinner.setAdapter(adapter);
        // The link type cannot be changed on an existing link.
        if (mode == EDIT_MODE) {
            spinner.setEnabled(false);
        }

        if (link != null) {
            // The stored type indexes the spinner directly; type 1 links have no password, so the
            // field is locked.
            spinner.setSelection(link.getNetworklink());
            if (link.getNetworklink() == 1)
                passEdit.setEnabled(false);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Type 0 takes a password; type 1 clears it and locks the field, so an empty
                // password is sent.
                if (i == 0) {
                    passEdit.setEnabled(true);
                } if (i == 1) {
                    passEdit.setText("");
                    passEdit.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // The log line carries only the MD5 of the password, never the plain text.
        saveButton.setOnClickListener(view -> {
            Logger.i(Tag, "Save link button. imei = " + imei + " params: " + "name: " +
                    nameEdit.getText().toString() + " pwd: " +
                    CustomTools.getMD5String(passEdit.getText().toString()) + " datefrom: " +
                    dFromEdit.getText().toString() + " timefrom: " +
                    tFromEdit.getText().toString() + " dateto: " +
                    dToEdit.getText().toString() + " timeto: " +
                    tToEdit.getText().toString() + " linktype: " +
                    spinner.getSelectedItemPosition() + " notrack: " +
                    ((denyCheck.isChecked() ? "1" : "0") +
                            " chat: " +
                            (guestCheck.isChecked() ? 2 : (chatCheck.isChecked() ? "1" : "0"))), true);
            // Without a connection no task starts, a toast is shown and the save button stays
            // enabled.
            if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                // Disabled until the task posts its result, so a second save cannot run in
                // parallel.
                saveButton.setEnabled(false);
                addLinkTask = new AddLinkTask(getApplicationContext(),
                        imei,
                        nameEdit.getText().toString(),
                        passEdit.getText().toString(),
                        dFromEdit.getText().toString(),
                        tFromEdit.getText().toString(),
                        dToEdit.getText().toString(),
                        tToEdit.getText().toString(),
                        spinner.getSelectedItemPosition(),
                        denyCheck.isChecked() ? 1 : 0,
                        chatCheck.isChecked() ? (guestCheck.isChecked() ? 2 : 1) : 0,
                        link != null ? link.getCode() : null);
                addLinkTask.start();
            } else {
                Logger.e(Tag, "Save link error. No internet", true);
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
        });
    }

    /**
     * Back press is handled like the cancel button and the toolbar arrow.
     */
    private void setOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
            @Override
            public void handleOnBackPressed() {
                Logger.e(Tag, "Save link canceled", true);
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set on every resume and is the same text in both modes.
        toolbar.setTitle(getString(R.string.add_link_title));
    }

    /**
     * Holds the most recent task; each save replaces it with a new thread.
     */
    private AddLinkTask addLinkTask = null;

    /**
     * All form values are copied into fields when the task is built, so the worker thread never
     * reads views; only the result handling touches the UI, on the main thread.
     */
    private class AddLinkTask extends Thread {
        private Context context;
        private String imei;
        private String name;
        private String pass;
        private String dstart;
        private String tstart;
        private String dstop;
        private String tstop;
        private int network;
        private int notrack;
        private int chat;
        private String code;

        public AddLinkTask(Context context, String imei, String name,
                           String pass, String dstart, String tstart,
                           String dstop, String tstop, int network,
                           int notrack, int chat, String code) {
            super();
            this.context = context;
            this.imei = imei;
            this.name = name;
            this.pass = pass;
            this.dstart = dstart;
            this.dstop = dstop;
            this.tstart = tstart;
            this.tstop = tstop;
            this.network = network;
            this.notrack = notrack;
            this.chat = chat;
            this.code = code;
        }

        @Override
        public void run() {
            super.run();
            Logger.i(Tag, "Add link task started", true);
            // Blocking call, which is why it runs on this thread; mode is read from the enclosing
            // activity at run time.
            String result = Commons.addTrackerLink(context, imei,
                    name, pass, dstart, tstart, dstop, tstop,
                    network, notrack, chat,
                    mode, code);

            // The result is posted to the main looper because it updates views, shows dialogs and
            // finishes the activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.i(Tag, "Add link task result: " + result, true);
                // The reply is expected to be a JSON array whose first object holds an int
                // "result"; 1000 is treated as success.
                if (result != null && result.length() != 0) {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        JSONObject json = jsonArray.getJSONObject(0);
                        int res = json.getInt("result");
                        if (res == 1000) {
                            // On success the UI is reset and RESULT_OK lets the caller reload its
                            // links before the activity finishes.
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                            saveButton.setEnabled(true);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Any other code is turned into a message by Commons.getTparamError;
                            // the dialog is skipped when the activity is already finishing, since
                            // it would need a live window.
                            if (!isFinishing()) {
                                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(EditLinkActivity.this);
                                dialog.setTitle(EditLinkActivity.this.getString(R.string.error));
                                dialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                dialog.setMessage(Commons.getTparamError(context, res));
                                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                });
                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.e(Tag, "Add link task error: " + e.getMessage(), true);
                    }

                } else {
                    // A null or empty reply is reported as a load timeout.
                    CustomTools.ShowToast(context,
                            EditLinkActivity.this.getString(R.string.device_load_timeout_error));
                }
                // Runs on every path, so the spinner hides and save works again after an error, a
                // parse failure or a timeout.
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                saveButton.setEnabled(true);
            });
        }
    }

    /**
     * Opens a date picker preset to today; the caller's listener gets the chosen day as epoch
     * milliseconds, which it formats with Commons.dateToYMD.
     */
    public void setDate(int title, MaterialPickerOnPositiveButtonClickListener<Long> listener) {
        MaterialDatePicker<Long> materialDatePicker = MaterialDatePicker.Builder.datePicker()
                .setSelection(System.currentTimeMillis())
                .setTitleText(title)
                .build();

        materialDatePicker.addOnPositiveButtonClickListener(listener);

        materialDatePicker.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Opens a 24-hour time picker and writes the chosen time into the given field.
     */
    private void setTime(TextInputEditText edit) {
        MaterialTimePicker picker =
                new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setTitleText(getString(R.string.param_last_update_time))
                        .build();

        picker.addOnPositiveButtonClickListener(view -> {
            // Hour and minute are zero-padded to two digits, so 7 hours and 5 minutes gives
            // "07:05", matching the "00:01" and "23:59" defaults.
            String time = (picker.getHour() < 10 ? "0" : "") +
                    picker.getHour() + ":" +
                    (picker.getMinute() < 10 ? "0" : "") + picker.getMinute();
            edit.setText(time);
        });
        picker.show(getSupportFragmentManager(), "TIME_PICKER");
    }
}
