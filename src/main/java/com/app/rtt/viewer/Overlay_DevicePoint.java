/*
 * Map overlay that keeps a list of marker items, draws a title under each one and a rounded square
 * behind static objects, and reports taps to a Handler. Items are added or removed through the
 * list methods, and each of them calls populate() so the osmdroid base class re-reads size() and
 * createItem(). A single tap is tested against every item's screen position, and the first hit
 * goes to onTap. onTap packs the item's data into a Bundle and sends it as a Message to the
 * handler given at construction. SetTag decides how a device's group code is chosen, so it should
 * be called before taps arrive.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONObject;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;

public class Overlay_DevicePoint extends ItemizedOverlay<OverlayItem_Marker> {
    private static final String Tag = "Overlay_DevicePoint";
    /**
     * Backing store for the items; createItem and size read from it, so every change to it must be
     * followed by populate().
     */
    private ArrayList<OverlayItem_Marker> overlayItemList = new ArrayList<>();
    private Context context;
    private Handler handler;
    /**
     * Set by SetTag. 0 takes the group code from the pref_current_devices preference, 1 uses the
     * item's hidden code, and any other value, including the default -1, sends an empty code.
     */
    private int type = -1;
    /**
     * Guards onTap so that one tap gesture sends at most one message; it is cleared only at the
     * start of onSingleTapUp.
     */
    private boolean tapped = false;
    private int textSize = 12;
    /**
     * 0 means no colour was chosen, and draw then uses black at alpha 200, so a fully transparent
     * colour cannot be selected.
     */
    private int textColor = 0;

    public Overlay_DevicePoint(Drawable pDefaultMarker, Context ctx, Handler mHandler) {
        super(pDefaultMarker);
        this.context = ctx;
        this.handler = mHandler;
    }

    /**
     * Builds a marker from the given fields and appends it, so the new item's index is the old
     * size().
     */
    public void addItem(GeoPoint p, String title, String snippet, int item_type, String obj_id) {
        OverlayItem_Marker ov = new OverlayItem_Marker(title, snippet, p, item_type, obj_id);
        overlayItemList.add(ov);
        populate();
    }

    public void addOverlayItem(OverlayItem_Marker ovItem) {
        overlayItemList.add(ovItem);
        populate();
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }
    public void setTextColor(int color) {
        this.textColor = color;
    }

    @Override
    protected OverlayItem_Marker createItem(int index) {
        return overlayItemList.get(index);
    }

    @Override
    public int size() {
        return overlayItemList.size();
    }

    public void Clear() {
        overlayItemList.clear();
        populate();
    }

    /**
     * Shifts later items down by one, so any index held elsewhere goes stale; an index out of
     * range throws from ArrayList before populate() runs.
     */
    public void remove_item(int index) {
        overlayItemList.remove(index);
        populate();
    }

    public void SetTag(int t) {
        type = t;
    }

    private static final int TAP_THRESHOLD = 15;
    @Override
    public final boolean onSingleTapUp(MotionEvent event, MapView mapView) {
        Logger.i(Tag, "onSingleTapUp", false);
        tapped = false;
        final Projection pj = mapView.getProjection();
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // A tap hits an item when it lies within the marker's full intrinsic width plus 15 px of
        // the item point horizontally, and within its minimum height plus 15 px vertically; for a
        // 24 x 24 marker that is a 78 x 78 px box centred on the point.
        int xBounds = mDefaultMarker.getIntrinsicWidth() + TAP_THRESHOLD;
        int yBounds = mDefaultMarker.getMinimumHeight() + TAP_THRESHOLD;

        Point p = new Point();
        Point itemPoint = new Point();
        // Items are checked in list order and the first match wins, so where markers overlap the
        // item added earlier gets the tap; with no match the base class handles the event.
        for (int i = 0; i < size(); i++) {
            pj.toPixels(overlayItemList.get(i).getPoint(), itemPoint);
            final int xDiff = Math.abs(itemPoint.x - x);
            final int yDiff = Math.abs(itemPoint.y - y);
            if (xDiff <= xBounds && yDiff <= yBounds) {
                onTap(i);
                return true;
            }
        }
        return super.onSingleTapUp(event, mapView);
    }

    @Override
    public boolean onTap(int index) {
        Logger.i(Tag, "tap", false);
        // Skipped when a message has already been sent since the last reset in onSingleTapUp.
        if(!tapped) {
            tapped = true;
            OverlayItem_Marker olItem = overlayItemList.get(index);
            int item_type = olItem.GetItemType();

            Bundle b = new Bundle();
            if(item_type == Constants.ITEM_DEVICE) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Device details come from Commons.GetDeviceData, using the overlay's type and the
                // item's hidden code; when it yields null, only item_type is sent.
                JSONObject dev = Commons.GetDeviceData(context, type, olItem.GetHideCode());
                if (dev != null) {
                    String group_code = "";
                    String jstring = sp.getString("pref_devices_list", "");
                    if (type == 0)
                        group_code = sp.getString("pref_current_devices", "");
                    else if (type == 1)
                        group_code = olItem.GetHideCode();
                    b.putString("jstring", jstring);
                    b.putString("dev", dev.toString());
                    b.putString("code", group_code);
                }
            }
            else if(item_type == Constants.ITEM_STAT_OBJECT)
                b.putString("obj_id", olItem.GetHideCode());

            // Every branch still sends a message with item_type, so an item of any other type
            // reaches the handler with only that key.
            Message msg = new Message();
            b.putInt("item_type", item_type);
            msg.setData(b);
            handler.sendMessage(msg);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // All custom drawing happens in the non-shadow pass. The marker icons are drawn by the
        // base class after the loop, so they sit on top of the titles and squares.
        if (!shadow) {
            for (int i = 0; i < overlayItemList.size(); i++) {
                OverlayItem_Marker olItem = overlayItemList.get(i);
                int item_type = olItem.GetItemType();
                GeoPoint pt = (GeoPoint) olItem.getPoint();
                Point point = new Point();
                mapView.getProjection().toPixels(pt, point);
                float angle = mapView.getMapOrientation();
                float offset = 0, bg_offset = 2.0f;
                // Offsets depend on the screen size class and the item type: offset pushes the
                // title down, and bg_offset is half the side of the square behind a static object.
                // On a NORMAL screen a static object gets img_offset 18, so bg_offset is 27 (a 54
                // px square) and offset is 47. Size classes not listed here keep offset 0 and
                // bg_offset 2.
                if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    if(item_type == Constants.ITEM_DEVICE) {
                        offset = 36;
                        bg_offset = 2.0f;
                    }
                    else if(item_type == Constants.ITEM_STAT_OBJECT) {
                        int img_offset = 18;
                        bg_offset = (img_offset * 1.5f);
                        offset = 20.0f + (img_offset * 1.5f);
                    }
                }
                else if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    if(item_type == Constants.ITEM_DEVICE) {
                        offset = 12 * 1.5f;
                        bg_offset = 2.0f;
                    }
                    else if(item_type == Constants.ITEM_STAT_OBJECT) {
                        int img_offset = 12;
                        bg_offset = 1.1f * img_offset;
                        offset = 15.0f + 1.1f * img_offset;
                    }
                }
                else if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    if(item_type == Constants.ITEM_DEVICE) {
                        offset = 40;
                        bg_offset = 2.0f;
                    }
                    else if(item_type == Constants.ITEM_STAT_OBJECT) {
                        int img_offset = 20;
                        bg_offset = (img_offset * 1.5f);
                        offset = 20.0f + (img_offset * 1.5f);
                    }
                }
                else if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    if(item_type == Constants.ITEM_DEVICE) {
                        offset = 44;
                        bg_offset = 2.0f;
                    }
                    else if(item_type == Constants.ITEM_STAT_OBJECT) {
                        int img_offset = 22;
                        bg_offset = (img_offset * 1.5f);
                        offset = 20.0f + (img_offset * 1.5f);
                    }
                }

                Paint textPaint = new Paint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(textSize);
                if(textColor == 0)
                    textPaint.setARGB(200, 0, 0, 0);
                else
                    textPaint.setColor(textColor);

                // When the map is rotated, the canvas is turned back by the map angle around the
                // item point so the title and the square stay upright; save and restore use the
                // same test, so they stay paired.
                if(mapView.getMapOrientation() != 0) {
                    canvas.save();
                    canvas.rotate(-angle, (float) point.x, (float) point.y);
                }

                try {
                    // The baseline sits half the item height plus offset plus 20 px below the
                    // point; for example, a 40 px high device item on a NORMAL screen gets point.y
                    // + 20 + 36 + 20 = point.y + 76.
                    canvas.drawText(olItem.getTitle(), point.x, point.y + olItem.getHeight()/2 + offset + 20, textPaint);
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Rounded square of side 2 * bg_offset centred on the item point, filled pale
                // yellow at alpha 200 and outlined in grey 2 px wide.
                if(item_type == Constants.ITEM_STAT_OBJECT) {
                    RectF r = new RectF((float) point.x - bg_offset, (float) point.y - bg_offset, (float) point.x + bg_offset, (float) point.y + bg_offset);
                    Paint rectPaint = new Paint();
                    rectPaint.setStyle(Paint.Style.FILL);
                    rectPaint.setARGB(200, 255, 253, 179);
                    canvas.drawRoundRect(r,10,10,rectPaint);

                    Paint rectPaintStroke = new Paint();
                    rectPaintStroke.setStyle(Paint.Style.STROKE);
                    rectPaintStroke.setStrokeWidth(2.0f);
                    rectPaintStroke.setARGB(255, 141, 142, 127);
                    canvas.drawRoundRect(r,10,10,rectPaintStroke);
                }

                if(mapView.getMapOrientation() != 0) {
                    canvas.restore();
                }
            }

            if(canvas != null && mapView != null) {
                try {
                    super.draw(canvas, mapView, false);
                }
                catch (NullPointerException e) {
                    Logger.w(Tag, e, false);
                }
            }
        }
    }

    @Override
    public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
        return false;
    }
}
