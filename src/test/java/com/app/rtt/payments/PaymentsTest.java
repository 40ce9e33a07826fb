/*
 * Robolectric tests of tariff change and payment screens against the server reached through
 * WebApi. Before each test the server is reset, the demo account is set to tariff 2 with a paid
 * balance through Paid.demo, and the login and tarid are stored in preferences. Successful tariff
 * change is checked both in the stored preferences and in the list's checked rows. A change beyond
 * the balance is refused, and the server still shows the account's debt. Paying by price and by
 * certificate both end in error dialogs with the balance unchanged.
 */
package com.app.rtt.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Top-up and tariff change of the demo account (tariff 2 "Standard", 300.00 a month,
 * balance 1500.00 RUB, five own trackers) against the stand-in server, opened as their callers do.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void login() {
        // The reset answers "ok" first, so Paid.demo then sets up a fresh account.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        com.app.rtt.viewer.Paid.demo(context); // tariff 2 Standard, 1500.00 RUB, trackers paid (every account starts unpaid)
        // Storing tarid 2 matches the seeded tariff; later tests wait for this key to change.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").putInt("tarid", 2).commit();
    }

    /**
     * Polls up to about 10 seconds, running main-looper tasks between pauses, and then asserts the
     * condition.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String message(Dialog dialog) {
        // Reads the platform's standard message view of a dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tariffChosenInTheListIsTheAccountsTariffAfterwards() throws Exception {
        Activity activity = Robolectric.buildActivity(TariffChangeActivity.class, new Intent(context, TariffChangeActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.tarif_recycler);
        // Waits for all four tariffs and for the fourth row to be bound, since it is read straight
        // after.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        CheckedTextView standard = (CheckedTextView) list.findViewHolderForAdapterPosition(0).itemView;
        CheckedTextView business = (CheckedTextView) list.findViewHolderForAdapterPosition(3).itemView;
        // Row 0 (Standard) starts checked; row 3 is Business at 600.0.
        assertTrue(standard.isChecked());
        assertTrue(business.getText().toString().startsWith("Business  600.0"));

        Shown.tap(business);
        // The positive button of the confirmation dialog sends the change.
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // the account reply (rttinfo.php) gives the new tariff, paid from the balance for the rest of the month
        waitFor(() -> settings.getInt("tarid", 0) == 6);
        assertEquals("Business", settings.getString("tarname", ""));
        Calendar c = Calendar.getInstance();
        int days = c.getActualMaximum(Calendar.DATE);
        // Balance in hundredths: 150000 − (60000 / days) × days left. For a 30-day month on day 10
        // that is 60000 / 30 = 2000, times 20 days, giving 40000, so the balance is "110000". The
        // division is integer division.
        assertEquals(String.valueOf(150000 - (60000 / days) * (long) (days - c.get(Calendar.DAY_OF_MONTH))), settings.getString("balance", ""));
        // A successful change leaves RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Waits for the list to redraw with Business checked, then checks that Standard is no
        // longer checked.
        waitFor(() -> ((CheckedTextView) list.findViewHolderForAdapterPosition(3).itemView).isChecked());
        assertFalse(((CheckedTextView) list.findViewHolderForAdapterPosition(0).itemView).isChecked());
    }

    /** secure@example.com owes 25.00 EUR on tariff 4 "Free": a change is refused and nothing is charged. */
    @Test
    public void tariffChangeBeyondTheBalanceIsRefused() throws Exception {
        // The secure account is on tariff 4, whose row is position 1, and it has a negative
        // balance.
        settings.edit().putString("pref_lgt_login", "secure@example.com").putString("pref_lgt_passwd", "secure").putInt("tarid", 4).commit();
        Activity activity = Robolectric.buildActivity(TariffChangeActivity.class, new Intent(context, TariffChangeActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.tarif_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        Shown.tap(list.findViewHolderForAdapterPosition(3).itemView);
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The refusal is a dialog with the tracker_add_error_balance text.
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(context.getString(R.string.tracker_add_error_balance)));
        assertTrue(((CheckedTextView) list.findViewHolderForAdapterPosition(1).itemView).isChecked());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Index 1 of the server's account list is expected to be the secure account; its balance
        // stays at −2500 hundredths, the 25.00 owed.
        JSONObject secure = new JSONObject(HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/state", ""))
                .getJSONArray("accounts").getJSONObject(1);
        assertEquals("secure@example.com", secure.getString("login"));
        assertEquals(-2500, secure.getLong("balance"));
    }

    @Test
    public void payingIsAnsweredUnpaidAndTheBalanceStays() throws Exception {
        // Caches the server's device list under pref_devices_list before the payment screen opens.
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        params.put("passmd", CustomTools.getMD5String("demo"));
        settings.edit().putString("pref_devices_list", HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params)).commit();
        Activity activity = Robolectric.buildActivity(PaymentActivity.class, new Intent(context, PaymentActivity.class)).setup().get();
        TextView balance = activity.findViewById(R.id.balance_text);
        // 150000 hundredths are shown as "1500.0 RUB".
        waitFor(() -> balance.getText().toString().equals("1500.0 RUB"));
        assertEquals("Standard", ((TextView) activity.findViewById(R.id.tarif_text)).getText().toString());

        Shown.tap(activity.findViewById(R.id.calc_button));
        // The calculator fills the price field with "1500.00".
        assertEquals("1500.00", ((TextView) activity.findViewById(R.id.price_edit)).getText().toString());
        Shown.tap(activity.findViewById(R.id.buy_button));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Buying is answered with payment_not_paid.
        assertEquals(context.getString(R.string.payment_not_paid), message(ShadowDialog.getLatestDialog()));

        // A certificate code is tried next and is refused with payment_cert_error.
        Shown.type(activity.findViewById(R.id.sert_edit), "GIFT-0001");
        Shown.tap(activity.findViewById(R.id.buy_button));
        waitFor(() -> message(ShadowDialog.getLatestDialog()).equals(context.getString(R.string.payment_cert_error)));
        waitFor(() -> !activity.findViewById(R.id.progress).isShown());
        assertEquals("1500.0 RUB", balance.getText().toString());
        // The preference still holds the balance in hundredths, unchanged.
        assertEquals("150000", settings.getString("balance", ""));
    }
}
