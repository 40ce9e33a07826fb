/*
 * Tests the tracker editor activity against the HTTPS API that WebApi names, using its /_admin
 * paths to reset and inspect the server state. Before each test, the static view-model factory is
 * cleared, the server is reset, and the login, password and device list fetched with the MD5
 * password are stored. The editor finds its tracker by IMEI in that stored list. Each test
 * switches tabs through the TabLayout, types, saves and then polls until the editor sets
 * RESULT_OK, because the server reply arrives while the test sleeps and idles the looper.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The demo account's tracker Car (IMEI 860000000000001) edited in TrackerEditActivity, opened
 * as the tracker list opens it; each tab's save reaches the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerEditTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The API base path is computed once per test instance from the application context.
     */
    private final String api = WebApi.getHttpsApiDomainPath(context);

    /**
     * Polls up to 200 times. Each round sleeps 50 ms of real time and then advances the main
     * looper by 50 ms, so about 10 seconds in all. The final assert fails the test when the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Posts the username and the MD5 of the password to the view-devices path and returns the raw
     * reply. The reply seeds pref_devices_list and also checks what the server now holds.
     */
    private String devices(String login, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", CustomTools.getMD5String(password));
        return HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params);
    }

    @Before
    public void login() throws Exception {
        // AndroidViewModelFactory keeps the Application it was first made with in a static field, and
        // hands that to every AndroidViewModel; in one JVM that is an earlier test's, with its settings
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Setting the static to null makes the next AndroidViewModel request build a new factory
        // with this test's Application.
        factory.set(null, null);
        // The reset must answer "ok", so every test starts from the same seeded accounts and
        // trackers.
        assertEquals("ok", HttpTools.HttpsGetRequest(api + "/_admin/reset", ""));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_devices_list", devices("demo@example.com", "demo")).commit();
    }

    private TrackerEditActivity open(String imei) {
        // The IMEI goes in the "tracker" extra, which is the extra the list's own intent must
        // carry for the editor to find the tracker.
        return Robolectric.buildActivity(TrackerEditActivity.class, new Intent(context, TrackerEditActivity.class).putExtra("tracker", imei)).setup().get();
    }

    /**
     * Taps the tab and idles so that the pager attaches that page. It then returns the view of the
     * first attached fragment of the wanted class, or fails with the class name.
     */
    private static View page(TrackerEditActivity editor, int tab, Class<? extends Fragment> type) {
        Shown.tap(((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(tab).view);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment.requireView();
        throw new AssertionError(type.getSimpleName());
    }

    /** The position of the tracker list row showing this name, -1 if none. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static int row(RecyclerView list, String name) {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position instead of reading attached
            // views, so rows outside the screen are matched too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.name_text);
            if (text != null && text.getText().toString().equals(name)) return i;
        }
        return -1;
    }

    /** The saved settings of the tracker with this code as /_admin/state gives them. */
    private JSONObject params(String code) throws Exception {
        // Reads the whole state and returns the params object of the tracker whose code matches.
        // It fails with the code when none does.
        JSONArray trackers = new JSONObject(HttpTools.HttpsGetRequest(api + "/_admin/state", "")).getJSONArray("trackers");
        for (int i = 0; i < trackers.length(); i++)
            if (trackers.getJSONObject(i).getString("code").equals(code)) return trackers.getJSONObject(i).getJSONObject("params");
        throw new AssertionError(code);
    }

    @Test
    public void nameAndModelChangedOnTheMainTabReachTheServerAndTheList() throws Exception {
        DeviceActivity list = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.device_recycleview);
        int car = row(rows, "Car");
        // The row is scrolled into view and the looper idled so that
        // findViewHolderForAdapterPosition returns a bound holder to tap.
        rows.scrollToPosition(car);
        shadowOf(Looper.getMainLooper()).idle();
        Shown.tap(rows.findViewHolderForAdapterPosition(car).itemView.findViewById(R.id.tracker_recycle));
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        TrackerEditActivity editor = Robolectric.buildActivity(TrackerEditActivity.class, open).setup().get();

        View main = page(editor, 0, TrackerMainFragment.class);
        assertEquals("860000000000001", ((TextView) main.findViewById(R.id.imei_edit)).getText().toString());
        // Save stays disabled until a field on the tab changes.
        assertFalse(main.findViewById(R.id.save_button).isEnabled());
        Shown.type(main.findViewById(R.id.name_edit), "Truck");
        Shown.tap(main.findViewById(R.id.model_edit));
        shadowOf(Looper.getMainLooper()).idle();
        // The model list loads asynchronously, so the test waits until it shows three entries
        // before filtering.
        waitFor(() -> main.findViewById(R.id.model_list) != null && ((ListView) main.findViewById(R.id.model_list)).getCount() == 3);
        Shown.type(main.findViewById(R.id.model_search_edit), "robot");
        // After the "robot" filter, position 0 is the model picked. Picking closes the search
        // panel and fills the model field.
        Shown.pick(main.findViewById(R.id.model_list), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Robot", ((TextView) main.findViewById(R.id.model_edit)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.search).getVisibility());
        // the changed tab is starred
        assertEquals("* " + context.getString(R.string.tracker_main), ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(0).getText().toString());

        Shown.tap(main.findViewById(R.id.save_button));
        // The save reply sets RESULT_OK, and the result intent carries the saved tracker as JSON
        // under "data".
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        assertFalse(main.findViewById(R.id.save_button).isEnabled());
        Tracker saved = new Gson().fromJson(shadowOf(editor).getResultIntent().getStringExtra("data"), Tracker.class);
        assertEquals("Truck", saved.getTrackName());
        assertEquals("GPS Robot", saved.getModel());
        // The server's device list now pairs this IMEI with the new model and name.
        assertTrue(devices("demo@example.com", "demo").contains("\"imei\":\"860000000000001\",\"device\":\"GPS Robot\",\"devname\":\"Truck\""));

        // The editor's result is handed back to the list, which then shows a row with the new
        // name.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(rows, "Truck") >= 0);
    }

    @Test
    public void settingsTabSavesTimeMemoAndRetransmissionWithinThePortRange() throws Exception {
        // retransmission is offered from tariff 6 on the main platform
        com.app.rtt.viewer.Paid.account(context, "demo@example.com", 6, 0);
        // The local "tarid" preference is set as well as the account on the server, so the tab
        // shows the retransmission fields.
        settings.edit().putInt("tarid", 6).commit();
        TrackerEditActivity editor = open("860000000000001");
        View tab = page(editor, 1, TrackerSettingsFragment.class);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.retrans_layout).getVisibility());
        Shown.type(tab.findViewById(R.id.time_edit), "2.5");
        Shown.type(tab.findViewById(R.id.memo_edit), "Spare key in the office");
        Shown.type(tab.findViewById(R.id.rserver_edit), "relay.example");
        Shown.type(tab.findViewById(R.id.rport_edit), "80");
        Shown.tap(tab.findViewById(R.id.save_button));
        // a port below 1000 is refused before anything is sent
        assertEquals(context.getString(R.string.port_value_error), ((TextInputLayout) tab.findViewById(R.id.rport_layout)).getError().toString());
        // Half a second of looper time passes, and the tracker's params on the server are still
        // empty, so the refused save sent nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, params("20000000000000000000001").length());

        // A port of 5000 passes the range check, and the save reaches the server with every typed
        // field.
        Shown.type(tab.findViewById(R.id.rport_edit), "5000");
        Shown.tap(tab.findViewById(R.id.save_button));
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        JSONObject params = params("20000000000000000000001");
        assertEquals("2.5", params.getString("ktime"));
        assertEquals("Spare key in the office", params.getString("memo"));
        assertEquals("relay.example", params.getString("rhost"));
        assertEquals("5000", params.getString("rport"));
        assertFalse(tab.findViewById(R.id.save_button).isEnabled());

        // opened again on the reloaded device list, the tab shows what was saved, unchanged
        settings.edit().putString("pref_devices_list", devices("demo@example.com", "demo")).commit();
        TrackerEditActivity again = open("860000000000001");
        View reopened = page(again, 1, TrackerSettingsFragment.class);
        assertEquals("2.5", ((TextView) reopened.findViewById(R.id.time_edit)).getText().toString());
        assertEquals("Spare key in the office", ((TextView) reopened.findViewById(R.id.memo_edit)).getText().toString());
        assertEquals("5000", ((TextView) reopened.findViewById(R.id.rport_edit)).getText().toString());
        assertFalse(reopened.findViewById(R.id.save_button).isEnabled());
        // The reopened tab title has no star, because nothing has changed since loading.
        assertEquals(context.getString(R.string.tracker_settings), ((TabLayout) again.findViewById(R.id.tab_layout)).getTabAt(1).getText().toString());
    }

    @Test
    public void retransmissionImeiTypedOnTheSettingsTabIsSaved() throws Exception {
        com.app.rtt.viewer.Paid.account(context, "demo@example.com", 6, 0);
        settings.edit().putInt("tarid", 6).commit();
        TrackerEditActivity editor = open("860000000000001");
        View tab = page(editor, 1, TrackerSettingsFragment.class);
        Shown.type(tab.findViewById(R.id.rserver_edit), "relay.example");
        Shown.type(tab.findViewById(R.id.rport_edit), "5000");
        Shown.type(tab.findViewById(R.id.rimei_edit), "123456789012345");
        Shown.tap(tab.findViewById(R.id.save_button));
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        // The typed retransmission IMEI is saved under "rimei".
        assertEquals("123456789012345", params("20000000000000000000001").getString("rimei"));
    }

    @Test
    public void trackerMissingFromTheStoredListClosesTheEditor() {
        // the stored device list holds no trackers any more
        settings.edit().putString("pref_devices_list", "").commit();
        // With no tracker in the stored list, the editor finishes during setup.
        assertTrue(open("860000000000001").isFinishing());
    }

    @Test
    public void friendTickedOnTheFriendsTabSeesTheTracker() throws Exception {
        // Before the change, the second account's device list does not contain Car.
        assertFalse(devices("secure@example.com", "secure").contains("\"devname\":\"Car\""));
        TrackerEditActivity editor = open("860000000000001");
        View tab = page(editor, 2, TrackerFriendFragment.class);
        RecyclerView friends = tab.findViewById(R.id.friend_recycle);
        // The friend list loads asynchronously and must hold exactly one friend before its row is
        // used.
        waitFor(() -> friends.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View friend = friends.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("secure@example.com", ((TextView) friend.findViewById(R.id.name_text)).getText().toString());
        Shown.tap(friend.findViewById(R.id.check_item));
        Shown.tap(tab.findViewById(R.id.save_button));
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        // After the save, the friend's device list includes Car.
        assertTrue(devices("secure@example.com", "secure").contains("\"devname\":\"Car\""));
    }

    /**
     * Each title is followed by '|', so the expected strings check the order and the number of
     * tabs as well as the text.
     */
    private static String titles(TrackerEditActivity editor) {
        TabLayout tabs = editor.findViewById(R.id.tab_layout);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) out.append(tabs.getTabAt(i).getText()).append('|');
        return out.toString();
    }

    @Test
    public void tabsDependOnTrackerKindAndPlatform() {
        String main = context.getString(R.string.tracker_main) + "|" + context.getString(R.string.tracker_settings) + "|";
        String rest = context.getString(R.string.device_link) + "|" + context.getString(R.string.device_avail) + "|"
                + context.getString(R.string.device_settings) + "|" + context.getString(R.string.device_notification) + "|"
                + context.getString(R.string.device_tarr) + "|" + context.getString(R.string.device_odometr) + "|";
        String friends = context.getString(R.string.tracker_friends) + "|";
        // These two titles belong only to the phone tracker app's own tabs.
        String own = context.getString(R.string.device_rtt_conf) + "|" + context.getString(R.string.device_rtt_com) + "|";
        // a GPS tracker has no tabs of the phone tracker app
        assertEquals(main + friends + rest, titles(open("860000000000001")));
        // the account's own phone tracker app has them
        assertEquals(main + friends + rest + own, titles(open("860000000000002")));
        // a hosting platform has no friends tab
        settings.edit().putString(WebApi.MONITORING_PLATFORM, "gps.hosting.example").commit();
        // With a different monitoring platform stored, the same GPS tracker loses the friends tab
        // and keeps the rest in order.
        assertEquals(main + rest, titles(open("860000000000001")));
    }
}
