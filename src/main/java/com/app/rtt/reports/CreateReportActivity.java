/*
 * Collects the settings of a new user report and stores it. The type spinner drives setType, which
 * refills one shared Report with the defaults of ReportViewModel.setDefaultFields. It then
 * rebuilds the settings form: a Boolean default becomes a checkbox, and any other value becomes a
 * label plus an edit, each tagged with its field key. Save copies the name, format, per-tracker
 * flag, LBS flag and every form value back into that Report. It then stores the report on the
 * app's executor and finishes with RESULT_OK on the main thread.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sets up a report for the report list: name, type, file format, one file per tracker, and the
 * type's settings (the fields the generators read, shown with their defaults). Save stores it
 * (table_reports) and returns to the list.
 */
public class CreateReportActivity extends AppCompatActivity {
    private EditText nameEdit;
    private Spinner typeSpinner, formatSpinner;
    private CheckBox perTrackerCheck, ignoreLbsCheck;
    private LinearLayout fieldsLayout;
    /**
     * Edits and checkboxes of the settings form, rebuilt by every setType; each view's tag is the
     * field key that save writes back under.
     */
    private final List<EditText> fieldEdits = new ArrayList<>();
    private final List<CheckBox> fieldChecks = new ArrayList<>();
    /**
     * The one report this screen edits; its id stays 0, so ReportViewModel.saveReport inserts it
     * as a new row.
     */
    private Report report = new Report();
    /**
     * False until the first setType, so the first call builds the form even though the report's
     * type already starts as MOVEMENT.
     */
    private boolean typeShown;

    public static Intent getActivivtyIntent(Context context) {
        Intent intent = new Intent(context, CreateReportActivity.class);
        // Setting the package limits the intent to this app's own components.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale chosen in the app, so resources load in that
        // language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.create_report_layout);
        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.report_create_title);
        toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(v -> finish());
        nameEdit = findViewById(R.id.report_name_edit);
        typeSpinner = findViewById(R.id.report_type_spinner);
        formatSpinner = findViewById(R.id.report_file_format_spinner);
        perTrackerCheck = findViewById(R.id.report_per_tracker_check);
        ignoreLbsCheck = findViewById(R.id.report_ignore_lbs_check);
        fieldsLayout = findViewById(R.id.report_fields_layout);
        typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.report_type_names)));
        formatSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.report_format_names)));
        // Spinner positions equal the Report.FORMAT_* values (0 PDF, 1 CSV, 2 XLSX), because save
        // stores the selected position as the file format; XLSX is preselected.
        formatSpinner.setSelection(Report.FORMAT_XLSX);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as the enum ordinal, so the report_type_names array must
                // list the names in ReportType order.
                setType(Report.ReportType.values()[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Builds the form at once. When the spinner's first automatic callback for position 0 then
        // arrives with MOVEMENT, setType sees the same type and returns without rebuilding.
        setType(Report.ReportType.MOVEMENT);
        findViewById(R.id.report_save_button).setOnClickListener(v -> save());
    }

    /** Shows the settings of the type at their defaults. */
    private void setType(Report.ReportType type) {
        // Reselecting the shown type keeps what the user typed; only a real change resets the
        // fields.
        if (typeShown && report.getReportType() == type) return;
        typeShown = true;
        report.setReportType(type);
        // Clears and refills the field map, so values typed for the previous type are dropped.
        ReportViewModel.setDefaultFields(report);
        fieldsLayout.removeAllViews();
        fieldEdits.clear();
        fieldChecks.clear();
        for (Map.Entry<String, Object> field : report.getFields().entrySet()) {
            // Only Boolean values become checkboxes. String defaults such as "true" in the
            // geofence settings stay as text edits.
            if (field.getValue() instanceof Boolean) {
                CheckBox box = new CheckBox(this);
                box.setText(field.getKey());
                box.setTag(field.getKey());
                box.setChecked((Boolean) field.getValue());
                fieldsLayout.addView(box);
                fieldChecks.add(box);
            } else {
                TextView label = new TextView(this);
                label.setText(field.getKey());
                fieldsLayout.addView(label);
                EditText edit = new EditText(this);
                edit.setTag(field.getKey());
                edit.setText(String.valueOf(field.getValue()));
                fieldsLayout.addView(edit);
                fieldEdits.add(edit);
            }
        }
    }

    /** The settings form's edit of a field (tests and callers fill it by key). */
    public EditText getFieldEdit(String key) {
        // Matches on the tag set in setType; gives null for an unknown key or for a key shown as a
        // checkbox.
        for (EditText edit : fieldEdits)
            if (key.equals(edit.getTag())) return edit;
        return null;
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        // A name that is blank after trimming stops the save with an alert, and nothing is stored.
        if (name.isEmpty()) {
            Commons.showAlertDialog(this, getString(R.string.field_required));
            return;
        }
        report.setReportName(name);
        report.setFileFormat(formatSpinner.getSelectedItemPosition());
        // Per-tracker files are stored as saveReportType 1 and one shared file as 0.
        report.setSaveReportType(perTrackerCheck.isChecked() ? 1 : 0);
        report.setIgnoreLbs(ignoreLbsCheck.isChecked());
        // Edited values go back as trimmed strings whatever their default looked like (a "3" stays
        // the text "3"); checkboxes go back as Booleans on the next line.
        for (EditText edit : fieldEdits) report.put((String) edit.getTag(), edit.getText().toString().trim());
        for (CheckBox box : fieldChecks) report.put((String) box.getTag(), box.isChecked());
        Report saved = report;
        // The database write runs off the main thread, and the result and finish are posted back
        // to the UI thread once the row is stored.
        App_Application.getInstance().getExecutorService().execute(() -> {
            ReportViewModel.saveReport(saved);
            runOnUiThread(() -> {
                setResult(RESULT_OK);
                finish();
            });
        });
    }
}
