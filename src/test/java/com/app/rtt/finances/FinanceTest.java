/*
 * Robolectric tests drive the finance screen against the HTTP server reached through WebApi's
 * domain path, whose /_admin endpoints reset and report its state. Each test first resets the
 * server and stores the demo login in default preferences. The first test saves company details
 * through the form, where a short INN is refused first. It then changes the tariff so the month
 * has a charge, loads that month's invoice and writes it as a PDF into the app folder. The second
 * test shows that an expired temporary finance password closes the screen and clears the stored
 * password.
 */
package com.app.rtt.finances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Finance documents and company details, opened as the drawer's nav_finance does without an app
 * password: FinanceActivity.startActivity(context), an Intent for FinanceActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * These are the default preferences the finance screen reads the login from; tests write them
     * before building any activity.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Sends a GET to the API domain plus the given path with an empty second argument and returns
     * the body; used for the /_admin calls.
     */
    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    @Before
    public void setUp() throws Exception {
        // Clears the cached AndroidViewModelFactory singleton by reflection, so view models are
        // made for this test's Application and not for one kept from an earlier test.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // The reset must answer "ok" before the login is stored, so a company, tariff or balance
        // saved by an earlier test cannot leak in.
        assertEquals("ok", server("/_admin/reset"));
        // Removing temp_pass_finance lets the screen open without the password dialog that the
        // second test checks.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").remove("temp_pass_finance").commit();
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about 10 seconds; the sleep gives network threads
     * time, and idle runs the main-looper tasks they posted. The final assert fails the test on
     * timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void type(View root, int id, String text) {
        Shown.type(root.findViewById(id), text);
    }

    @Test
    public void companyDetailsSavedThenAnInvoiceOfTheMonthSavedAsPdf() throws Exception {
        File folder = new File(context.getFilesDir(), "app");
        // mkdirs must return true, so the folder is new and any PDF found in it later comes from
        // this run.
        assertTrue(folder.mkdirs());
        // Both the plain folder path and a document-tree URI are stored before the screen starts;
        // the PDF is later looked for under the plain path.
        settings.edit().putString("pref_app_folder", folder.getPath())
                .putString("app_folder_tree", "content://com.android.externalstorage.documents/tree/primary%3Aapp").commit();
        androidx.appcompat.app.AppCompatActivity drawer = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // Launching from a bare AppCompatActivity captures the Intent that startActivity sends,
        // and the finance activity is then built from that Intent.
        FinanceActivity.startActivity(drawer);
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        FinanceActivity activity = Robolectric.buildActivity(FinanceActivity.class, intent).setup().get();
        View root = activity.findViewById(R.id.frame_layout);
        // Typing starts only once the progress view is gone, that is after the first load has
        // filled the form.
        await(() -> root.findViewById(R.id.progress).getVisibility() == View.GONE);

        type(root, R.id.org_name_edit, "Roga LLC");
        type(root, R.id.director_name_edit, "I. Ivanov");
        type(root, R.id.job_title_edit, "Director");
        type(root, R.id.inn_edit, "123");
        type(root, R.id.email_edit, "office@example.org");
        type(root, R.id.index_edit, "101000");
        type(root, R.id.city_edit, "Moscow");
        type(root, R.id.street_edit, "Tverskaya");
        type(root, R.id.house_edit, "1");
        type(root, R.id.bank_edit, "Bank");
        type(root, R.id.rs_edit, "40702810000000000001");
        Shown.tap(root.findViewById(R.id.agree_check));
        // The first save uses the three-digit INN typed above, so a refusal dialog is expected
        // instead of a stored profile.
        Shown.tap(root.findViewById(R.id.save_button));
        // an INN of 3 digits is refused
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Closes the refusal with its positive button; the other fields keep their text, so only
        // the INN is retyped.
        Shown.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        type(root, R.id.inn_edit, "7701234567");
        Shown.tap(root.findViewById(R.id.save_button));
        // Save counts as done only when the server's profile holds the new INN; parse errors while
        // the request is still on its way count as not yet.
        await(() -> {
            try {
                return new JSONObject(server("/_admin/profile?login=demo@example.com")).getJSONObject("company").optString("inn").equals("7701234567");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Roga LLC", new JSONObject(server("/_admin/profile?login=demo@example.com")).getJSONObject("company").getString("companyName"));

        // the month's documents are made from what the account was charged: a change to Business paid from the balance
        com.app.rtt.viewer.Paid.demo(context);
        java.util.Map<String, String> change = com.app.rtt.viewer.Commons.accountParams(context, "settariff", null);
        change.put("tarid", "6");
        // The settariff request to tariff 6 must answer with "1000" for the month to have a
        // charge.
        assertTrue(HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), change).contains("1000"));
        // Balance is in hundredths, starting at 150000 (1500.00); a balance of 130000 afterwards
        // gives charged = 20000, which the invoice must show as "200.00".
        long charged = 150000 - new JSONObject(server("/_admin/profile?login=demo@example.com")).getLong("balance");
        Shown.tap(root.findViewById(R.id.invoice_button));
        // Runs the tap's posted work so the list view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.payments_recycler_view);
        // Exactly one invoice is expected, the current month's.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        FinanceViewModel model = new ViewModelProvider(activity).get(FinanceViewModel.class);
        Invoice first = model.getInvoicesData().getValue().invoices.get(0);
        assertTrue(first.isMonthLoaded());
        // Locale.US fixes the decimal point: 20000 / 100.0 is formatted as "200.00".
        assertEquals(String.format(java.util.Locale.US, "%.2f", charged / 100.0), first.getSum());
        // Without an explicit measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        Shown.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pdf_button));
        // The PDF is expected as invoices_<invoice number>.pdf in the app folder.
        File pdf = new File(folder, "invoices_" + first.getNumber() + ".pdf");
        await(pdf::exists);
        // Also waits for the progress view to hide, so the write has finished before the file is
        // read.
        await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        // ISO_8859_1 maps each byte to one character, so the binary PDF reads without loss; the
        // checks cover the header, invoice number, company line and trailer.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4"));
        assertTrue(content.contains("Invoice " + first.getNumber()));
        assertTrue(content.contains("Roga LLC, INN 7701234567"));
        assertTrue(content.trim().endsWith("%%EOF"));
    }

    @Test
    public void temporaryFinancePasswordLastsTenMinutes() {
        // The password was stored 11 minutes ago, one minute past the ten-minute limit, so opening
        // the screen must show the dialog.
        settings.edit().putString("temp_pass_finance", "demo").putLong("temp_pass_time", System.currentTimeMillis() - 11 * 60 * 1000L).commit();
        FinanceActivity activity = Robolectric.buildActivity(FinanceActivity.class, new Intent(context, FinanceActivity.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button must finish the activity and leave temp_pass_finance empty.
        Shown.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("", settings.getString("temp_pass_finance", ""));
    }
}
