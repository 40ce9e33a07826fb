/*
 * Tests share links of one tracker through TrackerLinkFragment and EditLinkActivity, and external
 * links through the link tab of DeviceActivity. Before each test the server is reset and the demo
 * login, the paid state and tariff 2 are set. Edit screens are started by the fragment for a
 * result: the tests take that intent from the shadow, build the editor from it by hand, fill it in
 * and tap save. They then pass RESULT_OK back to the host with receiveResult and wait for the list
 * to change. Replies are awaited with waitFor, and rows are read either by binding a fresh holder
 * or by laying the list out.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.google.android.material.tabs.TabLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Share links of the demo account's tracker Car (IMEI 860000000000001, seeded with link
 * a1b2c3d4e5f6 "Family") against the stand-in server, and external links in the tracker list.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void login() {
        // The reset restores Car's seeded Family link, which each test expects as the single first
        // row.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        // tariff 2 as the account reply gives it once paid (tariffs 4 and 5 allow one link per tracker)
        com.app.rtt.viewer.Paid.demo(context);
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").putInt("tarid", 2).commit();
    }

    /**
     * Polls the condition up to 200 times. Each pass sleeps 50 ms of real time for network threads
     * and advances the paused main looper's clock by 50 ms, so delayed as well as posted
     * main-thread work runs. The final assert fails the test if the condition is still false after
     * about 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A card of the list as its adapter binds it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a throwaway holder for the position, so any row can be read without
        // scrolling or layout. The view with that id must be a TextView. Raw types are used
        // because the adapter's holder type is not known here.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Car's links in tracker mode, once its one seeded link (Family) is listed. */
    private static AppCompatActivity openTrackerLinks() throws InterruptedException {
        // A bare AppCompatActivity hosts the fragment. commitNow runs the transaction at once, so
        // the fragment's view, and with it the list, exists for the findViewById right after.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TrackerLinkFragment.newInstance("860000000000001", TrackerLinkFragment.MODE_TRACKER_LINK)).commitNow();
        RecyclerView list = host.findViewById(R.id.link_recycleview);
        // One row means the seeded link has arrived. getAdapter() is read on every poll, so the
        // fragment must have set its adapter by the time commitNow returns.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        return host;
    }

    @Test
    public void trackerLinksAreListedAddedAndDeletedOnTheServer() throws Exception {
        AppCompatActivity host = openTrackerLinks();
        RecyclerView list = host.findViewById(R.id.link_recycleview);
        assertEquals("https://" + WebApi.getMonitoringPlatform(context, "") + "/dv_a1b2c3d4e5f6.html", text(list, 0, R.id.address_text));
        assertEquals("Family", text(list, 0, R.id.name_text));

        Shown.tap(host.findViewById(R.id.add_button));
        // The add button starts the editor for a result. Robolectric does not launch it, so the
        // intent is taken from the shadow and the editor is built from it here.
        Intent add = shadowOf(host).getNextStartedActivityForResult().intent;
        EditLinkActivity editor = Robolectric.buildActivity(EditLinkActivity.class, add).setup().get();
        Shown.type(editor.findViewById(R.id.name_edit), "Office");
        Shown.type(editor.findViewById(R.id.password_edit), "42");
        Shown.tap(editor.findViewById(R.id.save_button));
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Passing RESULT_OK back to the host, with no data intent, is what the list is then
        // awaited for; it must reload to two rows.
        shadowOf(host).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Office", text(list, 1, R.id.name_text));

        // A long tap on Family's card selects it. The delete button then removes the selection
        // once the dialog's positive button is tapped.
        Shown.longTap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.link_card));
        Shown.tap(host.findViewById(R.id.delete_button));
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The update button reloads from the server. The single remaining row must still be
        // Office, which shows that the delete reached the server and not only the adapter.
        Shown.tap(host.findViewById(com.lorvito.updater.R.id.update_button));
        waitFor(() -> list.getAdapter().getItemCount() == 1 && text(list, 0, R.id.name_text).equals("Office"));
    }

    /**
     * Scrolls to the position and drains the looper, then measures and lays out the list at
     * exactly 1080 by 1920 px. This makes the holder at that position exist and have bounds before
     * its views are tapped. It throws a NullPointerException if the row is still not laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Runs the same add flow as the first test, but without a password and without checking the
     * result code; the caller waits for the row count itself.
     */
    private static void addLink(AppCompatActivity host, String name) throws Exception {
        Shown.tap(host.findViewById(R.id.add_button));
        Intent add = shadowOf(host).getNextStartedActivityForResult().intent;
        EditLinkActivity editor = Robolectric.buildActivity(EditLinkActivity.class, add).setup().get();
        Shown.type(editor.findViewById(R.id.name_edit), name);
        Shown.tap(editor.findViewById(R.id.save_button));
        waitFor(editor::isFinishing);
        shadowOf(host).receiveResult(add, Activity.RESULT_OK, null);
    }

    @Test
    public void linkDeletedThroughItsMenuLeavesNoStaleSelectionForThePackageDelete() throws Exception {
        AppCompatActivity host = openTrackerLinks();
        RecyclerView list = host.findViewById(R.id.link_recycleview);
        addLink(host, "Office");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        addLink(host, "Home");
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Office is ticked, then Family (above it) is deleted through its own menu
        Shown.longTap(row(list, 1).findViewById(R.id.link_card));
        // Row 0 is still Family, and its own popup menu is opened. The popup item at index 2 is
        // the one expected to delete, and it is confirmed through the dialog.
        Shown.tap(row(list, 0).findViewById(R.id.popup_menu));
        Shown.popupItem(2);
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // After this, Office sits at position 0 and Home at 1, although Office was ticked while it
        // was at position 1.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // only Office, now first, is ticked and deleted: Home stays
        Shown.longTap(row(list, 0).findViewById(R.id.link_card));
        Shown.tap(host.findViewById(R.id.delete_button));
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The wait is for any count other than 2, not for 1. A delete that removes a different
        // number of rows is then reported by the count assertion below rather than as a timeout.
        waitFor(() -> list.getAdapter().getItemCount() != 2);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Home", text(list, 0, R.id.name_text));
    }

    @Test
    public void chatTurnedOffAfterTickingGuestsIsSavedOff() throws Exception {
        AppCompatActivity host = openTrackerLinks();
        RecyclerView list = host.findViewById(R.id.link_recycleview);
        Shown.tap(host.findViewById(R.id.add_button));
        EditLinkActivity editor = Robolectric.buildActivity(EditLinkActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        Shown.type(editor.findViewById(R.id.name_edit), "Office");
        Shown.type(editor.findViewById(R.id.password_edit), "42");
        // The guest box is ticked while chat is on, then chat is switched off. The saved link must
        // still have chat 0.
        Shown.check(editor.findViewById(R.id.chat_check), true);
        Shown.check(editor.findViewById(R.id.chat_quest_check), true);
        Shown.check(editor.findViewById(R.id.chat_check), false);
        Shown.tap(editor.findViewById(R.id.save_button));
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Reads Car's links straight from the link API with the demo username and the MD5 of its
        // password. Element 1 of the reply array holds the links, and index 1 within it is the new
        // link, after the seeded Family.
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        params.put("passmd", CustomTools.getMD5String("demo"));
        params.put("act", "list");
        params.put("imei", "860000000000001");
        JSONArray links = new JSONArray(HttpTools.get_https_post_response(context, WebApi.getLinkPhpPath(context), params)).getJSONArray(1);
        assertEquals("Office", links.getJSONObject(1).getString("comment"));
        assertEquals(0, links.getJSONObject(1).getInt("chat"));
    }

    @Test
    public void externalLinkAddedInTheTrackerListIsKeptAndShown() throws Exception {
        // Emptying checked_items and ext_links starts the tab with no external links and no
        // selection.
        settings.edit().putString("checked_items", "").putString("ext_links", "").commit();
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tab 2 must be the link tab, so the tap below opens the right page.
        assertEquals(context.getString(R.string.device_link), tabs.getTabAt(2).getText().toString());
        Shown.tap(tabs.getTabAt(2).view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.link_recycleview);
        assertEquals(0, list.getAdapter().getItemCount());

        // The add button is looked up through the list's parent, so it is the one on the link page
        // that is tapped.
        Shown.tap(((View) list.getParent()).findViewById(R.id.add_button));
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditExtLinkActivity.class.getName(), add.getComponent().getClassName());
        EditExtLinkActivity editor = Robolectric.buildActivity(EditExtLinkActivity.class, add).setup().get();
        Shown.type(editor.findViewById(R.id.link_edit), "https://examplemonitor.example/dv_ffff00001111.html");
        Shown.type(editor.findViewById(R.id.name_edit), "Friend's car");
        // Saving an external link finishes without waiting. Unlike share links, the editor's
        // result intent is passed on to the host as data.
        Shown.tap(editor.findViewById(R.id.save_button));
        assertTrue(editor.isFinishing());
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Friend's car", text(list, 0, R.id.name_text));
        // The code part of the entered URL, between dv_ and .html, becomes checked_items, and the
        // activity then reports 1 as its selected tracker.
        assertEquals("ffff00001111", settings.getString("checked_items", ""));
        assertEquals(1, activity.getSelectedTracker());
    }
}
