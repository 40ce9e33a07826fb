/*
 * Tests the tracker list activity against the server WebApi names, reset before each test through
 * /_admin/reset and read back through /_admin/state. A test logs in, first through Paid.demo for a
 * paid account, and runs the account-info request inline so the tariff is stored. It then opens
 * DeviceActivity and waits until the own tab, position 0, shows Trial and the friends tab,
 * position 1, shows Van. Rows are found by scrolling position by position and matching names.
 * Outcomes are checked in preferences, toasts, dialog messages and server state, with balances in
 * hundredths, as 150000 for 1500.00.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.google.android.material.tabs.TabLayout;
import com.lib.constants.Connection;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The tracker list as the map screen opens it, against the stand-in server's demo account (own Car, Phone,
 * NoFix, Old disabled, Trial on test drive; the friend's Van; tariff 300.00 a month): choose and hide
 * trackers, clear a group, enable, pay for and delete trackers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerListTest {
    /**
     * Server codes of the account's own trackers. These are the values stored in checked_items and
     * looked up in the server state.
     */
    private static final String CAR = "20000000000000000000001", PHONE = "20000000000000000000002", NOFIX = "20000000000000000000003",
            OLD = "20000000000000000000005", TRIAL = "20000000000000000000006";
    private static final int YES = Dialog.BUTTON_POSITIVE;
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * A GET to the API path with empty parameters, returning the reply body.
     */
    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    @Before
    public void reset() {
        assertEquals("ok", server("/_admin/reset"));
    }

    /** Logged in on tariff 2 Standard with 1500.00 RUB and the trackers paid (every account starts unpaid). */
    private void loginPaid() {
        com.app.rtt.viewer.Paid.demo(context);
        login();
    }

    /** Logged in, Car on the map, the tariff as the account reply gives it. */
    private void login() {
        // checked_items holds the chosen tracker codes joined by ';'. Here it starts with Car
        // alone.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").putString("checked_items", CAR).commit();
        Connection.TaskAccountInfoThread account = new Connection.TaskAccountInfoThread(context).setParams("demo@example.com", "demo", "en");
        account.delegate = output -> new TarifParams(context).setParamsFromJson(output);
        // run() executes the request on the test thread rather than starting a thread, so the
        // tariff is stored before the list opens. The idle flushes anything it posted.
        account.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private DeviceActivity open() throws InterruptedException {
        // The device_nocheck preference is passed as the "nocheck" extra, the way the map screen
        // opens the list.
        Intent intent = new Intent(context, DeviceActivity.class).putExtra("nocheck", settings.getBoolean("device_nocheck", false));
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, intent).setup().visible().get();
        // Both tabs must be laid out and filled before a test touches them, so the wait covers the
        // own list's Trial and the friends list's Van.
        waitFor(() -> row(list(activity, 0), "Trial") != null && row(list(activity, 1), "Van") != null);
        return activity;
    }

    /**
     * Pages are told apart by their "position" argument. A page without a view yields null, which
     * row treats as having no rows.
     */
    private static RecyclerView list(DeviceActivity activity, int tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment.getView() != null && fragment.requireArguments().getInt("position") == tab)
                return fragment.requireView().findViewById(R.id.device_recycleview);
        return null;
    }

    /** The shown row (tracker or group header) with this name, null when there is none. */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and the looper idled so that its holder is bound. A
            // position still without a holder is skipped.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Group headers show their name in group_name_text, and tracker rows show it in
            // name_text.
            TextView text = holder == null ? null : holder.itemView.findViewById(holder.getItemViewType() == MyTrackersFragment.GROUP_HOLDER ? R.id.group_name_text : R.id.name_text);
            if (text != null && text.getText().toString().equals(name)) return holder.itemView;
        }
        return null;
    }

    /** A text of a shown row, "" when hidden, null while the row is not laid out. */
    private static String text(RecyclerView list, String name, int id) {
        View row = row(list, name), view = row == null ? null : row.findViewById(id);
        // A view that is not VISIBLE counts as hidden and gives "".
        return view == null ? null : view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static void click(RecyclerView list, String name, int id) {
        View row = row(list, name);
        // An id of 0 taps the whole row instead of a view inside it.
        Shown.tap(id == 0 ? row : row.findViewById(id));
    }

    private static void answer(int button) {
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private JSONObject account() throws Exception {
        return new JSONObject(server("/_admin/state")).getJSONArray("accounts").getJSONObject(0);
    }

    /** The tracker's position as the server gives it (its "status": 1 paid, 0 unpaid). */
    private JSONObject tracker(String code) throws Exception {
        org.json.JSONArray all = new JSONObject(server("/_admin/state")).getJSONArray("trackers");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("code").equals(code)) return all.getJSONObject(i);
        return null;
    }

    /** What enabling or paying charges: the month's cost for the days left. */
    private static long monthRest() {
        Calendar c = Calendar.getInstance();
        int days = c.getActualMaximum(Calendar.DATE);
        // 30000 is the 300.00 monthly price in hundredths. The daily price is divided out first
        // with integer rounding, then multiplied by the days after today. For a 31-day month on
        // day 10: 30000 / 31 = 967, and 967 × 21 = 20307.
        return (30000 / days) * (long) (days - c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void trackersChosenWithinTheLimitAndFriendsTrackerHiddenOnTheServer() throws Exception {
        loginPaid();
        DeviceActivity activity = open();
        RecyclerView own = list(activity, 0);
        click(own, "Phone", R.id.show_item_checkbox);
        click(own, "Car", R.id.show_item_checkbox);
        // Ticking Car again unticks it, so only Phone stays chosen.
        assertEquals(PHONE, settings.getString("checked_items", ""));
        click(own, "Phone", R.id.show_item_checkbox);
        // Unticking the last chosen tracker is refused with a toast, so Phone stays.
        assertEquals(context.getString(R.string.no_tracker_selected1), ShadowToast.getTextOfLatestToast());
        for (String name : new String[]{"Car", "NoFix", "Trial"}) click(own, name, R.id.show_item_checkbox);
        // Old is disabled, so its checkbox cannot be used.
        assertFalse(row(own, "Old").findViewById(R.id.show_item_checkbox).isEnabled());

        Shown.tap(((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).view);
        RecyclerView others = list(activity, 1);
        click(others, "Van", R.id.show_item_checkbox);
        assertEquals(context.getString(R.string.viewer_no_more_devices), ShadowToast.getTextOfLatestToast());
        // Once Car, NoFix and Trial are added, the friend's Van is refused, and the four codes are
        // kept in the order they were ticked.
        assertEquals(String.join(";", PHONE, CAR, NOFIX, TRIAL), settings.getString("checked_items", ""));

        click(others, "Van", 0);
        answer(YES);
        waitFor(() -> context.getString(R.string.device_disable).equals(text(others, "Van", R.id.status_text)));
        // Tapping the Van row and answering yes hides it on the server: the account's hidden list
        // holds Van's code and the row shows the disabled status.
        assertEquals("[\"20000000000000000000004\"]", account().getJSONArray("hidden").toString());
        click(others, "Van", 0);
        // Tapping the hidden Van again offers to show it, and yes clears the server's hidden list.
        assertEquals(context.getString(R.string.show_tracker_message), message());
        answer(YES);
        waitFor(() -> "".equals(text(others, "Van", R.id.status_text)));
        assertEquals(0, account().getJSONArray("hidden").length());

        // back on the map, the stored list and the chosen codes give the trackers shown
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        int shown = 0;
        for (Commons.DeviceInfo info : Commons.ParseDevices(context, settings.getString("pref_devices_list", ""), false))
            if (info.isChecked()) shown++;
        // Parsing the stored device list with the chosen codes marks exactly the four ticked
        // trackers as checked.
        assertEquals(4, shown);
    }

    @Test
    public void groupClearedFromItsHeaderMenuLeavesTheServer() throws Exception {
        loginPaid();
        // The group is created on the server for two IMEIs. A reply containing "1000" is taken as
        // success.
        assertTrue(Commons.updateGroupDevices(context, 0, "Fleet", "860000000000001,860000000000002").contains("1000"));
        RecyclerView own = list(open(), 0);
        click(own, "Fleet", R.id.settings_button);
        // The header's settings button opens a popup window whose content is a ListView; its
        // second entry clears the group.
        ListView menu = (ListView) shadowOf((Application) context).getLatestPopupWindow().getContentView();
        assertEquals(context.getString(R.string.device_popup_clear), menu.getAdapter().getItem(1).toString());
        Shown.pick(menu, 1);
        answer(YES);
        // Once cleared, the header is gone and Car is shown as an ungrouped row. The server has no
        // groups left, and the list holds 6 rows.
        waitFor(() -> row(own, "Fleet") == null && row(own, "Car") != null);
        assertEquals(0, account().getJSONArray("groups").length());
        assertEquals(6, own.getAdapter().getItemCount());
    }

    @Test
    public void disabledTrackerEnabledTestTrackerPaidAndDeleted() throws Exception {
        loginPaid();
        DeviceActivity activity = open();
        RecyclerView own = list(activity, 0);
        assertEquals(context.getString(R.string.device_disable), text(own, "Old", R.id.status_text));
        click(own, "Old", 0);
        answer(YES);
        waitFor(() -> context.getString(R.string.device_enable).equals(text(own, "Old", R.id.status_text)));
        assertEquals(CAR + ";" + OLD, settings.getString("checked_items", ""));
        // Enabling Old adds its code to the chosen trackers and charges the rest of the month from
        // the 1500.00 balance.
        assertEquals(150000 - monthRest(), account().getLong("balance"));

        String testDrive = context.getString(R.string.test_tracker_info, "5");
        assertEquals(testDrive, text(own, "Trial", R.id.info_text));
        click(own, "Trial", 0);
        answer(YES);
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.pay_tracker_info, "300.00 RUB"), message());
        // The pay dialog shows the monthly price, and its yes stays disabled until check_item is
        // ticked.
        assertFalse(pay.getButton(YES).isEnabled());
        Shown.tap(pay.findViewById(R.id.check_item));
        answer(YES);
        // The stored device list must show Trial enabled and no longer a test device before the
        // info text clears.
        waitFor(() -> settings.getString("pref_devices_list", "").contains("\"devname\":\"Trial\",\"icon\":\"1\",\"enable\":1,\"testdevice\":0"));
        waitFor(() -> "".equals(text(own, "Trial", R.id.info_text)));
        assertEquals(context.getString(R.string.pay_tracker_complete, String.format(Locale.US, "%.2f RUB", monthRest() / 100.0)), message());
        // The completion message gives the charge with two decimals in the US locale. The balance
        // now carries two rest-of-month charges.
        assertEquals(150000 - 2 * monthRest(), account().getLong("balance"));

        // a new test drive (server reseeded) is deleted from the same dialog
        assertEquals("ok", server("/_admin/reset"));
        // The update button reloads the list after the reset, so Trial is back as a test drive.
        Shown.tap(activity.findViewById(com.lorvito.updater.R.id.update_button));
        waitFor(() -> testDrive.equals(text(own, "Trial", R.id.info_text)));
        click(own, "Trial", 0);
        // The negative button of the test-drive dialog leads to the delete confirmation, which yes
        // accepts.
        answer(Dialog.BUTTON_NEGATIVE);
        answer(YES);
        waitFor(() -> row(own, "Trial") == null);
        assertEquals(context.getString(R.string.del_tacker_success), ShadowToast.getTextOfLatestToast());
        // Trial's code no longer appears anywhere in the server state.
        assertFalse(server("/_admin/state").contains(TRIAL));
    }

    /** On the free tariff (the unpaid start) nothing becomes paid: Old is enabled but stays unpaid, paying Trial is refused. */
    @Test
    public void onTheFreeTariffAnEnabledTrackerStaysUnpaidAndATestDriveIsNotPaid() throws Exception {
        // Without Paid.demo the account stays on the free tariff and its balance is 0.
        login();
        DeviceActivity activity = open();
        RecyclerView own = list(activity, 0);
        click(own, "Old", 0);
        answer(YES);
        waitFor(() -> context.getString(R.string.device_enable).equals(text(own, "Old", R.id.status_text)));
        // Old is now shown as enabled, but the server keeps its status at 0, unpaid.
        assertEquals(0, tracker(OLD).getInt("status"));

        click(own, "Trial", 0);
        answer(YES);
        Shown.tap(ShadowDialog.getLatestDialog().findViewById(R.id.check_item));
        answer(YES);
        // The expected toast is the text Commons.getTparamError gives for reply code 1003.
        String refused = Commons.getTparamError(context, 1003);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.test_tracker_info, "5"), text(own, "Trial", R.id.info_text));
        assertEquals(0, tracker(TRIAL).getInt("status"));
        // The refused payment leaves Trial unpaid and the balance at 0.
        assertEquals(0, account().getLong("balance"));
    }

    @Test
    public void enablingWithoutEnoughBalanceLeadsToPayment() throws Exception {
        loginPaid();
        // Only the locally stored balance is made negative; the server account keeps 1500.00.
        settings.edit().putString("balance", "-100").commit();
        DeviceActivity activity = open();
        click(list(activity, 0), "Old", 0);
        answer(YES);
        // With that balance, enabling is refused with a dialog whose yes finishes the list and
        // starts PaymentActivity.
        assertEquals(context.getString(R.string.balance_no_activate), message());
        answer(YES);
        assertTrue(activity.isFinishing());
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Nothing was charged on the server.
        assertEquals(150000, account().getLong("balance"));
    }
}
