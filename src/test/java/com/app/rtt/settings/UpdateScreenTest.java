/*
 * Drives the update screen of the settings under Robolectric against the test server. The first
 * test checks that the "check now" preference names the installed version. It then checks that a
 * newer server version starts the Updater activity with the message and package name, and that an
 * equal version raises the no-update dialog instead. The second test finds the version-history
 * entry by its title and follows the intent it starts into the versions list, then checks the row
 * count, the first title and the dialogs of the first two cards. The version the server advertises
 * is held under the ver.md key; one test rewrites it, and the @After method puts it back so later
 * tests start from the same value.
 */
package com.app.rtt.settings;

import static com.app.rtt.settings.SettingsTest.fragment;
import static com.app.rtt.settings.SettingsTest.server;
import static com.app.rtt.settings.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lorvito.updater.Updater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;

/**
 * The update screen as the drawer's nav_update opens it: check now against /ver.php and the
 * version history. The app is 3.3.0 (code 70).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    private final Application context = ApplicationProvider.getApplicationContext();

    /**
     * Runs after each test, even a failing one, so the equal version set in the first test does
     * not carry into later tests. The value has the form version|apk|code and is URL-encoded
     * because '|' is not allowed raw in a query.
     */
    @After
    public void restoreServerVersion() throws Exception {
        server(context, "/_admin/set?key=ver.md&value=" + URLEncoder.encode("3.3.1|viewer.apk|71", "UTF-8"));
    }

    /**
     * An explicit intent plus setup() takes the activity through create, start and resume, as the
     * drawer's nav_update item would open it.
     */
    private Activity_Settings_UpdatePO openUpdate() {
        return Robolectric.buildActivity(Activity_Settings_UpdatePO.class, new Intent(context, Activity_Settings_UpdatePO.class)).setup().get();
    }

    @Test
    public void checkNowOffersANewerVersionAndReportsAnEqualOne() throws Exception {
        // After the reset the server offers 3.3.1 with viewer.apk, which the assertions on the
        // Updater intent below expect.
        assertEquals("ok", server(context, "/_admin/reset"));
        Activity_Settings_UpdatePO activity = openUpdate();
        PreferenceFragmentCompat screen = fragment(activity);
        assertTrue(screen.findPreference("pref_check_now").getSummary().toString().contains("3.3.0"));

        // The check runs off the main thread, so the started intent is polled with waitFor instead
        // of being read at once. The one-element array lets the lambda hand the intent out.
        Shown.tapPreference(screen.findPreference("pref_check_now"));
        Intent[] offer = new Intent[1];
        waitFor(() -> (offer[0] = shadowOf(context).getNextStartedActivity()) != null);
        assertEquals(Updater.class.getName(), offer[0].getComponent().getClassName());
        assertTrue(offer[0].getStringExtra("message").endsWith("3.3.1"));
        assertEquals("viewer.apk", offer[0].getStringExtra("apk"));

        // With the server's version equal to the installed 3.3.0 (code 70), the second check finds
        // nothing newer and answers with a dialog.
        assertEquals("ok", server(context, "/_admin/set?key=ver.md&value=" + URLEncoder.encode("3.3.0|viewer.apk|70", "UTF-8")));
        // Clearing the recorded dialogs makes the wait below see only a dialog raised by this
        // second check.
        ShadowDialog.reset();
        Shown.tapPreference(screen.findPreference("pref_check_now"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.no_update), message.getText().toString());
    }

    @Test
    public void versionHistoryListsTheVersions() {
        Activity_Settings_UpdatePO activity = openUpdate();
        PreferenceFragmentCompat screen = fragment(activity);
        // The history entry is found by its title rather than a key, scanning every top-level
        // preference; if several match, the last one wins, and if none matches, the tap below
        // fails on null.
        Preference history = null;
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++)
            if (context.getString(R.string.pref_item_changes_list).equals(String.valueOf(screen.getPreferenceScreen().getPreference(i).getTitle())))
                history = screen.getPreferenceScreen().getPreference(i);
        Shown.tapPreference(history);
        // The history entry starts Activity_VersionsList from the update activity, so the intent
        // is read from that activity's shadow.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_VersionsList.class.getName(), started.getComponent().getClassName());
        Activity_VersionsList list = Robolectric.buildActivity(Activity_VersionsList.class, started).setup().get();
        RecyclerView versions = list.findViewById(R.id.po_recycler);
        // The adapter has one row per entry of Constants.versions, and the first row reads
        // version_cap, a space, then versions[0].
        assertEquals(Constants.versions.length, versions.getAdapter().getItemCount());
        TextView first = versions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals(context.getString(R.string.version_cap) + " " + Constants.versions[0], first.getText().toString());
        // the cards wrap their text, so several versions are on screen; each card shows that version's changes
        assertTrue(versions.getChildCount() > 3);
        View card = versions.findViewHolderForAdapterPosition(0).itemView;
        // The first card opens a dialog listing its changes. The second card opens one that says
        // its notes were not kept.
        Shown.tap(card);
        TextView changes = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(changes.getText().toString(), changes.getText().toString().startsWith("• Map with the live positions of your trackers\n• Tracks"));
        card = versions.findViewHolderForAdapterPosition(1).itemView;
        Shown.tap(card);
        changes = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.ver_notes_not_kept), changes.getText().toString());
    }
}
