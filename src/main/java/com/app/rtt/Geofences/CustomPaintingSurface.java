/*
 * A View laid over an osmdroid MapView that draws an editable rectangle: a red outline with a grey
 * square handle on each corner. Its edges are kept in view-pixel fields that onDraw fills from a
 * geofence Polygon, from a square centred on the map, or from setSize. Touch events then move or
 * resize those fields. On release, the map-metre size is written to a TextView and the listener is
 * told whether the device marker still fits inside. setNewZone converts the pixels back to geo
 * points in the Polygon, so init must have supplied the map before projections are used.
 */
package com.app.rtt.Geofences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

public class CustomPaintingSurface extends View {

    /**
     * Minimum movement in pixels, on either axis, before the freehand branch of touch_move extends
     * mPath.
     */
    private static final float TOUCH_TOLERANCE = 4f;

    private final String Tag = "CustomPaintingSurface";
    /**
     * (mX, mY) starts as the top-left corner and (mX1, mY1) as the bottom-right, in view pixels;
     * resizing can swap them. All four at -1 means no rectangle is set yet.
     */
    private float mX, mY;
    private float mX1, mY1;
    /**
     * distW is the metre length of the left edge and distH that of the top edge, as last computed
     * by updateDistance.
     */
    private int distW = 0, distH = 0;
    private Path mPath;
    private Paint mPaint, anchorPaint;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Mode drawingMode = Mode.Polyline;
    private MapView map;

    private boolean firstDraw = false;
    protected boolean withArrows = false;

    private List<Point> pts = new ArrayList<>();

    private boolean dragMode = false, resizeMode = false;
    /**
     * Finger position at the previous touch event, so each move applies only the change since
     * then.
     */
    private float dragX, dragY;

    /**
     * Set once geoZone's bounds have been copied into the edges, so later redraws keep the user's
     * edits instead of snapping back to the polygon.
     */
    private boolean geoSet = false;
    transient Polygon lastPolygon = null;

    private Polygon geoZone;
    private TextView zone_size;
    private DeviceModel device;
    private OnResizeListener listener;

