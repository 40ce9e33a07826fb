/*
 * Builds one odometer event from the intent, either decoded from Gson or new with the current km,
 * and fills the form from it. save copies the form back into that same event and hands it to
 * OdometrViewModel.sendEvent. The view model's event LiveData then carries the server answer back,
 * which sets the result and closes the screen. When the list's OdometrViewModel instance exists it
 * is reused, so the list and this screen see the same LiveData.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.CreateOdmEventLayoutBinding;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

/**
 * Adds (extras "imei" and "value", the odometer's current km) or edits (extra "event", the Gson of
 * an OdometrViewModel.EventOdm) an odometer event and saves it on the server through the list's
 * OdometrViewModel. Finishes with RESULT_OK when the server took it.
 */
public class CreateOdmEventActivity extends AppCompatActivity {
    private final String Tag = "CreateOdmEventActivity";
    private CreateOdmEventLayoutBinding binding;
    private OdometrViewModel mViewModel;
    private OdometrViewModel.EventOdm event;
    private String imei;

    /**
     * The add case: the new event starts with value as its km, and every other field keeps the
     * EventOdm defaults.
     */
    public static Intent newInstance(FragmentActivity activity, String imei, float value) {
        return new Intent(activity, CreateOdmEventActivity.class).putExtra("imei", imei).putExtra("value", value);
    }

    /**
     * The edit case: the event travels as a Gson string and is decoded in onCreate.
     */
    public static Intent newInstance(FragmentActivity activity, OdometrViewModel.EventOdm event, String imei) {
        return new Intent(activity, CreateOdmEventActivity.class).putExtra("imei", imei).putExtra("event", new Gson().toJson(event));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = CreateOdmEventLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.createOdmEventLayoutRoot);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.lt_event));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        imei = getIntent().getStringExtra("imei");
        if (getIntent().hasExtra("event")) {
            event = new Gson().fromJson(getIntent().getStringExtra("event"), OdometrViewModel.EventOdm.class);
        } else {
            event = new OdometrViewModel.EventOdm();
            // A missing "value" extra gives 0, written as "0.0" by String.valueOf(float).
            event.value = String.valueOf(getIntent().getFloatExtra("value", 0));
        }
        binding.typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.odo_type_1), getString(R.string.odo_type_2)}));
        // Spinner positions start at 0 while type and odm start at 1, so type 1 selects position
        // 0; log is used directly, 0 for no and 1 for yes.
        binding.typeSpinner.setSelection(event.type - 1);
        String odometer = getString(R.string.device_odometr);
        binding.odmSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{odometer + " 1", odometer + " 2", odometer + " 3"}));
        binding.odmSpinner.setSelection(event.odm - 1);
        binding.logSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.no), getString(R.string.yes)}));
        binding.logSpinner.setSelection(event.log);
        binding.dateEdit.setText(event.date);
        binding.kmEdit.setText(event.value);
        // An empty repeat string means no repetition, so the checkbox starts off and the repeat
        // field disabled.
        binding.repeatCheck.setChecked(!event.repeat.isEmpty());
        binding.repeatEdit.setText(event.repeat);
        binding.repeatLayout.setEnabled(binding.repeatCheck.isChecked());
        binding.repeatCheck.setOnCheckedChangeListener((view, checked) -> binding.repeatLayout.setEnabled(checked));
        binding.descEdit.setText(event.descr);
        binding.dateEdit.setOnClickListener(view -> {
            MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker().setTitleText(R.string.odo_date_label).build();
            // The picker selection is the day in UTC milliseconds, turned into text by
            // Commons.dateToYMD.
            picker.addOnPositiveButtonClickListener(selection -> binding.dateEdit.setText(Commons.dateToYMD(selection)));
            picker.show(getSupportFragmentManager(), "DatePicker");
        });

        // Reusing the list's instance lets the list see the saved event; without it, a view model
        // scoped to this activity is built for the imei.
        mViewModel = OdometrViewModel.getInstance() != null ? OdometrViewModel.getInstance()
                : ViewModelProviders.of(this, new OdometrViewModel.OdometrViewModelFactory(getApplication(), imei)).get(OdometrViewModel.class);
        // "" = nothing pending; reset before finishing so that the list's observers do not replay it
        mViewModel.getEvent().observe(this, data -> {
            if (data.length() != 0) {
                binding.progress.setVisibility(View.GONE);
                // "1000" is success. "-1" is the add error, and any other answer is read as a
                // number for the tparam error text; the screen finishes in every case.
                if (data.equals("1000")) setResult(RESULT_OK);
                else CustomTools.ShowToast(this, data.equals("-1") ? getString(R.string.add_tarr_error1) : Commons.getTparamError(this, Integer.parseInt(data)));
                mViewModel.getEvent().setValue("");
                finish();
            }
        });
        binding.cancelButton.setOnClickListener(view -> finish());
        binding.saveButton.setOnClickListener(view -> save());
        // The result stays RESULT_CANCELED unless the server answers "1000", so back and cancel
        // report nothing saved.
        setResult(RESULT_CANCELED);
    }

    private void save() {
        String date = binding.dateEdit.getText().toString().trim(), km = binding.kmEdit.getText().toString().trim();
        // Both fields are checked before returning, so both can show their error together.
        if (date.isEmpty()) binding.dateLayout.setError(getString(R.string.field_required));
        if (km.isEmpty()) binding.kmLayout.setError(getString(R.string.field_required));
        if (date.isEmpty() || km.isEmpty()) return;
        // The network is checked before the event is changed, so a failed attempt leaves it as it
        // was.
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            CustomTools.ShowToast(this, getString(R.string.no_internet));
            return;
        }
        // Positions are turned back into the 1-based type and odm numbers.
        event.type = binding.typeSpinner.getSelectedItemPosition() + 1;
        event.odm = binding.odmSpinner.getSelectedItemPosition() + 1;
        event.log = binding.logSpinner.getSelectedItemPosition();
        event.date = date;
        event.value = km;
        // Unchecking repeat clears it to "", which the form reads as no repetition when the event
        // is opened again.
        event.repeat = binding.repeatCheck.isChecked() ? binding.repeatEdit.getText().toString().trim() : "";
        event.descr = binding.descEdit.getText().toString().trim();
        // The progress view stays visible until the observer receives the answer.
        binding.progress.setVisibility(View.VISIBLE);
        mViewModel.sendEvent(imei, event);
    }
}
