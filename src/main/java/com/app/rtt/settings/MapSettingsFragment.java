/*
 * Settings screen whose preference handlers write the same keys the map screen reads: the chosen
 * layer, the offline-map and MapsForge folders, and the osmdroid tile cache location. The layer
 * list is rebuilt on every resume from a string array, three fixed entries and the user's tiles
 * stored as JSON under "user_tiles". Folder picking goes through one result launcher shared by
 * both folder preferences; chooseFolder records the folder being chosen in folderKind, and the
 * callback uses it to pick the preference key, tree key and summary. Cache clearing runs on a
 * background thread and reports back through a main-looper Handler.
 */
package com.app.rtt.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.deivcefragments.TileListActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.osmdroid.tileprovider.modules.SqlTileWriter;

import java.io.File;
import java.util.ArrayList;

/**
 * Map settings (Activity_Settings_Map): the map layer as the map screen stores it (map_param /
 * map_type, or their _night keys, and pref_offline_map), the user's tile servers
 * (TileListActivity), tile scaling, the offline map and MapsForge folders, MapsForge downloads
 * (Activity_Web) and the tile cache.
 */
public class MapSettingsFragment extends PreferenceFragmentCompat {
    private static final String Tag = "MD_MapSettingsFragment";
    private SharedPreferences preferences;
    private ListPreference layerPref;
    private Preference mapFolderPref, mapsforgeFolderPref;
    // The folder being chosen: "map" (osmdroid offline maps) or "mapsforge".
    private String folderKind = "map";