    public CustomPaintingSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        mY1 = -1;
        mY = -1;
        mX1 = -1;
        mX = -1;
    }

    public void setMode(Mode drawingMode) {
        this.drawingMode = drawingMode;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    /**
     * x0/x1 are latitudes and y0/y1 longitudes; each is projected to a pixel edge on its own axis.
     */
    public void setSize(float x0, float y0, float x1, float y1) {
        Projection projection = map.getProjection();

        mY = projection.getLongPixelYFromLatitude(x0);
        mX = projection.getLongPixelXFromLongitude(y0);
        mX1 = projection.getLongPixelXFromLongitude(y1);
        mY1 = projection.getLongPixelYFromLatitude(x1);

        if (mCanvas != null) {
            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
        }
    }

    public void setDevice(DeviceModel device){
        this.device = device;
    }

    public void setFirstDraw(boolean flag){
        firstDraw = flag;
    }

    /**
     * Marks the rectangle as unset, so the next onDraw builds the default centred square.
     */
    public void resetZoneSet(){
        mX = -1;
        mX1 = -1;
        mY = -1;
        mY1 = -1;
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // Both paints are rebuilt on every draw, so mPaint is null until the first onDraw has run.
        mCanvas = new Canvas(mBitmap);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        anchorPaint = new Paint();
        anchorPaint.setAntiAlias(true);
        anchorPaint.setDither(true);
        anchorPaint.setColor(0xFF868686);
        anchorPaint.setStyle(Paint.Style.FILL);
        anchorPaint.setStrokeJoin(Paint.Join.ROUND);
        anchorPaint.setStrokeCap(Paint.Cap.ROUND);
        anchorPaint.setStrokeWidth(12);

        try {
            // A newly set polygon wins, but only once per setGeoZone call. The centred default
            // applies only while all four edges are still -1.
            if (geoZone != null && geoZone.getActualPoints().size() != 0 && !geoSet) {
                geoSet = true;
                Projection projection = map.getProjection();
                RectL rect = getRect(geoZone);
                mX = rect.left;
                mX1 = rect.right;
                mY = rect.top;
                mY1 = rect.bottom;
            }
            else if (mX == -1 && mX1 == -1 && mY == -1 && mY1 == -1) {
                map.getMapCenter();

                Projection projection = map.getProjection();
                float x = projection.getScreenCenterX();
                float y = projection.getScreenCenterY();

                Rect mapRect = new Rect();
                map.getScreenRect(mapRect);

                // The default is a square based on the shorter side of the map. For example, a
                // 1080x1920 map gives len = 540 - 100 = 440, so a centre at (540, 960) yields
                // edges 100..980 by 520..1400.
                int map_size = mapRect.height() > mapRect.width() ? mapRect.width() : mapRect.height();
                float len = (float) map_size / 2 - 100;

                mX = x - len;
                mX1 = x + len;
                mY = y - len;
                mY1 = y + len;
            }
        } catch (NullPointerException ex){
            ex.printStackTrace();
        }

        canvas.drawRect(mX, mY, mX1, mY1, mPaint);

        // Each handle is a 50-pixel square centred on a corner. It matches the ±25 hit boxes of
        // the isXxxCorner tests.
        canvas.drawRect(mX - 25, mY - 25, mX + 25, mY + 25, anchorPaint);
        canvas.drawRect(mX - 25, mY1 - 25, mX + 25, mY1 + 25, anchorPaint);
        canvas.drawRect(mX1 - 25, mY - 25, mX1 + 25, mY + 25, anchorPaint);
        canvas.drawRect(mX1 - 25, mY1 - 25, mX1 + 25, mY1 + 25, anchorPaint);

        // The size label is filled on the first draw after setFirstDraw(true), and then only again
        // by touch handling.
        if (firstDraw) {
            updateDistance();
            firstDraw = false;
        }
    }

    /**
     * Projects three corners back to geo points and measures the geodesic distances along the left
     * and top edges. The label reads "distW m x distH m".
     */
    public void updateDistance(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(50);
        paint.setColor(Color.BLUE);

        Rect mapRect = new Rect();
        map.getScreenRect(mapRect);

        Projection projection = map.getProjection();
        GeoPoint gp1 = new GeoPoint(projection.fromPixels(Math.round(mX), Math.round(mY)));
        GeoPoint gp2 = new GeoPoint(projection.fromPixels(Math.round(mX), Math.round(mY1)));
        GeoPoint gp3 = new GeoPoint(projection.fromPixels(Math.round(mX1), Math.round(mY)));

        distW = (int) Math.round(gp1.distanceToAsDouble(gp2));
        distH = (int) Math.round(gp1.distanceToAsDouble(gp3));

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(String.valueOf(distW)).append("m x ").append(String.valueOf(distH)).append("m");
        zone_size.setText(strBuilder.toString());
    }

    public int getDistH(){
        return distH;
    }

    public int getDistW(){
        return distW;
    }

    /**
     * Despite their names, left/right hold the minimum and maximum latitude and top/bottom the
     * minimum and maximum longitude. The highest latitude becomes the pixel top, because y grows
     * southward. An empty polygon makes get(0) throw.
     */
    private RectL getRect(Polygon polygon){
        double left = polygon.getPoints().get(0).getLatitude();
        double right = polygon.getPoints().get(0).getLatitude();
        double top = polygon.getPoints().get(0).getLongitude();
        double bottom = polygon.getPoints().get(0).getLongitude();

        for (GeoPoint gp : polygon.getPoints()){
            if (gp.getLatitude() < left) left = gp.getLatitude();
            if (gp.getLatitude() > right) right = gp.getLatitude();
            if (gp.getLongitude() < top) top = gp.getLongitude();
            if (gp.getLongitude() > bottom) bottom = gp.getLongitude();
        }

        Projection projection = map.getProjection();

        return new RectL(projection.getLongPixelXFromLongitude(top),
                projection.getLongPixelYFromLatitude(right),
                projection.getLongPixelXFromLongitude(bottom),
                projection.getLongPixelYFromLatitude(left));
    }

    public void init (MapView map) {
        this.map = map;
    }

    public void setSizeTextView(TextView zone_size) {
        this.zone_size = zone_size;
    }

    private boolean isLeftTopCorner(float x, float y){
        return x > mX - 25 && x < mX + 25 && y > mY - 25 && y < mY + 25;
    }

    private boolean isLeftBottomCorner(float x, float y){
        return x > mX - 25 && x < mX + 25 && y > mY1 - 25 && y < mY1 + 25;
    }

    private boolean isRightTopCorner(float x, float y){
        return x > mX1 - 25 && x < mX1 + 25 && y > mY - 25 && y < mY + 25;
    }

    private boolean isRightBottomCorner(float x, float y){
        return x > mX1 - 25 && x < mX1 + 25 && y > mY1 - 25 && y < mY1 + 25;
    }

    public void setGeoZone(Polygon zone){
        geoZone = zone;
        geoSet = false;
    }

    private void touch_start (float x, float y) {
        Logger.i(Tag, "touch start", false);
        mPath.reset();
        mPath.moveTo(x, y);
        dragMode = false;
        resizeMode = false;

        // A touch inside the rectangle, at least 40 px from every edge, starts a drag. One within
        // 25 px of a corner starts a resize. Anything else selects neither mode. For example, with
        // edges (100,100)-(900,900), a touch at (500,500) drags and one at (110,890) resizes the
        // bottom-left corner.
        if (x > mX + 40 && x < mX1 - 40 && y > mY + 40 && y < mY1 - 40){
            Logger.i(Tag, "dragMode", false);
            dragMode = true;
            dragX = x;
            dragY = y;
        }
        else if (isLeftTopCorner(x, y) || isLeftBottomCorner(x, y) || isRightTopCorner(x, y) || isRightBottomCorner(x, y)) {
            Logger.i(Tag, "resizeMode", false);
            resizeMode = true;
            dragX = x;
            dragY = y;
        }
        else {
            Logger.i(Tag, "moveMap", false);
            dragMode = false;
            resizeMode = false;
        }
    }

    private void touch_move (float x, float y) {
        Logger.i(Tag, "touch move", false);
        // dx and dy are measured from (mX, mY) and are used only by the freehand branch at the
        // end.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        updateDistance();

        if (dragMode){
            float dx1 = x - dragX;
            float dy1 = y - dragY;
            if (device == null) {
                mX += dx1;
                mY += dy1;
                mX1 += dx1;
                mY1 += dy1;
                mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
            }
            else {
                float xBall = map.getProjection().getLongPixelXFromLongitude(device.getLongitude());
                float yBall = map.getProjection().getLongPixelYFromLatitude(device.getLatitude());
                if (xBall - 20 > mX + dx1 && xBall + 20 < mX1 + dx1){
                    mX += dx1;
                    mX1 += dx1;
                }
                if (yBall - 20 > mY + dy1 && yBall + 20 < mY1 + dy1){
                    mY += dy1;
                    mY1 += dy1;
                }
                mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
            }

            dragX = x;
            dragY = y;
            return;
        }
        if (resizeMode){
            float dx1 = x - dragX;
            float dy1 = y - dragY;
            // The previous finger position picks the corner. That corner moves by the same delta
            // as dragX/dragY, so the finger stays on it. If the rectangle is under 50 px,
            // overlapping hit boxes can move more than one corner.
            if (isLeftTopCorner(dragX, dragY)) {
                mX += dx1;
                mY += dy1;
            }
            if (isLeftBottomCorner(dragX, dragY)) {
                mX += dx1;
                mY1 += dy1;
            }
            if (isRightTopCorner(dragX, dragY)) {
                mX1 += dx1;
                mY += dy1;
            }
            if (isRightBottomCorner(dragX, dragY)) {
                mX1 += dx1;
                mY1 += dy1;
            }
            mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);

            dragX = x;
            dragY = y;
            return;
        }

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX1 = x;
            mY1 = y;
        }
    }

    private void touch_up () {
        Logger.i(Tag, "touch up", false);
        mPath.lineTo(mX, mY);
        mCanvas.drawRect(mX, mY, mX1, mY1, mPaint);
        updateDistance();

        boolean inBounding = true;

        dragMode = false;
        resizeMode = false;

        if (device != null) {
            float xBall = map.getProjection().getLongPixelXFromLongitude(device.getLongitude());
            float yBall = map.getProjection().getLongPixelYFromLatitude(device.getLatitude());

            // min/max allow for a resize that dragged one corner past the opposite one. The marker
            // must clear every edge by more than 20 px, otherwise an error toast is shown.
            if (!(xBall - 20 > Math.min(mX, mX1) && xBall + 20 < Math.max(mX1,mX) &&
                    yBall - 20 > Math.min(mY, mY1) && yBall + 20 < Math.max(mY1, mY))){
                inBounding = false;
                CustomTools.ShowToast(getContext(), getContext().getString(R.string.zone_set_error));
            }
        }

        // The listener gets the raw pixel corners and the fit result. It is called whether or not
        // the rectangle is valid.
        if (listener != null)
            listener.OnResize(mX, mY, mX1, mY1, inBounding);
    }

    /**
     * Writes the four pixel corners back as geo points, in the order top-left, bottom-left,
     * bottom-right, top-right, replacing geoZone's points. Without a map it does nothing.
     */
    public void setNewZone (){
        if (map != null) {
            Projection projection = map.getProjection();

            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
            GeoPoint gp1 = new GeoPoint(projection.fromPixels(Math.round(mX), Math.round(mY)));
            geoPoints.add(new GeoPoint((IGeoPoint) gp1));
            GeoPoint gp2 = new GeoPoint(projection.fromPixels(Math.round(mX), Math.round(mY1)));
            geoPoints.add(new GeoPoint((IGeoPoint) gp2));
            GeoPoint gp3 = new GeoPoint(projection.fromPixels(Math.round(mX1), Math.round(mY1)));
            geoPoints.add(new GeoPoint((IGeoPoint) gp3));
            GeoPoint gp4 = new GeoPoint(projection.fromPixels(Math.round(mX1), Math.round(mY)));
            geoPoints.add(new GeoPoint((IGeoPoint) gp4));

            if (geoZone != null) {
                geoZone.getPoints().clear();
                geoZone.setPoints(geoPoints);
            }

            map.invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.i(Tag, "on touch", false);
        float x = event.getX();
        float y = event.getY();
        // Every event's position is appended, so pts grows for the life of the view.
        pts.add(new Point((int)x, (int)y));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Logger.i(Tag, "ACTION_DOWN", false);
                touch_start(x, y);
                invalidate();
                // Returning false for a touch outside the rectangle and handles means this view
                // skips the rest of that gesture, so it can reach views beneath.
                return resizeMode || dragMode;
            case MotionEvent.ACTION_MOVE:
                Logger.i(Tag, "ACTION_MOVE", false);
                touch_move(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                Logger.i(Tag, "ACTION_UP", false);
                touch_up();
                invalidate();
                break;
        }
        return false;
    }

    /**
     * Drops the map reference, after which onDraw's map calls hit the NullPointerException catch.
     */
    public void destroy(){
        map = null;
        lastPolygon = null;
    }

    public void setOnResizeListener(OnResizeListener listener){
        this.listener = listener;
    }

    public enum Mode {
        Polyline,
        Polygon,
        PolygonHole
    }

    public interface OnResizeListener{
        /**
         * Coordinates are view pixels. inBounding is false only when a device is set and its
         * marker does not fit inside the rectangle.
         */
        void OnResize(float x0, float y0, float x1, float y1, boolean inBounding);
    }
}
