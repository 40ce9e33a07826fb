/*
 * Starts Activity_Main under Robolectric as the launcher would and drives its drawer, bottom bar,
 * sheets and map against the test server. The server's /_admin paths move trackers, raise SOS,
 * mark hosts down and read back stored alarms, tracks and tokens. Before each test, reset() clears
 * the cached view-model factory and resets the server; each test then stores the login and other
 * prefs it needs and calls start() or builds the activity itself. Map state is read by walking the
 * view tree to the MapView and its osmdroid overlays (mapView, marker, trackOnMap, mapMarker), and
 * map taps are real MotionEvents sent at projected pixels. Replies arrive on other threads, so
 * idleUntil polls with the main looper running, and nextScreen and updateOffered drain intents
 * that the update check may start in between.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.permissions.FirstRunActivity;
import com.google.android.material.navigation.NavigationView;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The map screen as the launcher starts it, against the stand-in server: the demo tracker for a guest
 * and the web site opened with the server's sign-in token.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Code of the tracker a guest sees; the guest test moves it on the server and then looks for
     * its marker.
     */
    private static final String DEMO = "86456123453142658763587";
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The app's default prefs, the store the activity reads; tests write to it with commit()
     * before building the screen so the values are in place when it starts.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Plain GET on the API domain. The /_admin paths answer "ok" when a change is done, and return
     * data (a token, JSON) for reads.
     */
    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    @Before
    public void reset() throws Exception {
        // the view model factory keeps the application of the previous test
        java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // With the static field null, the next getInstance call builds a new factory bound to the
        // current test's Application.
        factory.set(null, null);
        // Puts the server back to its initial data, so positions or settings changed by an earlier
        // test do not carry over.
        assertEquals("ok", server("/_admin/reset"));
        // language and country were chosen on an earlier start
        settings.edit().putBoolean("select_country_dialog", false).putBoolean("first_alert", false).commit();
    }

    /** The launcher intent the system builds from the manifest's MAIN/LAUNCHER activity. */
    private Activity_Main start() {
        // The intent is built the way a launcher builds it. Resolving it through the package
        // manager checks that the manifest declares Activity_Main as the MAIN/LAUNCHER activity,
        // taking the first match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(Activity_Main.class.getName(), name);
        // setClassName makes the launch intent explicit, and setup runs create, start and resume.
        // Each call builds a new activity, which is how tests simulate a later start of the app.
        return Robolectric.buildActivity(Activity_Main.class, launch.setClassName(context, name)).setup().get();
    }

    /**
     * Polls up to 600 times at 50 ms, about 30 s, idling the main looper each round. It does not
     * assert, so callers check the condition themselves afterwards.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first search of the view tree; returns the first MapView found, or null if there is
     * none.
     */
    private static MapView mapView(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView map = mapView(((ViewGroup) view).getChildAt(i));
                if (map != null) return map;
            }
        return null;
    }

    /**
     * Looks through every Overlay_DevicePoint overlay for the item whose GetHideCode equals the
     * code. It returns null until positions are drawn, which the idleUntil conditions use to mean
     * "not yet".
     */
    private static OverlayItem_Marker marker(Activity_Main activity, String code) {
        MapView map = mapView(activity.getWindow().getDecorView());
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof Overlay_DevicePoint)
                for (int i = 0; i < ((Overlay_DevicePoint) overlay).size(); i++)
                    if (code.equals(((Overlay_DevicePoint) overlay).getItem(i).GetHideCode()))
                        return ((Overlay_DevicePoint) overlay).getItem(i);
        return null;
    }

    @Test
    public void guestSeesTheDemoTrackerWhereTheServerPutsIt() throws Exception {
        // The demo tracker is moved on the server before the start, so the first position reply
        // already carries this place.
        assertEquals("ok", server("/_admin/move?code=" + DEMO + "&lat=55.7000&lon=37.5000"));
        Activity_Main activity = start();
        // Markers appear only after the asynchronous position load; 1e-4 degrees of latitude is
        // about 11 m.
        idleUntil(() -> marker(activity, DEMO) != null);
        OverlayItem_Marker demo = marker(activity, DEMO);
        assertNotNull(demo);
        assertEquals(55.7, demo.getPoint().getLatitude(), 1e-4);
        assertEquals(37.5, demo.getPoint().getLongitude(), 1e-4);
    }

    @Test
    public void siteItemOpensTheSiteSignedInWithTheServersToken() throws Exception {
        // With a login stored, the site item can ask the server for a token for this account.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        Activity_Main activity = start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        Shown.drawerItem(navigation, R.id.nav_site);
        Intent[] browser = new Intent[1];
        // Started intents are drained until one with ACTION_VIEW, skipping others such as an
        // Updater start from the update check. The array keeps the browser intent once found, so
        // later rounds that find nothing do not lose it.
        idleUntil(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction()))
                next = shadowOf(activity).getNextStartedActivity();
            if (next != null) browser[0] = next;
            return browser[0] != null;
        });
        assertNotNull(browser[0]);
        String url = browser[0].getData().toString();
        // Reads back the token the server issued for the login; the opened URL must end with the
        // username and this token.
        String token = server("/_admin/apptoken?login=demo@example.com");
        assertTrue(url, url.endsWith("/index.php?&username=demo@example.com&apptoken=" + token));
        // the site signs the account in once with that token
        assertTrue(HttpTools.HttpsGetRequest(url, "").contains("signed in demo@example.com"));
        // A second request with the same URL gets the sign-in page, showing that the token works
        // only on its first use.
        assertTrue(HttpTools.HttpsGetRequest(url, "").contains("sign in"));
    }

    @Test
    public void afterLoginTheChosenTrackersAreDrawnAndFollowTheServer() throws Exception {
        // Two of the account's trackers; only the car is moved here, while the phone is drawn
        // wherever the server keeps it.
        String car = "20000000000000000000001", phone = "20000000000000000000002";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        // checked_items holds the chosen codes separated by ';'. pref_auto_update_position takes
        // the second entry of the update_time array, the period the comment below relies on.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car + ";" + phone)
                .putString("pref_auto_update_position", context.getResources().getStringArray(R.array.update_time)[1]).commit();
        Activity_Main activity = start();
        idleUntil(() -> marker(activity, car) != null && marker(activity, phone) != null);
        assertEquals(55.8, marker(activity, car).getPoint().getLatitude(), 1e-4);
        assertNotNull(marker(activity, phone));
        // Once the account is signed in with its own trackers chosen, the guest's demo tracker is
        // not drawn.
        assertEquals(null, marker(activity, DEMO));

        // the next update (every 10 s) moves the marker to the server's new position
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.9000&lon=37.8000"));
        idleUntil(() -> Math.abs(marker(activity, car).getPoint().getLatitude() - 55.9) < 1e-4);
        assertEquals(55.9, marker(activity, car).getPoint().getLatitude(), 1e-4);
        assertEquals(37.8, marker(activity, car).getPoint().getLongitude(), 1e-4);
    }

    /** Item 5: every drawer item opens its screen as a user reaches it from the map. */
    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", "20000000000000000000001").commit();
        // reports, journal and stationary objects come with the Business tariff (id 6)
        Paid.account(context, "demo@example.com", 6, 150000);
        // Each drawer item is tried only after pref_devices_list is stored, that is once the
        // account's tracker list reply has arrived.
        Activity_Main activity = start();
        idleUntil(() -> !settings.getString("pref_devices_list", "").isEmpty());
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Pairs of a drawer item id and the activity it must start. Both columns are turned into
        // the same text, so one failure shows every mismatch at once.
        Object[][] items = {
                {R.id.nav_device, com.app.rtt.settings.DeviceActivity.class},
                {R.id.nav_name, com.app.rtt.profile.ProfileActivity.class},
                {R.id.nav_balance, com.app.rtt.payments.PaymentActivity.class},
                {R.id.nav_finance, com.app.rtt.finances.FinanceActivity.class},
                {R.id.nav_tarif, com.app.rtt.payments.TariffChangeActivity.class},
                {R.id.nav_report, com.app.rtt.reports.MainReportActivity.class},
                {R.id.nav_journal, com.app.rtt.journal.JournalActivity.class},
                {R.id.nav_statobj, com.app.rtt.statobjects.StatObjectManageActivity.class},
                {R.id.nav_sttings, com.app.rtt.settings.Activity_Settings.class},
                {R.id.nav_update, com.app.rtt.settings.Activity_Settings_UpdatePO.class},
                {R.id.nav_help, Activity_Instruction.class},
                {R.id.nav_policy, com.app.rtt.permissions.FirstRunActivity.class},
        };
        StringBuilder opened = new StringBuilder();
        for (Object[] item : items) {
            Shown.drawerItem(navigation, (Integer) item[0]);
            // 500 ms of main-looper time for work the item posts before starting its screen.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // "none" when nothing was started or the intent has no component, as with an implicit
            // intent.
            String name = next == null || next.getComponent() == null ? "none" : next.getComponent().getClassName();
            // One line per item in the form entry name=class, for example
            // nav_device=com.app.rtt.settings.DeviceActivity.
            opened.append(context.getResources().getResourceEntryName((Integer) item[0])).append('=').append(name).append('\n');
            while (shadowOf(activity).getNextStartedActivity() != null) ;
            // the screen itself opens with the intent it was given
            if (next != null && next.getComponent() != null)
                Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity.class), next).setup();
        }
        // Expected text built the same way from the table's second column, compared as a whole
        // below.
        StringBuilder expected = new StringBuilder();
        for (Object[] item : items)
            expected.append(context.getResources().getResourceEntryName((Integer) item[0])).append('=').append(((Class<?>) item[1]).getName()).append('\n');
        assertEquals(expected.toString(), opened.toString());
    }

    /** The first start asks language and country, then shows the intro; the policy page ships in assets. */
    @Test
    public void firstRunAsksLanguageAndCountryThenShowsTheIntro() throws Exception {
        // Cleared prefs make this a first start, so Activity_Main starts the country screen with
        // FLAG_COUNTRY_SCREEN.
        settings.edit().clear().commit();
        Activity_Main activity = start();
        Intent country = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstRunActivity.class.getName(), country.getComponent().getClassName());
        assertEquals(FirstRunActivity.FLAG_COUNTRY_SCREEN, country.getIntExtra(FirstRunActivity.EXTRA_FLAG, -1));

        // The country screen is built with the intent Activity_Main sent, as the system would
        // deliver it.
        FirstRunActivity countryScreen = Robolectric.buildActivity(FirstRunActivity.class, country).setup().get();
        android.widget.Spinner countries = countryScreen.findViewById(R.id.country_spinner);
        assertTrue(countries.getAdapter().getCount() > 100);
        // Agreeing without picking keeps the default country, which stores language "1" and domain
        // ".com" as asserted below.
        Shown.tap(countryScreen.findViewById(R.id.agree_button));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(countryScreen.isFinishing());
        assertEquals("1", settings.getString("pref_language", ""));
        assertEquals(".com", settings.getString("pref_domain", ""));

        // Hands RESULT_OK for the country intent back to Activity_Main, whose result handling then
        // starts the intro screen with FLAG_FIRST_SCREEN.
        shadowOf(activity).receiveResult(country, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstRunActivity.FLAG_FIRST_SCREEN, intro.getIntExtra(FirstRunActivity.EXTRA_FLAG, -1));
        FirstRunActivity introScreen = Robolectric.buildActivity(FirstRunActivity.class, intro).setup().get();
        String text = ((android.widget.TextView) introScreen.findViewById(R.id.description)).getText().toString();
        assertTrue(text, text.length() > 20);

        // the policy screen loads its page from the app's assets
        FirstRunActivity policy = Robolectric.buildActivity(FirstRunActivity.class, FirstRunActivity.createIntent(context, FirstRunActivity.FLAG_POLICY)).setup().get();
        // The WebView's last loaded URL is read from its shadow; nothing is rendered.
        String url = shadowOf((android.webkit.WebView) policy.findViewById(com.lorvito.updater.R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/en_est_policy.html", url);
        // The asset named in that URL exists and contains the policy heading.
        try (java.io.InputStream page = context.getAssets().open("en_est_policy.html")) {
            assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Privacy policy"));
        }
    }

    /** The country picked on the country screen is stored, with its region and domain. */
    @Test
    public void firstRunStoresThePickedCountry() {
        settings.edit().clear().commit();
        FirstRunActivity countryScreen = Robolectric.buildActivity(FirstRunActivity.class,
                FirstRunActivity.createIntent(context, FirstRunActivity.FLAG_COUNTRY_SCREEN)).setup().get();
        android.widget.Spinner countries = countryScreen.findViewById(R.id.country_spinner);
        // Walks the adapter until the country whose code is "ru"; if there is none, getItem runs
        // past the end and the test fails.
        int russia = 0;
        while (!((com.lib.customtools.Country) countries.getAdapter().getItem(russia)).getCode().equalsIgnoreCase("ru")) russia++;
        Shown.pick(countries, russia);
        Shown.tap(countryScreen.findViewById(R.id.agree_button));
        assertTrue(countryScreen.isFinishing());
        assertEquals("1", settings.getString("pref_language", ""));
        assertEquals("ru", settings.getString("pref_country", ""));
        // Region and domain follow the picked country, along with its code in pref_country.
        assertEquals(com.lib.locales.RegionUtils.RUSSIA, settings.getString("pref_region", ""));
        assertEquals(".ru", settings.getString("pref_domain", ""));
    }

    /** The map screen from the launcher, as the only activity a locale or night-mode change recreates. */
    private org.robolectric.android.controller.ActivityController<Activity_Main> startRecreatable() throws Exception {
        // the activities of earlier tests in this JVM stay registered with AppCompatDelegate: a locale or night-mode change would recreate them too
        java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        // visible() attaches the window so recreation and drawing behave as on screen. The
        // controller is returned because it follows recreations, and its get() gives the new
        // instance each time.
        return Robolectric.buildActivity(Activity_Main.class, launch).setup().visible();
    }

    /** The drawer's language and day/night switches recreate the map screen in the chosen mode. */
    @Test
    public void languageAndDayNightSwitchesRecreateTheScreen() throws Exception {
        // try/finally puts the default night mode back to FOLLOW_SYSTEM, since it is a static
        // setting that would otherwise reach later tests.
        org.robolectric.android.controller.ActivityController<Activity_Main> controller = startRecreatable();
        try {
            Activity_Main first = controller.get();
            NavigationView navigation = first.findViewById(R.id.nav_view);
            // The floating button in the drawer header opens the language choice, and R.id.ru then
            // picks Russian.
            Shown.tap(Shown.drawer(navigation).getHeaderView(0).findViewById(R.id.floatingActionButton));
            Shown.tap(first.findViewById(R.id.ru));
            // One second of looper time lets the recreation caused by the locale change run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // Russian is stored as "2"; the first-run tests saw the default stored as "1".
            assertEquals("2", settings.getString("pref_language", ""));
            Activity_Main russian = controller.get();
            // Identity comparison: a recreated screen is a new object, so the controller must now
            // hand out another instance.
            assertTrue(russian != first);
            assertEquals("ru", russian.getResources().getConfiguration().getLocales().get(0).getLanguage());

            navigation = russian.findViewById(R.id.nav_view);
            Shown.tap(Shown.drawer(navigation).getHeaderView(0).findViewById(R.id.day_night_button));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The day/night button stores theme "1" and sets the default night mode to YES, which
            // recreates the screen again.
            assertEquals("1", settings.getString("pref_theme", ""));
            assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode());
            Activity_Main night = controller.get();
            assertTrue(night != russian);
            // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the other mode
            // bits do not affect the comparison.
            assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES,
                    night.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
        } finally {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** Each language chosen with the drawer's switch puts the drawer, the bottom bar and a screen opened from the drawer in it. */
    @Test
    public void eachLanguageOfTheDrawerSwitchReadsInTheDrawerTheBottomBarAndAScreen() throws Exception {
        // One controller serves all three languages; each switch recreates the screen it holds.
        org.robolectric.android.controller.ActivityController<Activity_Main> controller = startRecreatable();
        // switch, pref_language, drawer's reports and stationary objects, bottom bar's geofences, the settings screen's title
        Object[][] languages = {
                {R.id.ru, "2", "Отчёты", "Стационарные объекты", "Геозоны", "Параметры"},
                {R.id.es, "3", "Informes", "Objetos fijos", "Geocercas", "Parámetros"},
                {R.id.et, "4", "Aruanded", "Püsiobjektid", "Geotarad", "Parameetrid"},
        };
        // The activity is fetched again at the top of each round, because the previous switch
        // replaced it.
        for (Object[] language : languages) {
            Activity_Main activity = controller.get();
            View languageButton = Shown.drawer(activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.floatingActionButton);
            Shown.tap(languageButton);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // After the menu has opened, the language id is looked up in the same activity
            // instance that showed it.
            Shown.tap(activity.findViewById((Integer) language[0]));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(language[1], settings.getString("pref_language", ""));
            // Fetched again because the switch above recreated the screen; the drawer and bottom
            // bar are read from the new one.
            activity = controller.get();
            NavigationView navigation = Shown.drawer(activity.findViewById(R.id.nav_view));
            assertEquals(language[2], navigation.getMenu().findItem(R.id.nav_report).getTitle().toString());
            assertEquals(language[3], navigation.getMenu().findItem(R.id.nav_statobj).getTitle().toString());
            com.google.android.material.bottomnavigation.BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
            assertEquals(language[4], bottom.getMenu().findItem(R.id.bottom_geozones).getTitle().toString());
            Shown.drawerItem(navigation, R.id.nav_sttings);
            // nextScreen skips any Updater intent, so this is the settings screen's intent.
            Intent next = nextScreen(activity);
            // The settings screen is built from that intent, and its toolbar title shows that a
            // screen opened after the switch also uses the chosen language.
            android.app.Activity screen = Robolectric.buildActivity(com.app.rtt.settings.Activity_Settings.class, next).setup().get();
            androidx.appcompat.widget.Toolbar toolbar = screen.findViewById(com.lorvito.updater.R.id.toolbar);
            assertEquals(language[5], toolbar.getTitle().toString());
        }
    }

    /** About with terms, policy, changelog and social links; the support mail. */
    @Test
    public void aboutTermsPolicyChangelogSocialAndSupportMailOpen() throws Exception {
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        Activity_Main activity = start();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        Shown.drawerItem(navigation, R.id.nav_about);
        // The about item opens a dialog; the intents started so far are drained on the next line,
        // so each tap's intent is the first one read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        while (shadowOf(activity).getNextStartedActivity() != null) ;

        Shown.tap(about.findViewById(R.id.oferta_layout));
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // Terms open as an ACTION_VIEW intent on WebApi's terms URL.
        assertEquals(WebApi.getTermsPath(activity), terms.getDataString());

        Shown.tap(about.findViewById(R.id.policy_layout));
        // The policy intent is read after 200 ms of looper time, covering a start that the tap
        // posts instead of making at once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstRunActivity.FLAG_POLICY, policy.getIntExtra(FirstRunActivity.EXTRA_FLAG, -1));

        Shown.tap(about.findViewById(R.id.facebook));
        // The social link is started through the application, so it is read from the application's
        // shadow rather than the activity's.
        Intent social = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(social.getDataString(), social.getDataString().startsWith("https://www.facebook.com/"));

        Shown.tap(about.findViewById(R.id.change_layout));
        shadowOf(Looper.getMainLooper()).idle();
        // The changelog opens a new dialog, which becomes the latest one while the about dialog is
        // still recorded.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() != about);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // a mail app is installed: the support item offers it the support address
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        // An activity registered for SENDTO mailto: intents, so the support item finds a mail app
        // to offer.
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mailApp);
        Shown.drawerItem(navigation, R.id.nav_send);
        // The item starts a chooser. The mail intent is its EXTRA_INTENT, with the support address
        // first in EXTRA_EMAIL and the login in the body.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(WebApi.getSupportMail(activity), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("demo@example.com"));
    }

    /** A social link of a messenger that is not installed leaves the about screen as it was. */
    @Test
    public void socialLinkWithoutItsAppKeepsTheAboutScreen() throws Exception {
        Activity_Main activity = start();
        Shown.drawerItem(activity.findViewById(R.id.nav_view), R.id.nav_about);
        android.app.Dialog about = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // no app on this device opens tg: links
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric refuses to start an intent that nothing resolves,
        // as a device without the app would. The about dialog must stay showing and the activity
        // must keep running.
        Shown.tap(about.findViewById(R.id.telegram));
        assertTrue(about.isShowing());
        assertFalse(activity.isFinishing());
    }

    /** The "what's new" dialogs of this title shown so far. */
    private static java.util.List<android.app.Dialog> changesShown(String title) {
        // ShadowDialog keeps every dialog shown so far. Filtering by the text of each dialog's
        // R.id.title view therefore counts how many times a given dialog has appeared, across all
        // starts in this test.
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(dialog -> {
            android.widget.TextView heading = dialog.findViewById(R.id.title);
            return heading != null && title.equals(heading.getText().toString());
        }).collect(java.util.stream.Collectors.toList());
    }

    /** Whether the next screens started hold the Updater's offer; the queue is emptied. */
    private static boolean updateOffered() {
        // Drains the application's queue of started activities and reports whether any was the
        // Updater. Because the queue is emptied, a later call sees only new starts.
        boolean offered = false;
        for (Intent next; (next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            offered |= next.getComponent() != null && com.lorvito.updater.Updater.class.getName().equals(next.getComponent().getClassName());
        return offered;
    }

    /** The update offered at start is taken (the package downloaded and handed to the installer); the next start shows the version's changes once and no offer. */
    @Test
    public void takenUpdateShowsItsChangesOnceAtTheNextStart() throws Exception {
        // an earlier check found 3.3.1 and stored it as CheckVersionThread does
        settings.edit().putBoolean("update_available", true).putString("update_params", "3.3.1|viewer.apk|2621440|71").commit();
        Activity_Main activity = start();
        Intent offer = shadowOf(activity).getNextStartedActivity();
        // The start reads the stored update_params and opens the Updater at once with that offer.
        assertEquals(com.lorvito.updater.Updater.class.getName(), offer.getComponent().getClassName());
        // The Updater is built from the offer. Its dialog's positive button starts the download,
        // and the next intent started must carry the package-archive MIME type for the installer.
        Robolectric.buildActivity(com.lorvito.updater.Updater.class, offer).setup();
        Shown.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        Intent[] install = new Intent[1];
        idleUntil(() -> (install[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());

        // Heading of the what's-new dialog for the installed 3.3.0, which the first start did not
        // show.
        String title = activity.getString(R.string.new_version) + " 3.3.0";
        assertEquals(0, changesShown(title).size());
        Activity_Main updated = start();
        // A second start shows it exactly once. Its body equals ver_3_3_0 rendered from HTML to
        // plain text, and it comes without a new offer.
        assertEquals(1, changesShown(title).size());
        android.widget.TextView changes = changesShown(title).get(0).findViewById(R.id.text);
        assertEquals(android.text.Html.fromHtml(updated.getString(R.string.ver_3_3_0)).toString(), changes.getText().toString());
        assertTrue(!updateOffered());
        start();
        // A third start does not show it again, so the count stays at 1.
        assertEquals(1, changesShown(title).size());
        assertTrue(!updateOffered());
    }

    /** The bottom bar's geofence sheet is headed by what it is (the drawer's: geofenceIsDrawnEditedSwitchedAndDeleted). */
    @Test
    public void geofenceSheetsReadTheirHeading() throws Exception {
        String car = "20000000000000000000001";
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putString("pref_current_multiple_device", car).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        // Built visible so the bottom sheet lays out and can be shown.
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        String heading = activity.getString(R.string.label_geofences);
        // The heading view is found inside geozone_bottom_sheet before the tap; after the tap it
        // must show label_geofences.
        android.widget.TextView bottomBars = activity.findViewById(R.id.geozone_bottom_sheet).findViewById(R.id.group_title_text);
        Shown.tap(activity.findViewById(R.id.bottom_navigation).findViewById(R.id.bottom_geozones));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertEquals(heading, Shown.shown(bottomBars).getText().toString());
    }

    /** Six cards chosen in the parameters screen all show in the top sheet a finger pulls open. */
    @Test
    public void sixChosenTopCardsAllShow() throws Exception {
        String car = "20000000000000000000001";
        // Six parameter codes in order, stored as Gson JSON under top_sheet_params with the sheet
        // saved collapsed, as the parameters screen leaves them.
        java.util.List<com.app.rtt.settings.dao.TopSheetParam> chosen = new java.util.ArrayList<>();
        for (String code : new String[]{"speed", "diff_time", "battery", "lat", "lng", "devname"})
            chosen.add(new com.app.rtt.settings.dao.TopSheetParam(code));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").putString("checked_items", car)
                .putString("top_sheet_params", new com.google.gson.Gson().toJson(chosen))
                .putInt("top_sheet_state", com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.recyclerGrid);
        // Collapsed, the grid holds three cards; the pull starts only once they are there.
        idleUntil(() -> marker(activity, car) != null && grid.getChildCount() == 3);
        View sheet = activity.findViewById(R.id.top_panel_sheet);
        // The finger starts 20 px above the sheet's bottom edge, halfway across.
        float x = sheet.getWidth() / 2f, y = sheet.getBottom() - 20;
        // Events go to the sheet's parent so the sheet's touch handling there sees the drag. Ten
        // moves of 100 px pull 1000 px down, and finger draws a frame after each event.
        finger((View) sheet.getParent(), MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) finger((View) sheet.getParent(), MotionEvent.ACTION_MOVE, x, y + 100 * i);
        finger((View) sheet.getParent(), MotionEvent.ACTION_UP, x, y + 1000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        int shown = 0;
        // Counts children that are shown and end within the grid's height, that is not clipped.
        // All six must be.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).isShown() && grid.getChildAt(i).getBottom() <= grid.getHeight()) shown++;
        assertEquals(6, shown);
    }

    /** Pick a tracker in the tracker sheet, step to the next one, show all, centre on the current one. */
    @Test
    public void pickStepShowAllAndCentre() throws Exception {
        // Two trackers placed apart on the server, so the map centre tells which one is followed.
        String car = "20000000000000000000001", phone = "20000000000000000000002";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        assertEquals("ok", server("/_admin/move?code=" + phone + "&lat=55.6000&lon=37.4000"));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car + ";" + phone).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null && marker(activity, phone) != null);
        MapView map = mapView(activity.getWindow().getDecorView());

        // pick: the tracker sheet lists the trackers, a tap on Phone follows it
        Shown.tap(activity.findViewById(R.id.select_tracker_layout));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.device_select_bottom_recycler_view);
        View phoneRow = null;
        // Finds the laid-out row whose name_text reads "Phone"; if several match, the last one
        // wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.name_text);
            if (name != null && name.getText().toString().equals("Phone")) phoneRow = list.getChildAt(i);
        }
        assertNotNull(phoneRow);
        Shown.tap(phoneRow);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Picking stores Phone's code as the current tracker and centres the map on its latitude,
        // 55.6.
        assertEquals(phone, settings.getString("pref_current_multiple_device", ""));
        assertEquals(55.6, map.getMapCenter().getLatitude(), 1e-3);

        // step: the next tracker is Car
        Shown.tap(activity.findViewById(R.id.btn_next));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The next tracker after Phone is Car, which becomes current, and the map moves to 55.8.
        assertEquals(car, settings.getString("pref_current_multiple_device", ""));
        assertEquals(55.8, map.getMapCenter().getLatitude(), 1e-3);

        // show all: the map centres between both
        Shown.drawerItem(activity.findViewById(R.id.nav_view), R.id.nav_showall);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Show all centres between both: (55.6 + 55.8) / 2 = 55.7 and (37.4 + 37.7) / 2 = 37.55,
        // within 0.01.
        assertEquals(55.7, map.getMapCenter().getLatitude(), 1e-2);
        assertEquals(37.55, map.getMapCenter().getLongitude(), 1e-2);

        // centre: back on the current tracker
        Shown.tap(activity.findViewById(R.id.btn_go_to_device));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The centre button goes back to Car, the current tracker, within 1e-3.
        assertEquals(55.8, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(37.7, map.getMapCenter().getLongitude(), 1e-3);
    }

    /**
     * Collects the text of every TextView with that id under the view, in tree order; the top
     * cards share one id for their values.
     */
    private static void collectTexts(View view, int id, java.util.List<String> out) {
        if (view.getId() == id && view instanceof android.widget.TextView) out.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), id, out);
    }

    /** A tap on a tracker opens the info panel with its values; the top cards show them too; the screen draws with the panel's blur. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void infoPanelAndTopCardsShowTheTrackersValues() throws Exception {
        // GraphicsMode NATIVE makes drawing produce real pixels, which the pixel check at the end
        // needs. The qualifiers fix the screen at 411 by 891 dp, xhdpi.
        String car = "20000000000000000000001";
        // A speed of 42 lets values starting with "42" identify this tracker on the cards and in
        // the panel.
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000&speed=42"));
        // the user keeps the top panel open, one card at a time
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putInt("top_sheet_state", com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED)
                .putBoolean("top_sheet_one_item_mode", true).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        // the top cards (default: speed, time since the last fix, battery) show the followed tracker
        java.util.List<String> cards = new java.util.ArrayList<>();
        // Re-reads the cards each round, since their texts change as replies arrive.
        idleUntil(() -> {
            cards.clear();
            collectTexts(activity.getWindow().getDecorView(), R.id.value, cards);
            return cards.stream().anyMatch(v -> v.startsWith("42"));
        });
        assertTrue(cards.toString(), cards.stream().anyMatch(v -> v.startsWith("42")));

        // A real touch at the marker's projected pixel, as a finger would make it, so the map's
        // own tap handling opens the panel.
        tap(mapView(activity.getWindow().getDecorView()), marker(activity, car));

        assertTrue(activity.findViewById(R.id.info_dialog_layout).isShown());
        assertEquals("Car", ((android.widget.TextView) activity.findViewById(R.id.device_name_text)).getText().toString());
        // the tracker drives at 42 km/h, so it has moved a little since the move
        assertEquals(55.8, Double.parseDouble(((android.widget.TextView) activity.findViewById(R.id.text_lat)).getText().toString()), 0.01);
        // The longitude is read as a number and compared within 0.01 degrees, as the latitude
        // above.
        assertEquals(37.7, Double.parseDouble(((android.widget.TextView) activity.findViewById(R.id.text_lon)).getText().toString()), 0.01);
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.text_speed)).getText().toString().startsWith("42"));

        // the screen as it is drawn, behind the panel the blurred map
        assertTrue(activity.findViewById(R.id.blurView).isShown());
        View root = activity.getWindow().getDecorView();
        // Draws the whole decor view into an ARGB bitmap of the window's size. The PNG is saved
        // under target/screenshots, and compress must succeed.
        android.graphics.Bitmap screen = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        java.io.File png = new java.io.File("target/screenshots/info_panel.png");
        png.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            assertTrue(screen.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out));
        }
        // the panel lies above the blur, undimmed
        com.google.android.material.card.MaterialCardView panel = activity.findViewById(R.id.info_dialog_layout);
        // The pixel at half width and three quarters height must lie on the panel and equal its
        // background colour exactly, so nothing dims or blurs the panel itself.
        assertEquals(panel.getCardBackgroundColor().getDefaultColor(), screen.getPixel(root.getWidth() / 2, root.getHeight() * 3 / 4));
    }

    /** Taps the tracker sheet's "way to the tracker" item (until the trackers are shown, it only toasts) and picks a choice. */
    private static android.app.Dialog chooseWayToTracker(Activity_Main activity, int item) throws InterruptedException {
        // Counts rounds so the item is tapped on rounds 1, 11, 21 and so on, every 500 ms, instead
        // of every round while a dialog is on its way.
        int[] taps = {0};
        idleUntil(() -> {
            android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // Done once a showing AlertDialog has a list view, that is the choice dialog and not
            // some other dialog.
            if (latest instanceof androidx.appcompat.app.AlertDialog && latest.isShowing()
                    && ((androidx.appcompat.app.AlertDialog) latest).getListView() != null) return true;
            if (++taps[0] % 10 == 1) Shown.tap(activity.findViewById(R.id.go_tracker_layout));
            return false;
        });
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // Picks the choice by its list position: 0 is the road route and 1 the straight line, as
        // the test below uses them.
        Shown.pick(list, item);
        return dialog;
    }

    /** Own location from the device's location, the straight line and the route to a tracker. */
    @Test
    public void ownLocationLineAndRouteToTheTracker() throws Exception {
        String car = "20000000000000000000001";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).commit();
        // Granting fine location lets the find-me button use the location manager.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        MapView map = mapView(activity.getWindow().getDecorView());

        // own location: the find-me button follows the location the device reports
        android.location.LocationManager locations = (android.location.LocationManager) activity.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow manager, and simulateLocation below delivers the fix to the
        // listeners the button registered.
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Shown.tap(activity.findViewById(R.id.btn_find_me));
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7500);
        here.setLongitude(37.6000);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        Overlay_MyLocation[] me = new Overlay_MyLocation[1];
        // Scans the overlays until an Overlay_MyLocation has a location, which must be the
        // simulated 55.75.
        idleUntil(() -> {
            for (Overlay overlay : map.getOverlays())
                if (overlay instanceof Overlay_MyLocation && ((Overlay_MyLocation) overlay).getMyLocation() != null) me[0] = (Overlay_MyLocation) overlay;
            return me[0] != null;
        });
        assertNotNull(me[0]);
        assertEquals(55.75, me[0].getMyLocation().getLatitude(), 1e-4);

        // the straight line from here to the tracker
        chooseWayToTracker(activity, 1);
        // One second of looper time lets the line be drawn after the choice.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        org.osmdroid.views.overlay.Polyline line = null;
        // The straight line is the visible Polyline with exactly two points, from the own position
        // (55.75) to the tracker (55.8).
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof org.osmdroid.views.overlay.Polyline && ((org.osmdroid.views.overlay.Polyline) overlay).isVisible()
                    && ((org.osmdroid.views.overlay.Polyline) overlay).getActualPoints().size() == 2)
                line = (org.osmdroid.views.overlay.Polyline) overlay;
        assertNotNull(line);
        assertEquals(55.75, line.getActualPoints().get(0).getLatitude(), 1e-4);
        assertEquals(55.8, line.getActualPoints().get(1).getLatitude(), 1e-3);

        // the road route replaces it
        chooseWayToTracker(activity, 0);
        // The road route comes from an asynchronous request and is drawn as the Polyline with id
        // road_path, so the overlays are scanned again each round.
        boolean[] road = new boolean[1];
        idleUntil(() -> {
            for (Overlay overlay : map.getOverlays())
                if (overlay instanceof org.osmdroid.views.overlay.Polyline && "road_path".equals(((org.osmdroid.views.overlay.Polyline) overlay).getId()))
                    road[0] = true;
            return road[0];
        });
        assertTrue(road[0]);
    }

    /** The tracker's on/off rules are saved from the info panel's state tab. */
    @Test
    public void trackerOnOffRulesAreSavedFromTheInfoPanel() throws Exception {
        String car = "20000000000000000000001";
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        // The panel is opened only after the tracker list is stored, as well as after the marker
        // is drawn.
        idleUntil(() -> !settings.getString("pref_devices_list", "").isEmpty());
        tap(mapView(activity.getWindow().getDecorView()), marker(activity, car));
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        // The tabs are filled asynchronously; the state tab is index 3, so the test waits for more
        // than three tabs.
        idleUntil(() -> tabs.getTabCount() > 3);
        Shown.tap(tabs.getTabAt(3).view);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        Shown.check(activity.findViewById(R.id.on_switch), true);
        // setText with false sets the choice without filtering the dropdown.
        Shown.shown((com.google.android.material.textfield.MaterialAutoCompleteTextView) activity.findViewById(R.id.on_spinner)).setText("Telegram", false);
        Shown.check(activity.findViewById(R.id.off_switch), true);
        Shown.type(activity.findViewById(R.id.time_text), "15");
        Shown.tap(activity.findViewById(R.id.st_apply_btn_dlg));
        org.json.JSONObject[] alarm = new org.json.JSONObject[1];
        // Polls the server's stored alarm settings until ListON_onoff is "1"; a reply that is not
        // JSON yet counts as not done.
        idleUntil(() -> {
            try {
                alarm[0] = new org.json.JSONObject(server("/_admin/alarm?code=" + car));
                return "1".equals(alarm[0].optString("ListON_onoff"));
            } catch (org.json.JSONException e) {
                return false;
            }
        });
        assertEquals("1", alarm[0].optString("ListON_onoff"));
        // The chosen on-entry is stored as "5", the off switch as "1" and the time as the typed
        // 15.
        assertEquals("5", alarm[0].optString("ListON"));
        assertEquals("1", alarm[0].optString("ListOFF_onoff"));
        assertEquals("15", alarm[0].optString("time_off"));
    }

    /**
     * The app folder a user chose on an earlier start (the system's folder picker): its tree and path in the prefs, the
     * kept write grant, and the device's storage as the documents provider shows it.
     */
    private void appFolderChosenEarlier() {
        // Registers Storage for the external-storage documents authority, so DocumentsContract
        // queries on the tree URI are answered by it.
        Robolectric.setupContentProvider(Storage.class, "com.android.externalstorage.documents");
        android.net.Uri tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ATracks");
        // Takes the persistable read/write grant that a folder picker result would have kept.
        context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Stores the tree URI with the path FileUtils derives from it, so the screen finds the
        // folder already known.
        settings.edit().putString("app_folder_tree", tree.toString())
                .putString("pref_app_folder", com.lib.customtools.FileUtils.getFullPathFromTreeUri(context, tree)).commit();
    }

    /** The device's shared storage as the folder picker's documents provider shows it: every document a writable folder. */
    public static class Storage extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row. The requested MIME-type column gets the directory type,
         * flags get FLAG_DIR_SUPPORTS_CREATE, the document id gets "primary:Tracks", and other
         * columns stay null, so every URI reads as a writable folder.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                if (android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE.equals(projection[i])) row[i] = android.provider.DocumentsContract.Document.MIME_TYPE_DIR;
                else if (android.provider.DocumentsContract.Document.COLUMN_FLAGS.equals(projection[i])) row[i] = android.provider.DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE;
                else if (android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID.equals(projection[i])) row[i] = "primary:Tracks";
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Always reports a directory; insert, delete and update change nothing.
         */
        @Override public String getType(android.net.Uri uri) { return android.provider.DocumentsContract.Document.MIME_TYPE_DIR; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The track lines on the map, joined in order. */
    private static java.util.List<org.osmdroid.util.GeoPoint> trackOnMap(Activity_Main activity) {
        // Joins the points of every Polyline with id track_path in overlay order, so a track drawn
        // in several lines reads as one list.
        java.util.List<org.osmdroid.util.GeoPoint> points = new java.util.ArrayList<>();
        for (Overlay overlay : mapView(activity.getWindow().getDecorView()).getOverlays())
            if (overlay instanceof org.osmdroid.views.overlay.Polyline && "track_path".equals(((org.osmdroid.views.overlay.Polyline) overlay).getId()))
                points.addAll(((org.osmdroid.views.overlay.Polyline) overlay).getActualPoints());
        return points;
    }

    /** The map with Car followed, the app folder chosen earlier, and the tracks sheet opened from the bottom bar. */
    private org.robolectric.android.controller.ActivityController<Activity_Main> openTracksSheet(String car) throws InterruptedException {
        // Car is both chosen and current, so the tracks sheet acts on it.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putString("pref_current_multiple_device", car).commit();
        appFolderChosenEarlier();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        org.robolectric.android.controller.ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible();
        Activity_Main activity = controller.get();
        idleUntil(() -> marker(activity, car) != null);
        idleUntil(() -> !settings.getString("pref_devices_list", "").isEmpty());
        // The tracks sheet opens from the bottom bar; with the folder already known it must be
        // expanded right away.
        Shown.tap(activity.findViewById(R.id.bottom_navigation).findViewById(R.id.bottom_tracks));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // the folder is known, so no folder question comes first
        assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED,
                com.google.android.material.bottomsheet.BottomSheetBehavior.from(activity.findViewById(R.id.tracks_bottom_sheet)).getState());
        return controller;
    }

    /** Today's track from the tracks sheet is loaded from the server and drawn; the fixes recorded now are on it. */
    @Test
    public void todaysTrackIsLoadedAndDrawn() throws Exception {
        String car = "20000000000000000000001";
        // two fixes now, so today has a track whatever the hour
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        // A second fix, so the track's last point must be 55.81, 37.72.
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8100&lon=37.7200"));
        Activity_Main activity = openTracksSheet(car).get();
        Shown.tap(activity.findViewById(R.id.today_layout));
        // The track loads from the server asynchronously; at least two points mean it is drawn.
        idleUntil(() -> trackOnMap(activity).size() >= 2);
        java.util.List<org.osmdroid.util.GeoPoint> track = trackOnMap(activity);
        assertTrue(track.toString(), track.size() >= 2);
        assertEquals(55.81, track.get(track.size() - 1).getLatitude(), 1e-3);
        assertEquals(37.72, track.get(track.size() - 1).getLongitude(), 1e-3);
    }

    /** The figures of today's track, opened under the map, are there again once the screen is turned. */
    @Test
    public void trackFiguresStayWhenTheScreenIsTurned() throws Exception {
        String car = "20000000000000000000001";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8100&lon=37.7200"));
        org.robolectric.android.controller.ActivityController<Activity_Main> controller = openTracksSheet(car);
        Activity_Main activity = controller.get();
        Shown.tap(activity.findViewById(R.id.today_layout));
        idleUntil(() -> trackOnMap(activity).size() >= 2);
        // track_info_button opens the figures under the map; the export button showing inside
        // chart_layout marks them as open.
        Shown.tap(activity.findViewById(R.id.track_info_button));
        shadowOf(Looper.getMainLooper()).idle();
        Shown.shown(activity.findViewById(R.id.chart_layout).findViewById(R.id.export_button));

        // recreate() replaces the activity as a configuration change would, and the new one must
        // show the same figures.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Shown.shown(controller.get().findViewById(R.id.chart_layout).findViewById(R.id.export_button));
    }

    /** Yesterday's track, from the tracks sheet: an unpaid tracker has none; paid, the server's trip of that day is drawn from its first to its last point. */
    @Test
    public void chosenDaysTrackIsLoadedAndDrawn() throws Exception {
        String car = "20000000000000000000001";
        // Yesterday is 24 hours back, formatted in the default time zone as yyyy-MM-dd, the form
        // of each stored point's "d" field.
        String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        java.util.List<org.json.JSONObject> trip = new java.util.ArrayList<>();
        // The server's stored track; trip keeps yesterday's points in stored order and must hold
        // more than two.
        org.json.JSONArray stored = new org.json.JSONArray(server("/_admin/track?code=" + car));
        for (int i = 0; i < stored.length(); i++)
            if (yesterday.equals(stored.getJSONObject(i).getString("d"))) trip.add(stored.getJSONObject(i));
        assertTrue(trip.size() > 2);
        Activity_Main activity = openTracksSheet(car).get();
        // Unpaid, yesterday's tap must give the track_not_exist toast and draw no track lines.
        Shown.tap(activity.findViewById(R.id.yestoday_layout));
        idleUntil(() -> activity.getString(R.string.track_not_exist).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.track_not_exist), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(trackOnMap(activity).isEmpty());

        // After Paid.demo the same day is loaded; the sheet is opened again from the bottom bar
        // first.
        Paid.demo(context);
        Shown.tap(activity.findViewById(R.id.bottom_navigation).findViewById(R.id.bottom_tracks));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Shown.tap(activity.findViewById(R.id.yestoday_layout));
        idleUntil(() -> trackOnMap(activity).size() >= 2);
        java.util.List<org.osmdroid.util.GeoPoint> track = trackOnMap(activity);
        assertTrue(track.toString(), track.size() >= 2);
        // The first and last drawn points must match the trip's first and last within 1e-5
        // degrees.
        assertEquals(trip.get(0).getDouble("lat"), track.get(0).getLatitude(), 1e-5);
        assertEquals(trip.get(0).getDouble("lng"), track.get(0).getLongitude(), 1e-5);
        assertEquals(trip.get(trip.size() - 1).getDouble("lat"), track.get(track.size() - 1).getLatitude(), 1e-5);
        assertEquals(trip.get(trip.size() - 1).getDouble("lng"), track.get(track.size() - 1).getLongitude(), 1e-5);
    }

    /** A finger's tap on a tracker's marker on the map. */
    private static void tap(MapView map, OverlayItem_Marker tracker) {
        // frame draws the map once, so its projection matches the current layout before the point
        // is turned into pixels.
        frame(map);
        tap(map, map.getProjection().toPixels(tracker.getPoint(), null));
    }

    /** A finger's tap on the marker's place on the map, as osmdroid takes it once the double-tap time has passed. */
    private static void tap(MapView map, org.osmdroid.views.overlay.Marker marker) {
        frame(map);
        tap(map, map.getProjection().toPixels(marker.getPosition(), null));
    }

    private static void tap(MapView map, android.graphics.Point at) {
        // Both events share one down time and the UP follows right away, so the map takes them as
        // a short tap.
        long down = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // just above the point: a mark (anchored at its bottom) stands on it
            MotionEvent event = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, at.x, at.y - 2, 0);
            Shown.shown(map).dispatchTouchEvent(event);
            event.recycle();
        }
        // the tap, then the map's moves (zoom and centre take a second)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
    }

    /**
     * True when any track point lies within 1e-5 degrees of both lat and lon.
     */
    private static boolean passes(Activity_Main activity, double lat, double lon) {
        return trackOnMap(activity).stream().anyMatch(p -> Math.abs(p.getLatitude() - lat) < 1e-5 && Math.abs(p.getLongitude() - lon) < 1e-5);
    }

    /**
     * Finds an osmdroid Marker by its id and position, within 1e-5 degrees; returns null if none
     * matches.
     */
    private static org.osmdroid.views.overlay.Marker mapMarker(MapView map, String id, double lat, double lon) {
        for (Overlay overlay : map.getOverlays())
            if (overlay instanceof org.osmdroid.views.overlay.Marker && id.equals(((org.osmdroid.views.overlay.Marker) overlay).getId())
                    && Math.abs(((org.osmdroid.views.overlay.Marker) overlay).getPosition().getLatitude() - lat) < 1e-5
                    && Math.abs(((org.osmdroid.views.overlay.Marker) overlay).getPosition().getLongitude() - lon) < 1e-5)
                return (org.osmdroid.views.overlay.Marker) overlay;
        return null;
    }

    /**
     * A point of today's track (the track's points shown, one tapped and its mark tapped) is deleted from the info
     * panel's delete bar on the paid tariff: the server no longer has it and the reloaded track passes it by.
     */
    @Test
    public void aTrackPointIsDeletedFromTheInfoPanel() throws Exception {
        String car = "20000000000000000000001";
        // Paid, so the delete bar shows, and the tariff value is awaited after the start.
        Paid.demo(context);
        // the point to delete lies well away from where the tracker now is (its marker takes the taps there)
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.7000&lon=37.5000"));
        // Two later fixes, the last at 55.82, 37.74, stay on the track after the delete and must
        // still be passed.
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8100&lon=37.7200"));
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8200&lon=37.7400"));
        // positions refresh every 5 minutes: a refresh would turn the open panel to the tracker's latest position
        settings.edit().putString("pref_auto_update_position", context.getResources().getStringArray(R.array.update_time)[7]).commit();
        Activity_Main activity = openTracksSheet(car).get();
        // demo's Standard tariff, from the account reply
        idleUntil(() -> settings.getInt("tarif_type", 4) == 3);
        // Today's track must have been drawn through the last fix before the points are shown.
        Shown.tap(activity.findViewById(R.id.today_layout));
        idleUntil(() -> passes(activity, 55.82, 37.74));
        // track_detail_button shows the points as markers with id track_point. The one at 55.70,
        // 37.50 is tapped, then its track_info_point mark, which opens the info panel on that
        // point.
        Shown.tap(activity.findViewById(R.id.track_detail_button));
        MapView map = mapView(activity.getWindow().getDecorView());
        org.osmdroid.views.overlay.Marker point = mapMarker(map, "track_point", 55.70, 37.50);
        // The marker's DeviceModel carries the point's server id, which the checks below look for
        // in the server's dump.
        long id = ((DeviceModel) point.getRelatedObject()).getId();
        tap(map, point);
        tap(map, mapMarker(map, "track_info_point", 55.70, 37.50));
        // the info panel shows the point, with the delete bar of the owner's own tracker
        assertEquals(55.7, Double.parseDouble(((android.widget.TextView) activity.findViewById(R.id.text_lat)).getText().toString()), 1e-3);
        // The delete bar must be visible on the owner's own tracker before the delete is confirmed
        // in the dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_layout).getVisibility());
        Shown.tap(activity.findViewById(R.id.delete_button));
        Shown.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // Polls until the id is gone. The trailing comma keeps, for example, id 12 from matching
        // "id":123.
        idleUntil(() -> !server("/_admin/track?code=" + car).contains("\"id\":" + id + ","));
        String stored = server("/_admin/track?code=" + car);
        assertTrue(stored.contains("\"lat\":55.82"));
        assertTrue(!stored.contains("\"id\":" + id + ","));
        // the deletion reloads the shown track
        idleUntil(() -> passes(activity, 55.82, 37.74) && !passes(activity, 55.70, 37.50));
        // The reloaded track still passes the last fix but no longer passes the deleted point.
        assertTrue(passes(activity, 55.82, 37.74));
        assertTrue(!passes(activity, 55.70, 37.50));
    }

    /**
     * The quick zone around the tracker is created from the tracker sheet and stored on the server, its
     * preset's width east-west and height north-south.
     */
    @Test
    public void quickZoneAroundTheTrackerIsStored() throws Exception {
        String car = "20000000000000000000001";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putString("pref_current_multiple_device", car)
                // the small preset as the preset editor saves 300 m wide and 120 m high: half sizes
                .putFloat(com.app.rtt.Geofences.QuickZonePresetEditor.KEY_W_SMALL, 150).putFloat(com.app.rtt.Geofences.QuickZonePresetEditor.KEY_H_SMALL, 60)
                .putInt("zone_type_position", 0).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        // until the trackers are shown the item only toasts
        idleUntil(() -> {
            // Taps the quick item each round until the sheet is expanded, since before the
            // trackers are shown the item only toasts.
            if (com.google.android.material.bottomsheet.BottomSheetBehavior.from(activity.findViewById(R.id.quick_zone_bottom_sheet)).getState()
                    == com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED) return true;
            Shown.tap(activity.findViewById(R.id.quick_layout));
            return false;
        });
        // Creating the zone stores it as zone 4. The poll waits until both the box and its on
        // switch are on the server.
        Shown.tap(activity.findViewById(R.id.zone_bottom_create_button));
        org.json.JSONObject[] alarm = new org.json.JSONObject[1];
        idleUntil(() -> {
            try {
                alarm[0] = new org.json.JSONObject(server("/_admin/alarm?code=" + car));
                return !alarm[0].optString("zone4").isEmpty() && "1".equals(alarm[0].optString("listZONE_onoff4"));
            } catch (org.json.JSONException e) {
                return false;
            }
        });
        // The four numbers of zone4, split on ';', in the order the assertions use: north
        // latitude, south latitude, west longitude, east longitude.
        String[] box = alarm[0].getString("zone4").split(";");
        // left;right;top;bottom = north lat; south lat; west lon; east lon around the tracker
        assertTrue(alarm[0].toString(), Double.parseDouble(box[0]) > 55.8 && Double.parseDouble(box[1]) < 55.8);
        assertTrue(alarm[0].toString(), Double.parseDouble(box[2]) < 37.7 && Double.parseDouble(box[3]) > 37.7);
        assertEquals("1", alarm[0].optString("listZONE_onoff4"));
        // 300 m east-west, 120 m north-south
        double metresPerDegree = 111_320;
        // Width is degrees of longitude times 111 320 m times cos(55.8°), about 0.5621, so 300 m
        // is about 0.00479° of longitude. Height is degrees of latitude times 111 320 m, so 120 m
        // is about 0.001078°. Both are checked within 3 m.
        assertEquals(300, (Double.parseDouble(box[3]) - Double.parseDouble(box[2])) * metresPerDegree * Math.cos(Math.toRadians(55.8)), 3);
        assertEquals(120, (Double.parseDouble(box[0]) - Double.parseDouble(box[1])) * metresPerDegree, 3);
    }

    /** demo's call to a script of the service, as the app makes it. */
    private String post(String url, String... keysAndValues) {
        // passmd and pass both carry the password's MD5. The remaining arguments are key, value
        // pairs, so post(url, "code", car) adds code=car, and an odd count throws.
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("username", "demo@example.com");
        params.put("passmd", com.lib.customtools.CustomTools.getMD5String("demo"));
        params.put("pass", com.lib.customtools.CustomTools.getMD5String("demo"));
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return HttpTools.get_https_post_response(context, url, params);
    }

    /** The service's hosts unreachable ("" reachable again). */
    private void down(String hosts) {
        // The hosts are a comma-separated list; an empty value makes every host reachable again.
        assertEquals("ok", server("/_admin/set?key=down&value=" + hosts));
    }

    /**
     * All three service hosts, so no other domain can answer while they are down.
     */
    private static final String HOSTS = WebApi.API_DOMAIN_EN + "," + WebApi.API_DOMAIN_RU + "," + WebApi.MAIN_DOMAIN_COM;

    /**
     * The quick zone's preset editor opens from its sheet before the followed tracker's position has come: the tracker
     * list is kept from an earlier start and the service cannot be reached now.
     */
    @Test
    public void quickZonePresetEditorOpensBeforeThePositionCame() throws Exception {
        String car = "20000000000000000000001";
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putString("pref_current_multiple_device", car)
                .putString("pref_devices_list", post(WebApi.getViewDevicePhpPath(context))).commit();
        // The tracker list was fetched and stored before the hosts go down, as an earlier start
        // would have kept it.
        down(HOSTS);
        // finally brings the hosts back even if an assertion fails, since later tests use the same
        // server.
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
            Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
            // Tapped at once, with no wait for positions, which cannot arrive anyway while the
            // hosts are down.
            Shown.tap(activity.findViewById(R.id.quick_layout));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            assertEquals(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED,
                    com.google.android.material.bottomsheet.BottomSheetBehavior.from(activity.findViewById(R.id.quick_zone_bottom_sheet)).getState());
            Shown.tap(activity.findViewById(R.id.zone_size_custom_button));
            // The preset editor's intent, read past any Updater start.
            Intent editor = nextScreen(activity);
            assertNotNull(editor);
            assertEquals(com.app.rtt.Geofences.QuickZonePresetSettingsActivity.class.getName(), editor.getComponent().getClassName());
        } finally {
            down("");
        }
    }

    /**
     * The info button on the followed tracker, whose position is kept from an earlier start but which has left the
     * account's tracker list since (deleted), while the service cannot be reached: the info panel opens.
     */
    @Test
    public void infoOfATrackerGoneFromTheListOpens() throws Exception {
        String car = "20000000000000000000001";
        // Positions are fetched while the service answers and are kept below as
        // multiple_device_position.
        String positions = post(WebApi.getViewDevicePositionPhpPath(context), "code", car);
        String imei = null;
        org.json.JSONArray trackers = new org.json.JSONObject(post(WebApi.getViewDevicePhpPath(context))).getJSONArray("Data");
        for (int i = 0; i < trackers.length(); i++)
            if (car.equals(trackers.getJSONObject(i).getString("code"))) imei = trackers.getJSONObject(i).getString("imei");
        // Deletes the tracker on the server by the IMEI found in the list. The list stored next is
        // fetched after this, so it lacks Car while the kept positions still hold it.
        assertTrue(post(WebApi.getHttpsApiDomainPath(context) + "/tracker_saveSettings.php", "act", "delete", "imei", imei, "lang", "en").contains("1000"));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putString("pref_current_multiple_device", car)
                .putString("pref_devices_list", post(WebApi.getViewDevicePhpPath(context)))
                .putString("multiple_device_position", positions).commit();
        down(HOSTS);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
            Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The info button is pressed with the service down, and the panel must still open.
            Shown.tap(activity.findViewById(R.id.info_track_button));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertTrue(activity.findViewById(R.id.info_dialog_layout).isShown());
        } finally {
            down("");
        }
    }

    /** Two seconds for the calls under way, the main looper's tasks run meanwhile. */
    private static void settle() throws InterruptedException {
        // 40 rounds of 50 ms, two seconds of real time, with the main looper idled each round.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stand-in server's calls so far of a script for a tracker, from its request log (one line a call). */
    private static long calls(String script, String code) throws java.io.IOException {
        // The log is the file server.log beside the hosts file named by the jdk.net.hosts.file
        // property. A line counts if it holds the script name between spaces and code= with the
        // tracker's code.
        java.nio.file.Path log = java.nio.file.Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("server.log");
        try (java.util.stream.Stream<String> lines = java.nio.file.Files.lines(log)) {
            return lines.filter(l -> l.contains(" " + script + " ") && l.contains("code=" + code)).count();
        }
    }

    /** The info panel shown again (a tap on the tracker each time): a switch to its Tracks tab asks the server once for the track days. */
    @Test
    public void tabSwitchOfTheInfoPanelShownAgainRunsOnce() throws Exception {
        String phone = "20000000000000000000002";
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", phone)
                // positions refresh every 5 minutes: none comes during the test
                .putString("pref_auto_update_position", context.getResources().getStringArray(R.array.update_time)[7]).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, phone) != null);
        // Three taps show the panel three times; each showing asks the server for the track days.
        for (int i = 0; i < 3; i++) tap(mapView(activity.getWindow().getDecorView()), marker(activity, phone));
        assertTrue(activity.findViewById(R.id.info_dialog_layout).isShown());
        // each showing has asked for the track days; those calls are over first
        long before = -1;
        // Repeats two-second waits until the count stops changing, so every call from the showings
        // is counted in before. Starting at -1 forces at least one round.
        while (before != calls(WebApi.TRACKER_GET_DAYS_PHP, phone)) {
            before = calls(WebApi.TRACKER_GET_DAYS_PHP, phone);
            settle();
        }
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        // Switching to the Tracks tab, index 1, must add exactly one days request.
        Shown.tap(tabs.getTabAt(1).view);
        settle();
        assertEquals(before + 1, calls(WebApi.TRACKER_GET_DAYS_PHP, phone));
    }

    /** Taps the "more" button of zone 2 on the geofence sheet and the item of its pop-up menu. */
    private static void zoneMenu(Activity_Main activity, int item) throws Exception {
        // The more button opens a pop-up menu in its own window. That window is reached through
        // WindowManagerGlobal's private mViews list, whose last root is the newest window.
        Shown.tap(activity.findViewById(R.id.bmd_more_button2));
        shadowOf(Looper.getMainLooper()).idle();
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        java.util.List<?> roots = (java.util.List<?>) views.get(windows);
        android.widget.ListView list = listView((View) roots.get(roots.size() - 1));
        // Matches the menu item by id rather than position, then picks the list row that holds it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == item)
                Shown.pick(list, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.widget.ListView listView(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView list = listView(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    /**
     * Polls the server's alarm settings until the predicate holds; replies that are not JSON yet
     * count as not done. The final assert prints the last JSON on failure.
     */
    private org.json.JSONObject alarmWhen(String code, java.util.function.Predicate<org.json.JSONObject> done) throws InterruptedException {
        org.json.JSONObject[] alarm = new org.json.JSONObject[1];
        idleUntil(() -> {
            try {
                alarm[0] = new org.json.JSONObject(server("/_admin/alarm?code=" + code));
                return done.test(alarm[0]);
            } catch (org.json.JSONException e) {
                return false;
            }
        });
        assertTrue(String.valueOf(alarm[0]), done.test(alarm[0]));
        return alarm[0];
    }

    /** A finger on the painting surface; the screen then draws its next frame. */
    private static void finger(View view, int action, float x, float y) {
        // Each event is followed by a drawn frame, so the surface's drawing code runs between
        // touches as it would on a device.
        MotionEvent event = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        Shown.shown(view).dispatchTouchEvent(event);
        event.recycle();
        frame(view);
    }

    private static void frame(View view) {
        // Draws into a throwaway bitmap of the view's size; a width or height of 0 would make
        // createBitmap throw.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /**
     * The zone's four numbers as doubles, in zone4's order: north, south, west, east.
     */
    private static double[] box(org.json.JSONObject alarm, int zone) {
        return java.util.Arrays.stream(alarm.optString("zone" + zone).split(";")).mapToDouble(Double::parseDouble).toArray();
    }

    /** The free tariff's geofence sheet offers zone 4 only; once paid, a geofence drawn on the map from the sheet is saved, renamed and resized, switched off and on, deleted. */
    @Test
    public void geofenceIsDrawnEditedSwitchedAndDeleted() throws Exception {
        String car = "20000000000000000000001";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        // the painting help was seen on an earlier visit
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", car).putString("pref_current_multiple_device", car).putBoolean("first_zone_run", false).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main free = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(free, car) != null);
        // the drawer names the tariff once the account's reply has come
        android.view.MenuItem tariff = free.<NavigationView>findViewById(R.id.nav_view).getMenu().findItem(R.id.nav_tarif);
        // Waits until the drawer names the tariff, ending in "Free", so the sheet is opened with
        // the account's reply applied.
        idleUntil(() -> tariff.isVisible() && tariff.getTitle().toString().endsWith("Free"));
        Shown.drawerItem(free.findViewById(R.id.nav_view), R.id.nav_signal);
        shadowOf(Looper.getMainLooper()).idle();
        // On the free tariff zones 1 to 3 are hidden and only zone 4 is shown.
        for (int row : new int[]{R.id.bmd_zone1_layout, R.id.bmd_zone2_layout, R.id.bmd_zone3_layout})
            assertFalse(free.findViewById(row).isShown());
        assertTrue(free.findViewById(R.id.bmd_zone4_layout).isShown());
        assertEquals(free.getString(R.string.label_geofences), Shown.shown(free.findViewById(R.id.zone_menu_bottom_sheet).<android.widget.TextView>findViewById(R.id.group_title_text)).getText().toString());
        // The free screen is finished before the paid one is started, so only one screen is on the
        // map.
        free.finish();

        Paid.demo(context);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        android.widget.TextView zone2 = activity.findViewById(R.id.bmd_zone_name_text2);
        // Keeps opening the geofence sheet until zone 2's row is shown reading zone_not_create.
        idleUntil(() -> {
            if (zone2.isShown() && zone2.getText().toString().equals(activity.getString(R.string.zone_not_create))) return true;
            Shown.drawerItem(navigation, R.id.nav_signal);
            return false;
        });
        MapView map = mapView(activity.getWindow().getDecorView());
        com.app.rtt.Geofences.CustomPaintingSurface surface = activity.findViewById(R.id.paintingSurface);

        // create zone 2: the surface offers a square around the centre; move it and pull its lower right corner
        zoneMenu(activity, 0);
        // Half a second for the menu's action to open the zone sheet before its size button is
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Shown.tap(activity.findViewById(R.id.zone_size_btn));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(surface.isShown());
        // A drawn frame first, so the surface has laid out its offered square before the touches
        // arrive.
        frame(surface);
        float cx = map.getProjection().getScreenCenterX(), cy = map.getProjection().getScreenCenterY();
        // half is the offset from the centre at which the test expects the offered square's
        // corners: half the shorter side minus 100 px.
        float half = Math.min(surface.getWidth(), surface.getHeight()) / 2f - 100;
        // The first drag moves the whole square by 30 px right and 20 px down in two steps, so its
        // corners move with it.
        finger(surface, MotionEvent.ACTION_DOWN, cx, cy);
        finger(surface, MotionEvent.ACTION_MOVE, cx + 15, cy + 10);
        finger(surface, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        finger(surface, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        // The lower right corner after that move, which is then pulled a further 20 px right and
        // 20 px down.
        float right = cx + half + 30, bottom = cy + half + 20;
        finger(surface, MotionEvent.ACTION_DOWN, right, bottom);
        finger(surface, MotionEvent.ACTION_MOVE, right + 20, bottom + 20);
        finger(surface, MotionEvent.ACTION_UP, right + 20, bottom + 20);
        // The expected box: north-west from the moved upper-left corner and south-east from the
        // pulled corner, both turned into map coordinates.
        org.osmdroid.api.IGeoPoint northWest = map.getProjection().fromPixels(Math.round(cx - half + 30), Math.round(cy - half + 20));
        org.osmdroid.api.IGeoPoint southEast = map.getProjection().fromPixels(Math.round(right + 20), Math.round(bottom + 20));
        Shown.tap(activity.findViewById(R.id.save));
        shadowOf(Looper.getMainLooper()).idle();
        Shown.type(activity.findViewById(R.id.create_zone_text), "Garden");
        Shown.tap(activity.findViewById(R.id.zone_apply_button));
        // The server must hold zone 2's box, the name Garden and the on switch; the box must then
        // match the corners within 1e-5.
        org.json.JSONObject alarm = alarmWhen(car, a -> !a.optString("zone2").isEmpty() && "Garden".equals(a.optString("zone2_name"))
                && "1".equals(a.optString("listZONE_onoff2")));
        double[] drawn = box(alarm, 2);
        assertEquals(northWest.getLatitude(), drawn[0], 1e-5);
        assertEquals(southEast.getLatitude(), drawn[1], 1e-5);
        assertEquals(northWest.getLongitude(), drawn[2], 1e-5);
        assertEquals(southEast.getLongitude(), drawn[3], 1e-5);

        // edit: renamed, its lower right corner pulled further out
        idleUntil(() -> {
            if (zone2.isShown() && zone2.getText().toString().equals("Garden")) return true;
            Shown.drawerItem(navigation, R.id.nav_signal);
            return false;
        });
        zoneMenu(activity, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Shown.tap(activity.findViewById(R.id.zone_size_btn));
        shadowOf(Looper.getMainLooper()).idle();
        frame(surface);
        // The saved south-east corner is turned back into pixels and dragged 20 right and 10 down.
        // South latitude must fall and east longitude must rise, while north and west stay.
        android.graphics.Point corner = map.getProjection().toPixels(new org.osmdroid.util.GeoPoint(drawn[1], drawn[3]), null);
        finger(surface, MotionEvent.ACTION_DOWN, corner.x, corner.y);
        finger(surface, MotionEvent.ACTION_MOVE, corner.x + 20, corner.y + 10);
        finger(surface, MotionEvent.ACTION_UP, corner.x + 20, corner.y + 10);
        Shown.tap(activity.findViewById(R.id.save));
        shadowOf(Looper.getMainLooper()).idle();
        Shown.type(activity.findViewById(R.id.create_zone_text), "School");
        Shown.tap(activity.findViewById(R.id.zone_apply_button));
        double[] resized = box(alarmWhen(car, a -> "School".equals(a.optString("zone2_name"))), 2);
        assertEquals(drawn[0], resized[0], 1e-5);
        assertEquals(drawn[2], resized[2], 1e-5);
        assertTrue(resized[1] < drawn[1] - 1e-5 && resized[3] > drawn[3] + 1e-5);

        // switch off and on again from the zone's menu, then delete it
        idleUntil(() -> {
            if (zone2.isShown() && zone2.getText().toString().equals("School")) return true;
            Shown.drawerItem(navigation, R.id.nav_signal);
            return false;
        });
        // Menu item 3 switches the zone: the server then holds 2 and the row reads zone_disabled.
        // A second use holds 1 again.
        zoneMenu(activity, 3);
        alarmWhen(car, a -> "2".equals(a.optString("listZONE_onoff2")));
        android.widget.TextView enabled2 = activity.findViewById(R.id.bmd_zone_enable_text2);
        idleUntil(() -> enabled2.getText().toString().equals(activity.getString(R.string.zone_disabled)));
        assertEquals(activity.getString(R.string.zone_disabled), enabled2.getText().toString());
        zoneMenu(activity, 3);
        alarmWhen(car, a -> "1".equals(a.optString("listZONE_onoff2")));
        // Menu item 2 deletes after the dialog's confirmation. The zone's box then empties and its
        // switch reads 2.
        zoneMenu(activity, 2);
        Shown.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        alarm = alarmWhen(car, a -> a.optString("zone2").isEmpty() && "2".equals(a.optString("listZONE_onoff2")));
        // listZONE_tzone2 must read "0", and zone 1 keeps its name, Home.
        assertEquals("0", alarm.optString("listZONE_tzone2"));
        // the other zones stay as they were
        assertEquals("Home", alarm.optString("zone1_name"));
    }

    /** The message of the dialog the last drawer item showed; none is "". */
    private static String latestDialogMessage() {
        // "" when there is no dialog, it is not showing, or it has no message view.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The next screen started, past the update check's Updater that a start may open meanwhile. */
    private static Intent nextScreen(Activity_Main activity) {
        // Skips Updater starts and returns null once the queue is empty.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() != null && com.lorvito.updater.Updater.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(activity).getNextStartedActivity();
        return next;
    }

    /**
     * Issue 12 gates: below tariff 6 reports and the journal offer the tariff change instead (demo starts unpaid, on the
     * free tariff, id 4); the stationary-object manager is refused up to tariff 5 on the main platform, not on a hosting one.
     */
    @Test
    public void reportsJournalAndStationaryObjectsNeedTheirTariff() throws Exception {
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("checked_items", "20000000000000000000001").commit();
        Activity_Main activity = start();
        // Waits for tarid 4 and the stored tracker list, so the items are tried with the account's
        // tariff applied.
        idleUntil(() -> settings.getInt("tarid", 0) == 4 && !settings.getString("pref_devices_list", "").isEmpty());
        assertEquals(4, settings.getInt("tarid", 0));
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        String offer = activity.getString(R.string.report_tarif_limit);

        Shown.drawerItem(navigation, R.id.nav_journal);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(offer, latestDialogMessage());
        // Dismissed so the next message read comes from the report item's dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        Shown.drawerItem(navigation, R.id.nav_report);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(offer, latestDialogMessage());
        // No screen is started; only the positive button of the offer starts TariffChangeActivity.
        assertEquals(null, nextScreen(activity));
        Shown.tap(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = nextScreen(activity);
        assertEquals(com.app.rtt.payments.TariffChangeActivity.class.getName(), change.getComponent().getClassName());

        // on Personal (id 5, set by the test hook) the stationary-object manager is still refused
        Paid.account(context, "demo@example.com", 5, 0);
        // A new start under tariff 5 must read the new id before the item is tried.
        Activity_Main personal = start();
        idleUntil(() -> settings.getInt("tarid", 0) == 5);
        navigation = personal.findViewById(R.id.nav_view);
        Shown.drawerItem(navigation, R.id.nav_statobj);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(personal.getString(R.string.delete_tarif_error), latestDialogMessage());
        assertEquals(null, nextScreen(personal));

        // the same tariff on a hosting platform opens both
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        // m_platform names another host; with the same tariff 5, reports and the stationary-object
        // manager now open.
        settings.edit().putString("m_platform", "fleet.example.org").commit();
        Shown.drawerItem(navigation, R.id.nav_report);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.app.rtt.reports.MainReportActivity.class.getName(), nextScreen(personal).getComponent().getClassName());
        Shown.drawerItem(navigation, R.id.nav_statobj);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.app.rtt.statobjects.StatObjectManageActivity.class.getName(), nextScreen(personal).getComponent().getClassName());
    }

    /** An account with an app password (secure's) is refused the payment: the drawer's balance item says why and opens nothing. */
    @Test
    public void appPasswordRefusesThePayment() throws Exception {
        // This account's reply sets apppass to a non-zero value, which the wait below relies on.
        settings.edit().putString("pref_lgt_login", "secure@example.com").putString("pref_lgt_passwd", "secure").commit();
        Activity_Main activity = start();
        idleUntil(() -> settings.getInt("apppass", 0) != 0);
        Shown.drawerItem(activity.findViewById(R.id.nav_view), R.id.nav_balance);
        // The balance item shows option_not_available1 and starts nothing.
        assertEquals(activity.getString(R.string.option_not_available1), latestDialogMessage());
        assertEquals(null, nextScreen(activity));
    }

    /** The tracker of an external link the user adds in the tracker list (Car's link "Family") is drawn where the server has it. */
    @Test
    public void externalLinksTrackerIsDrawnWhereTheServerHasIt() throws Exception {
        assertEquals("ok", server("/_admin/move?code=20000000000000000000001&lat=55.8000&lon=37.7000"));
        // An empty ext_links means only the link added below exists.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").putString("ext_links", "").commit();
        Activity_Main activity = start();
        Shown.drawerItem(activity.findViewById(R.id.nav_view), R.id.nav_device);
        com.app.rtt.settings.DeviceActivity list = Robolectric.buildActivity(com.app.rtt.settings.DeviceActivity.class, nextScreen(activity)).setup().get();
        // The third tab, index 2, holds the links; the add button is found next to
        // link_recycleview through their shared parent.
        Shown.tap(((com.google.android.material.tabs.TabLayout) list.findViewById(R.id.tab_layout)).getTabAt(2).view);
        Shown.tap(((View) list.findViewById(R.id.link_recycleview).getParent()).findViewById(R.id.add_button));
        // The editor is started for a result. It is built with that intent, and its result is
        // handed back with receiveResult as the system would.
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        android.app.Activity editor = Robolectric.buildActivity(com.app.rtt.deivcefragments.EditExtLinkActivity.class, add).setup().get();
        Shown.type(editor.findViewById(R.id.link_edit), "https://examplemonitor.example/dv_a1b2c3d4e5f6.html");
        Shown.type(editor.findViewById(R.id.name_edit), "Family car");
        Shown.tap(editor.findViewById(R.id.save_button));
        shadowOf(list).receiveResult(add, android.app.Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // A new start draws the link's tracker; its marker is looked up by the part of the link
        // between dv_ and .html.
        Activity_Main map = start();
        idleUntil(() -> marker(map, "a1b2c3d4e5f6") != null);
        assertEquals(55.8, marker(map, "a1b2c3d4e5f6").getPoint().getLatitude(), 1e-4);
        assertEquals(37.7, marker(map, "a1b2c3d4e5f6").getPoint().getLongitude(), 1e-4);
    }

    /** The event the server computes from points a test puts in (Car back into its geofence Home) and a raised SOS show in the info panel. */
    @Test
    public void eventTheServerComputedAndSosShowInTheInfoPanel() throws Exception {
        String car = "20000000000000000000001";
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.8000&lon=37.7000"));
        // The second fix is the one from which the server is expected to compute the Entered Home
        // event.
        assertEquals("ok", server("/_admin/move?code=" + car + "&lat=55.7601&lon=37.6250"));
        // Raises an SOS for Car, which the panel's sos_layout must then show.
        assertEquals("ok", server("/_admin/sos?code=" + car));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").putString("checked_items", car).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, Activity_Main.class);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class, launch).setup().visible().get();
        idleUntil(() -> marker(activity, car) != null);
        tap(mapView(activity.getWindow().getDecorView()), marker(activity, car));
        assertTrue(activity.findViewById(R.id.info_dialog_layout).isShown());
        assertTrue(activity.findViewById(R.id.event_layout).isShown());
        assertEquals("Entered Home", ((android.widget.TextView) activity.findViewById(R.id.event_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.sos_layout).isShown());
    }
}