    /**
     * Registered as a field initializer so the launcher exists before the fragment is started,
     * which registerForActivityResult requires. Cancelled picks and results with no URI change
     * nothing.
     */
    private final ActivityResultLauncher<Intent> FolderRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null)
                    return;
                Uri uri = result.getData().getData();
                boolean mapsforge = folderKind.equals("mapsforge");
                String prefKey = mapsforge ? "pref_mapsforge_folder" : "pref_map_folder";
                String path;
                if (FileUtils.isNewApiRequired()) {
                    // As the map screen does: the tree is kept with its grants, its path shown.
                    if (!FileUtils.writeStorageFolder(requireContext(), uri, mapsforge ? "mapsforge_folder_tree" : "map_folder_tree")) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                        return;
                    }
                    // Only the read and write grant bits may be passed to
                    // takePersistableUriPermission, so the returned intent flags are masked down
                    // to them.
                    int modeFlags = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // A refused grant is only logged; the path is still saved below.
                        requireContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
                    } catch (SecurityException e) {
                        Logger.e(Tag, "", e, false);
                    }
                    path = FileUtils.getFullPathFromTreeUri(requireContext(), uri);
                } else {
                    // The FolderChooser result is treated as a file URI whose path is the folder
                    // itself; a folder without write access is rejected before anything is stored.
                    path = uri.getPath();
                    if (path == null || !CustomTools.is_write_access(path)) {
                        CustomTools.ShowToast(requireContext(), getString(R.string.map_folder_error));
                        return;
                    }
                }
                // commit writes synchronously, so the new folder is on disk before the toast
                // appears.
                preferences.edit().putString(prefKey, path).commit();
                (mapsforge ? mapsforgeFolderPref : mapFolderPref).setSummary(path);
                CustomTools.ShowToast(requireContext(), getString(R.string.api31_folder_settings_folder_changed));
            });

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        setPreferencesFromResource(R.xml.map_preferences, rootKey);

        layerPref = findPreference("pref_map_layer");
        // setMapLayer writes the map keys first; the listener then sets the value and summary
        // itself and returns false, so the preference does not apply newValue a second time.
        layerPref.setOnPreferenceChangeListener((preference, newValue) -> {
            setMapLayer(Integer.parseInt(newValue.toString()));
            layerPref.setValue(newValue.toString());
            layerPref.setSummary(layerPref.getEntry());
            return false;
        });

        findPreference("pref_user_tiles").setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(requireContext(), TileListActivity.class));
            return true;
        });

        mapFolderPref = findPreference("pref_map_folder");
        // Until a folder is chosen the summary shows the default path from Commons.getMapPath.
        mapFolderPref.setSummary(preferences.getString("pref_map_folder", Commons.getMapPath(requireContext())));
        mapFolderPref.setOnPreferenceClickListener(preference -> {
            chooseFolder("map", "pref_map_folder", Commons.getMapPath(requireContext()));
            return true;
        });

        mapsforgeFolderPref = findPreference("pref_mapsforge_folder");
        mapsforgeFolderPref.setSummary(preferences.getString("pref_mapsforge_folder", Commons.getAppPath(requireContext())));
        mapsforgeFolderPref.setOnPreferenceClickListener(preference -> {
            chooseFolder("mapsforge", "pref_mapsforge_folder", Commons.getAppPath(requireContext()));
            return true;
        });

        // The MapsForge mirror's page; Activity_Web saves the chosen .map files into the MapsForge folder.
        findPreference("pref_mapsforge_download").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireContext(), Activity_Web.class);
            intent.setData(Uri.parse(WebApi.MAPSFORGE_DOWNLOAD_PATH));
            intent.putExtra("map_folder", preferences.getString("pref_mapsforge_folder", Commons.getAppPath(requireContext())));
            startActivity(intent);
            return true;
        });

        findPreference("pref_clear_cache").setOnPreferenceClickListener(preference -> {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.warning_map_clear_title)
                    .setMessage(R.string.map_clear_cache)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, (dialog, which) -> clearCache())
                    .show();
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user's tiles may have changed in TileListActivity.
        fillLayers();
    }

    // The layers of the map screen's chooser: online 1-10, ArcGIS 11, MapsForge 12, offline 13,
    // the user's tiles from 14.
    private void fillLayers() {
        // names and ids are parallel lists: entry i of the map_type array gets id i+1, so with ten
        // entries the ids run 1..10. The fixed ids 11, 12 and 13 follow, and the user's tiles
        // bring their own ids.
        ArrayList<String> names = new ArrayList<>(), ids = new ArrayList<>();
        int i = 1;
        for (String name : getResources().getStringArray(R.array.map_type)) {
            names.add(name);
            ids.add(String.valueOf(i++));
        }
        names.add(getString(R.string.tile_arcgis_satellite));
        ids.add("11");
        names.add(getString(R.string.pref_offline_map_mapsforge_title));
        ids.add("12");
        names.add(getString(R.string.pref_offline_map));
        ids.add("13");
        String json = preferences.getString("user_tiles", "");
        // An empty string skips parsing; JSON that parses to null also adds nothing.
        if (json.length() != 0) {
            ArrayList<Tile> userTiles = new Gson().fromJson(json, new TypeToken<ArrayList<Tile>>() {}.getType());
            if (userTiles != null)
                for (Tile tile : userTiles) {
                    names.add(tile.getName());
                    ids.add(String.valueOf(tile.getId()));
                }
        }
        layerPref.setEntries(names.toArray(new String[0]));
        layerPref.setEntryValues(ids.toArray(new String[0]));
        // The day or night key is read to match the current theme, defaulting to layer 1; if the
        // stored id is not among the entries, getEntry returns null and the summary is left empty.
        layerPref.setValue(String.valueOf(preferences.getInt(Commons.isNightMode(requireContext()) ? "map_param_night" : "map_param", 1)));
        layerPref.setSummary(layerPref.getEntry());
    }

    // Stored as the map screen's layer chooser stores a chosen tile.
    private void setMapLayer(int id) {
        // Example: choosing id 12 in day mode stores map_param 12, map_type 2 and pref_offline_map
        // false; id 13 stores map_type 1 and pref_offline_map true; any other id stores map_type 1
        // and pref_offline_map false.
        boolean night = Commons.isNightMode(requireContext());
        preferences.edit()
                .putInt(night ? "map_param_night" : "map_param", id)
                .putInt(night ? "map_type_night" : "map_type", id == 12 ? 2 : 1)
                .putBoolean("pref_offline_map", id == 13)
                .commit();
    }

    private void chooseFolder(String kind, String prefKey, String defaultPath) {
        // Set before launching so the shared result callback stores the path under this folder's
        // key.
        folderKind = kind;
        if (FileUtils.isNewApiRequired()) {
            // A tree URI kept from an earlier pick is offered as the starting folder; without one
            // the picker opens at its default.
            String tree = preferences.getString(kind.equals("mapsforge") ? "mapsforge_folder_tree" : "map_folder_tree", "");
            if (tree.isEmpty())
                FileUtils.openStorageFolder(this, FolderRequestLauncher);
            else
                FileUtils.openStorageFolder(this, Uri.parse(tree), FolderRequestLauncher);
        } else {
            Intent intent = new Intent(requireContext(), FolderChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            intent.putExtra("INITIAL_DIRECTORY", preferences.getString(prefKey, defaultPath));
            intent.putExtra("lang", Commons.getCurrentLocale(requireContext()));
            // The file browser's shared Operations instance keeps a filter option, which is set to
            // ALL before each launch.
            Operations.getInstance(requireContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
            FolderRequestLauncher.launch(intent);
        }
    }

    // The osmdroid tile cache of the offline map folder, as the map screen sets it up.
    private void clearCache() {
        // Read on the main thread before the worker starts; the cache is taken to live in the
        // tiles subfolder of the offline map folder.
        String path = preferences.getString("pref_map_folder", Commons.getMapPath(requireContext()));
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean done = false;
            try {
                // These calls change osmdroid's process-wide Configuration, so the SqlTileWriter
                // created afterwards opens the cache under this folder.
                org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(new File(path));
                org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new File(path + "/tiles"));
                SqlTileWriter writer = new SqlTileWriter();
                done = writer.purgeCache();
                // onDetach closes the writer's database once the purge is done.
                writer.onDetach();
            } catch (RuntimeException e) {
                Logger.e(Tag, "", e, false);
            }
            // A runtime failure leaves done false, which shows the error toast; the copy is needed
            // because the lambda can only capture effectively final locals.
            boolean result = done;
            handler.post(() -> {
                // The fragment may have been detached while the thread ran; requireContext would
                // then throw, so the toast is skipped.
                if (isAdded())
                    CustomTools.ShowToast(requireContext(), getString(result ? R.string.map_cache_cleared : R.string.map_cache_clear_error));
            });
        }).start();
    }
}
