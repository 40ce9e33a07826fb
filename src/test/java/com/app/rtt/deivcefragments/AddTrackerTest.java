/*
 * Runs AddTrackerActivity and TestTrackerActivity against the service, with the demo account
 * marked paid and its device list and tariff stored locally first. The first test passes the cost
 * step and narrows the model list to "GPS Robot". It opens the connection tester on port 3347 and
 * sends a packet through the admin endpoint so the second test succeeds. It then hands the
 * tester's result back, saves the tracker as Bike and finds it in the server's device list; adding
 * the same IMEI again returns 1003. The second test checks that the first system back closes the
 * model search and the second shows a quit question.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A tracker added through the add screen (model search, connection test) is listed by the server. */
@RunWith(RobolectricTestRunner.class)
public class AddTrackerTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Each of up to 200 rounds sleeps 50 ms of real time and moves the looper clock 50 ms, so both
     * network threads and delayed main-thread tasks move on; the final assert fails the test on
     * timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private String devices() {
        return post(WebApi.getViewDevicePhpPath(context));
    }

    private String post(String url) {
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        // The password is sent as the MD5 of "demo" under passmd, along with the plain login.
        params.put("passmd", CustomTools.getMD5String("demo"));
        return HttpTools.get_https_post_response(context, url, params);
    }

    @Test
    public void trackerPickedTestedAndSavedIsListedByTheServer() throws Exception {
        String api = WebApi.getHttpsApiDomainPath(context);
        assertEquals("ok", HttpTools.HttpsGetRequest(api + "/_admin/reset", ""));
        com.app.rtt.viewer.Paid.demo(context); // tariff 2 Standard, 1500.00 RUB, trackers paid (every account starts unpaid)
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_devices_list", devices()).commit();
        // the account as the map screen keeps it (tariff 2 has no tracker limit)
        new TarifParams(context).setParamsFromJson(post(WebApi.getRttInfoPhpPath(context)));
        // visible() attaches the window, which isShown checks later in the tests need.
        AddTrackerActivity activity = Robolectric.buildActivity(AddTrackerActivity.class).setup().visible().get();
        View next = activity.findViewById(com.lorvito.updater.R.id.next_button);
        // The cost card appears once the account check ends, and the status must then show the
        // completed test text.
        waitFor(() -> activity.findViewById(R.id.cost_card).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.tracker_add_test_complete), ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        Shown.check(activity.findViewById(R.id.apply_law_check), true);
        assertTrue(next.isEnabled());
        Shown.tap(next);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tracker_card).getVisibility());

        Shown.tap(activity.findViewById(R.id.model_edit));
        shadowOf(Looper.getMainLooper()).idle();
        // All three models must be listed before the search, and "robot" must narrow them to
        // exactly one.
        waitFor(() -> activity.findViewById(R.id.model_list) != null && ((ListView) activity.findViewById(R.id.model_list)).getCount() == 3);
        Shown.type(activity.findViewById(R.id.model_search_edit), "robot");
        ListView models = activity.findViewById(R.id.model_list);
        assertEquals(1, models.getCount());
        Shown.pick(models, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Robot", ((TextView) activity.findViewById(R.id.model_edit)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.testport_layout).getVisibility());

        Shown.tap(activity.findViewById(R.id.testport_button));
        // The tester is started for result with port 3347, the port of the model just picked.
        Intent test = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("3347", test.getStringExtra("port"));
        TestTrackerActivity tester = Robolectric.buildActivity(TestTrackerActivity.class, test).setup().get();
        Shown.type(tester.findViewById(R.id.imei_edit), "354000000000077");
        Shown.tap(tester.findViewById(R.id.test_button));
        // The first test finds no data because no packet has reached port 3347 yet; the admin call
        // below sends one for this IMEI.
        waitFor(() -> ((TextView) tester.findViewById(R.id.status_text)).getText().toString().equals(context.getString(R.string.test_port_no_data)));
        assertEquals("ok", HttpTools.HttpsGetRequest(api + "/_admin/packet?imei=354000000000077&port=3347", ""));
        Shown.tap(tester.findViewById(R.id.test_button));
        waitFor(tester::isFinishing);
        // Robolectric does not pass results between activities, so the tester's result is handed
        // back by hand and must fill in the IMEI.
        shadowOf(activity).receiveResult(test, shadowOf(tester).getResultCode(), shadowOf(tester).getResultIntent());
        assertEquals("354000000000077", ((TextView) activity.findViewById(R.id.imei_edit)).getText().toString());

        Shown.type(activity.findViewById(R.id.name_edit), "Bike");
        Shown.tap(activity.findViewById(R.id.save_button));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("354000000000077", shadowOf(activity).getResultIntent().getStringExtra("imei"));
        // The device list must hold the IMEI, the model name and the given name next to each other
        // in this order.
        assertTrue(devices().contains("\"imei\":\"354000000000077\",\"device\":\"GPS Robot\",\"devname\":\"Bike\""));

        // the same IMEI a second time is refused with the text of the server's code
        assertEquals("[{\"result\":1003}]", Commons.addTracker(context, "354 000000000077", 3, "Bike", 0, 1));
    }

    @Test
    public void systemBackClosesTheModelSearchThenAsksBeforeQuitting() throws Exception {
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        com.app.rtt.viewer.Paid.demo(context);
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_devices_list", devices()).commit();
        new TarifParams(context).setParamsFromJson(post(WebApi.getRttInfoPhpPath(context)));
        AddTrackerActivity activity = Robolectric.buildActivity(AddTrackerActivity.class).setup().visible().get();
        waitFor(() -> activity.findViewById(R.id.cost_card).getVisibility() == View.VISIBLE);
        Shown.check(activity.findViewById(R.id.apply_law_check), true);
        Shown.tap(activity.findViewById(com.lorvito.updater.R.id.next_button));
        Shown.tap(activity.findViewById(R.id.model_edit));
        waitFor(() -> activity.findViewById(R.id.model_list) != null && ((ListView) activity.findViewById(R.id.model_list)).getCount() == 3);

        // The first back closes the model search: the search view is hidden, the model field shows
        // again and the activity stays open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertFalse(activity.findViewById(R.id.search).isShown());
        assertTrue(activity.findViewById(R.id.model_edit).isShown());

        // The second back does not finish the activity but shows a dialog with the
        // add_tracker_quit text.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.add_tracker_quit),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
