/*
 * Draws a row of dash indicators along the bottom of a horizontal RecyclerView, one per adapter
 * item, with a coloured dash that slides between slots as the first visible item scrolls.
 * getItemOffsets reserves a strip under each item. onDrawOver sizes the dashes from the visible
 * item's width, draws the inactive row, and then draws the active dash on top of it.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final int indicatorHeight;
    private final float indicatorItemPadding;
    private final float indicatorStrokeWidth;
    private float indicatorItemLength;
    private final Paint inactivePaint = new Paint();
    private final Paint activePaint = new Paint();

    /**
     * Sizes are given in dp and scaled by display density, so at density 2 the strip is 24 px
     * high, strokes are 4 px and gaps are 8 px.
     */
    public PagerIndicatorDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        indicatorHeight = (int) (12 * density);
        indicatorStrokeWidth = 2 * density;
        indicatorItemLength = 10 * density;
        indicatorItemPadding = 4 * density;

        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        inactivePaint.setStrokeWidth(indicatorStrokeWidth);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setColor(0x80BDBDBD);

        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeWidth(indicatorStrokeWidth);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int itemCount = adapter.getItemCount();
        // With zero or one item nothing is drawn. The adapter must be set and the layout manager
        // must be a LinearLayoutManager, because both are used without checks.
        if(itemCount > 1) {
            // For example, a 300 px item with 3 items and 4 px gaps gives dashes of (300 - 8) / 3,
            // about 97.3 px each.
            float paddingBetweenItems = Math.max(0, itemCount - 1) * indicatorItemPadding;

            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            int activePosition = layoutManager.findFirstVisibleItemPosition();
            View activeChild = layoutManager.findViewByPosition(activePosition);
            if (activeChild != null) {
                activeChild.getLeft();
                // indicators together span the width of the visible item
                indicatorItemLength = (activeChild.getWidth() - paddingBetweenItems) / itemCount;

                float indicatorPosX = parent.getPaddingLeft();
                // Half the stroke width is subtracted so the line stays inside the bottom padding
                // edge.
                float indicatorPosY = parent.getHeight() - parent.getPaddingBottom() - indicatorStrokeWidth / 2F;

                drawInactiveIndicators(c, indicatorPosX, indicatorPosY, itemCount);
                // Progress is how far the first visible item has scrolled off the left edge, as a
                // fraction of its width: a left of -150 on a 300 px item gives 0.5, which places
                // the active dash halfway between its slot and the next one.
                drawActiveIndicator(c, indicatorPosX, indicatorPosY, activePosition, (-activeChild.getLeft() / (float)activeChild.getWidth()));
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same bottom inset, and the indicators are drawn into that space.
        outRect.bottom = indicatorHeight;
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        float itemWidth = indicatorItemLength + indicatorItemPadding;

        float start = indicatorStartX;
        for (int i = 0; i < itemCount; i++) {
            c.drawLine(start, indicatorPosY, start + indicatorItemLength, indicatorPosY, inactivePaint);
            start += itemWidth;
        }
    }

    private void drawActiveIndicator(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition, float progress) {
        float itemWidth = indicatorItemLength + indicatorItemPadding;

        float highlightStart = indicatorStartX + itemWidth * highlightPosition + itemWidth * progress;
        c.drawLine(highlightStart, indicatorPosY, highlightStart + indicatorItemLength, indicatorPosY, activePaint);
    }
}
