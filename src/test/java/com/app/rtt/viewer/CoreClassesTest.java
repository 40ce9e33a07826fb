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

import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.settings.dao.TopSheetParam;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device list, positions and account reply through the core classes, against the stand-in server
 * (demo@example.com owns Car ...0001, Phone ...0002, NoFix ...0003, Old ...0005, Trial ...0006 and sees Van ...0004).
 */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
    private static final String CAR = "20000000000000000000001", VAN = "20000000000000000000004", DEMO = "86456123453142658763587";
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void resetServer() {
        assertEquals("ok", admin("/_admin/reset"));
        assertEquals("ok", admin("/_admin/move?code=" + CAR + "&lat=55.5&lon=37.5"));
    }

    private String admin(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    private void login(String login, String password) {
        settings.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).commit();
    }

    /** The device list as the screens load it: the task's reply stored as pref_devices_list when "ok". */
    private List<Commons.DeviceInfo> loadDevices() throws Exception {
        String[] reply = new String[1];
        Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(context);
        task.delegate = output -> reply[0] = output;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        if (reply[0].contains("\"result\":\"ok\"")) settings.edit().putString("pref_devices_list", reply[0]).commit();
        return Commons.ParseDevices(context, settings.getString("pref_devices_list", ""), false);
    }

    /** A position request as the map sends it; the guest sends no password. */
    private List<DeviceModel> positions(String codes) {
        String login = settings.getString("pref_lgt_login", "");
        Map<String, String> params = new HashMap<>();
        params.put("username", login.isEmpty() ? "guest" : login);
        params.put("code", codes);
        params.put("tgst", "mda");
        params.put("tgsv", "14");
        if (!login.isEmpty()) params.put("pass", CustomTools.getMD5String(settings.getString("pref_lgt_passwd", "")));
        String reply = HttpTools.get_https_post_response(context, WebApi.getViewDevicePositionPhpPath(context), params);
        settings.edit().putString("multiple_device_position", reply).commit();
        return new TrackerPathViewModel(App_Application.getInstance()).parseDeviceModel(reply);
    }

    @Test
    public void deviceListIsStoredParsedAndHidingShows() throws Exception {
        login("demo@example.com", "demo");
        settings.edit().putString("checked_items", CAR + ";" + VAN + ";").commit();
        List<Commons.DeviceInfo> devices = loadDevices();
        assertEquals(6, devices.size());
        Commons.DeviceInfo car = Commons.getDeviceInfoByCode(new java.util.ArrayList<>(devices), CAR);
        assertEquals("Car", car.GetDeviceName());
        assertEquals("GPS tracker", car.GetModel());
        assertEquals(context.getString(R.string.mydevice), car.GetUsername());
        assertTrue(car.isChecked() && car.isEnable() && car.isVisible());
        Commons.DeviceInfo van = devices.get(3);
        assertEquals("secure@example.com", van.GetUsername());
        assertTrue(van.isChecked());
        assertFalse(devices.get(1).isChecked());
        assertArrayEquals(new String[]{"demo@example.com", "GPS tracker", "Car"},
                Commons.FindDeviceObject(settings.getString("pref_devices_list", ""), CAR));

        assertEquals("ok", Commons.updateTrackerVisibilty(context, CAR, 0));
        assertFalse(Commons.getDeviceInfoByCode(new java.util.ArrayList<>(loadDevices()), CAR).isVisible());
    }

    @Test
    public void positionsParseForUserAndGuest() {
        login("demo@example.com", "demo");
        List<DeviceModel> models = positions(CAR + ";20000000000000000000003");
        assertEquals(2, models.size());
        DeviceModel car = models.get(0);
        assertEquals(CAR, car.getCode());
        assertEquals(55.5, car.getLatitude(), 1e-9);
        assertEquals(37.5, car.getLongitude(), 1e-9);
        assertTrue(car.isEnabled() && car.hasPerBattery() && !car.hasTemper());
        assertEquals(1, car.getAct());
        assertEquals("A", car.getGpslbs());
        assertEquals(0, car.getResultCode());
        assertTrue(car.getGPSData(context).contains(context.getString(R.string.core_param_gpsquantity) + ": 9"));
        assertEquals("-", Commons.getTrackerActiveState(context, models.get(1)));
        assertEquals(CAR, Commons.GetDeviceData(context, 1, CAR).optString("code"));

        login("", "");
        List<DeviceModel> guest = positions(DEMO + ";" + CAR);
        assertEquals(1, guest.size());
        assertEquals(DEMO, guest.get(0).getCode());
        assertNotNull(Commons.GetDeviceData(context, 1, DEMO));
    }

    @Test
    public void failedLoginReachesTheCallers() throws Exception {
        login("demo@example.com", "wrong");
        for (DeviceModel model : positions(CAR + ";" + VAN)) assertEquals(1, model.getResultCode());
        assertTrue(loadDevices().isEmpty());
        assertEquals(context.getString(R.string.error_code_1002), Commons.getTparamError(context, 1002));
    }

    @Test
    public void accountReplySetsTariffServersAndFlags() {
        login("demo@example.com", "demo");
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        params.put("passmd", CustomTools.getMD5String("demo"));
        String reply = HttpTools.get_https_post_response(context, WebApi.getRttInfoPhpPath(context), params);
        TarifParams tarif = new TarifParams(context);
        tarif.setParamsFromJson(reply);
        assertEquals("Standard", tarif.getTarifName());
        assertEquals(1500.0, tarif.getBalance(), 1e-9);
        assertEquals(30000, tarif.getTarifCost());
        assertEquals("RUB", tarif.getCurrency());
        assertEquals(2, tarif.getTarifId());
        App_Application.getInstance().setServers(reply);
        App_Application.getInstance().setDefaultServer(reply);
        assertEquals("Main", App_Application.getInstance().getServers().get(0).getName());
        assertEquals(1, App_Application.getInstance().getDefaultServer());

        tarif.setParamsFromJson("{\"result\":\"1000\",\"tarid\":6,\"tarfree\":3,\"pin\":1,\"rst\":\"1110001\"}");
        assertEquals(6, tarif.getTarifId());
        assertEquals(3, tarif.getTarifType());
        assertEquals(1, tarif.getPinCode());
        assertTrue(!tarif.isBalanceVisible() && tarif.isHideSettings() && tarif.isHideAccount() && tarif.isDenyRussianLanguage());
        assertFalse(tarif.isHideFinance() || tarif.isDenyEnglishLanguage() || tarif.isDenyPay());
        tarif.setParamsFromJson("{\"result\":\"1002\"}");
        assertEquals(6, tarif.getTarifId());
        tarif.remove();
        assertEquals(4, tarif.getTarifId());
        assertFalse(tarif.isHideAccount());
    }

    /** The finance screen's password check: only the right password gives result 1000 and is kept. */
    @Test
    public void accountCheckBeforeFinanceScreen() throws Exception {
        TrackerPathViewModel model = new TrackerPathViewModel(App_Application.getInstance());
        for (String[] attempt : new String[][]{{"wrong", "1002"}, {"demo", "1000"}}) {
            model.getAccountData().setValue(null);
            model.loadAccount("demo@example.com", attempt[0]);
            for (int i = 0; i < 200 && model.getAccountData().getValue() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(Integer.parseInt(attempt[1]), model.getAccountData().getValue().getResult());
            assertEquals(attempt[0], model.getTempPass());
        }
    }

    @Test
    public void topPanelNamesComeFromTheWebParamTable() {
        TrackerPathViewModel model = new TrackerPathViewModel(App_Application.getInstance());
        model.getTopSheetParams(true);
        TopSheetParam speed = model.getTopSheetParamsData().getValue().get(0);
        assertEquals("speed", speed.getItemCode());
        assertEquals(context.getString(R.string.param_speed), speed.getParamString(context));
    }

    /** The top panel's cards as Activity_Main fills them for the current tracker, and for a link's pseudo-device. */
    @Test
    public void topCardsShowTheCurrentTrackersValues() throws Exception {
        login("demo@example.com", "demo");
        Commons.DeviceInfo car = Commons.getDeviceInfoByCode(new ArrayList<>(loadDevices()), CAR);
        List<DeviceModel> models = positions(CAR);
        List<TopSheetParam> params = new ArrayList<>();
        for (String code : new String[]{"username", "devname", "speed", "temper"}) params.add(new TopSheetParam(code));
        CardsGridItemAdapter cards = new CardsGridItemAdapter(context, params, car, models.get(0), models, null);
        assertEquals(3, cards.getItemCount());
        cards.setExpanded(true);
        assertEquals(4, cards.getItemCount());
        assertEquals(car.GetUsername(), cards.getParamValue(params.get(0)));
        assertEquals("Car", cards.getParamValue(params.get(1)));
        assertEquals(String.valueOf(Commons.GetDeviceData(context, 1, CAR).get("speed")), cards.getParamValue(params.get(2)));
        assertEquals("-", cards.getParamValue(params.get(3)));
        car.setLink(new TrackerLinkFragment.Link());
        assertEquals("-", cards.getParamValue(params.get(0)));
    }
}
