/*
 * Hosts AvailableParamsFragment for IMEI 860000000000001 in a bare AppCompatActivity and waits
 * until its RecyclerView has rows. It then binds each row by hand to collect name and value pairs.
 * The expected values are read from the /_admin/state record of tracker code
 * 20000000000000000000001. Six parameters must match that record and temper must be absent. The
 * fetched parameters must also be cached in preferences under the IMEI-based key.
 */
package com.app.rtt.deivcefragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters the demo account's tracker Car (IMEI 860000000000001) reports, asked by IMEI
 * from the stand-in server's positions, parsed by AvailableParamsViewModel and listed by its tab.
 */
@RunWith(RobolectricTestRunner.class)
public class AvailableParamsTest {
    @Test
    public void reportedParametersOfTheLastPositionAreListed() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo").commit();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment at once, so its RecyclerView can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, AvailableParamsFragment.newInstance("860000000000001")).commitNow();
        RecyclerView list = host.findViewById(R.id.rv_params);
        // Waits up to 200 rounds of 50 ms for the first rows.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is bound into a fresh holder of view type 0 rather than read from laid-out
            // children, so every item is read whatever fits on screen.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            // The map is keyed by the name view's text and holds the id view's text, the shown
            // value.
            shown.put(((TextView) holder.itemView.findViewById(R.id.name)).getText().toString(), ((TextView) holder.itemView.findViewById(R.id.id)).getText().toString());
        }
        // the values the server keeps for Car
        JSONArray trackers = new JSONObject(HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/state", "")).getJSONArray("trackers");
        JSONObject car = null;
        for (int i = 0; i < trackers.length(); i++)
            if (trackers.getJSONObject(i).getString("code").equals("20000000000000000000001")) car = trackers.getJSONObject(i);
        for (String key : new String[]{"speed", "altitude", "battery", "perbattery", "gpsquantity", "gsmlevel"})
            assertEquals(key, car.getString(key), shown.get(key));
        assertFalse(shown.containsKey("temper"));
        // The fetched parameters are cached under the IMEI followed by _device_params.
        assertTrue(settings.getString("860000000000001_device_params", "").contains("\"code\":\"860000000000001\""));
    }
}
