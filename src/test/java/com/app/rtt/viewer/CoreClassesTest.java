/*
 * Checks that the app's core classes turn server replies into what the screens use: the device
 * list from TaskUpdateDevicesList, a tracker's position through AvailableParamsViewModel and
 * TrackerPathViewModel, and the account record through TaskAccountInfoThread, TarifParams and
 * TrackerPathViewModel.loadAccount. Every test starts from a server reset and logs in by writing
 * credentials into the default shared preferences, which these classes then read. Replies are
 * delivered on the main looper, so every request is followed by idling that looper, in a polling
 * loop where the answer can be late.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.deivcefragments.AvailableParamsViewModel;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.TarifParams;
import com.lib.constants.Connection;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Device list, positions and account reply through the core classes, against the stand-in server
 * (demo@example.com owns Car ...0001, Phone ...0002, NoFix ...0003, Old ...0005, Trial ...0006 and sees Van ...0004).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
    /**
     * CAR and VAN are the codes written into checked_items and looked up in the parsed list.
     */
    private static final String CAR = "20000000000000000000001", VAN = "20000000000000000000004";
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * These are the default preferences the tasks and view models read, so the login and
     * checked_items written here reach them.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void resetServer() {
        // The reset runs before every test so that a hidden tracker or a paid tariff set by one
        // test cannot carry into the next. If the reset does not answer ok, the test fails here.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
    }

    /**
     * Only stores the credentials; nothing is sent until a task or view model reads them. commit
     * is used rather than apply so that the values are written before the next call.
     */
    private void login(String login, String password) {
        settings.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).commit();
    }

    /** The device list as the screens load it: the task's reply stored as pref_devices_list when "ok". */
    private List<Commons.DeviceInfo> loadDevices() throws Exception {
        // A one-element array lets the lambda hand back the reply, since a lambda may capture only
        // effectively final locals.
        String[] reply = new String[1];
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(context);
        task.delegate = output -> reply[0] = output;
        task.run();
        // Idling the main looper lets a reply posted there reach the delegate before reply[0] is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only an ok reply replaces the stored list, so a failed reply leaves the earlier list in
        // place. Parsing always reads the preference and gets an empty string when nothing is
        // stored.
        if (reply[0].contains("\"result\":\"ok\"")) settings.edit().putString("pref_devices_list", reply[0]).commit();
        return Commons.ParseDevices(context, settings.getString("pref_devices_list", ""), false);
    }

    @Test
    public void deviceListIsStoredParsedAndHidingShows() throws Exception {
        login("demo@example.com", "demo");
        // checked_items holds codes, each ended by a semicolon. With Car and Van in it, those two
        // parse as checked and the others, such as index 1, do not.
        settings.edit().putString("checked_items", CAR + ";" + VAN + ";").commit();
        List<Commons.DeviceInfo> devices = loadDevices();
        // Six devices: the five the account owns plus the one it only sees.
        assertEquals(6, devices.size());
        Commons.DeviceInfo car = Commons.getDeviceInfoByCode(new java.util.ArrayList<>(devices), CAR);
        assertEquals("Car", car.GetDeviceName());
        assertEquals("GPS tracker", car.GetModel());
        // An owned device shows the localized mydevice string as its user, while the seen device
        // at index 3 shows its owner's login.
        assertEquals(context.getString(R.string.mydevice), car.GetUsername());
        assertTrue(car.isChecked() && car.isEnable() && car.isVisible());
        Commons.DeviceInfo van = devices.get(3);
        assertEquals("secure@example.com", van.GetUsername());
        assertTrue(van.isChecked());
        assertFalse(devices.get(1).isChecked());
        assertArrayEquals(new String[]{"demo@example.com", "GPS tracker", "Car"},
                Commons.FindDeviceObject(settings.getString("pref_devices_list", ""), CAR));

        // Visibility 0 hides Car on the server. The next load still lists Car but marks it not
        // visible.
        assertEquals("ok", Commons.updateTrackerVisibilty(context, CAR, 0));
        assertFalse(Commons.getDeviceInfoByCode(new java.util.ArrayList<>(loadDevices()), CAR).isVisible());

        login("demo@example.com", "wrong");
        // The stored list is removed first, because a wrong-password reply is not ok and would
        // leave the old list in place; parsing the empty preference then gives an empty list.
        settings.edit().remove("pref_devices_list").commit();
        assertTrue(loadDevices().isEmpty());
    }

    /**
     * A tracker's last position as the app asks it by IMEI (AvailableParamsViewModel), parsed as the map parses positions:
     * with the account's trackers paid (Paid) Car is paid, Trial on its test drive unpaid (the map's track check lets it show only today), Old disabled.
     */
    @Test
    public void positionsGiveEachTrackersStatusAndEnabled() throws Exception {
        login("demo@example.com", "demo");
        Paid.demo(context);
        TrackerPathViewModel parser = new TrackerPathViewModel(App_Application.getInstance());
        // Each pair is a tracker number and the status checkDeviceStatus must return. The number
        // is also appended to the IMEI prefix in the loop.
        int[][] expected = {{1, 1}, {6, 0}, {5, 1}}; // tracker number, status
        for (int[] e : expected) {
            String imei = "86000000000000" + e[0];
            AvailableParamsViewModel model = new AvailableParamsViewModel.AvailableParamsViewModelFactory(App_Application.getInstance(), imei)
                    .create(AvailableParamsViewModel.class);
            // Polls up to 200 times with 50 ms pauses, about 10 seconds, idling the main looper so
            // the model's value can be posted. On a timeout the loop just ends and the assertions
            // below fail.
            for (int i = 0; i < 200 && model.getData().getValue() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Once the model's data is set, the position is read back from the preference named
            // after the IMEI.
            List<DeviceModel> positions = parser.parseDeviceModel(settings.getString(imei + "_device_params", ""));
            assertEquals(imei, positions.get(0).getCode());
            assertEquals(imei, e[1], Commons.checkDeviceStatus(positions.get(0)));
            // Only tracker 5 is expected to be disabled.
            assertEquals(imei, e[0] != 5, positions.get(0).isEnabled());
        }
    }

    /** The account reply as the screens load it (TarifParams; the finance screen's check): each account's own record. */
    @Test
    public void accountReplyFollowsTheAccount() throws Exception {
        // Each row holds login, password, tariff name, balance, currency and country. The second
        // account carries a negative balance.
        String[][] expected = {{"demo@example.com", "demo", "Free", "0.0", "RUB", "ru"},
                {"secure@example.com", "secure", "Free", "-25.0", "EUR", "de"}};
        for (String[] e : expected) {
            String[] reply = new String[1];
            Connection.TaskAccountInfoThread task = new Connection.TaskAccountInfoThread(context).setParams(e[0], e[1], "en");
            task.delegate = output -> reply[0] = output;
            task.run();
            shadowOf(Looper.getMainLooper()).idle();
            TarifParams tarif = new TarifParams(context);
            tarif.setParamsFromJson(reply[0]);
            assertEquals(e[2], tarif.getTarifName());
            assertEquals(Double.parseDouble(e[3]), tarif.getBalance(), 1e-9);
            assertEquals(e[4], tarif.getCurrency());
            // The flag is expected to be true only for the account whose login starts with secure.
            assertEquals(e[0].startsWith("secure"), tarif.isDenyRussianLanguage());

            TrackerPathViewModel model = new TrackerPathViewModel(App_Application.getInstance());
            model.loadAccount(e[0], e[1]);
            for (int i = 0; i < 200 && model.getAccountData().getValue() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // 1000 is the result a correct password gives here; the wrong-password case below
            // expects 1002.
            assertEquals(1000, model.getAccountData().getValue().getResult());
            assertEquals(e[5], model.getAccountData().getValue().getCountry());
        }
        // the finance screen's password check: a wrong password gives its code
        TrackerPathViewModel model = new TrackerPathViewModel(App_Application.getInstance());
        model.loadAccount("demo@example.com", "wrong");
        for (int i = 0; i < 200 && model.getAccountData().getValue() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // assertNotNull comes first so that a timeout fails with a clear message instead of a
        // NullPointerException on getResult.
        assertNotNull(model.getAccountData().getValue());
        assertEquals(1002, model.getAccountData().getValue().getResult());
    }
}
