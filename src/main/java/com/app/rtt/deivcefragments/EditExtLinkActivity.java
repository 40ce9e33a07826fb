/*
 * Edits one entry of a JSON list of links kept in the default shared preferences. onCreate fills
 * the fields from the passed link in edit mode; pickers, the QR scanner and the clipboard fill
 * fields; save reads the whole stored list, replaces or appends the entry and writes the list
 * back. Start and stop are kept as "date time" strings, with an all-zero date standing for no
 * bound. save relies on the position the caller passed, and when it falls outside the stored list
 * the entry is appended as a new link instead.
 */
package com.app.rtt.deivcefragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.LinkExternalEditLayoutBinding;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adds (extra "mode" 0) or edits (mode 1, extras "link" = the Gson of a TrackerLinkFragment.Link
 * and "position" in the list) an external link: someone else's share link, its name, password
 * and period. The links are kept only in the "ext_links" preference, which this screen writes
 * before it finishes with RESULT_OK; a new link's code goes back as the "code" extra so that the
 * list can show it.
 */
public class EditExtLinkActivity extends AppCompatActivity {
    private final String Tag = "Add/Edit external link";
    private LinkExternalEditLayoutBinding binding;
    private TrackerLinkFragment.Link link;
    /**
     * -1 means no position, which makes save add a new link.
     */
    private int position = -1;

    /**
     * Registered as a field initializer, before the activity starts; the scanner returns its text
     * under "result", and only text containing "/dv_" is put into the link field.
     */
    private final ActivityResultLauncher<Intent> qrLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
        String text = result.getData().getStringExtra("result");
        if (text != null && text.contains("/dv_"))
            binding.linkEdit.setText(text);
        else
            CustomTools.ShowToast(this, getString(R.string.add_link_qr_error));
    });

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = LinkExternalEditLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.linkExternalEditLayoutRoot);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.add_link_title));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        // Mode defaults to add, and edit mode needs the "link" extra as well; otherwise the screen
        // works as an add screen.
        if (getIntent().getIntExtra("mode", EditLinkActivity.ADD_MODE) == EditLinkActivity.EDIT_MODE && getIntent().hasExtra("link")) {
            link = new Gson().fromJson(getIntent().getStringExtra("link"), TrackerLinkFragment.Link.class);
            position = getIntent().getIntExtra("position", -1);
            binding.linkEdit.setText(link.getCode());
            binding.nameEdit.setText(link.getDeviceName());
            binding.passwordEdit.setText(link.getPass());
            // "date time" strings; a "0000-00-00" date is an open end and leaves the fields empty.
            if (!link.getStart().startsWith("0000-00-00") && link.getStart().contains(" ")) {
                // Part 0 of the space split goes to the date field and part 1, the time with
                // seconds, to the time field.
                binding.datefromEdit.setText(link.getStart().split(" ")[0]);
                binding.timefromEdit.setText(link.getStart().split(" ")[1]);
            }
            if (!link.getStop().startsWith("0000-00-00") && link.getStop().contains(" ")) {
                binding.datetoEdit.setText(link.getStop().split(" ")[0]);
                binding.timetoEdit.setText(link.getStop().split(" ")[1]);
            }
        }

        // Picking a date also fills an empty time, with "00:01" for the start and "23:59" for the
        // end, so a range given by dates alone covers whole days.
        binding.datefromEdit.setOnClickListener(view -> setDate(binding.datefromEdit, binding.timefromEdit, "00:01"));
        binding.datetoEdit.setOnClickListener(view -> setDate(binding.datetoEdit, binding.timetoEdit, "23:59"));
        binding.timefromEdit.setOnClickListener(view -> setTime(binding.timefromEdit));
        binding.timetoEdit.setOnClickListener(view -> setTime(binding.timetoEdit));
        // The scanner's answer comes back through qrLauncher.
        binding.qrButton.setOnClickListener(view -> qrLauncher.launch(new Intent(this, QrCodeScannerActivity.class)));
        binding.clipButton.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Takes the first clip item as text, whatever it holds; an empty clipboard leaves the
            // field unchanged.
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() != 0)
                binding.linkEdit.setText(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this));
        });
        binding.cancelButton.setOnClickListener(view -> finish());
        binding.saveButton.setOnClickListener(view -> save());
    }

    /**
     * Stores the link in "ext_links": a new one at the end, shown; an edited one in its place.
     */
    private void save() {
        // The link code is the only required field.
        String code = binding.linkEdit.getText().toString().trim();
        if (code.isEmpty()) {
            binding.linkLayout.setError(getString(R.string.field_required));
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String json = preferences.getString("ext_links", "");
        // An empty preference starts a new empty list.
        ArrayList<TrackerLinkFragment.Link> links = json.isEmpty() ? new ArrayList<>()
                : new Gson().fromJson(json, new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType());
        // A new entry is made when no link was passed, no position was given, or the position is
        // past the end of the stored list; a new Link object then replaces the parsed one.
        boolean added = link == null || position < 0 || position >= links.size();
        if (added) link = new TrackerLinkFragment.Link();
        link.setCode(code);
        link.setDeviceName(binding.nameEdit.getText().toString());
        link.setComment(binding.nameEdit.getText().toString());
        link.setPass(binding.passwordEdit.getText().toString());
        link.setStart(period(binding.datefromEdit, binding.timefromEdit));
        link.setStop(period(binding.datetoEdit, binding.timetoEdit));
        // Every saved link is marked valid.
        link.setValid(true);
        if (added) links.add(link);
        else links.set(position, link);
        // commit writes synchronously, so the list screen reading the preference after RESULT_OK
        // finds the new list.
        preferences.edit().putString("ext_links", new Gson().toJson(links)).commit();
        Logger.i(Tag, "External link saved: " + Commons.getLinkCode(code), true);
        // An edit returns an empty "code"; only a new link passes its code back to the caller.
        setResult(RESULT_OK, new Intent().putExtra("code", added ? Commons.getLinkCode(code) : ""));
        finish();
    }

    private static String period(TextInputEditText date, TextInputEditText time) {
        // With no date the bound is open whatever the time field holds.
        if (date.getText().toString().isEmpty()) return "0000-00-00 00:00:00";
        String t = time.getText().toString();
        // A five-character time gets seconds added, so "08:15" becomes "08:15:00"; any other
        // length is used as it stands.
        return date.getText() + " " + (t.length() == 5 ? t + ":00" : t);
    }

    private void setDate(TextInputEditText date, TextInputEditText time, String defaultTime) {
        // The picker opens on today and has the same title for both the start and the end field.
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(System.currentTimeMillis())
                .setTitleText(R.string.start_date)
                .build();
        picker.addOnPositiveButtonClickListener(selection -> {
            date.setText(Commons.dateToYMD(selection));
            if (time.getText().toString().isEmpty()) time.setText(defaultTime);
        });
        picker.show(getSupportFragmentManager(), "DatePicker");
    }

    private void setTime(TextInputEditText edit) {
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setTitleText(getString(R.string.param_last_update_time))
                .build();
        // Locale.US keeps the digits ASCII and %02d pads them, so 7 and 5 give "07:05", which
        // period then extends to "07:05:00".
        picker.addOnPositiveButtonClickListener(view -> edit.setText(String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute())));
        picker.show(getSupportFragmentManager(), "TIME_PICKER");
    }
}
