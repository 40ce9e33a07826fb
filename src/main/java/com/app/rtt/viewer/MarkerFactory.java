/*
 * Picks the drawable for a tracker's map marker from its state type and can also return it turned
 * by an angle. The constructor reads the stored device list into a map from each tracker's code to
 * its icon number. updateDevices must be called again whenever that list changes. getDrawable goes
 * through getIcon, which looks up the code, and then getIconById, which picks the picture. The
 * picture depends only on the state type, so the icon number does not change what is drawn.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.lib.logger.Logger;

import org.json.JSONException;

import java.util.HashMap;

/**
 * Tracker markers by state (TYPE_ICON_*). Each tracker keeps its icon number from the device
 * list; the tree has one picture per state, so every icon number shows that picture.
 */
public class MarkerFactory {
    public static final int TYPE_ICON_GREEN = 0;
    public static final int TYPE_ICON_GREY = 1;
    public static final int TYPE_ICON_RED = 2;
    public static final int TYPE_ICON_YELLOW = 3;
    public static final int TYPE_ICON_BLUE = 4;
    public static final int TYPE_ICON_PING = 5;
    public static final int TYPE_ICON_EVENT = 6;
    public static final int TYPE_ICON_TEXT = 7;
    public static final int TYPE_ICON_SOS = 8;
    /**
     * Indexed by the TYPE_ICON_* values, so its order must match them; a type outside 0-8 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] MARKERS = {R.drawable.core_marker_green, R.drawable.core_marker_grey, R.drawable.core_marker_red,
            R.drawable.core_marker_yellow, R.drawable.core_marker_blue, R.drawable.core_marker_ping, R.drawable.core_marker_event,
            R.drawable.core_marker_text, R.drawable.core_marker_sos};

    private final Context context;
    private final SharedPreferences settings;
    private final HashMap<String, Integer> icons = new HashMap<>();

    public MarkerFactory(Context context) {
        this(context, PreferenceManager.getDefaultSharedPreferences(context));
    }

    public MarkerFactory(Context context, SharedPreferences settings) {
        this.context = context;
        this.settings = settings;
        updateDevices();
    }

    /**
     * Re-reads the icon numbers of the stored device list.
     */
    public void updateDevices() {
        // Cleared first so trackers gone from the list lose their entry; if the stored JSON does
        // not parse, the map stays empty and every code falls back to icon number 1 in getIcon.
        icons.clear();
        try {
            for (Commons.DeviceInfo info : Commons.ParseDevices(context, settings.getString("pref_devices_list", ""), false))
                icons.put(info.GetHideCode(), info.getIcon());
        } catch (JSONException e) {
            Logger.e("RTTViewer_MarkerFactory", "", e, false);
        }
    }

    public int getIconById(int icon, int type) {
        return MARKERS[type];
    }

    public int getIcon(String code, int type) {
        Integer icon = icons.get(code);
        return getIconById(icon != null ? icon : 1, type);
    }

    public Drawable getDrawable(String code, int type) {
        return ContextCompat.getDrawable(context, getIcon(code, type));
    }

    /**
     * The marker turned by the given angle, clockwise in degrees.
     */
    public Drawable getDrawable(String code, int type, float rotation) {
        Drawable marker = getDrawable(code, type);
        int width = marker.getIntrinsicWidth(), height = marker.getIntrinsicHeight();
        // The bitmap keeps the marker's own size, so corners turned outside it are cut off; the
        // marker needs a positive intrinsic size or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Turning about the centre, for example (20, 30) for a 40 by 60 marker, keeps the marker
        // in place; the rotation has to be set before draw, or the marker is drawn upright.
        canvas.rotate(rotation, width / 2f, height / 2f);
        marker.setBounds(0, 0, width, height);
        marker.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
