/*
 * Tests the settings screen and the screens it opens under Robolectric, against a test server
 * reached through WebApi's domain path. server sends admin requests that reset that server or mark
 * a host down, and allHostsUp clears the down mark after every test. The static helpers fragment,
 * open and waitFor are shared with MapSettingsTest. fragment idles the looper before it looks up
 * the preference fragment; open taps a preference and builds the activity it started; waitFor
 * polls while idling for work finished off the main thread. Results are checked in the default
 * SharedPreferences or in the database that SQL_DataBaseManager opens.
 */
package com.app.rtt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * The settings screen as the drawer's nav_sttings opens it, the regional settings with the
 * connection test and the table columns opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Makes a GET request to the path on the API domain WebApi gives for this context, with an
     * empty second argument, and returns the answer as a string. Admin calls are expected to
     * answer "ok".
     */
    static String server(Context context, String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    /**
     * The condition is checked once before any wait, so a condition that already holds costs
     * nothing. After that it is tried up to 200 times, 50 ms apart, for about ten seconds at most.
     * The main looper is idled between tries so results posted from background work get delivered.
     * If the condition never holds, the final assert fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 200 && !ok; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    /**
     * Idling first lets pending fragment transactions commit. The fragment is then found in the
     * R.id.settings container and cast to a preference fragment.
     */
    static PreferenceFragmentCompat fragment(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** The activity the preference starts, built as started. */
    static <T extends Activity> T open(Activity from, PreferenceFragmentCompat fragment, String key, Class<T> type) {
        // The preference must start its activity with a plain start, not for a result, because
        // only plain starts are read here. If any other class was started, the class check fails
        // before anything is built.
        Shown.tapPreference(fragment.findPreference(key));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private Activity_Settings openSettings() {
        return Robolectric.buildActivity(Activity_Settings.class, new Intent(context, Activity_Settings.class)).setup().get();
    }

    /**
     * Runs after every test, including failing ones, and sets the down key to empty, so a host
     * marked down in one test cannot fail the next.
     */
    @After
    public void allHostsUp() {
        server(context, "/_admin/set?key=down&value=");
    }

    @Test
    public void changedSettingsAreStoredUnderTheMapScreensKeys() throws Exception {
        // Resets the server before the steps, so no earlier state affects this test.
        assertEquals("ok", server(context, "/_admin/reset"));
        Activity_Settings activity = openSettings();
        PreferenceFragmentCompat screen = fragment(activity);

        CheckBoxPreference geofences = screen.findPreference("pref_hide_gezone");
        Shown.tapPreference(geofences);
        // The fallback true makes the assert prove that false was actually stored.
        assertFalse(settings.getBoolean("pref_hide_gezone", true));
        Shown.tapPreference(screen.findPreference("pref_return_track"));
        assertTrue(settings.getBoolean("pref_return_track", false));
        // Turning on the return track enables the return time entry.
        assertTrue(screen.findPreference("pref_return_time").isEnabled());
        // The hide time below three seconds is shown as the five it falls back to.
        EditTextPreference hideTime = screen.findPreference("pref_hide_time");
        if (Shown.shownPreference(hideTime).callChangeListener("2")) hideTime.setText("2");
        assertEquals("5", hideTime.getSummary().toString());

        // Label font: size and colour as the map screen reads them.
        Activity_Font font = open(activity, screen, "pref_text_view", Activity_Font.class);
        Shown.pick(font.findViewById(R.id.fontSpinner), 4);
        View picker = font.findViewById(R.id.colorPicker);
        // The picker must already be laid out with a width, or a touch at its corner would fall
        // outside it.
        assertTrue(picker.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // A down event at (0, 0) picks the colour at the picker's top left corner, which the test
        // expects to store as red.
        Shown.shown(picker).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Shown.tap(font.findViewById(R.id.saveButton));
        assertTrue(font.isFinishing());
        // The fallbacks 28 and black differ from the expected values, so these asserts fail if the
        // save stored nothing.
        assertEquals(36, settings.getInt("tracker_text_size", 28));
        assertEquals(Color.RED, settings.getInt("tracker_text_color", Color.BLACK));

        // Top sheet parameters: the chosen cards, headers off.
        SetTopParamsActivity top = open(activity, screen, "pref_params_view", SetTopParamsActivity.class);
        RecyclerView list = top.findViewById(R.id.param_recycler_view);
        // The parameter list fills its adapter later, so the test waits until it has an adapter
        // with items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A further idle lets the recycler lay out its view holders before position 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox first = (CheckBox) list.findViewHolderForAdapterPosition(0).itemView;
        assertFalse(first.isChecked());
        Shown.tap(first);
        Shown.tap(top.findViewById(R.id.show_headers_switch));
        String stored = settings.getString("top_sheet_params", "");
        // The stored JSON must list the lat and speed cards and no header set to true once the
        // switch is tapped.
        assertTrue(stored, stored.contains("\"itemCode\":\"lat\"") && stored.contains("\"itemCode\":\"speed\"") && !stored.contains("\"headerShow\":true"));
    }

    /**
     * Picking the second region entry must store the ".ru" domain. Calls made after this go to
     * that region's host.
     */
    private Activity_RegionalSettings openRegional(Activity_Settings activity) {
        Activity_RegionalSettings regional = open(activity, fragment(activity), "pref_regionalsettings", Activity_RegionalSettings.class);
        shadowOf(Looper.getMainLooper()).idle();
        Shown.pick(regional.findViewById(R.id.region_spinner), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".ru", settings.getString("pref_domain", ""));
        return regional;
    }

    /**
     * The check counts as finished once the result text is visible and the button is enabled
     * again.
     */
    private void checkConnection(Activity_RegionalSettings regional) throws InterruptedException {
        TextView result = regional.findViewById(R.id.connection_result_text);
        Shown.tap(regional.findViewById(R.id.button_check_connection));
        waitFor(() -> result.getVisibility() == View.VISIBLE && regional.findViewById(R.id.button_check_connection).isEnabled());
    }

    @Test
    public void regionWhoseServerAnswersIsKept() throws Exception {
        assertEquals("ok", server(context, "/_admin/reset"));
        // A known Europe and ".com" start makes both the switch to Russia and the revert visible.
        // commit writes synchronously before the screen opens.
        settings.edit().putString("pref_region", "Europe").putString("pref_domain", ".com").commit();
        Activity_RegionalSettings regional = openRegional(openSettings());
        checkConnection(regional);
        assertEquals(context.getString(R.string.lang_region_check_connection_ok), ((TextView) regional.findViewById(R.id.connection_result_text)).getText().toString());
        // After a successful check, back leaves without a dialog and keeps the new region.
        regional.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(regional.isFinishing());
        assertEquals(".ru", settings.getString("pref_domain", ""));
        assertEquals("Russia", settings.getString("pref_region", ""));
    }

    @Test
    public void regionWhoseServerIsDownIsRevertedOnCancel() throws Exception {
        assertEquals("ok", server(context, "/_admin/reset"));
        settings.edit().putString("pref_region", "Europe").putString("pref_domain", ".com").commit();
        Activity_RegionalSettings regional = openRegional(openSettings());
        // The host is read after the region pick, so it is the ".ru" host the check contacts.
        // Marking it down makes the check fail.
        String ruHost = Uri.parse(WebApi.getHttpsApiDomainPath(context)).getHost();
        assertEquals("ok", server(context, "/_admin/set?key=down&value=" + ruHost));
        checkConnection(regional);
        assertEquals(context.getString(R.string.lang_region_check_connection_fail), ((TextView) regional.findViewById(R.id.connection_result_text)).getText().toString());

        // Leaving warns; cancel restores the region and domain of before.
        regional.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(warning);
        // The negative button cancels: the activity finishes and the earlier region and domain
        // come back.
        Shown.tap(warning.getButton(DialogInterface.BUTTON_NEGATIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(regional.isFinishing());
        assertEquals(".com", settings.getString("pref_domain", ""));
        assertEquals("Europe", settings.getString("pref_region", ""));
    }

    @Test
    public void regionLeftUnchangedAfterARotationIsKept() throws Exception {
        settings.edit().putString("pref_region", "Europe").putString("pref_domain", ".com").commit();
        Activity_Settings activity = openSettings();
        Shown.tapPreference(fragment(activity).findPreference("pref_regionalsettings"));
        org.robolectric.android.controller.ActivityController<Activity_RegionalSettings> controller =
                Robolectric.buildActivity(Activity_RegionalSettings.class, shadowOf(activity).getNextStartedActivity()).setup();
        // recreate rebuilds the activity as a configuration change does. With no pick made, the
        // rebuilt screen must still count as unchanged, so back leaves without a warning.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Activity_RegionalSettings regional = controller.get();
        // nothing changed: back leaves at once and the region stays
        regional.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(regional.isFinishing());
        assertEquals(".com", settings.getString("pref_domain", ""));
        assertEquals("Europe", settings.getString("pref_region", ""));
    }

    @Test
    public void tableColumnsAreSavedToTheHeaderTable() throws Exception {
        Activity_Settings activity = openSettings();
        PreferenceFragmentCompat screen = fragment(activity);
        // The entry without a key opens Activity_Params by its intent.
        androidx.preference.Preference columns = null;
        // The entry is found by its title. If several titles match, the last one is used.
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++)
            if (context.getString(R.string.pref_title_table_params).equals(String.valueOf(screen.getPreferenceScreen().getPreference(i).getTitle())))
                columns = screen.getPreferenceScreen().getPreference(i);
        Shown.tapPreference(columns);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Params.class.getName(), started.getComponent().getClassName());
        Activity_Params params = Robolectric.buildActivity(Activity_Params.class, started).setup().get();

        ListView list = params.findViewById(R.id.customlistparams);
        // Tapping the empty view adds the first row.
        Shown.tap(params.findViewById(android.R.id.empty));
        // A Robolectric ListView has no child views until populateItems creates them, and
        // getChildAt(0) needs them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().startsWith("Row 1"));
        CheckBox enabled = row.findViewById(R.id.checkbox);
        assertTrue(enabled.isChecked());
        Shown.tap(enabled);
        // try-with-resources closes the cursor, and finally pairs closeDatabase with the
        // openDatabase call even when an assert fails.
        try (Cursor cursor = SQL_DataBaseManager.getInstance().openDatabase().rawQuery("SELECT header_row_enable FROM table_header_params", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void infoPanelTabsAreStoredAsTheMapScreenReadsThem() {
        // Opened from the info panel's settings button.
        InfoDialogSettingsActivity activity = Robolectric.buildActivity(InfoDialogSettingsActivity.class, new Intent(context, InfoDialogSettingsActivity.class)).setup().get();
        ListView tabs = activity.findViewById(R.id.info_tabs_list);
        shadowOf(tabs).populateItems();
        // The list shows six tabs, and the third starts checked.
        assertEquals(6, tabs.getCount());
        assertTrue(tabs.isItemChecked(2));
        Shown.pick(tabs, 2);
        // The tabs are stored as a JSON array of six booleans in list order; the third is now
        // false after the pick.
        assertEquals("[true,true,false,true,true,true]", settings.getString("info_dlg_tabs", ""));
    }
}
