package com.app.rtt.viewer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A map item with its kind (Constants.ITEM_DEVICE or ITEM_STAT_OBJECT) and the code of the
 * tracker or object it stands for.
 */
public class OverlayItem_Marker extends OverlayItem {
    private final int itemType;
    private final String hideCode;

    public OverlayItem_Marker(String title, String snippet, GeoPoint point, int itemType, String hideCode) {
        super(title, snippet, point);
        this.itemType = itemType;
        this.hideCode = hideCode;
    }

    public int GetItemType() { return itemType; }
    public String GetHideCode() { return hideCode; }
}
