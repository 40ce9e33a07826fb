/*
 * Drives the stationary-object screen from one StatObjectsViewModel. onCreate wires the views and
 * two observers, then asks for the first page of objects. Each list post rebuilds a sorted adapter
 * whose item clicks open the form, and each action result either hides the form or shows an error.
 * The form is bound to the field edited: openForm sets it, and save, delete and show all act on
 * it, so these three buttons work on whichever object the form last opened. A successful save or
 * delete makes the view model reload the list, and that post hides the progress bar again.
 */
package com.app.rtt.statobjects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.journal.JournalViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The stationary-object manager: the account's objects, a form to create or edit one (name,
 * shown for all trackers or for one, coordinates, marker colour), delete it, or show it on the map
 * (the result extra "show_stat_object" holds the object as JSON). "selected_id" opens that
 * object's form once the list is loaded.
 */
public class StatObjectManageActivity extends AppCompatActivity {
    /**
     * Colour keys sent to the server, in the same positions as the statobj_colors array shown in
     * colorSpinner. Spinner position i saves COLORS[i], and openForm selects the position whose
     * key equals the object's colour.
     */
    private static final String[] COLORS = {"red", "blue", "green", "black"};

    private StatObjectsViewModel viewModel;
    private RecyclerView listView;
    private TextView emptyText;
    private ProgressBar progress;
    private View form;
    private EditText nameEdit, latEdit, lonEdit;
    private RadioButton typeAll, typeTracker;
    private Spinner trackerSpinner, colorSpinner;
    private Button deleteButton, showButton;
    /**
     * Trackers read once in onCreate. Their order fixes the tracker spinner's positions, so save
     * maps the selected position back to a hide code through this list.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * The object in the form: either the list item itself, whose fields save overwrites before the
     * request is sent, or a fresh StatObject with id 0 for a new one.
     */
    private StatObjectsViewModel.StatObject edited;
    /**
     * Compared as text with each object's id on the first list post, then cleared so that later
     * reloads don't open the form again.
     */
    private String selectedId;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the app's chosen locale before any resource is resolved, so
        // the layout and strings use that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.stat_object_manage_layout);
        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.statobj_manager_title);
        toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(v -> finish());
        if (getIntent() != null) selectedId = getIntent().getStringExtra("selected_id");

        devices = JournalViewModel.getDevices(this);
        listView = findViewById(R.id.stat_object_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        emptyText = findViewById(R.id.stat_object_empty_text);
        progress = findViewById(R.id.stat_object_manage_progress);
        form = findViewById(R.id.stat_object_form);
        nameEdit = findViewById(R.id.stat_name_edit);
        latEdit = findViewById(R.id.stat_lat_edit);
        lonEdit = findViewById(R.id.stat_lon_edit);
        typeAll = findViewById(R.id.stat_type_all);
        typeTracker = findViewById(R.id.stat_type_tracker);
        trackerSpinner = findViewById(R.id.stat_tracker_spinner);
        colorSpinner = findViewById(R.id.stat_color_spinner);
        deleteButton = findViewById(R.id.stat_delete_button);
        showButton = findViewById(R.id.stat_show_button);

        ArrayList<String> names = new ArrayList<>();
        // Names are added in the order of devices, so spinner position i is devices.get(i).
        for (Commons.DeviceInfo device : devices) names.add(device.GetDeviceName());
        trackerSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        colorSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.statobj_colors)));
        // Only the per-tracker type uses the tracker spinner. openForm also sets the enabled state
        // directly, because setChecked with an unchanged value fires no change event.
        typeTracker.setOnCheckedChangeListener((button, checked) -> trackerSpinner.setEnabled(checked));

        findViewById(R.id.stat_object_add_button).setOnClickListener(v -> openForm(null));
        findViewById(R.id.stat_cancel_button).setOnClickListener(v -> form.setVisibility(View.GONE));
        findViewById(R.id.stat_save_button).setOnClickListener(v -> save());
        // Asks for confirmation with the object's name, then deletes by edited's id. The button is
        // visible only for an object opened from the list, so the id is the server's.
        deleteButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning_title)
                .setMessage(getString(R.string.statobj_delete_message, edited.getName()))
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    progress.setVisibility(View.VISIBLE);
                    viewModel.deleteStatObject(edited.getId());
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
        // The caller gets edited as Gson JSON: field names as keys, plus icon, lat and lon from
        // the SerializedName annotations. Gson leaves out the transient show flag.
        showButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("show_stat_object", new Gson().toJson(edited)));
            finish();
        });

        viewModel = new ViewModelProvider(this).get(StatObjectsViewModel.class);
        viewModel.getStatObjectsLiveData().observe(this, data -> {
            // Skips the initial empty LiveData state, so the progress bar stays until a real
            // result arrives.
            if (data == null) return;
            progress.setVisibility(View.GONE);
            // Sorts the posted list in place, by name ignoring case and then by id, so equal names
            // keep a fixed order across reloads.
            Collections.sort(data.getStatObjects());
            StatObjectAdapter adapter = new StatObjectAdapter(this, data, devices);
            adapter.setListener((item, position) -> openForm(item));
            listView.setAdapter(adapter);
            emptyText.setVisibility(data.getStatObjects().isEmpty() ? View.VISIBLE : View.GONE);
            if (selectedId != null) {
                for (StatObjectsViewModel.StatObject object : data.getStatObjects())
                    if (String.valueOf(object.getId()).equals(selectedId)) openForm(object);
                selectedId = null;
            }
        });
        viewModel.getActionResult().observe(this, result -> {
            if (result == null) return;
            // Clears the value after reading it, so a re-attached observer (for example after
            // rotation) does not show the same toast or error a second time.
            viewModel.getActionResult().setValue(null);
            // On success the progress bar stays visible here. The reload started by the view model
            // hides it when the fresh list is posted.
            if (result == 1000) {
                form.setVisibility(View.GONE);
                CustomTools.ShowToast(this, getString(R.string.save_data_ok));
            } else {
                progress.setVisibility(View.GONE);
                // Code 0 means the reply could not be read or had no result, shown as no
                // connection. Any other code gets the app's text for that server code.
                Commons.showAlertDialog(this, result == 0 ? getString(R.string.no_internet) : Commons.getTparamError(this, result));
            }
        });
        progress.setVisibility(View.VISIBLE);
        // Starts from page 1. The view model keeps requesting pages until it has the account's
        // count.
        viewModel.loadStatObjects(1);
    }

    /** The form for object (null: a new one). */
    private void openForm(StatObjectsViewModel.StatObject object) {
        // A new StatObject starts with type 1, an empty code, icon "1" and colour "red", so a new
        // form shows "all trackers" and the first colour.
        edited = object != null ? object : new StatObjectsViewModel.StatObject();
        nameEdit.setText(edited.getName());
        // A new object gets empty coordinate fields rather than "0.0", so the user must type both.
        latEdit.setText(object != null ? String.valueOf(edited.getLatitude()) : "");
        lonEdit.setText(object != null ? String.valueOf(edited.getLongitude()) : "");
        // Type 2 means one tracker; any other value is shown as "all".
        typeTracker.setChecked(edited.getType() == 2);
        typeAll.setChecked(edited.getType() != 2);
        trackerSpinner.setEnabled(edited.getType() == 2);
        // Selects the tracker whose hide code equals the object's code. If none matches, the
        // spinner keeps its previous position.
        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).GetHideCode().equals(edited.getCode())) trackerSpinner.setSelection(i);
        for (int i = 0; i < COLORS.length; i++)
            if (COLORS[i].equals(edited.getColor())) colorSpinner.setSelection(i);
        // Delete and show need a server object, so they are hidden for a new one.
        deleteButton.setVisibility(object != null ? View.VISIBLE : View.GONE);
        showButton.setVisibility(object != null ? View.VISIBLE : View.GONE);
        form.setVisibility(View.VISIBLE);
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        double lat, lon;
        try {
            lat = Double.parseDouble(latEdit.getText().toString().trim());
            lon = Double.parseDouble(lonEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Empty or unparsable coordinates become 1000, which is outside both ranges, so they
            // fail the same check as out-of-range numbers. For example, lat "abc" gives 1000, and
            // |1000| > 90 shows the form error.
            lat = lon = 1000;
        }
        // Both bounds are inclusive: 90 and -180 pass, 90.0001 fails.
        if (name.isEmpty() || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            Commons.showAlertDialog(this, getString(R.string.statobj_form_error));
            return;
        }
        // With no trackers the spinner has no position to map back to a hide code, so a
        // per-tracker object is refused.
        if (typeTracker.isChecked() && devices.isEmpty()) {
            Commons.showAlertDialog(this, getString(R.string.device_noactive_toast));
            return;
        }
        edited.setName(name);
        edited.setLatitude(lat);
        edited.setLongitude(lon);
        edited.setType(typeTracker.isChecked() ? 2 : 1);
        // Objects for all trackers are sent with an empty code. Per-tracker objects take the hide
        // code at the spinner's position in devices.
        edited.setCode(typeTracker.isChecked() ? devices.get(trackerSpinner.getSelectedItemPosition()).GetHideCode() : "");
        edited.setColor(COLORS[colorSpinner.getSelectedItemPosition()]);
        progress.setVisibility(View.VISIBLE);
        // The result comes back through getActionResult; on 1000 the form is hidden by that
        // observer.
        viewModel.saveStatObject(edited);
    }
}
