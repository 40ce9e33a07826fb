package com.app.rtt.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tracks of a tracker: loading the points of chosen days (viewer_coos_track_more.php) with a cache
 * of the server's answer under the app folder (cache/&lt;code&gt;/&lt;md5 of the request&gt;),
 * parking points, the days that have data, deleting points, and drawing a track on the map.
 */
public class TrackPath {
    private static final String Tag = "RTTViewer_TrackPath";
    /** Ids of the overlays a track puts on the map. */
    private static final String PATH_ID = "track_path", POINT_ID = "track_point", MOVE_ID = "track_move", PARK_ID = "track_park";

    /**
     * Parameters of a track request as the track dialog sets them; kept as JSON in the prefs
     * ("track_params") and handed to ExportActivity.
     */
    public static class TrackParams implements Cloneable {
        /** 1 = the dates are the ends of one interval, 2 = each date is a day of its own. */
        private int period = 2;
        private List<Calendar> date = new ArrayList<>();
        /** The days that have data (getDates), for the calendar. */
        private List<Calendar> dataDate = new ArrayList<>();
        private String timeFrom = "00:00", timeTo = "23:59";
        private int zoomTrack = 15, timePark = 5, timeShutdown = 5, typeMove = 1, smoothValue = 3;
        private boolean colorTrack, moveTrack, parkTrack, ignoreCoords, filterTrack, smoothTrack;

        public TrackParams() {
            date.add(Calendar.getInstance());
        }

        public int getPeriod() { return period; }
        public void setPeriod(int period) { this.period = period; }
        public List<Calendar> getDate() { return date; }
        public void setDate(List<Calendar> date) { this.date = new ArrayList<>(date); }
        public List<Calendar> getDataDate() { return dataDate; }
        public void setDataDate(List<Calendar> dataDate) { this.dataDate = new ArrayList<>(dataDate); }
        public String getTimeFrom() { return timeFrom; }
        public void setTimeFrom(String timeFrom) { this.timeFrom = timeFrom; }
        public String getTimeTo() { return timeTo; }
        public void setTimeTo(String timeTo) { this.timeTo = timeTo; }
        public int getZoomTrack() { return zoomTrack; }
        public void setZoomTrack(int zoomTrack) { this.zoomTrack = zoomTrack; }
        public int getTimePark() { return timePark; }
        public void setTimePark(int timePark) { this.timePark = timePark; }
        public int getTimeShutdown() { return timeShutdown; }
        public void setTimeShutdown(int timeShutdown) { this.timeShutdown = timeShutdown; }
        /** 1 car, 2 person. */
        public int getTypeMove() { return typeMove; }
        public void setTypeMove(int typeMove) { this.typeMove = typeMove; }
        public int getSmoothValue() { return smoothValue; }
        public void setSmoothValue(int smoothValue) { this.smoothValue = smoothValue; }
        public boolean isColorTrack() { return colorTrack; }
        public void setColorTrack(boolean colorTrack) { this.colorTrack = colorTrack; }
        public boolean isMoveTrack() { return moveTrack; }
        public void setMoveTrack(boolean moveTrack) { this.moveTrack = moveTrack; }
        public boolean isParkTrack() { return parkTrack; }
        public void setParkTrack(boolean parkTrack) { this.parkTrack = parkTrack; }
        public boolean isIgnoreCoords() { return ignoreCoords; }
        public void setIgnoreCoords(boolean ignoreCoords) { this.ignoreCoords = ignoreCoords; }
        public boolean isFilterTrack() { return filterTrack; }
        public void setFilterTrack(boolean filterTrack) { this.filterTrack = filterTrack; }
        public boolean isSmoothTrack() { return smoothTrack; }
        public void setSmoothTrack(boolean smoothTrack) { this.smoothTrack = smoothTrack; }

        /** The dates as "dd.MM.yyyy", joined by ", ". */
        public String getDateToString() {
            StringBuilder b = new StringBuilder();
            for (Calendar c : date) b.append(b.length() == 0 ? "" : ", ").append(format("dd.MM.yyyy", c));
            return b.toString();
        }

