/*
 * Drives CreateTableActivity for IMEI 860000000000001 and checks the saved calibration table under
 * sensors of tracker code 20000000000000000000001 in /_admin/state. Before each test the data is
 * reset and the demo account is set to tariff 6, on the server through Paid.account and locally as
 * tarid. Rows are filled through the type helper. The first test saves two typed rows and expects
 * the empty third row to be left out. The second test types two rows and imports two more from a
 * semicolon-separated file, then expects four rows saved with the typed ones first.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Calibration tables: a new table of the demo account's tracker Car (IMEI 860000000000001),
 * written in CreateTableActivity as TarrFragment opens it, reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTableTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Base of the admin endpoints, used for reset and for reading the stored state.
     */
    private final String admin = WebApi.getHttpsApiDomainPath(context) + "/_admin/";

    /** The demo account on tariff 6, which calibration tables need, logged in. */
    @Before
    public void login() {
        assertEquals("ok", HttpTools.HttpsGetRequest(admin + "reset", ""));
        com.app.rtt.viewer.Paid.account(context, "demo@example.com", 6, 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_lgt_login", "demo@example.com")
                .putString("pref_lgt_passwd", "demo").putInt("tarid", 6).commit();
    }

    /**
     * Scrolling and idling first makes sure the row at position has a bound holder;
     * findViewHolderForAdapterPosition returns null for rows without one.
     */
    private static void type(RecyclerView rows, int position, String real, String view) {
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        Shown.type(rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.real_edit), real);
        Shown.type(rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.visible_edit), view);
    }

    @Test
    public void newTableIsSavedOnTheServer() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CreateTableActivity editor = Robolectric.buildActivity(CreateTableActivity.class,
                CreateTableActivity.newInstance(host, "860000000000001")).setup().get();
        Shown.type(editor.findViewById(R.id.id_edit), "lvl");
        Shown.type(editor.findViewById(R.id.name_edit), "Level");
        RecyclerView rows = editor.findViewById(R.id.rv_table);
        type(rows, 0, "0", "0");
        type(rows, 1, "4095", "100");
        Shown.tap(editor.findViewById(R.id.save_button));
        // Saving reaches the server off the main thread, so this polls up to 200 rounds of 50 ms
        // for the editor to finish.
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        JSONArray tables = new JSONObject(HttpTools.HttpsGetRequest(admin + "state", "")).getJSONObject("sensors")
                .getJSONObject("20000000000000000000001").getJSONArray("tables");
        // The newest table is the last in the array.
        JSONObject table = tables.getJSONObject(tables.length() - 1);
        assertEquals("lvl", table.getString("id"));
        assertEquals("Level", table.getString("name"));
        // the third, empty row is left out
        assertEquals("[{\"realValue\":\"0\",\"viewValue\":\"0\"},{\"realValue\":\"4095\",\"viewValue\":\"100\"}]",
                table.getJSONArray("rows").toString());
    }

    @Test
    public void rowsImportedFromAFileFollowTheRowsTypedInTheirOrder() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ActivityController<CreateTableActivity> controller = Robolectric.buildActivity(CreateTableActivity.class,
                CreateTableActivity.newInstance(host, "860000000000001")).setup();
        CreateTableActivity editor = controller.get();
        Shown.type(editor.findViewById(R.id.id_edit), "lvl");
        Shown.type(editor.findViewById(R.id.name_edit), "Level");
        RecyclerView rows = editor.findViewById(R.id.rv_table);
        type(rows, 0, "0", "0");
        type(rows, 1, "1000", "25");
        File file = new File(context.getCacheDir(), "table.csv");
        // Two rows in the file, each a real value and a shown value split by a semicolon.
        Files.write(file.toPath(), "2000;50\n4095;100\n".getBytes());
        Shown.tap(editor.findViewById(R.id.import_button));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The picker's result is delivered by hand with a file URI to the CSV just written.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The import completes asynchronously; the wait ends when the two typed and two imported
        // rows are listed.
        for (int i = 0; i < 200 && rows.getAdapter().getItemCount() != 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(4, rows.getAdapter().getItemCount());
        Shown.tap(editor.findViewById(R.id.save_button));
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        controller.pause().stop().destroy();

        JSONArray tables = new JSONObject(HttpTools.HttpsGetRequest(admin + "state", "")).getJSONObject("sensors")
                .getJSONObject("20000000000000000000001").getJSONArray("tables");
        JSONArray saved = tables.getJSONObject(tables.length() - 1).getJSONArray("rows");
        StringBuilder real = new StringBuilder();
        // Real values joined with a trailing space each, so four rows in typed-then-imported order
        // read "0 1000 2000 4095 ".
        for (int i = 0; i < saved.length(); i++) real.append(saved.getJSONObject(i).getString("realValue")).append(' ');
        assertEquals("0 1000 2000 4095 ", real.toString());
    }
}
