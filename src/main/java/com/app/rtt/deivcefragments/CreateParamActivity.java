/*
 * Fills a form for one tracker parameter from the intent, then sends the edited values through the
 * shared parameters model and waits for its send status before closing. Two live data streams
 * drive the screen: the table list, which fills the table spinner and the parallel tableIds list,
 * and the send status string, which ends the save that showed the progress bar. The id the
 * parameter had on opening is kept apart, because the id field is editable and both values go to
 * sendParameter.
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
import com.app.rtt.viewer.databinding.CreateParamLayoutBinding;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

/**
 * Adds (extra "imei" only) or edits (extra "param", the Gson of a ParamsViewModel.SelfParameter)
 * a custom parameter of a tracker and saves it on the server through the list's ParamsViewModel;
 * the tables to pick come from the tracker's TarrViewModel. Finishes with RESULT_OK when the
 * server took it.
 */
public class CreateParamActivity extends AppCompatActivity {
    private final String Tag = "CreateParamActivity";
    private CreateParamLayoutBinding binding;
    private ParamsViewModel mViewModel;
    private ParamsViewModel.SelfParameter parameter;
    private String imei;
    /**
     * Id the parameter had when the screen opened, passed to sendParameter next to the edited
     * values.
     */
    private String oldId;
    /**
     * Parallel to the table spinner's entries, with "" at index 0 for the no-table entry, so a
     * spinner position maps straight to the value stored in parameter.tar.
     */
    private final ArrayList<String> tableIds = new ArrayList<>();

    /**
     * Add mode: with no "param" extra, onCreate starts from a new SelfParameter.
     */
    public static Intent newInstance(FragmentActivity activity, String imei) {
        return new Intent(activity, CreateParamActivity.class).putExtra("imei", imei);
    }

    /**
     * The parameter travels as a JSON string extra, and onCreate parses it back into a
     * SelfParameter.
     */
    public static Intent newInstance(FragmentActivity activity, ParamsViewModel.SelfParameter parameter, String imei) {
        return newInstance(activity, imei).putExtra("param", new Gson().toJson(parameter));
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
        binding = CreateParamLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.createParamLayoutRoot);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.nav_params_settings));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        imei = getIntent().getStringExtra("imei");
        parameter = getIntent().hasExtra("param")
                ? new Gson().fromJson(getIntent().getStringExtra("param"), ParamsViewModel.SelfParameter.class) : new ParamsViewModel.SelfParameter();
        oldId = parameter.id;
        binding.idEdit.setText(parameter.id);
        binding.nameEdit.setText(parameter.name);
        binding.unitEdit.setText(parameter.unit);
        binding.delimEdit.setText(parameter.divider);
        // avgwin is an int shown as text, so a new parameter shows its default number rather than
        // an empty field.
        binding.avgwinEdit.setText(String.valueOf(parameter.avgwin));
        binding.avgSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.param_avg_variants)));
        // avg is used directly as the spinner position, so it must be an index into
        // param_avg_variants.
        binding.avgSpinner.setSelection(parameter.avg);

        // Reuses a live TarrViewModel instance when there is one; otherwise creates one scoped to
        // this activity for this imei.
        TarrViewModel tables = TarrViewModel.getInstance() != null ? TarrViewModel.getInstance()
                : ViewModelProviders.of(this, new TarrViewModel.TarrViewModelFactory(getApplication(), imei)).get(TarrViewModel.class);
        // Each emission rebuilds both lists together so that names and ids share indexes; tables A
        // and B give names [no table, "A nameA", "B nameB"] and ids ["", "A", "B"].
        tables.getData().observe(this, list -> {
            ArrayList<String> names = new ArrayList<>();
            names.add(getString(R.string.param_no_table));
            tableIds.clear();
            tableIds.add("");
            for (TarrViewModel.Table table : list) {
                tableIds.add(table.getId());
                names.add(table.getId() + " " + table.getName());
            }
            binding.tarSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            // indexOf gives -1 when tar is not in the list, and max turns that into 0 (no table);
            // tar "B" in the example above selects 2.
            binding.tarSpinner.setSelection(Math.max(0, tableIds.indexOf(parameter.tar)));
        });

        // Same reuse rule as for the tables: a live instance first, else one created for this
        // activity and imei.
        mViewModel = ParamsViewModel.getInstance() != null ? ParamsViewModel.getInstance()
                : ViewModelProviders.of(this, new ParamsViewModel.ParamsViewModelFactory(getApplication(), imei)).get(ParamsViewModel.class);
        // "" = nothing pending; reset before finishing so that the list's observers do not replay it
        mViewModel.getSendData().observe(this, data -> {
            if (data.length() != 0) {
                binding.progress.setVisibility(View.GONE);
                // "1000" is success; "-1" has its own message; any other reply is parsed as an int
                // code and turned into a message by getTparamError.
                if (data.equals("1000")) setResult(RESULT_OK);
                else CustomTools.ShowToast(this, data.equals("-1") ? getString(R.string.add_tarr_error1) : Commons.getTparamError(this, Integer.parseInt(data)));
                mViewModel.getSendData().setValue("");
                finish();
            }
        });
        binding.cancelButton.setOnClickListener(view -> finish());
        binding.saveButton.setOnClickListener(view -> save());
        // Default result, so leaving by back or cancel, or a failed send, reports cancel; only a
        // "1000" reply replaces it.
        setResult(RESULT_CANCELED);
    }

    private void save() {
        String id = binding.idEdit.getText().toString().trim(), name = binding.nameEdit.getText().toString().trim();
        // Both fields are checked before returning, so both errors can show at once.
        if (id.isEmpty()) binding.idLayout.setError(getString(R.string.add_param_id_error));
        if (name.isEmpty()) binding.nameLayout.setError(getString(R.string.add_param_id_error));
        if (id.isEmpty() || name.isEmpty()) return;
        // Without a connection nothing is sent and the progress bar stays hidden.
        if (!CustomTools.haveNetworkConnection(this, Tag)) {
            CustomTools.ShowToast(this, getString(R.string.no_internet));
            return;
        }
        // An empty window means 0; text that is not a number stops save before any field of
        // parameter is changed.
        try {
            String window = binding.avgwinEdit.getText().toString().trim();
            parameter.avgwin = window.isEmpty() ? 0 : Integer.parseInt(window);
        } catch (NumberFormatException e) {
            CustomTools.ShowToast(this, getString(R.string.add_notify_error2));
            return;
        }
        parameter.id = id;
        parameter.name = name;
        parameter.unit = binding.unitEdit.getText().toString().trim();
        parameter.divider = binding.delimEdit.getText().toString().trim();
        parameter.avg = binding.avgSpinner.getSelectedItemPosition();
        // tableIds stays empty until the first table list arrives; until then tar keeps its old
        // value.
        if (!tableIds.isEmpty()) parameter.tar = tableIds.get(binding.tarSpinner.getSelectedItemPosition());
        // The progress bar stays until the sendData observer gets a non-empty reply.
        binding.progress.setVisibility(View.VISIBLE);
        mViewModel.sendParameter(imei, parameter, oldId);
    }
}
