/*
 * Robolectric test of the event journal against the server reached through WebApi. Before the
 * test, the server is reset, the demo login is stored, and the device list fetched from the server
 * is cached in preferences with both journal filters empty. The test sets a two-day period on the
 * view model, refreshes the list and reads each row's device and event text. It then runs the
 * filter activity and hands its result back by hand, and checks that only Car's geofence entries
 * remain and that the toolbar shows their count.
 */
package com.app.rtt.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The event journal, opened as the map screen opens it, lists the events the stand-in server
 * computes from the demo trackers' stored trips (yesterday and today), and its filter narrows them.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Same polling as elsewhere, up to about 10 seconds, but idleFor also moves the paused
     * main-looper clock on by 50 ms, so posts delayed by up to that much run too.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void login() throws Exception {
        // Clears the cached view-model factory so JournalViewModel is made for this test's
        // Application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        // The login is the user name plus the MD5 of the password; the cached device list is what
        // maps events to names such as "Car".
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        params.put("passmd", CustomTools.getMD5String("demo"));
        // Empty journal_filter_devices and journal_filter_events are stored before the journal
        // opens, and the unfiltered list read later is expected to include both Car and Phone
        // events.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_devices_list", HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params))
                .putString("journal_filter_devices", "").putString("journal_filter_events", "").commit();
    }

    /** Texts of the listed rows' event type and text. */
    private static ArrayList<String> rows(RecyclerView list) {
        ArrayList<String> texts = new ArrayList<>();
        // Scrolling to each position first makes sure a holder exists; rows off screen would
        // otherwise give null. Each entry reads "device: event".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            texts.add(((TextView) holder.itemView.findViewById(R.id.event_device_text)).getText() + ": "
                    + ((TextView) holder.itemView.findViewById(R.id.event_text)).getText());
        }
        return texts;
    }

    @Test
    public void listsThePeriodsEventsAndTheFilterNarrowsThem() throws Exception {
        JournalActivity journal = Robolectric.buildActivity(JournalActivity.class, new Intent(context, JournalActivity.class)).setup().get();
        RecyclerView list = journal.findViewById(R.id.journal_rv);
        // the period: yesterday and today (the picker's result as setDateFromCalendar takes it)
        JournalViewModel model = new ViewModelProvider(journal).get(JournalViewModel.class);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        model.setStartDate(yesterday);
        model.setStopDate(Calendar.getInstance());
        Shown.tap(journal.findViewById(R.id.update_button));
        // Waits until the progress view is no longer visible and the list has at least one row.
        waitFor(() -> journal.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE && list.getAdapter().getItemCount() > 0);

        // yesterday's seeded trips (Car and Phone) stop on the way; Car also crosses its geofence
        // Home (in, then out)
        ArrayList<String> all = rows(list);
        assertTrue(all.toString(), all.contains("Car: Entered Home"));
        assertTrue(all.toString(), all.contains("Car: Left Home"));
        assertTrue(all.toString(), all.contains("Phone: Stopped"));

        // the filter: only Car's geofence entries
        Shown.tap(journal.findViewById(R.id.filter_button));
        // The filter is started for a result; the test builds it from the captured Intent because
        // Robolectric does not launch it.
        Intent started = shadowOf(journal).getNextStartedActivityForResult().intent;
        JournalFilterActivity filter = Robolectric.buildActivity(JournalFilterActivity.class, started).setup().get();
        LinearLayout devices = filter.findViewById(R.id.filter_devices_layout);
        // Every device checkbox ends up checked only when its label is "Car".
        for (int i = 0; i < devices.getChildCount(); i++) {
            CheckBox box = (CheckBox) devices.getChildAt(i);
            Shown.check(box, box.getText().toString().equals("Car"));
        }
        // The test takes the event checkboxes to follow the event constants from 1 up, so index
        // EVENT_ZONE_IN - 1 is the zone-entry box.
        Shown.check(((LinearLayout) filter.findViewById(R.id.filter_events_layout)).getChildAt(JournalEventRow.EVENT_ZONE_IN - 1), true);
        Shown.tap(filter.findViewById(R.id.filter_apply_button));
        assertTrue(filter.isFinishing());
        // Hands RESULT_OK back to the journal with no data Intent, as the filter's apply path
        // leaves it.
        shadowOf(journal).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<String> entries = rows(list);
        assertTrue(entries.size() >= 1);
        for (String row : entries) assertEquals("Car: Entered Home", row);
        // The filtered count must equal the "Car: Entered Home" rows of the unfiltered list, so
        // the filter drops none of the matching events.
        assertEquals(all.stream().filter(t -> t.equals("Car: Entered Home")).count(), entries.size());
        // The toolbar title is the journal name followed by the row count in brackets.
        assertEquals(journal.getString(R.string.nav_journal) + " (" + entries.size() + ")",
                ((androidx.appcompat.widget.Toolbar) journal.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