        /** The first and the last date as "dd.MM.yyyy - dd.MM.yyyy" (one date alone when they are the same day). */
        public String getDateToInterval() {
            if (date.isEmpty()) return "";
            String first = format("dd.MM.yyyy", date.get(0)), last = format("dd.MM.yyyy", date.get(date.size() - 1));
            return first.equals(last) ? first : first + " - " + last;
        }

        /** The day of a one-date request as "dd.MM.yyyy" (CustomTools.get_current_date(".", 1) for today); several dates give getDateToString(). */
        public String getDateFullString() {
            return getDateToString();
        }

        @Override
        public Object clone() {
            try {
                TrackParams copy = (TrackParams) super.clone();
                copy.date = new ArrayList<>();
                for (Calendar c : date) copy.date.add((Calendar) c.clone());
                copy.dataDate = new ArrayList<>(dataDate);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The time ranges to request: one from the first date's timeFrom to the last date's timeTo
         * for an interval, else timeFrom..timeTo of every date ("yyyy-MM-dd HH:mm:ss" pairs).
         */
        List<String[]> ranges() {
            List<String[]> list = new ArrayList<>();
            List<Calendar> sorted = new ArrayList<>(date);
            Collections.sort(sorted);
            if (sorted.isEmpty()) return list;
            if (period == 1)
                list.add(new String[]{format("yyyy-MM-dd", sorted.get(0)) + " " + timeFrom + ":00", format("yyyy-MM-dd", sorted.get(sorted.size() - 1)) + " " + timeTo + ":59"});
            else
                for (Calendar c : sorted)
                    list.add(new String[]{format("yyyy-MM-dd", c) + " " + timeFrom + ":00", format("yyyy-MM-dd", c) + " " + timeTo + ":59"});
            return list;
        }

        /** What the track of a tracker depends on, for the cache file name. */
        String cacheKey(String code) {
            StringBuilder b = new StringBuilder(code);
            for (String[] r : ranges()) b.append('|').append(r[0]).append('|').append(r[1]);
            return b.toString();
        }
    }

    /** Figures of a loaded track for the track card (TrackFragment). */
    public static class TrackInfo {
        private String code = "";
        private double allDistance;
        private String maxSpeed = "0", minSpeed = "0", avgSpeed = "0";
        private int maxAlt, minAlt, avgAlt, allPoint, viewPoint;
        /** "lat,lon" of the extreme points; "" none. */
        private String maxSpeedPoint = "", minSpeedPoint = "", maxAltPoint = "", minAltPoint = "";

        public String getCode() { return code; }
        /** Kilometres. */
        public double getAllDistance() { return allDistance; }
        public String getMaxSpeed() { return maxSpeed; }
        public String getMinSpeed() { return minSpeed; }
        public String getAvgSpeed() { return avgSpeed; }
        public int getMaxAlt() { return maxAlt; }
        public int getMinAlt() { return minAlt; }
        public int getAvgAlt() { return avgAlt; }
        /** Points the server gave. */
        public int getAllPoint() { return allPoint; }
        /** Points left after the filters. */
        public int getViewPoint() { return viewPoint; }
        public String getMaxSpeedPoint() { return maxSpeedPoint; }
        public String getMinSpeedPoint() { return minSpeedPoint; }
        public String getMaxAltPoint() { return maxAltPoint; }
        public String getMinAltPoint() { return minAltPoint; }

        void fill(String code, int all, ArrayList<TrackPoint> points) {
            this.code = code;
            allPoint = all;
            viewPoint = points.size();
            if (points.isEmpty()) return;
            DeviceModel maxS = null, minS = null, maxA = null, minA = null;
            double speedSum = 0, altSum = 0, meters = 0;
            for (int i = 0; i < points.size(); i++) {
                DeviceModel m = points.get(i).getModel();
                if (maxS == null || m.getSpeed() > maxS.getSpeed()) maxS = m;
                if (minS == null || m.getSpeed() < minS.getSpeed()) minS = m;
                if (maxA == null || m.getAltitude() > maxA.getAltitude()) maxA = m;
                if (minA == null || m.getAltitude() < minA.getAltitude()) minA = m;
                speedSum += m.getSpeed();
                altSum += m.getAltitude();
                if (i > 0) meters += points.get(i - 1).getPoint().distanceToAsDouble(points.get(i).getPoint());
            }
            allDistance = meters / 1000d;
            maxSpeed = String.valueOf(Math.round(maxS.getSpeed()));
            minSpeed = String.valueOf(Math.round(minS.getSpeed()));
            avgSpeed = String.valueOf(Math.round(speedSum / points.size()));
            maxAlt = (int) Math.round(maxA.getAltitude());
            minAlt = (int) Math.round(minA.getAltitude());
            avgAlt = (int) Math.round(altSum / points.size());
            maxSpeedPoint = maxS.getLatitude() + "," + maxS.getLongitude();
            minSpeedPoint = minS.getLatitude() + "," + minS.getLongitude();
            maxAltPoint = maxA.getLatitude() + "," + maxA.getLongitude();
            minAltPoint = minA.getLatitude() + "," + minA.getLongitude();
        }
    }

    /** One point of a track: the server's point and its place. */
    public static class TrackPoint {
        private final DeviceModel model;
        private final GeoPoint point;

        public TrackPoint(DeviceModel model) {
            this.model = model;
            point = new GeoPoint(model.getLatitude(), model.getLongitude(), model.getAltitude());
        }

        /** The tracker code the point belongs to. */
        public String getDevice() { return model.getCode(); }
        public GeoPoint getPoint() { return point; }
        public DeviceModel getModel() { return model; }
    }

    /** The points of one loaded track and the server's answer they came from. */
    public static class TrackPoints {
        private final ArrayList<TrackPoint> points = new ArrayList<>();
        private String serverAnswer = "";

        public ArrayList<TrackPoint> getPoints() { return points; }
        public String getServerAnswer() { return serverAnswer; }
    }

    /** A stop of the tracker (getParkingPoint.php): a parking, or the engine off when turnOff. */
    public static class ParkPoint {
        private final GeoPoint point;
        private final String start, stop;
        private final int minutes;
        private final boolean turnOff;

        public ParkPoint(GeoPoint point, String start, String stop, int minutes, boolean turnOff) {
            this.point = point;
            this.start = start;
            this.stop = stop;
            this.minutes = minutes;
            this.turnOff = turnOff;
        }

        public GeoPoint getPoint() { return point; }
        public String getStart() { return start; }
        public String getStop() { return stop; }
        public int getMinutes() { return minutes; }
        public boolean isTurnOff() { return turnOff; }
    }

    /** Marker of a track point: a dot (POINT) or an arrow along the way (MOVE), size in dp. */
    public static class MarkerDrawable extends Drawable {
        public enum Type {POINT, MOVE}

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Type type;
        private final int size;

        public MarkerDrawable(Context context, Resources resources, int color, int size, Type type) {
            this.type = type;
            this.size = Math.max(1, Math.round(size * resources.getDisplayMetrics().density));
            paint.setColor(color);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(Math.max(1f, this.size / 6f));
            setBounds(0, 0, this.size, this.size);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height(), l = getBounds().left, t = getBounds().top;
            if (type == Type.POINT) {
                canvas.drawCircle(l + w / 2, t + h / 2, Math.min(w, h) / 2 - border.getStrokeWidth(), paint);
                canvas.drawCircle(l + w / 2, t + h / 2, Math.min(w, h) / 2 - border.getStrokeWidth(), border);
            } else {
                Path arrow = new Path();
                arrow.moveTo(l + w / 2, t);
                arrow.lineTo(l + w, t + h);
                arrow.lineTo(l + w / 2, t + h * 0.7f);
                arrow.lineTo(l, t + h);
                arrow.close();
                canvas.drawPath(arrow, paint);
                canvas.drawPath(arrow, border);
            }
        }

        @Override
        public int getIntrinsicWidth() { return size; }
        @Override
        public int getIntrinsicHeight() { return size; }
        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override
        public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** deletePoints: the one point or all points of its day. */
    public enum DeletePointType {SINGLE, ALL}

    /** The track shown on the map changed (another track chosen). */
    public interface OnDeviceChanged {
        void onChange();
    }

    /** The server's answer of deletePoints, on the main thread ("1000" ok, "1001"-"1003" errors). */
    public interface OnDateRequestCompete {
        void onComplete(String response);
    }

    /** getDates: the days with data, on the main thread; null when the request failed. */
    public interface OnDatesLoaded {
        void onLoaded(List<Calendar> dates);
    }

    /** getTrack: false when some of the requested days could not be loaded. */
    public interface OnLoadEnded {
        void onEnded(boolean ended);
    }

    static String format(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /** username/passmd of the account, "guest" without one (the demo tracker). */
    private static Map<String, String> params(Context context) {
        Map<String, String> params = Commons.accountParams(context, null, null);
        if (params.get("username").isEmpty()) {
            params.put("username", "guest");
            params.remove("passmd");
        }
        return params;
    }

    /**
     * The server's points of a tracker for the time ranges of params (a JSON array of points as
     * DeviceModel.fromGson reads it); null when a request failed.
     */
    public static String loadTracks(Context context, String code, TrackParams params) {
        JSONArray all = new JSONArray();
        for (String[] range : params.ranges()) {
            Map<String, String> post = params(context);
            post.put("code", code);
            post.put("from", range[0]);
            post.put("to", range[1]);
            String reply = HttpTools.get_https_post_response(context, WebApi.getTrackPhpPath(context), post);
            if (reply == null || reply.isEmpty()) return null;
            try {
                JSONArray part = new JSONArray(reply);
                for (int i = 0; i < part.length(); i++) all.put(part.get(i));
            } catch (JSONException e) {
                Logger.e(Tag, "Track reply does not parse: " + reply, false);
                return null;
            }
        }
        return all.toString();
    }

    /** The cache file of a track: &lt;app folder&gt;/cache/&lt;code&gt;/&lt;md5 of code and ranges&gt;. */
    private static File cacheFile(Context context, TrackParams params, String code) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = settings.getString("pref_app_folder", "");
        if (folder.isEmpty()) folder = Commons.getAppPath(context);
        return new File(folder + "/cache/" + code + "/" + CustomTools.getMD5String(params.cacheKey(code)));
    }

    /** The cached server answer of this track, "" when none. */
    public static String readCache(Context context, TrackParams params, String code) {
        File file = cacheFile(context, params, code);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            Logger.e(Tag, "", e, false);
            return "";
        }
    }

    public static boolean cacheExist(Context context, TrackParams params, String code) {
        return cacheFile(context, params, code).isFile();
    }

    /** A cache younger than maxAge milliseconds exists. */
    public static boolean cacheExist(Context context, TrackParams params, String code, long maxAge) {
        File file = cacheFile(context, params, code);
        return file.isFile() && System.currentTimeMillis() - file.lastModified() < maxAge;
    }

    private static void writeCache(Context context, TrackParams params, String code, String answer) {
        File file = cacheFile(context, params, code);
        try {
            if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
            Files.write(file.toPath(), answer.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.e(Tag, "Track cache not written", e, false);
        }
    }

    /**
     * Points of a track (blocking: call it off the main thread): from the cache when useCache and
     * one exists, else from the server, whose answer then becomes the cache. The filters of params
     * apply and info gets the track's figures. null when the server could not be reached.
     */
    public static TrackPoints getTrack(Context context, String code, TrackParams params, TrackInfo info, boolean useCache, OnLoadEnded listener) {
        String answer = useCache ? readCache(context, params, code) : "";
        if (answer.isEmpty()) {
            answer = loadTracks(context, code, params);
            if (answer == null) {
                if (listener != null) listener.onEnded(false);
                return null;
            }
            if (!answer.equals("[]")) writeCache(context, params, code, answer);
        }
        TrackPoints result = new TrackPoints();
        result.serverAnswer = answer;
        ArrayList<DeviceModel> models = DeviceModel.fromGson(context, answer);
        for (DeviceModel m : models) {
            if (m.getCode() == null || m.getCode().isEmpty()) m.setCode(code);
            if (m.getLatitude() == 0 && m.getLongitude() == 0) continue;
            if (params.isFilterTrack() && "s".equals(m.getGpslbs())) continue;
            if (params.isIgnoreCoords() && !result.points.isEmpty()) {
                DeviceModel last = result.points.get(result.points.size() - 1).getModel();
                if (last.getLatitude() == m.getLatitude() && last.getLongitude() == m.getLongitude()) continue;
            }
            result.points.add(new TrackPoint(m));
        }
        if (params.isSmoothTrack() && params.getSmoothValue() > 1) smooth(result.points, params.getSmoothValue());
        if (info != null) info.fill(code, models.size(), result.points);
        if (listener != null) listener.onEnded(true);
        return result;
    }

    /** Moving average of the places over window points (the ends stay). */
    private static void smooth(ArrayList<TrackPoint> points, int window) {
        int half = window / 2;
        ArrayList<GeoPoint> smoothed = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double lat = 0, lon = 0;
            int n = 0;
            for (int j = Math.max(0, i - half); j <= Math.min(points.size() - 1, i + half); j++, n++) {
                lat += points.get(j).getModel().getLatitude();
                lon += points.get(j).getModel().getLongitude();
            }
            smoothed.add(new GeoPoint(lat / n, lon / n));
        }
        for (int i = 1; i < points.size() - 1; i++) {
            points.get(i).point.setLatitude(smoothed.get(i).getLatitude());
            points.get(i).point.setLongitude(smoothed.get(i).getLongitude());
        }
    }

    /**
     * Stops of the tracker in the track's ranges (blocking): parkings of at least timePark
     * minutes and engine-off stops of at least timeShutdown minutes. Empty when none or on error.
     */
    public static ArrayList<ParkPoint> getPark(Context context, String code, TrackParams params) {
        ArrayList<ParkPoint> parks = new ArrayList<>();
        for (String[] range : params.ranges()) {
            Map<String, String> post = params(context);
            post.put("code", code);
            post.put("from", range[0]);
            post.put("to", range[1]);
            post.put("park", String.valueOf(params.getTimePark()));
            post.put("shutdown", String.valueOf(params.getTimeShutdown()));
            String reply = HttpTools.get_https_post_response(context, WebApi.getParkingPhpPath(context), post);
            try {
                JSONArray array = new JSONArray(reply);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    if (!o.has("lat")) continue;
                    parks.add(new ParkPoint(new GeoPoint(o.getDouble("lat"), o.getDouble("lng")), o.optString("start"), o.optString("stop"),
                            o.optInt("minutes"), o.optInt("type", 1) == 2));
                }
            } catch (JSONException e) {
                Logger.e(Tag, "Parking reply does not parse: " + reply, false);
            }
        }
        return parks;
    }

