/*
 * Shows the account's tariffs as a single-choice list and changes the tariff after a confirmed
 * tap. onCreate sets up the adapter and calls request for the list. request posts to the parameter
 * script on a worker thread and hands the parsed reply to the UI thread. There the reply either
 * fills the shared tariffs list or, after a change, starts loadAccount. loadAccount stores the
 * refreshed account parameters and rebinds every row, so the check mark moves because each bind
 * reads the current tariff id again.
 */
package com.app.rtt.payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.TariffChangeLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * The tariffs of the tparam script (act=tariffs) with the account's current one checked; a tap
 * on another asks and changes the account's tariff (act=settariff), then reloads the account
 * (rttinfo.php) into TarifParams and sets RESULT_OK, so that the caller reads the new tariff.
 */
public class TariffChangeActivity extends AppCompatActivity {
    private final String Tag = "RTTViewer_TariffChangeActivity";
    private TariffChangeLayoutBinding binding;
    private SharedPreferences preferences;
    /**
     * Appended to on the UI thread when a list reply arrives and never cleared; TariffAdapter
     * reads it by position, and the no-data text checks whether it is empty.
     */
    private final ArrayList<JSONObject> tariffs = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before super, so resources resolve in the
        // chosen language; SplitCompat then lets the activity load resources from dynamically
        // installed split modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = TariffChangeLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.tariffChangeLayoutRoot);
        setTitle(R.string.apply_tariff);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        binding.tarifRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before any request, so the later
        // getAdapter().notifyDataSetChanged() calls always find it.
        binding.tarifRecycler.setAdapter(new TariffAdapter());
        // A null tarid selects the list branch when the reply comes back.
        request("tariffs", null);
    }

    /**
     * Sends act (with tarid for a change) to the tparam script; a list reply fills the list, a
     * change done reloads the account.
     */
    private void request(String act, String tarid) {
        binding.progress.setVisibility(View.VISIBLE);
        Map<String, String> params = Commons.accountParams(this, act, null);
        // Only a change carries tarid, so the same parameter map serves both acts.
        if (tarid != null) params.put("tarid", tarid);
        new Thread(() -> {
            // The reply is read as a JSON array: its first object holds the result code and its
            // second element is the tariff list, which is absent for settariff.
            String response = HttpTools.get_https_post_response(this, WebApi.getParamPhpPath(this), params);
            Logger.v(Tag, act + " answer: " + response, false);
            // code stays empty when the reply does not parse; an empty code is not 1000, so the UI
            // takes the error branch and changes nothing.
            String code = "";
            JSONArray list = null;
            try {
                JSONArray reply = new JSONArray(response);
                code = String.valueOf(reply.getJSONObject(0).optInt("result"));
                list = reply.optJSONArray(1);
            } catch (JSONException | NullPointerException e) {
                Logger.e(Tag, "Tariff answer does not parse", e, false);
            }
            // Copies into effectively final locals so the UI lambda can capture them.
            String result = code;
            JSONArray items = list;
            runOnUiThread(() -> {
                binding.progress.setVisibility(View.GONE);
                // Only 1000 counts as success. For a change, 1008 gets the balance message; every
                // other code, including the empty one, goes through Connection's login-code
                // translation.
                if (!result.equals("1000")) {
                    Commons.showAlertDialog(this, tarid != null && result.equals("1008") ? getString(R.string.tracker_add_error_balance) : Connection.TranslateConfirmLoginCode(this, result));
                } else if (tarid != null) {
                    loadAccount();
                } else {
                    // The null check sits in the loop condition, so a success reply without a list
                    // adds nothing.
                    for (int i = 0; items != null && i < items.length(); i++) tariffs.add(items.optJSONObject(i));
                    binding.tarifRecycler.getAdapter().notifyDataSetChanged();
                }
                // This runs after every reply, including a failed change, so the no-data text
                // always matches the current list.
                binding.nodataText.setVisibility(tariffs.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    private void loadAccount() {
        binding.progress.setVisibility(View.VISIBLE);
        Connection.TaskAccountInfoThread thread = new Connection.TaskAccountInfoThread(this);
        thread.setParams(preferences.getString("pref_lgt_login", ""), preferences.getString("pref_lgt_passwd", ""), Commons.getCurrentLocale(this));
        // The delegate saves the reply through TarifParams, sets RESULT_OK so the caller rereads
        // the tariff, and rebinds all rows so the check follows the new tariff id.
        thread.delegate = output -> {
            binding.progress.setVisibility(View.GONE);
            new TarifParams(this).setParamsFromJson(output);
            setResult(RESULT_OK);
            binding.tarifRecycler.getAdapter().notifyDataSetChanged();
            CustomTools.ShowToast(this, getString(R.string.save_data_ok));
        };
        thread.start();
    }

    /**
     * Rows use the platform single-choice layout, whose root view is a CheckedTextView;
     * onBindViewHolder casts itemView to it.
     */
    private class TariffAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject tariff = tariffs.get(position);
            // A new TarifParams is created on every bind and reads the stored tariff id and
            // currency, so rows rebound after loadAccount show the saved values.
            TarifParams tarifParams = new TarifParams(TariffChangeActivity.this);
            CheckedTextView text = (CheckedTextView) holder.itemView;
            // cost is divided by 100.0, so a cost of 1250 shows as 12.5 followed by the currency.
            text.setText(tariff.optString("name") + "  " + tariff.optInt("cost") / 100.0 + " " + tarifParams.getCurrency());
            text.setChecked(tariff.optInt("id") == tarifParams.getTarifId());
            text.setOnClickListener(view -> {
                // A tap on the checked tariff does nothing. Any other tariff first asks, and only
                // Yes sends settariff with that row's id.
                if (text.isChecked()) return;
                new MaterialAlertDialogBuilder(TariffChangeActivity.this)
                        .setTitle(R.string.apply_tariff)
                        .setMessage(getString(R.string.tariff_change_confirm, tariff.optString("name")))
                        .setPositiveButton(R.string.yes, (dialog, which) -> request("settariff", tariff.optString("id")))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return tariffs.size();
        }
    }
}
