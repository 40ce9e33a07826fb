/*
 * Lets the user pick which parameters appear on the map's top sheet and whether their captions
 * show, storing the choice under "top_sheet_params" as JSON. onCreate loads the stored list into
 * chosen, falling back to the view model's default. It then loads every parameter code and name
 * from table_params_web on a worker thread and only afterwards attaches the adapter. Checkbox taps
 * add or remove entries in chosen, and the caption switch rewrites every entry. Each change saves
 * the whole list at once, so the saved order is the order in which parameters were checked.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.SetTopParamsActivityLayoutBinding;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Chooses the parameter cards of the map's top sheet ("top_sheet_params", a Gson list of
 * TopSheetParam, as TrackerPathViewModel.getTopSheetParams reads it) among the parameters of
 * table_params_web, and whether the cards show their captions. Each change is stored at once.
 */
public class SetTopParamsActivity extends AppCompatActivity {
    private SetTopParamsActivityLayoutBinding binding;
    private SharedPreferences preferences;
    // code, name of every parameter, in the table's order
    private final List<String[]> params = new ArrayList<>();
    /**
     * Parameters currently shown, in the order they were checked; the adapter's guards keep at
     * most one entry per code.
     */
    private final List<TopSheetParam> chosen = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = SetTopParamsActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.topParamsLayoutRoot);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setTitle(R.string.top_params_title);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        List<TopSheetParam> stored = null;
        try {
            // Only malformed JSON is caught; a missing value parses to null and falls through to
            // the default below.
            stored = new Gson().fromJson(preferences.getString("top_sheet_params", ""), new TypeToken<ArrayList<TopSheetParam>>() {}.getType());
        } catch (JsonSyntaxException ignored) {
        }
        if (stored == null) {
            // What the top sheet shows while nothing was chosen.
            TrackerPathViewModel model = new TrackerPathViewModel(getApplication());
            // The default is whatever the model's LiveData holds right after
            // getTopSheetParams(true); if that is null, chosen starts empty.
            model.getTopSheetParams(true);
            stored = model.getTopSheetParamsData().getValue();
        }
        if (stored != null) chosen.addAll(stored);

        // The switch mirrors the first entry's caption flag, since all entries are set together;
        // with nothing chosen it starts on.
        binding.showHeadersSwitch.setChecked(chosen.isEmpty() || chosen.get(0).isHeaderShow());
        binding.showHeadersSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (TopSheetParam param : chosen) param.setHeaderShow(isChecked);
            save();
        });

        binding.paramRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.progress.setVisibility(View.VISIBLE);
        // A fresh single-thread executor is made for each load, and the task shuts it down after
        // posting its result.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.submit(() -> {
            List<String[]> list = new ArrayList<>();
            SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
            // Rows come in _id order, which becomes the list order; openDatabase and closeDatabase
            // are paired through finally even if the query throws.
            try (Cursor cursor = db.query(Constants.TABLE_PARAMS_WEB, new String[]{Constants.WEB_PARAM_CODE, Constants.WEB_PARAM_NAME},
                    null, null, null, null, "_id")) {
                while (cursor.moveToNext()) list.add(new String[]{cursor.getString(0), cursor.getString(1)});
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
            handler.post(() -> {
                // params is only touched on the main thread, and the adapter is attached only
                // after it is filled, so the list never binds against a half-loaded table.
                params.clear();
                params.addAll(list);
                binding.progress.setVisibility(View.GONE);
                binding.paramRecyclerView.setAdapter(new ParamsAdapter());
            });
            executor.shutdown();
        });
    }

    /**
     * Linear search by code; -1 means the parameter is not chosen.
     */
    private int indexOf(String code) {
        for (int i = 0; i < chosen.size(); i++)
            if (chosen.get(i).getItemCode().equals(code)) return i;
        return -1;
    }

    private void save() {
        preferences.edit().putString("top_sheet_params", new Gson().toJson(chosen)).commit();
    }

    private class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.top_param_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            String[] param = params.get(position);
            // Holders are reused for other rows, so the old row's listener is removed first;
            // otherwise setChecked below would fire it and add or remove the wrong parameter.
            holder.check.setOnCheckedChangeListener(null);
            // The label falls back to the code when the name is null or empty.
            holder.check.setText(param[1] == null || param[1].isEmpty() ? param[0] : param[1]);
            holder.check.setChecked(indexOf(param[0]) >= 0);
            holder.check.setOnCheckedChangeListener((buttonView, isChecked) -> {
                int index = indexOf(param[0]);
                // The index guards make a repeated check or uncheck a no-op, so no code is added
                // twice. A new entry takes the switch's current caption setting.
                if (isChecked && index < 0) {
                    TopSheetParam added = new TopSheetParam(param[0]);
                    added.setHeaderShow(binding.showHeadersSwitch.isChecked());
                    chosen.add(added);
                } else if (!isChecked && index >= 0) {
                    chosen.remove(index);
                }
                save();
            });
        }

        @Override
        public int getItemCount() {
            return params.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final CheckBox check;

            Holder(View view) {
                super(view);
                // The item layout's root view must itself be a CheckBox, or this cast fails.
                check = (CheckBox) view;
            }
        }
    }
}
