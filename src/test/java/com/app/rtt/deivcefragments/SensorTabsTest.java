/*
 * Exercises the tabs of TrackerEditActivity for the seeded Car and Phone trackers, and the tariff
 * gate over the sensor tabs. Before each test the server is reset, the account is marked paid, the
 * login is stored, the shared RttConfViewModel instance is cleared, and tariff 6 is set on the
 * server and read back into preferences. Each test loads the device list, builds the editor for
 * one IMEI and switches to a tab by its title. It then waits for that tab's list to fill, changes
 * data through a dialog or a child editor, and checks the result both in the list and on the
 * server, through /_admin/state or the app's own API. Child editors are built from the intent the
 * editor started for a result, and are torn down after saving.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.google.android.material.tabs.TabLayout;
import com.lib.constants.Connection;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The sensor tabs of TrackerEditActivity for the demo account's tracker Car (IMEI
 * 860000000000001, seeded with parameter fuel, table tank, odometer 1 at 12500 km with event e1,
 * notification speed), the phone tracker tabs for Phone (860000000000002), and the tariff gate of
 * the sensor tabs, against the stand-in server; the editor is opened as the tracker list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorTabsTest {
    private static final String CAR = "860000000000001", PHONE = "860000000000002";
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void login() {
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        com.app.rtt.viewer.Paid.demo(context); // tariff 2 Standard, 1500.00 RUB, trackers paid (every account starts unpaid)
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        // Clearing the RttConfViewModel instance keeps a value set in an earlier test from
        // carrying over into this one.
        RttConfViewModel.setInstance(null);
        // Tariff 6 is the default for every test. Only the gate test lowers it to 5, to see the
        // tabs locked.
        tariff(6);
    }

    /** Changes the account's tariff on the server; the account reply brings it to the app. */
    private void tariff(int id) {
        // The server reply to act=settariff must contain "1000". The account info task then runs
        // synchronously with TarifParams.setParamsFromJson as its delegate, and idling the looper
        // lets that delegate write the tariff into preferences. The assertion checks that tarid
        // arrived.
        assertTrue(api(WebApi.getParamPhpPath(context), "act", "settariff", "tarid", String.valueOf(id)).contains("1000"));
        Connection.TaskAccountInfoThread task = new Connection.TaskAccountInfoThread(context).setParams("demo@example.com", "demo", "en");
        task.delegate = new TarifParams(context)::setParamsFromJson;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, settings.getInt("tarid", 0));
    }

    /**
     * Posts the demo username and the MD5 of its password plus the given key and value pairs, read
     * two at a time. A later pair replaces an earlier one with the same key, and an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private String api(String url, String... pairs) {
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        params.put("passmd", CustomTools.getMD5String("demo"));
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return HttpTools.get_https_post_response(context, url, params);
    }

    private JSONObject carSensors() throws Exception {
        // The server's state dump keeps Car's params, tables, odometers and events in the sensors
        // object under this fixed key.
        return new JSONObject(HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/state", ""))
                .getJSONObject("sensors").getJSONObject("20000000000000000000001");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This works like the waitFor in the links tests: 200 polls of 50 ms, each advancing the
        // main looper's clock, then a final assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The device list as the tracker list loads it, then the editor as its settings button opens it. */
    private TrackerEditActivity open(String imei) {
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(context);
        task.delegate = output -> settings.edit().putString("pref_devices_list", output).commit();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call builds a new editor with only the tracker extra; an editor opened earlier in
        // the same test keeps running.
        return Robolectric.buildActivity(TrackerEditActivity.class, new Intent(context, TrackerEditActivity.class).putExtra("tracker", imei)).setup().get();
    }

    /** Switches to the tab of that title and gives its fragment's view. */
    private static View tab(TrackerEditActivity editor, int title, Class<? extends Fragment> type) {
        TabLayout tabs = editor.findViewById(R.id.tab_layout);
        // Taps every tab whose text equals the title. A title with no tab taps nothing, and the
        // search below then throws.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().equals(editor.getString(title)))
                Shown.tap(tabs.getTabAt(i).view);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager can keep several fragments alive, so only a resumed fragment of the type
        // counts as the page that is shown.
        for (Fragment f : editor.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isResumed()) return f.getView();
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** A row of a list as its adapter binds it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Picks "delete" in the row's menu and confirms. */
    private void deleteRow(RecyclerView list, int position) {
        Shown.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_button));
        // Some rows open a PopupMenu, whose first item is picked through Shown.menu. Others open a
        // plain popup window, whose ListView has position 0 picked. Either way the first entry is
        // expected to delete.
        if (ShadowPopupMenu.getLatestPopupMenu() != null) {
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            Shown.menu(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_button), menu.getMenu(), menu.getMenu().getItem(0).getItemId());
        } else {
            Shown.pick((ListView) shadowOf((Application) context).getLatestPopupWindow().getContentView(), 0);
        }
        positive();
    }

    private static void positive() {
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Saves in the editor, which finishes with RESULT_OK and goes away. */
    private static void save(ActivityController<? extends Activity> controller) throws InterruptedException {
        Shown.tap(controller.get().findViewById(R.id.save_button));
        waitFor(controller.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // Pausing, stopping and destroying the finished child editor takes it through its full
        // lifecycle before the test carries on.
        controller.pause().stop().destroy();
    }

    @Test
    public void customParameterIsListedAddedAndDeleted() throws Exception {
        TrackerEditActivity editor = open(CAR);
        View page = tab(editor, R.string.device_settings, ParamsFragment.class);
        RecyclerView list = page.findViewById(R.id.rv_params);
        // The seeded parameter fuel is the only row at first.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("fuel", text(list, 0, R.id.id));
        assertEquals("Fuel", text(list, 0, R.id.name));

        Shown.tap(page.findViewById(R.id.add_button));
        ActivityController<CreateParamActivity> create = Robolectric.buildActivity(CreateParamActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup();
        Shown.type(create.get().findViewById(R.id.id_edit), "temp");
        Shown.type(create.get().findViewById(R.id.name_edit), "Temperature");
        save(create);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Temperature", text(list, 1, R.id.name));

        // Deleting row 0 removes the seeded fuel and leaves temp. The server must then hold just
        // the Temperature parameter.
        deleteRow(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("temp", text(list, 0, R.id.id));
        JSONArray params = carSensors().getJSONArray("params");
        assertEquals(1, params.length());
        assertEquals("Temperature", params.getJSONObject(0).getString("name"));
    }

    @Test
    public void calibrationTableIsListedOpenedAndDeleted() throws Exception {
        TrackerEditActivity editor = open(CAR);
        View page = tab(editor, R.string.device_tarr, TarrFragment.class);
        RecyclerView list = page.findViewById(R.id.rv_params);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("tank", text(list, 0, R.id.id));
        assertEquals("Tank", text(list, 0, R.id.name));

        // a tap opens the table in the editor, the add button an empty editor
        Shown.tap(list.findViewHolderForAdapterPosition(0).itemView);
        Intent edit = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CreateTableActivity.class.getName(), edit.getComponent().getClassName());
        // A tapped table reaches the editor as JSON in the param extra. The add button passes only
        // the imei, with no param.
        assertTrue(edit.getStringExtra("param").contains("\"id\":\"tank\""));
        Shown.tap(page.findViewById(R.id.add_button));
        Intent add = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CAR, add.getStringExtra("imei"));
        assertFalse(add.hasExtra("param"));

        deleteRow(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, carSensors().getJSONArray("tables").length());
    }

    @Test
    public void odometerValueIsSetAndEventsAddedAndDeleted() throws Exception {
        TrackerEditActivity editor = open(CAR);
        View page = tab(editor, R.string.device_odometr, OdometrFragment.class);
        TextView current = page.findViewById(R.id.current1_edit);
        RecyclerView events = page.findViewById(R.id.rv_odometr1);
        // The current reading shows as the double 12500.0. The seeded event's name text has 10000
        // on its second line, which split("\n")[1] takes.
        waitFor(() -> current.getText().toString().equals("12500.0") && events.getAdapter().getItemCount() == 1);
        assertEquals("10000", text(events, 0, R.id.name).split("\n")[1]);

        Shown.type(current, "12600");
        // Typing a new reading brings up the save and cancel buttons for odometer 1.
        assertEquals(View.VISIBLE, page.findViewById(R.id.odo1_curernt_buttons_layout).getVisibility());
        Shown.tap(page.findViewById(R.id.save1_current_button));
        // The save shows a progress view, and the wait ends once it is hidden. The stored reading
        // is then compared with a delta of 0.
        waitFor(() -> !page.findViewById(R.id.progress).isShown());
        assertEquals(12600, carSensors().getJSONArray("odometers").getDouble(0), 0);

        Shown.tap(page.findViewById(R.id.add_button));
        ActivityController<CreateOdmEventActivity> create = Robolectric.buildActivity(CreateOdmEventActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup();
        // The event editor is prefilled with the reading just saved, 12600.0.
        assertEquals("12600.0", ((TextView) create.get().findViewById(R.id.km_edit)).getText().toString());
        Shown.type(create.get().findViewById(R.id.date_edit), "2026-03-01");
        Shown.type(create.get().findViewById(R.id.desc_edit), "Tyres");
        save(create);
        waitFor(() -> events.getAdapter().getItemCount() == 2);

        // Row 0 is the seeded event. Deleting it leaves Tyres, which the server stores with the
        // reading 12600.0 as its value.
        deleteRow(events, 0);
        waitFor(() -> events.getAdapter().getItemCount() == 1);
        assertTrue(text(events, 0, R.id.name).endsWith("Tyres"));
        JSONArray stored = carSensors().getJSONArray("events");
        assertEquals(1, stored.length());
        assertEquals("12600.0", stored.getJSONObject(0).getString("value"));
    }

    @Test
    public void odometerEditCancelledAfterDoneGetsItsValueBack() throws Exception {
        TrackerEditActivity editor = open(CAR);
        View page = tab(editor, R.string.device_odometr, OdometrFragment.class);
        TextView current = page.findViewById(R.id.current1_edit);
        waitFor(() -> current.getText().toString().equals("12500.0"));

        // The field gets focus as a tap would give it. Done must clear that focus, and cancel
        // afterwards must still put back 12500.0 and hide the buttons.
        Shown.shown(current).requestFocus(); // as a tap on the field
        Shown.type(current, "12600");
        current.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(current.hasFocus());
        Shown.tap(page.findViewById(R.id.cancel1_current_button));
        assertEquals("12500.0", current.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.odo1_curernt_buttons_layout).getVisibility());
    }

    @Test
    public void notificationIsAddedAndDeleted() throws Exception {
        TrackerEditActivity editor = open(CAR);
        View page = tab(editor, R.string.device_notification, NotifyFragment.class);
        RecyclerView list = page.findViewById(R.id.rv_params);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("speed", text(list, 0, R.id.name));

        Shown.tap(page.findViewById(R.id.add_button));
        // Adding a notification opens a dialog rather than an activity, so its views are looked up
        // on the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Shown.type(dialog.findViewById(R.id.id_edit), "temper");
        Shown.tap(dialog.findViewById(R.id.max_check));
        Shown.type(dialog.findViewById(R.id.max_edit), "80");
        Shown.tap(dialog.findViewById(R.id.save_button));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(dialog.isShowing());
        // The new row's id text must end with the localized max label, a space and 80.
        assertTrue(text(list, 1, R.id.id).endsWith(editor.getString(R.string.lt_max) + " 80"));

        deleteRow(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Element 1 of the notify_list reply holds the notifications. After the seeded speed is
        // deleted, only temper with max 80 must remain.
        JSONArray stored = new JSONArray(api(WebApi.getParamPhpPath(context), "act", "notify_list", "imei", CAR)).getJSONArray(1);
        assertEquals(1, stored.length());
        assertEquals("temper", stored.getJSONObject(0).getString("id"));
        assertEquals("80", stored.getJSONObject(0).getString("max"));
    }

    @Test
    public void phoneTrackerSettingIsChanged() throws Exception {
        TrackerEditActivity editor = open(PHONE);
        View page = tab(editor, R.string.device_rtt_conf, RttConfFragment.class);
        RecyclerView list = page.findViewById(R.id.rv_params);
        // The phone tracker lists three settings, with the send interval first.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Send interval, s", text(list, 0, R.id.name));

        Shown.tap(list.findViewHolderForAdapterPosition(0).itemView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The value field is the first child of the dialog's custom view container.
        Shown.type(((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0), "30");
        positive();
        waitFor(() -> text(list, 0, R.id.id).equals("30"));
        // Element 1 of the config get reply holds the settings, and the first of them must now
        // store 30.
        assertEquals("30", new JSONArray(api(WebApi.getConfigPhpPath(context), "act", "get", "imei", PHONE))
                .getJSONArray(1).getJSONObject(0).getString("value"));
    }

    @Test
    public void phoneTrackerCommandIsQueued() throws Exception {
        TrackerEditActivity editor = open(PHONE);
        View page = tab(editor, R.string.device_rtt_com, RttComFragment.class);
        RecyclerView list = page.findViewById(R.id.rv_params);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Before it is sent, the first command's status text is empty.
        assertEquals("", text(list, 0, R.id.id));

        Shown.tap(list.findViewHolderForAdapterPosition(0).itemView);
        positive();
        waitFor(() -> text(list, 0, R.id.id).equals(editor.getString(R.string.rtt_com_queued)));
        // Element 2 of the config reply holds the commands, and the first must now store 1 after
        // the confirmation.
        assertEquals("1", new JSONArray(api(WebApi.getConfigPhpPath(context), "act", "get", "imei", PHONE))
                .getJSONArray(2).getJSONObject(0).getString("value"));
    }

    @Test
    public void sensorTabsNeedATariffAboveFiveOrAHostingPlatform() throws Exception {
        // Tariff 5 is below the bar. Each of the three sensor tabs must show root_layout and hide
        // data_layout, and tarif_button must open TariffChangeActivity.
        tariff(5);
        TrackerEditActivity editor = open(CAR);
        for (View page : new View[]{tab(editor, R.string.device_settings, ParamsFragment.class),
                tab(editor, R.string.device_tarr, TarrFragment.class), tab(editor, R.string.device_odometr, OdometrFragment.class)}) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.root_layout).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.data_layout).getVisibility());
        }
        Shown.tap(tab(editor, R.string.device_settings, ParamsFragment.class).findViewById(R.id.tarif_button));
        assertEquals(TariffChangeActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        // the same tariff on a hosting platform
        settings.edit().putString("m_platform", "fleet.example.org").commit();
        View page = tab(open(CAR), R.string.device_settings, ParamsFragment.class);
        RecyclerView list = page.findViewById(R.id.rv_params);
        assertEquals(View.VISIBLE, page.findViewById(R.id.data_layout).getVisibility());
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