    /** The days with points of these trackers (getday.php), handed to listener on the main thread. */
    public static void getDates(Context context, List<String> codes, OnDatesLoaded listener) {
        new Thread(() -> {
            Map<String, String> post = params(context);
            post.put("code", String.join(";", codes));
            String reply = HttpTools.get_https_post_response(context, WebApi.getDaysPhpPath(context), post);
            List<Calendar> dates = null;
            try {
                JSONArray array = new JSONArray(reply);
                dates = new ArrayList<>();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                for (int i = 0; i < array.length(); i++) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(f.parse(array.getString(i)));
                    dates.add(c);
                }
            } catch (JSONException | ParseException e) {
                Logger.e(Tag, "Days reply does not parse: " + reply, false);
                dates = null;
            }
            final List<Calendar> result = dates;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onLoaded(result);
            });
        }).start();
    }

    /**
     * Deletes one point (its id) or all points of its date (deletePoint.php); the answer goes to
     * listener on the main thread.
     */
    public static void deletePoints(Context context, String code, String date, long pointId, DeletePointType type, OnDateRequestCompete listener) {
        new Thread(() -> {
            Map<String, String> post = params(context);
            post.put("code", code);
            post.put("date", date);
            post.put("id", String.valueOf(pointId));
            post.put("type", type == DeletePointType.SINGLE ? "1" : "2");
            String reply = HttpTools.get_https_post_response(context, WebApi.getDeletePointsPhpPath(context), post);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onComplete(reply);
            });
        }).start();
    }

    /** The box around the points (a small box around a single point). */
    public static BoundingBox computeArea(ArrayList<TrackPoint> points) {
        double north = -90, south = 90, east = -180, west = 180;
        for (TrackPoint p : points) {
            north = Math.max(north, p.getPoint().getLatitude());
            south = Math.min(south, p.getPoint().getLatitude());
            east = Math.max(east, p.getPoint().getLongitude());
            west = Math.min(west, p.getPoint().getLongitude());
        }
        if (points.isEmpty()) return new BoundingBox(0, 0, 0, 0);
        if (north - south < 0.001) { north += 0.0005; south -= 0.0005; }
        if (east - west < 0.001) { east += 0.0005; west -= 0.0005; }
        return new BoundingBox(north, east, south, west);
    }

    /** Removes every track overlay (lines, points, arrows, parkings). */
    public static void clearPaths(MapView mapView) {
        List<Overlay> remove = new ArrayList<>();
        for (Overlay o : mapView.getOverlays())
            if (o instanceof Polyline && PATH_ID.equals(((Polyline) o).getId())
                    || o instanceof Marker && ((Marker) o).getId() != null && ((Marker) o).getId().startsWith("track_")
                    && !((Marker) o).getId().equals("track_info_point"))
                remove.add(o);
        mapView.getOverlayManager().removeAll(remove);
        mapView.invalidate();
    }

    /** Shows or hides the point markers of the tracks. */
    public static void showPoints(MapView mapView, boolean show) {
        for (Overlay o : mapView.getOverlays())
            if (o instanceof Marker && POINT_ID.equals(((Marker) o).getId())) o.setEnabled(show);
        mapView.invalidate();
    }

    /** The direction arrows are shown from zoom level zoom on and hidden below it. */
    public static void clearMarkers(MapView mapView, int zoom) {
        boolean show = mapView.getZoomLevelDouble() >= zoom;
        for (Overlay o : mapView.getOverlays())
            if (o instanceof Marker && MOVE_ID.equals(((Marker) o).getId())) o.setEnabled(show);
        mapView.invalidate();
    }

    /** Colour of a speed (km/h) on the speed card's scale: green slow, yellow, red fast. */
    private static int speedColor(double speed) {
        if (speed < 20) return Color.rgb(0x2e, 0x7d, 0x32);
        if (speed < 60) return Color.rgb(0xf9, 0xa8, 0x25);
        if (speed < 90) return Color.rgb(0xef, 0x6c, 0x00);
        return Color.rgb(0xc6, 0x28, 0x28);
    }

    private static double addLine(MapView mapView, List<GeoPoint> line, int color, int width) {
        Polyline polyline = new Polyline(mapView);
        polyline.setId(PATH_ID);
        polyline.setPoints(line);
        polyline.getOutlinePaint().setColor(color);
        polyline.getOutlinePaint().setStrokeWidth(width);
        polyline.setInfoWindow(null);
        mapView.getOverlayManager().add(polyline);
        return polyline.getDistance();
    }

    /** The track in one colour; returns its length in metres. cache: the track's server answer. */
    public static double drawPath(Context context, ArrayList<TrackPoint> points, int color, int width, MapView mapView, String cache) {
        List<GeoPoint> line = new ArrayList<>();
        for (TrackPoint p : points) line.add(p.getPoint());
        return addLine(mapView, line, color, width);
    }

    /** The track coloured by speed, one piece per pair of points; returns its length in metres. */
    public static double drawPath(Context context, ArrayList<TrackPoint> points, int width, MapView mapView, String cache) {
        double meters = 0;
        for (int i = 1; i < points.size(); i++) {
            List<GeoPoint> piece = new ArrayList<>();
            piece.add(points.get(i - 1).getPoint());
            piece.add(points.get(i).getPoint());
            meters += addLine(mapView, piece, speedColor(points.get(i).getModel().getSpeed()), width);
        }
        return meters;
    }

    /** drawPath in one colour with direction arrows (marker) at the points. */
    public static double drawPath(Context context, ArrayList<TrackPoint> points, int color, int width, MapView mapView, MarkerDrawable marker, String cache) {
        double meters = drawPath(context, points, color, width, mapView, cache);
        addArrows(mapView, points, marker);
        return meters;
    }

    /** drawPath coloured by speed with direction arrows (marker) at the points. */
    public static double drawPath(Context context, ArrayList<TrackPoint> points, int width, MapView mapView, MarkerDrawable marker, String cache) {
        double meters = drawPath(context, points, width, mapView, cache);
        addArrows(mapView, points, marker);
        return meters;
    }

    private static void addArrows(MapView mapView, ArrayList<TrackPoint> points, MarkerDrawable marker) {
        for (TrackPoint p : points) {
            Marker m = new Marker(mapView);
            m.setId(MOVE_ID);
            m.setPosition(p.getPoint());
            m.setIcon(marker);
            m.setRotation(-p.getModel().getAzimuth());
            m.setFlat(true);
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            m.setInfoWindow(null);
            mapView.getOverlayManager().add(m);
        }
    }

    /**
     * The points as markers (hidden until showPoints), each titled with its time and speed; progress
     * shows while they are added.
     */
    public static void drawPoints(Context context, ArrayList<TrackPoint> points, MapView mapView, MarkerDrawable marker, String cache, ProgressBar progress) {
        if (progress != null) progress.setVisibility(android.view.View.VISIBLE);
        for (TrackPoint p : points) {
            Marker m = new Marker(mapView);
            m.setId(POINT_ID);
            m.setPosition(p.getPoint());
            m.setIcon(marker);
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            m.setTitle(p.getModel().getDate() + " " + p.getModel().getTime());
            m.setSnippet(Math.round(p.getModel().getSpeed()) + " " + context.getString(R.string.device_info_spd));
            m.setRelatedObject(p.getModel());
            m.setEnabled(false);
            // a tap marks the point (moveToMapPosition); a tap on that mark opens the point in the info panel
            if (context instanceof Activity_Main)
                m.setOnMarkerClickListener((tapped, map) -> {
                    ((Activity_Main) context).moveToMapPosition(p.getPoint(), p.getModel());
                    return true;
                });
            mapView.getOverlayManager().add(m);
        }
        if (progress != null) progress.setVisibility(android.view.View.GONE);
    }

    /** Parkings with parking, engine-off stops with turnOff. */
    public static void drawPark(Context context, ArrayList<ParkPoint> parks, MapView mapView, Drawable parking, Drawable turnOff) {
        for (ParkPoint p : parks) {
            Marker m = new Marker(mapView);
            m.setId(PARK_ID);
            m.setPosition(p.getPoint());
            m.setIcon(p.isTurnOff() ? turnOff : parking);
            m.setTitle(p.getStart() + " - " + p.getStop());
            m.setSnippet(p.getMinutes() + " min");
            mapView.getOverlayManager().add(m);
        }
        mapView.invalidate();
    }
}
