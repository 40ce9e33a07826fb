/*
 * Drives the map settings screen under Robolectric, reached as a user reaches it:
 * Activity_Settings' pref_maps entry starts Activity_Settings_Map, which is built from that very
 * intent. One test then walks the user's tile list, the layer list and the folder picker in order,
 * because each step needs the one before: the tile must be saved before it can be edited, offered
 * as a layer and deleted. Tile saves pass through AddTileActivity, whose result is handed back to
 * the list by hand. Every step is checked against the default SharedPreferences. Storage answers
 * the folder picker's document queries.
 */
package com.app.rtt.settings;

import static com.app.rtt.settings.SettingsTest.fragment;
import static com.app.rtt.settings.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.DocumentsContract;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.deivcefragments.AddTileActivity;
import com.app.rtt.deivcefragments.TileListActivity;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Map settings as the settings screen opens them: the user's tile servers (add, edit,
 * delete), the map layer and the offline map folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The default preferences the screens write to; each assert reads what the screens stored
     * here.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * The settings screen is built first so that the map screen receives exactly the intent
     * pref_maps creates. The controller is returned so the test can pause and resume the map
     * screen later.
     */
    private ActivityController<Activity_Settings_Map> openMapSettings() {
        Activity_Settings activity = Robolectric.buildActivity(Activity_Settings.class, new Intent(context, Activity_Settings.class)).setup().get();
        Shown.tapPreference(fragment(activity).findPreference("pref_maps"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Settings_Map.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_Settings_Map.class, started).setup();
    }

    // AddTileActivity as TileListActivity launches it; its result goes back to the list.
    private void saveTile(TileListActivity list, String name, String address) {
        // The caller must first tap something on the list that starts AddTileActivity for a
        // result, because this takes the next recorded start.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        AddTileActivity add = Robolectric.buildActivity(AddTileActivity.class, started).setup().get();
        Shown.type(add.findViewById(R.id.tile_edit), name);
        Shown.type(add.findViewById(R.id.address_edit), address);
        Shown.tap(add.findViewById(R.id.save_button));
        assertTrue(add.isFinishing());
        // Robolectric does not carry a finished activity's result back by itself, so the list's
        // result handling is run here with RESULT_OK and no data. The looper is then idled so that
        // work the list posts runs before the caller's asserts.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userTileServersLayerAndOfflineFolder() {
        ActivityController<Activity_Settings_Map> controller = openMapSettings();
        Activity_Settings_Map mapSettings = controller.get();
        PreferenceFragmentCompat screen = fragment(mapSettings);

        TileListActivity list = open(mapSettings, screen, "pref_user_tiles", TileListActivity.class);
        RecyclerView tiles = list.findViewById(R.id.link_recycleview);
        Shown.tap(list.findViewById(R.id.add_button));
        saveTile(list, "Local", "https://tiles.example/");
        assertEquals(1, tiles.getAdapter().getItemCount());
        // The stored string is also the assert message, so a failure shows the JSON the list
        // actually wrote.
        assertTrue(settings.getString("user_tiles", ""), settings.getString("user_tiles", "").contains("\"name\":\"Local\",\"description\":\"\",\"servers\":[\"https://tiles.example/\"]"));

        // A tap edits the tile.
        Shown.tap(tiles.findViewHolderForAdapterPosition(0).itemView);
        saveTile(list, "Local 2", "https://tiles.example/");
        assertTrue(settings.getString("user_tiles", "").contains("\"id\":14,\"name\":\"Local 2\""));

        // Back on the map settings, the user's tile is a layer; a chosen layer is stored as the map screen stores it.
        controller.pause().resume();
        ListPreference layer = screen.findPreference("pref_map_layer");
        assertEquals("Local 2", layer.getEntries()[layer.getEntries().length - 1].toString());
        // The change listener runs first and the value is set only if it accepts, as a pick in the
        // list dialog does. The next asserts show that the listener writes map_param, map_type and
        // pref_offline_map.
        if (layer.callChangeListener("13")) layer.setValue("13");
        assertEquals(13, settings.getInt("map_param", 1));
        assertEquals(1, settings.getInt("map_type", 0));
        assertTrue(settings.getBoolean("pref_offline_map", false));
        // A second pick must turn map_type to 2 and clear pref_offline_map, so the listener
        // rewrites both values on every pick.
        if (layer.callChangeListener("12")) layer.setValue("12");
        assertEquals(2, settings.getInt("map_type", 0));
        assertFalse(settings.getBoolean("pref_offline_map", true));

        // A long tap selects the tile, delete removes it after the question.
        assertTrue(Shown.longTap(tiles.findViewHolderForAdapterPosition(0).itemView));
        Shown.tap(list.findViewById(R.id.delete_button));
        // Delete asks first; only the positive button removes the tile.
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        // The key stays and holds an empty JSON array.
        assertEquals("[]", settings.getString("user_tiles", ""));
        assertEquals(0, tiles.getAdapter().getItemCount());

        // The offline map folder from the system's folder picker (the device's storage: Storage below).
        Robolectric.setupContentProvider(Storage.class, "com.android.externalstorage.documents");
        Shown.tapPreference(screen.findPreference("pref_map_folder"));
        Intent picker = shadowOf(mapSettings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMaps");
        // The result carries the read and write grant flags, as the system picker's result does.
        shadowOf(mapSettings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tree.toString(), settings.getString("map_folder_tree", ""));
        // The shown folder path is expected to end in the tree's folder name.
        assertTrue(settings.getString("pref_map_folder", ""), settings.getString("pref_map_folder", "").endsWith("/Maps"));
    }

    /** The device's shared storage as the folder picker's documents provider shows it: every document a folder. */
    public static class Storage extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * For any URI it returns one row whose MIME type column holds the directory type and whose
         * other columns stay null. Every document therefore reads as a folder.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                if (DocumentsContract.Document.COLUMN_MIME_TYPE.equals(projection[i])) row[i] = DocumentsContract.Document.MIME_TYPE_DIR;
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return DocumentsContract.Document.MIME_TYPE_DIR; }
        /**
         * Insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
