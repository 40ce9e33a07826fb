/*
 * Drives the group editor and the tracker list in Robolectric against the server reached through
 * the app's API domain path, whose /_admin/reset and /_admin/state endpoints restore and dump its
 * data. Each test first resets that server and writes the demo login to default preferences as
 * pref_lgt_login and pref_lgt_passwd. The first test loads the device list, creates a group by
 * typing and ticking in the editor's views, and then checks both the server's state and a freshly
 * loaded device list. The second opens the tracker list and toggles a group header. Background
 * work is awaited by sleeping and draining the main looper in a bounded loop.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tracker groups: a group created in GroupEditActivity, opened as the tracker list opens it,
 * lands on the stand-in server and comes back in the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Sends a GET to the API domain plus the given path and returns the reply body as a string;
     * for /_admin/reset the tests expect exactly "ok".
     */
    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    /**
     * Runs the device list task synchronously through run(), then idles the main looper so a
     * delegate posted there gets to fire. The one-element array is how the lambda hands the reply
     * out. The reply is stored as pref_devices_list before it is returned. If the delegate never
     * fires, null is stored and returned.
     */
    private String loadDevices() {
        String[] reply = new String[1];
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(context);
        task.delegate = output -> reply[0] = output;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        settings.edit().putString("pref_devices_list", reply[0]).commit();
        return reply[0];
    }

    @Test
    public void newGroupWithTwoTrackersIsStoredOnTheServer() throws Exception {
        // The reset brings the server back to its seeded data, which the newid of 1 asserted below
        // relies on.
        assertEquals("ok", server("/_admin/reset"));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        // The device list is loaded and stored before the editor is built, because the editor's
        // rows at positions 0 and 1 must exist once it is set up.
        loadDevices();

        Intent intent = new Intent(context, GroupEditActivity.class).putExtra("mode", GroupEditActivity.CREATE_MODE).putExtra("id", 0);
        GroupEditActivity editor = Robolectric.buildActivity(GroupEditActivity.class, intent).setup().get();
        Shown.type(editor.findViewById(R.id.group_name_edit), "Fleet");
        RecyclerView list = editor.findViewById(R.id.group_recycler);
        // Each row is scrolled to and the looper drained before its holder is looked up, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. Ticking
        // positions 0 and 1 picks the two trackers whose IMEIs are asserted below.
        for (int position : new int[]{0, 1}) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            Shown.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.show_item_checkbox));
        }
        Shown.tap(editor.findViewById(R.id.save_button));
        // Saving is asynchronous. The loop polls up to 200 times, 50 ms apart (about 10 s), and
        // drains the main looper on each pass. It stops early once the editor is finishing, and
        // the assertTrue that follows fails the test on a timeout.
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result intent carries the new group's id as newid, which must be 1 on the reset
        // data; the default of 0 would fail the assertion.
        assertEquals(1, shadowOf(editor).getResultIntent().getIntExtra("newid", 0));

        // Takes the first group of the first account from the server's state dump.
        JSONObject group = new JSONObject(server("/_admin/state")).getJSONArray("accounts").getJSONObject(0).getJSONArray("groups").getJSONObject(0);
        assertEquals("Fleet", group.getString("name"));
        // The stored IMEI array must hold exactly the two ticked trackers, in this order.
        assertEquals("[\"860000000000001\",\"860000000000002\"]", group.getJSONArray("imei").toString());
        // The list is fetched and stored again after the save, so entry 1 of the parsed devices
        // reflects the new group's id and name.
        Commons.DeviceInfo phone = Commons.ParseDevices(context, loadDevices(), false).get(1);
        assertEquals(1, phone.getGroupId());
        assertEquals("Fleet", phone.getGroupName());
    }

    /** The tracker list's group header closes its group and opens it again, its trackers listed once. */
    @Test
    public void groupHeaderClosesAndOpensItsTrackers() throws Exception {
        assertEquals("ok", server("/_admin/reset"));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        // The tracker list is made visible as well as set up, so that its pager fragments create
        // their views.
        com.app.rtt.settings.DeviceActivity activity = Robolectric.buildActivity(com.app.rtt.settings.DeviceActivity.class,
                new Intent(context, com.app.rtt.settings.DeviceActivity.class)).setup().visible().get();
        RecyclerView[] list = new RecyclerView[1];
        // Fragments and their data arrive asynchronously, so each pass searches the fragments
        // again for the one with a view and position argument 0 and takes its list. The loop waits
        // until that list's adapter has at least two rows. requireArguments throws if such a
        // fragment has no arguments.
        for (int i = 0; i < 200 && (list[0] == null || list[0].getAdapter() == null || list[0].getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (fragment.getView() != null && fragment.requireArguments().getInt("position") == 0)
                    list[0] = fragment.requireView().findViewById(R.id.device_recycleview);
        }
        // open is the row count with the group expanded. One tap on row 0 must leave only that
        // row; a second tap must restore exactly the same count, so no tracker is listed twice.
        int open = list[0].getAdapter().getItemCount();
        assertTrue(open > 1);
        Shown.tap(list[0].findViewHolderForAdapterPosition(0).itemView);
        assertEquals(1, list[0].getAdapter().getItemCount());
        Shown.tap(list[0].findViewHolderForAdapterPosition(0).itemView);
        assertEquals(open, list[0].getAdapter().getItemCount());
    }
}
