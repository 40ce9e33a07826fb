/*
 * Lets the user switch each of six info-panel tabs on or off and writes the choice back to
 * "info_dlg_tabs" as a JSON list of booleans. onCreate reads and pads the stored list, then checks
 * the matching rows of a multiple-choice ListView. Each row tap updates one flag and commits the
 * whole list at once.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the tabs of the tracker info panel. The map screen reads them from "info_dlg_tabs", a
 * Gson list of six flags for the tabs after the first: track, zones, state, configuration,
 * commands, SMS. Each change is stored at once.
 */
public class InfoDialogSettingsActivity extends AppCompatActivity {
    /**
     * Count of flags and of rows; it must match the six names built in onCreate, since rows 0..5
     * index tabs directly.
     */
    private static final int TABS = 6;
    private SharedPreferences preferences;
    private List<Boolean> tabs;
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-wrapped context must be passed in before anything reads resources;
        // SplitCompat then makes the resources of installed split modules available to this
        // activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.info_dialog_settings_layout);
        RelativeLayout root = findViewById(R.id.info_settings_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // As the map screen reads them: unreadable or missing flags count as shown.
        tabs = null;
        try {
            // Any parse failure is swallowed, so a malformed value behaves like a missing one.
            tabs = new Gson().fromJson(preferences.getString("info_dlg_tabs", ""), new TypeToken<ArrayList<Boolean>>() {}.getType());
        } catch (Exception ignored) {
        }
        // Padding makes tabs at least six long, so the get and set calls below never run past its
        // end; for example a stored [false,true] becomes [false,true,true,true,true,true]. Stored
        // entries beyond six are kept and written back unchanged.
        if (tabs == null) tabs = new ArrayList<>();
        while (tabs.size() < TABS) tabs.add(true);

        String[] names = {getString(R.string.info_tab_track_main), getString(R.string.info_tab_zone), getString(R.string.info_settings_tab_state),
                getString(R.string.info_settings_tab_conf), getString(R.string.info_settings_tab_com), getString(R.string.info_settings_tab_sms)};
        ListView list = findViewById(R.id.info_tabs_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < TABS; i++) list.setItemChecked(i, tabs.get(i));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // In CHOICE_MODE_MULTIPLE the ListView toggles the row's checked state before calling
            // this listener, so isItemChecked already gives the new value.
            tabs.set(position, list.isItemChecked(position));
            preferences.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(R.string.info_settings_title);
    }
}
