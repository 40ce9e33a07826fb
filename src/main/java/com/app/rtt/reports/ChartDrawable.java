/*
 * Draws the fuel volume of the rows as a line scaled into a fixed 800 by 400 box with a 40-pixel
 * margin. draw finds the minimum and maximum volume, spaces the rows evenly along x, places each
 * by its volume along y, and labels the two extremes. getBitmap paints a white field and calls
 * draw to produce the image.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * The fuel volume of the fuel sensor report over its rows, as a line on a white field with the
 * minimum and maximum marked; getBitmap renders it for the PDF.
 */
public class ChartDrawable extends Drawable {
    private static final int WIDTH = 800, HEIGHT = 400, MARGIN = 40;

    private final List<ReportViewModel.OilSensorRow> rows;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartDrawable(Context context, List<ReportViewModel.OilSensorRow> rows) {
        this.rows = rows;
        linePaint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(3);
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(2);
        axisPaint.setTextSize(18);
        // Fixed bounds keep draw's width and height equal to the bitmap that getBitmap creates.
        setBounds(0, 0, WIDTH, HEIGHT);
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getBounds().width(), height = getBounds().height();
        canvas.drawLine(MARGIN, height - MARGIN, width - MARGIN, height - MARGIN, axisPaint);
        canvas.drawLine(MARGIN, MARGIN, MARGIN, height - MARGIN, axisPaint);
        // The axes are drawn even when there are no rows; only the line and the labels need data.
        if (rows == null || rows.isEmpty()) return;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (ReportViewModel.OilSensorRow row : rows) {
            min = Math.min(min, row.getVol());
            max = Math.max(max, row.getVol());
        }
        // A flat series would divide by zero, so range becomes 1 and every point sits on the
        // bottom axis.
        double range = max - min == 0 ? 1 : max - min;
        // Example: 5 rows give a step of (800 - 80) / 4 = 180, so x runs 40, 220, 400, 580, 760. A
        // single row gets step 0, and no line is drawn.
        float step = rows.size() > 1 ? (float) (width - 2 * MARGIN) / (rows.size() - 1) : 0;
        float prevX = 0, prevY = 0;
        for (int i = 0; i < rows.size(); i++) {
            float x = MARGIN + i * step;
            // Example with min 10 and max 50: a volume of 30 gives y = 400 - 40 - 0.5 * 320 = 200.
            float y = (float) (height - MARGIN - (rows.get(i).getVol() - min) / range * (height - 2 * MARGIN));
            if (i > 0) canvas.drawLine(prevX, prevY, x, y, linePaint);
            prevX = x;
            prevY = y;
        }
        // Max is drawn at the top margin and min at the bottom axis, both at x = 2 inside the left
        // margin; String.format uses the default locale for the decimal separator.
        canvas.drawText(String.format("%.2f", max), 2, MARGIN, axisPaint);
        canvas.drawText(String.format("%.2f", min), 2, height - MARGIN, axisPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter reach only the data line; the axes and labels keep their own
        // paint.
        linePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        linePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
