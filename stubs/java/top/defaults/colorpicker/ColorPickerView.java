// Stand-in for top.defaults.colorpicker.ColorPickerView (colorpicker library, not served by any registry).
// Called members only: a hue (left to right) by saturation (top to bottom) field; a touch picks the colour under
// the finger and reports it to the subscribed observers.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint hue = new Paint(), white = new Paint(), marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int initialColor = Color.WHITE, color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public void setInitialColor(int color) {
        initialColor = color;
        setColor(color, false);
    }

    public void reset() {
        setColor(initialColor, false);
    }

    public int getColor() {
        return color;
    }

    private void setColor(int newColor, boolean fromUser) {
        color = newColor;
        invalidate();
        for (ColorObserver observer : observers) observer.onColor(newColor, fromUser, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hue.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        white.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), hue);
        canvas.drawRect(0, 0, getWidth(), getHeight(), white);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        marker.setColor(Color.BLACK);
        canvas.drawCircle(hsv[0] / 360f * getWidth(), (1 - hsv[1]) * getHeight(), 8 * getResources().getDisplayMetrics().density, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        float x = Math.max(0, Math.min(getWidth(), event.getX())), y = Math.max(0, Math.min(getHeight(), event.getY()));
        // Brightness is fixed at 1 and alpha is kept from the current colour; the library's view
        // picks hue and saturation on a round wheel and adds brightness and alpha sliders.
        setColor(Color.HSVToColor(Color.alpha(color), new float[]{360f * x / getWidth(), 1 - y / getHeight(), 1f}), true);
        return true;
    }
}
