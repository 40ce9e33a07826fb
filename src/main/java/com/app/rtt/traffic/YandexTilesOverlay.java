package com.app.rtt.traffic;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The traffic layer drawn over the map: a tiles overlay of the traffic tile source, transparent
 * where there is no traffic. It keeps the tile size its source was built for.
 */
public class YandexTilesOverlay extends TilesOverlay {
    private final int tileSizePixels;

    public YandexTilesOverlay(MapTileProviderBase tileProvider, Context context, int tileSizePixels) {
        super(tileProvider, context);
        this.tileSizePixels = tileSizePixels;
        // Only the traffic lines are drawn; the map below stays visible.
        setLoadingBackgroundColor(android.graphics.Color.TRANSPARENT);
        setLoadingLineColor(android.graphics.Color.TRANSPARENT);
    }

    public int getTileSizePixels() {
        return tileSizePixels;
    }
}
