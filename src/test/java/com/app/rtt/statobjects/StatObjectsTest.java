/*
 * Tests the stationary-objects manager and its view model against the test server, signed in as
 * the demo account after a server reset in login(). One test creates, lists, edits and deletes an
 * object through the screen, checking both the rows and what the script's "get" action returns. A
 * second test asks the view model for the marker images of two objects that share an icon, then
 * compares each saved file byte for byte with the server's image for that icon and colour. The
 * last test fills the account to 21 objects and makes the second paging request meet a host marked
 * down. It then checks that the reloaded list shows no rows while the local table keeps all 21.
 * Results arrive from other threads, so waitFor polls the condition while running the main
 * looper's tasks.
 */
package com.app.rtt.statobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The stationary-object manager, opened as the map screen's drawer opens it, creates, lists,
 * edits and deletes the demo account's objects on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatObjectsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Polls up to 200 times at 50 ms, about 10 s, and idles the main looper for 50 ms of its clock
     * each round so that posted results and delayed tasks run. The final assert fails the test if
     * the condition is still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The demo account's request to the stationary-objects script. */
    private static Map<String, String> params(String action) {
        // A fresh map on each call, so callers can add name, type, coordinates or icon fields
        // without affecting other requests.
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        // The password travels as its MD5 digest under passmd, the form the stationary-objects
        // script takes here.
        params.put("passmd", CustomTools.getMD5String("demo"));
        params.put("action", action);
        params.put("app", "mda");
        return params;
    }

    /**
     * Reads the account's objects straight from the server with the "get" action. Tests index the
     * "data" array by position: after a reset Office is at 0, and an added object at 1.
     */
    private JSONArray serverObjects() throws Exception {
        return new JSONObject(HttpTools.get_https_post_response(context, WebApi.getStatObjectsPhpPath(context), params("get"))).getJSONArray("data");
    }

    /**
     * Scrolls first so the row at that position is bound. findViewHolderForAdapterPosition returns
     * null for rows that are not laid out, and idling the looper lets the layout pass run.
     */
    private static String rowName(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.stat_object_name)).getText().toString();
    }

    @Before
    public void login() throws Exception {
        // Clears the static AndroidViewModelFactory instance so the view models of this test are
        // built with this test's Application, not with one cached by an earlier test in the same
        // JVM.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // After the reset the account holds one object, Office, which the first test expects as
        // the only row.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        // commit() writes the login synchronously, so the activity built next reads it.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
    }

    @Test
    public void createListEditAndDeleteAnObject() throws Exception {
        StatObjectManageActivity manager = Robolectric.buildActivity(StatObjectManageActivity.class,
                new Intent(context, StatObjectManageActivity.class)).setup().get();
        RecyclerView list = manager.findViewById(R.id.stat_object_list);
        // With one object on the server, a count of 1 means the first load has arrived; the null
        // check covers the time before the adapter is set.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Office", rowName(list, 0));

        // create
        Shown.tap(manager.findViewById(R.id.stat_object_add_button));
        // The add button opens the edit fields on the same screen; name and coordinates are typed
        // into them before saving.
        Shown.type(manager.findViewById(R.id.stat_name_edit), "Depot");
        Shown.type(manager.findViewById(R.id.stat_lat_edit), "55.75");
        Shown.type(manager.findViewById(R.id.stat_lon_edit), "37.61");
        Shown.tap(manager.findViewById(R.id.stat_save_button));
        // The save goes to the server and the list reloads. The new object is then shown first
        // (row 0) while the server returns it second, so the list's order differs from the
        // server's.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Depot", rowName(list, 0));
        JSONObject depot = serverObjects().getJSONObject(1);
        assertEquals("Depot", depot.getString("name"));
        assertEquals(55.75, depot.getDouble("lat"), 1e-9);
        // The screen saves a new object with type 1, the value the direct "add" requests in the
        // other tests also send.
        assertEquals(1, depot.getInt("type"));

        // edit: tap the row, rename
        Shown.tap(list.findViewHolderForAdapterPosition(0).itemView);
        // Tapping a row loads its values into the same name field, so "Depot" is read back before
        // being replaced.
        assertEquals("Depot", ((EditText) manager.findViewById(R.id.stat_name_edit)).getText().toString());
        Shown.type(manager.findViewById(R.id.stat_name_edit), "Yard");
        Shown.tap(manager.findViewById(R.id.stat_save_button));
        // The rename must show both on the server and in the reloaded list, where the object now
        // sits at row 1. Any exception during a round, such as an unbound row or a reply that is
        // not JSON yet, counts as not done.
        waitFor(() -> {
            try {
                return serverObjects().getJSONObject(1).getString("name").equals("Yard") && rowName(list, 1).equals("Yard");
            } catch (Exception e) {
                return false;
            }
        });

        // delete, confirmed in the dialog
        Shown.tap(list.findViewHolderForAdapterPosition(1).itemView);
        // The delete button only asks; the object goes once the dialog's positive button is
        // tapped.
        Shown.tap(manager.findViewById(R.id.stat_delete_button));
        Shown.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Only the object present after the reset remains, both on the server and, per the wait
        // above, in the list.
        assertEquals(1, serverObjects().length());
        assertEquals("Office", serverObjects().getJSONObject(0).getString("name"));
    }

    @Test
    public void objectsWithOneIconInTwoColoursKeepTheirOwnMarkerImages() throws Exception {
        // Adds a second object with icon "1" straight through the script. The assertion below then
        // shows that both objects carry the same icon field.
        Map<String, String> params = params("add");
        params.put("name", "Depot");
        params.put("type", "1");
        params.put("icon", "1");
        params.put("color", "blue");
        params.put("lat", "55.75");
        params.put("lon", "37.61");
        HttpTools.get_https_post_response(context, WebApi.getStatObjectsPhpPath(context), params);
        JSONArray objects = serverObjects();
        assertEquals(objects.getJSONObject(0).getString("icon"), objects.getJSONObject(1).getString("icon"));

        // the map asks for each object's marker, as it does when the objects are shown
        StatObjectsViewModel model = new ViewModelProvider.AndroidViewModelFactory((android.app.Application) context).create(StatObjectsViewModel.class);
        Map<Integer, java.io.File> files = new HashMap<>();
        // observeForever needs no lifecycle owner. Each delivered image is stored under its
        // statId, so two results overwrite each other only if they carry the same id.
        model.getImageFileFromServer().observeForever(image -> files.put(image.statId, image.file));
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            // One request per object, with its icon, colour and id. Replies come back
            // asynchronously, so the test waits below until two files are recorded.
            model.loadImageFromServer(object.getString("icon"), object.getString("color"), object.getInt("id"));
        }
        waitFor(() -> files.size() == 2);
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            // Fetches the server's image for that icon and colour and compares its bytes with the
            // file the view model saved under that object's id. The colour is the failure message,
            // so a mismatch shows which colour went wrong.
            try (java.io.InputStream in = HttpTools.HttpsGetStream(WebApi.getStatObjectsPhpPath(context) + "/icon_" + object.getString("icon") + ".png?color=" + object.getString("color"))) {
                assertTrue(object.getString("color"), java.util.Arrays.equals(in.readAllBytes(), java.nio.file.Files.readAllBytes(files.get(object.getInt("id")).toPath())));
            }
        }
    }

    /**
     * Counts rows in the local stationary-objects table through the shared database manager.
     * try-with-resources closes the cursor, and finally closes the database after it, pairing the
     * manager's openDatabase with closeDatabase even if the query throws.
     */
    private int localRows() {
        try (Cursor cursor = SQL_DataBaseManager.getInstance().openDatabase().rawQuery("select count(*) from table_stat_objects", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void aFailedLaterPageLeavesTheFullListStored() throws Exception {
        // Twenty objects named Point 1 to Point 20 are added to Office, 21 in all, so loading the
        // list needs a second page, starting at object 21 as the comment below says.
        Map<String, String> params = params("add");
        params.put("type", "1");
        params.put("lat", "55.75");
        params.put("lon", "37.61");
        for (int i = 1; i <= 20; i++) {
            params.put("name", "Point " + i);
            HttpTools.get_https_post_response(context, WebApi.getStatObjectsPhpPath(context), params);
        }
        RecyclerView list = Robolectric.buildActivity(StatObjectManageActivity.class,
                new Intent(context, StatObjectManageActivity.class)).setup().get().findViewById(R.id.stat_object_list);
        // All 21 must be listed and stored locally before the failing reload, so the reload below
        // starts from a full table.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 21);
        assertEquals(21, localRows());

        // the list is loaded again and its second page (objects 21..) finds the server down
        String host = new URI(WebApi.getStatObjectsPhpPath(context)).getHost();
        ProxySelector direct = ProxySelector.getDefault();
        // Counts requests whose path ends in /stationary_objects. The one-element array lets the
        // anonymous class update the count.
        int[] calls = {0};
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The default ProxySelector is asked about each URL connection before it is made,
                // so it sees every request. On the second listing request it marks the host down
                // on the server, which makes that page fail while the first one has already
                // succeeded.
                if (uri.getPath().endsWith("/stationary_objects") && ++calls[0] == 2)
                    HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/set?key=down&value=" + host, "");
                // Delegates to the saved default selector, so routing itself is unchanged.
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                direct.connectFailed(uri, address, e);
            }
        });
        try {
            RecyclerView again = Robolectric.buildActivity(StatObjectManageActivity.class,
                    new Intent(context, StatObjectManageActivity.class)).setup().get().findViewById(R.id.stat_object_list);
            // Waits only for the adapter, then checks that exactly two listing requests were made.
            // The list shows no rows after the failed page, while the local table keeps the 21
            // rows stored before.
            waitFor(() -> again.getAdapter() != null);
            assertEquals(2, calls[0]);
            assertEquals(0, again.getAdapter().getItemCount());
            assertEquals(21, localRows());
        } finally {
            // Restores the selector and clears the down list even when an assertion fails, since
            // later tests share the JVM and the server.
            ProxySelector.setDefault(direct);
            HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/set?key=down&value=", "");
        }
    }
}
