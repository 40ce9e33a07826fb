/*
 * Robolectric tests of the profile screen against the server reached through WebApi, whose /_admin
 * endpoints reset the server, report an account's profile and reveal issued codes. Each test
 * resets the server and logs in as demo. The tests then open the screen, switch to one tab and act
 * on it. The helpers keep a fixed order: tab() taps each tab until the wanted fragment is resumed,
 * answer() waits for the newest dialog, and row() forces a layout so list rows exist. The tests
 * cover country and balance change, a pin that blocks the screen, a cached failed country list,
 * password and two-factor changes, email, phone and Telegram channels, and friends added by search
 * or QR code.
 */
package com.app.rtt.profile;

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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.deivcefragments.QrActivity;
import com.app.rtt.deivcefragments.QrCodeScannerActivity;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The profile as the map screen's drawer opens it (nav_name: new Intent(this, ProfileActivity.class)):
 * account and country, password and two-factor, channels, friends.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    /**
     * The login is URL-encoded because it contains '@'.
     */
    private JSONObject profile(String login) throws Exception {
        return new JSONObject(server("/_admin/profile?login=" + URLEncoder.encode(login, "UTF-8")));
    }

    /**
     * Takes alternating key and value strings; an odd count makes kv[i + 1] throw.
     */
    private String post(String path, String... kv) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        return HttpTools.get_https_post_response(context, WebApi.getHttpsApiDomainPath(context) + path, params);
    }

    @Before
    public void setUp() throws Exception {
        // Clears the cached view-model factory so this test's Application is used.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        assertEquals("ok", server("/_admin/reset"));
        login("demo@example.com", "demo");
    }

    /**
     * Only writes the credentials; the next open() reads them, which is how one test switches
     * accounts.
     */
    private void login(String login, String password) {
        settings.edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).commit();
    }

    /**
     * Polls up to about 10 seconds, running main-looper tasks between pauses, and asserts the
     * condition at the end.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The profile as the drawer opens it. */
    private ProfileActivity open() {
        // The extra idle lets the loads started by setup post their results.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps the tabs in order and returns the view of the first resumed fragment of the given type;
     * if no tab yields one it throws an AssertionError with the class name.
     */
    private static View tab(ProfileActivity activity, Class<? extends Fragment> type) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Shown.tap(tabs.getTabAt(i).view);
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
                if (type.isInstance(fragment) && fragment.isResumed()) return fragment.requireView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** The friends tab's add button opens the card of search, scan and own QR code. */
    private static View searchCard(View friends) {
        // Returns the same friends view, so the search, scan and QR buttons are looked up in the
        // whole tab.
        Shown.tap(friends.findViewById(R.id.add_button));
        return friends;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses a button of the newest dialog once it is showing. */
    private static void answer(int which) throws InterruptedException {
        // A one-element array lets the lambda keep the dialog it found, since a lambda cannot
        // assign a local variable.
        Dialog[] dialog = new Dialog[1];
        await(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        Shown.tap(((AlertDialog) dialog[0]).getButton(which));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, int position) {
        // Runs pending posts, then forces a 1080 × 1920 measure and layout so the holder at the
        // position is bound.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void accountTariffBalanceAndCountryChange() throws Exception {
        // Paid.demo sets tariff 2, 1500.00 RUB and paid trackers, so the balance and tariff below
        // are known.
        com.app.rtt.viewer.Paid.demo(context); // tariff 2 Standard, 1500.00 RUB, trackers paid (every account starts unpaid)
        ProfileActivity activity = open();
        View main = tab(activity, MainProfileFragment.class);
        await(() -> text(main, R.id.country_text).equals("Russia"));
        assertEquals("Standard", text(main, R.id.tarif_text));
        // Formatted with the default locale, so the decimal separator is whatever that locale
        // uses.
        assertEquals(String.format("%.2f", 1500.0) + " RUB", text(main, R.id.balance_text));
        // The change button stays disabled until a different country is picked.
        assertFalse(main.findViewById(R.id.change_button).isEnabled());

        Shown.tap(main.findViewById(R.id.country_layout));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CountryActivity.class.getName(), pick.getComponent().getClassName());
        // Returns "kz" in the "value" extra, the shape of CountryActivity's result, and the
        // country and currency fields must follow.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("value", "kz"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kazakhstan", text(main, R.id.country_text));
        assertEquals("KZT", text(main, R.id.currency_text));
        Shown.tap(main.findViewById(R.id.change_button));
        // Two dialogs in a row: the first confirms the new country, the second accepts the
        // converted balance; afterwards the button is disabled again.
        answer(DialogInterface.BUTTON_POSITIVE); // change Russia, RUB to Kazakhstan, KZT?
        answer(DialogInterface.BUTTON_POSITIVE); // the balance in KZT: agree
        await(() -> !main.findViewById(R.id.change_button).isEnabled());

        JSONObject account = profile("demo@example.com");
        assertEquals("kz", account.getString("country"));
        assertEquals("KZT", account.getString("vlt"));
        // 150000 hundredths of a rouble at 0.16 roubles a tenge give 150000 / 0.16 = 937500
        // hundredths of a tenge.
        assertEquals(937500, account.getLong("balance")); // 1500 RUB at 0.16 RUB a tenge
        // rttinfo.php must report the new country too.
        assertEquals("kz", new JSONObject(post("/rttinfo.php", "username", "demo@example.com", "passmd", CustomTools.getMD5String("demo"))).getString("country"));
    }

    @Test
    public void theBalanceOfferedForACountryChangeIsNotAHundredthLow() throws Exception {
        // Seeds tariff 2 with 12345 hundredths, 123.45 RUB.
        com.app.rtt.viewer.Paid.account(context, "demo@example.com", 2, 12345); // 123.45 RUB
        ProfileActivity activity = open();
        View main = tab(activity, MainProfileFragment.class);
        await(() -> text(main, R.id.country_text).equals("Russia"));
        Shown.tap(main.findViewById(R.id.country_layout));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("value", "kz"));
        shadowOf(Looper.getMainLooper()).idle();
        Shown.tap(main.findViewById(R.id.change_button));
        answer(DialogInterface.BUTTON_POSITIVE); // change Russia, RUB to Kazakhstan, KZT?
        Dialog[] dialog = new Dialog[1];
        await(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        // 12345 / 0.16 = 77156 hundredths of a tenge
        assertEquals(context.getString(R.string.change_country_message_new_params, String.format("%.2f", 771.56) + " KZT"),
                ((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aTariffPinBlocksTheProfile() throws Exception {
        // The secure account's pin makes the screen show option_not_available3, and confirming it
        // finishes the activity.
        login("secure@example.com", "secure"); // rttinfo.php gives secure pin 1
        ProfileActivity activity = open();
        Dialog[] dialog = new Dialog[1];
        await(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        assertEquals(context.getString(R.string.option_not_available3), ((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCachedFailedCountryAnswerIsReportedOnLoad() throws Exception {
        // A cached answer with result "1001" and a timestamp of now is stored before the screen
        // opens, and load_countries_error is then expected.
        settings.edit().putString("country_request_list", "{\"result\":\"1001\"}").putLong("country_cache_time", System.currentTimeMillis()).commit();
        open();
        Dialog[] dialog = new Dialog[1];
        await(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        assertEquals(context.getString(R.string.load_countries_error), ((TextView) dialog[0].findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void passwordChangeThenTwoFactorOnAndOff() throws Exception {
        ProfileActivity activity = open();
        View security = tab(activity, SecurityFragment.class);
        // A wrong old password must set login_confirm_answ_1002 as the error of the old-password
        // field.
        Shown.type(security.findViewById(R.id.old_pass_edit), "wrong");
        Shown.type(security.findViewById(R.id.new_pass_edit), "secret42");
        Shown.type(security.findViewById(R.id.repeat_pass_edit), "secret42");
        Shown.tap(security.findViewById(R.id.change_pass_button));
        await(() -> security.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(context.getString(R.string.login_confirm_answ_1002), String.valueOf(((com.google.android.material.textfield.TextInputLayout) security.findViewById(R.id.old_pass_layout)).getError()));

        // Only the old password is retyped; the new and repeat fields keep "secret42".
        Shown.type(security.findViewById(R.id.old_pass_edit), "demo");
        Shown.tap(security.findViewById(R.id.change_pass_button));
        await(() -> settings.getString("pref_lgt_passwd", "").equals("secret42"));
        // After the change the old password is answered with 1002 and the new one with a reply
        // starting with 1000.
        assertEquals("1002", post("/rttcheckuser.php", "username", "demo@example.com", "passmd", CustomTools.getMD5String("demo")));
        assertTrue(post("/rttcheckuser.php", "username", "demo@example.com", "passmd", CustomTools.getMD5String("secret42")).startsWith("1000"));

        await(() -> text(security, R.id.auth2_status_text).equals(context.getString(R.string.auth2_state_off)));
        Shown.tap(security.findViewById(R.id.auth2_switch));
        // Turning the switch on must show auth2_state_on and set auth2 on the server.
        await(() -> text(security, R.id.auth2_status_text).equals(context.getString(R.string.auth2_state_on)));
        assertTrue(profile("demo@example.com").getBoolean("auth2"));
        // the login now asks for the code
        String pass = CustomTools.getMD5String("secret42");
        // With two-factor on, the password alone is answered 1005; adding the code taken from the
        // server gives 1000.
        assertEquals("1005", post("/rttcheckuser.php", "username", "demo@example.com", "passmd", pass));
        String code = server("/_admin/code?login=demo@example.com&kind=auth2");
        assertTrue(post("/rttcheckuser.php", "username", "demo@example.com", "passmd", pass, "code", code).startsWith("1000"));

        // The password radio must set auth2mode 4 on the server before the switch is turned off.
        Shown.tap(security.findViewById(R.id.auth2_pass_radio));
        await(() -> profile4("demo@example.com"));
        Shown.tap(security.findViewById(R.id.auth2_switch));
        await(() -> text(security, R.id.auth2_status_text).equals(context.getString(R.string.auth2_state_off)));
        assertFalse(profile("demo@example.com").getBoolean("auth2"));
    }

    @Test
    public void aPasswordChangeAnsweredAfterTheScreenTurnsKeepsTheNewPassword() throws Exception {
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View security = tab(screen.get(), SecurityFragment.class);
        Shown.type(security.findViewById(R.id.old_pass_edit), "demo");
        Shown.type(security.findViewById(R.id.new_pass_edit), "secret42");
        Shown.type(security.findViewById(R.id.repeat_pass_edit), "secret42");
        // performClick without idling leaves the server reply pending, so it arrives after
        // recreate, and the new password must still be stored.
        Shown.shown(security.findViewById(R.id.change_pass_button)).performClick(); // no idle: the answer is still on its way
        screen.recreate(); // when the screen turns
        await(() -> settings.getString("pref_lgt_passwd", "").equals("secret42"));
        assertTrue(post("/rttcheckuser.php", "username", "demo@example.com", "passmd", CustomTools.getMD5String("secret42")).startsWith("1000"));
    }

    private boolean profile4(String login) {
        // Errors while reading the profile count as false, so await keeps polling.
        try {
            return profile(login).getInt("auth2mode") == 4;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void emailAndPhoneChannelsWithSmsCode() throws Exception {
        ProfileActivity activity = open();
        View channels = tab(activity, ChannelFragment.class);
        await(() -> text(channels, R.id.email_text).contains("demo@example.com"));

        Shown.type(channels.findViewById(R.id.email_edit), "demo@example.org");
        // After the email change is shown, its dialog is closed.
        Shown.tap(channels.findViewById(R.id.email_button));
        await(() -> text(channels, R.id.email_text).contains("demo@example.org"));
        answer(DialogInterface.BUTTON_POSITIVE);

        Shown.type(channels.findViewById(R.id.phone_edit), "+79001234567");
        Shown.tap(channels.findViewById(R.id.phone_button));
        await(() -> channels.findViewById(R.id.confirm_layout).getVisibility() == View.VISIBLE);
        // The first SMS is free, and the dialog that follows is accepted.
        answer(DialogInterface.BUTTON_POSITIVE); // the first SMS is free, the next ones are paid
        // Picks a code that surely differs from the server's: "111111" if the server's code is
        // "000000", else "000000".
        Shown.type(channels.findViewById(R.id.code_edit), "000000".equals(server("/_admin/code?login=demo@example.com&kind=sms")) ? "111111" : "000000");
        Shown.tap(channels.findViewById(R.id.phone_code_button));
        answer(DialogInterface.BUTTON_POSITIVE); // wrong code: error dialog
        // A wrong code must leave the stored phone number empty.
        assertEquals("", profile("demo@example.com").getJSONObject("channels").optString("phone_number"));

        Shown.type(channels.findViewById(R.id.code_edit), server("/_admin/code?login=demo@example.com&kind=sms"));
        Shown.tap(channels.findViewById(R.id.phone_code_button));
        await(() -> channels.findViewById(R.id.confirm_layout).getVisibility() == View.GONE);
        JSONObject stored = profile("demo@example.com").getJSONObject("channels");
        // The number is stored without the leading '+'.
        assertEquals("79001234567", stored.getString("phone_number"));
        assertEquals("demo@example.org", stored.getString("email"));
        assertTrue(text(channels, R.id.phone_text).contains("+79001234567"));
    }

    @Test
    public void returningFromTheTelegramBotReloadsTheChannels() throws Exception {
        ProfileActivity activity = open();
        View channels = tab(activity, ChannelFragment.class);
        await(() -> text(channels, R.id.email_text).contains("demo@example.com"));
        Shown.tap(channels.findViewById(R.id.telegram_bot_button));
        Intent bot = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The bot is opened with an ACTION_VIEW Intent.
        assertEquals(Intent.ACTION_VIEW, bot.getAction());
        // meanwhile the account's Telegram is set on the server, as through the bot
        assertTrue(post(WebApi.TPARAM_PHP, "username", "demo@example.com", "passmd", CustomTools.getMD5String("demo"), "act", "settelegram", "value", "@demo_chat").contains("1000"));
        // Returning with RESULT_CANCELED and no data must still reload the channels and show the
        // new Telegram name.
        shadowOf(activity).receiveResult(bot, Activity.RESULT_CANCELED, null); // a messenger or browser gives back no result
        await(() -> text(channels, R.id.telegram_text).contains("@demo_chat"));
    }

    /** A confirmed account besides the seeded ones. */
    private void register(String login, String password) {
        // Registration takes two steps: regacc.php, then regaccend.php with the reg code read from
        // the server; both must answer "1000".
        String passmd = CustomTools.getMD5String(password);
        assertEquals("1000", post("/regacc.php", "username", login, "passmd", passmd));
        assertEquals("1000", post("/regaccend.php", "username", login, "passmd", passmd, "code", server("/_admin/code?login=" + login + "&kind=reg")));
    }

    @Test
    public void searchInviteAcceptAndRemoveAFriend() throws Exception {
        register("newfriend@example.com", "pass1");
        ProfileActivity activity = open();
        View friends = tab(activity, FriendManageFragment.class);
        Shown.tap(searchCard(friends).findViewById(R.id.search_button));
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchFriendsActivity finder = Robolectric.buildActivity(SearchFriendsActivity.class, search).setup().get();
        TextView query = finder.findViewById(R.id.address_edit);
        Shown.type(query, "newfriend");
        // The search runs from the keyboard's search action, not from a button.
        Shown.shown(query).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView found = finder.findViewById(R.id.search_recycle);
        // Two rows are expected, and the invite is sent from the second.
        await(() -> found.getAdapter().getItemCount() == 2);
        Shown.tap(row(found, 1));
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(finder).getResultCode() == Activity.RESULT_OK);
        // The demo account's invited list must hold exactly the new account.
        assertEquals("[\"newfriend@example.com\"]", profile("demo@example.com").getJSONArray("invited").toString());

        // the other account accepts it from its received invitations
        login("newfriend@example.com", "pass1");
        ProfileActivity other = open();
        View hisFriends = tab(other, FriendManageFragment.class);
        // The group selector opens a popup whose item 2 is taken here as the received invitations.
        Shown.tap(hisFriends.findViewById(R.id.group_layout));
        Shown.popupItem(2);
        RecyclerView list = hisFriends.findViewById(R.id.friend_recycle);
        await(() -> list.getAdapter().getItemCount() == 1);
        Shown.tap(row(list, 0));
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> list.getAdapter().getItemCount() == 0);
        // The check removes the seeded secure entry and expects only the new friend to remain.
        assertEquals("[\"newfriend@example.com\"]", profile("demo@example.com").getJSONArray("friends").toString().replace("\"secure@example.com\",", ""));

        // and removes the friend again from the friends list
        Shown.tap(hisFriends.findViewById(R.id.group_layout));
        // Popup item 0 switches back to the friends list, where the row's more menu item 0 removes
        // the friend.
        Shown.popupItem(0);
        await(() -> list.getAdapter().getItemCount() == 1);
        Shown.tap(row(list, 0).findViewById(R.id.more_button));
        Shown.popupItem(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> list.getAdapter().getItemCount() == 0);
        // Removal must leave the new account with no friends on the server.
        assertEquals("[]", profile("newfriend@example.com").getJSONArray("friends").toString());
    }

    /**
     * Runs with Robolectric's native graphics mode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inviteByQrCodeReadWithTheScanner() throws Exception {
        register("newfriend@example.com", "pass1");
        ProfileActivity activity = open();
        Shown.tap(searchCard(tab(activity, FriendManageFragment.class)).findViewById(R.id.qr_button));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent qr = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrActivity.class.getName(), qr.getComponent().getClassName());
        String link = qr.getStringExtra("link");
        // The QR link starts with "invite_md_" and the inviting login.
        assertTrue(link.startsWith("invite_md_demo@example.com_"));

        // the other account scans it
        File image = new File(context.getCacheDir(), "invite.png");
        // Draws the 300 × 300 matrix into a PNG, black where a module is set and white elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300);
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) png.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
        javax.imageio.ImageIO.write(png, "png", image);
        // The zxing.scanner.image property is set before the scanner starts and cleared once it
        // finishes, so it cannot reach later tests.
        System.setProperty("zxing.scanner.image", image.getPath());
        login("newfriend@example.com", "pass1");
        ProfileActivity other = open();
        Shown.tap(searchCard(tab(other, FriendManageFragment.class)).findViewById(R.id.scan_button));
        Intent scan = shadowOf(other).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // Camera permission is granted before the scanner is built.
        shadowOf(other.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, scan).setup().get();
        await(scanner::isFinishing);
        System.clearProperty("zxing.scanner.image");
        // Passes the scanner's result code and Intent back to the profile, as a returning activity
        // would.
        shadowOf(other).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        answer(DialogInterface.BUTTON_POSITIVE); // add demo@example.com as a friend?
        RecyclerView list = tab(other, FriendManageFragment.class).findViewById(R.id.friend_recycle);
        await(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(profile("demo@example.com").getJSONArray("friends").toString().contains("newfriend@example.com"));
        // After the QR invite is accepted, the new account has no pending invitations.
        assertEquals(0, profile("newfriend@example.com").getJSONArray("invited").length());
    }
}
