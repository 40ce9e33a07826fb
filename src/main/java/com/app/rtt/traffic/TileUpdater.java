package com.app.rtt.traffic;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

/**
 * Traffic tiles are published in versions: each version has a timestamp, and a tile URL names the
 * timestamp it belongs to. The cached tiles live under the source name "TrafficMD".
 * The traffic service is not rebuilt here; the layer starts hidden and stays off until a timestamp
 * is stored.
 */
public class TileUpdater {
    /** A traffic version stays current this long (ms). */
    public static final long UPDATE_PERIOD = 4 * 60 * 1000L;
    public static final String SOURCE_NAME = "TrafficMD";
    private static final String TILE_URL = "https://traffic.example/tiles";

    /**
     * The timestamp of the current traffic version: the start of the current update period in
     * seconds.
     */
    public static String update_time_stamp() {
        long now = System.currentTimeMillis();
        return String.valueOf((now - now % UPDATE_PERIOD) / 1000);
    }

    /**
     * True when no version is stored yet, or when the stored one was fetched an update period ago
     * or earlier.
     */
    public static boolean is_time_for_update(String timestamp, long lastTimestamp) {
        if (timestamp == null || timestamp.isEmpty())
            return true;
        return System.currentTimeMillis() - lastTimestamp >= UPDATE_PERIOD;
    }

    /**
     * The traffic tile source of one version, with tiles of the given size in pixels.
     */
    public static ITileSource get_new_tile_source(final String timestamp, int tileSizePixels) {
        return new XYTileSource(SOURCE_NAME, 1, 18, tileSizePixels, ".png", new String[]{TILE_URL}) {
            @Override
            public String getTileURLString(long index) {
                return getBaseUrl() + "?l=trf&x=" + MapTileIndex.getX(index) + "&y=" + MapTileIndex.getY(index)
                        + "&z=" + MapTileIndex.getZoom(index) + "&tm=" + timestamp;
            }
        };
    }
}
