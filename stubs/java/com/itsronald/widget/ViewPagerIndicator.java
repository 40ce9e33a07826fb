// Stand-in for com.itsronald.widget.ViewPagerIndicator (ViewPagerIndicator library, not served by any registry).
// Called members only: one dot per page of the ViewPager it sits in (or beside), the current page's dot opaque.
package com.itsronald.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

@ViewPager.DecorView
public class ViewPagerIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 4 * getResources().getDisplayMetrics().density;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };
    private final ViewPager.OnAdapterChangeListener adapterListener = (viewPager, oldAdapter, newAdapter) -> {
        requestLayout();
        invalidate();
    };
    private ViewPager pager;

    /**
     * Dot colour and size are fixed here (white dots of 4 dp radius, other pages' dots at alpha
     * 90) and the XML attributes are not read, unlike the library, whose dot radius, padding and
     * colours can be set in the layout.
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (parent instanceof ViewPager) {
            pager = (ViewPager) parent;
        } else if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount() && pager == null; i++)
                if (group.getChildAt(i) instanceof ViewPager) pager = (ViewPager) group.getChildAt(i);
        }
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.addOnAdapterChangeListener(adapterListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            pager.removeOnAdapterChangeListener(adapterListener);
            pager = null;
        }
        super.onDetachedFromWindow();
    }

    private int pageCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(Math.max(0, pageCount() * 3 - 2) * 2 * radius) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(4 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        float step = 6 * radius, x = (getWidth() - (count - 1) * step) / 2f, y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            paint.setAlpha(i == pager.getCurrentItem() ? 255 : 90);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
