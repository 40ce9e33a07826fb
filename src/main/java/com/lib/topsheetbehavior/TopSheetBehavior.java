/*
 * Places a CoordinatorLayout child by its top offset. topFor maps each resting state to a top, and
 * onLayoutChild lays out the child and then shifts it to the top of the current state. The first
 * layout creates a ViewDragHelper. Touches go through that helper, drags are clamped between fully
 * hidden and top 0, and a release picks a state for settleTo. settleTo animates frame by frame
 * through the helper, or jumps when no animation starts. dispatchState and dispatchSlide then
 * report the state and the offset to every registered callback. Before the first layout, setState
 * only records resting states.
 */
package com.lib.topsheetbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A sheet that hangs from the top of a CoordinatorLayout: expanded it shows whole, collapsed only
 * its lowest peekHeight pixels, hidden nothing. It can be dragged, and settles on the nearest of
 * those states. The state values are those of BottomSheetBehavior.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    public abstract static class SheetCallback {
        public abstract void onStateChanged(@NonNull View sheet, int newState);

        public abstract void onSlide(@NonNull View sheet, float slideOffset);
    }

    /**
     * This state is applied at the first layout, so a setState call made earlier takes effect
     * there.
     */
    private int state = STATE_COLLAPSED;
    private int peekHeight;
    /**
     * Set once, on the first layout. While it is null, setState records the state and
     * setPeekHeight moves nothing.
     */
    private WeakReference<V> viewRef;
    private ViewDragHelper dragHelper;
    private final List<SheetCallback> callbacks = new ArrayList<>();

    public TopSheetBehavior() {
    }

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The behaviour of a CoordinatorLayout child; one is attached when the layout gave none.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        // Throws for a view outside a CoordinatorLayout. Any behaviour of another type is replaced
        // by a new TopSheetBehavior.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        if (!(lp.getBehavior() instanceof TopSheetBehavior)) {
            lp.setBehavior(new TopSheetBehavior<V>());
        }
        return (TopSheetBehavior<V>) lp.getBehavior();
    }

    public void addTopSheetCallback(SheetCallback callback) {
        callbacks.add(callback);
    }

    public int getState() {
        return state;
    }

    public int getPeekHeight() {
        return peekHeight;
    }

    public void setPeekHeight(int height, boolean animate) {
        // Negative heights become 0. Only a collapsed sheet is moved here; in other states the new
        // peek applies at the next collapse or layout.
        peekHeight = Math.max(0, height);
        V view = viewRef == null ? null : viewRef.get();
        if (view != null && state == STATE_COLLAPSED) {
            if (animate) settleTo(view, STATE_COLLAPSED);
            else ViewCompat.offsetTopAndBottom(view, topFor(view, STATE_COLLAPSED) - view.getTop());
        }
    }

    public void setState(int newState) {
        if (newState == state) return;
        V view = viewRef == null ? null : viewRef.get();
        if (view == null) {
            // Without a view, only resting states are stored, and no callback is told. DRAGGING
            // and SETTLING are ignored.
            if (newState == STATE_EXPANDED || newState == STATE_COLLAPSED || newState == STATE_HIDDEN) state = newState;
            return;
        }
        settleTo(view, newState);
    }

    private int topFor(View view, int forState) {
        switch (forState) {
            case STATE_EXPANDED:
                return 0;
            case STATE_HIDDEN:
                return -view.getHeight();
            default:
                // For a height of 600 and a peek of 150, this gives -450. A peek of 800 gives
                // min(0, 200) = 0, so collapsed and expanded share top 0.
                return Math.min(0, peekHeight - view.getHeight());
        }
    }

    private void dispatchState(View view, int newState) {
        // Repeats are not reported twice, for example a settle that starts while the sheet is
        // already settling.
        if (state == newState) return;
        state = newState;
        // Iterating over a copy lets a callback add callbacks during the dispatch without a
        // ConcurrentModificationException.
        for (SheetCallback callback : new ArrayList<>(callbacks)) callback.onStateChanged(view, newState);
    }

    private void dispatchSlide(View view) {
        int collapsed = topFor(view, STATE_COLLAPSED);
        int top = view.getTop();
        // Between collapsed and expanded the offset runs from 0 to 1, and below collapsed it runs
        // down to -1 at hidden. With height 600 and peek 150 (collapsed at -450), top -225 gives
        // 225/450 = 0.5 and top -525 gives -75/150 = -0.5. A collapsed top of 0 gives 0 instead of
        // dividing by zero. With a peek of 0 the lower divisor would be 0, so Math.max(1, …)
        // guards it.
        float offset = top >= collapsed ? (collapsed == 0 ? 0f : (float) (top - collapsed) / -collapsed)
                : (float) (top - collapsed) / Math.max(1, view.getHeight() + collapsed);
        for (SheetCallback callback : new ArrayList<>(callbacks)) callback.onSlide(view, offset);
    }

    private void settleTo(V view, int target) {
        // smoothSlideViewTo returns true when there is distance to cover. The runnable then
        // reposts itself each animation frame until continueSettling ends, and only then reports
        // the target state.
        if (dragHelper != null && dragHelper.smoothSlideViewTo(view, view.getLeft(), topFor(view, target))) {
            dispatchState(view, STATE_SETTLING);
            ViewCompat.postOnAnimation(view, new Runnable() {
                @Override
                public void run() {
                    if (dragHelper.continueSettling(true)) ViewCompat.postOnAnimation(view, this);
                    else dispatchState(view, target);
                }
            });
        } else {
            // Used before the first layout (no helper yet) or when the view already sits at the
            // target. In that case the view moves at once, by 0 if already there, and the target
            // is reported.
            ViewCompat.offsetTopAndBottom(view, topFor(view, target) - view.getTop());
            dispatchState(view, target);
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // The parent layout resets the child's position, so the state offset has to be applied
        // after it.
        parent.onLayoutChild(child, layoutDirection);
        if (viewRef == null) {
            viewRef = new WeakReference<>(child);
            // Created only once. Later layouts reuse it, and only this first child can be
            // captured.
            dragHelper = ViewDragHelper.create(parent, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(@NonNull View view, int pointerId) {
                    return view == child;
                }

                @Override
                public int clampViewPositionVertical(@NonNull View view, int top, int dy) {
                    // Keeps the top between -height and 0, so the sheet never drops below its
                    // expanded place.
                    return Math.max(-view.getHeight(), Math.min(0, top));
                }

                @Override
                public int getViewVerticalDragRange(@NonNull View view) {
                    return view.getHeight();
                }

                @Override
                public void onViewDragStateChanged(int dragState) {
                    // Only the start of a drag is reported here. The resting state after release
                    // comes from settleTo.
                    if (dragState == ViewDragHelper.STATE_DRAGGING) dispatchState(child, STATE_DRAGGING);
                }

                @Override
                public void onViewPositionChanged(@NonNull View view, int left, int top, int dx, int dy) {
                    dispatchSlide(view);
                }

                @Override
                public void onViewReleased(@NonNull View view, float xvel, float yvel) {
                    // The nearest of the three resting places, a fling decides by its direction.
                    int top = view.getTop();
                    // Takes the nearest rest. With height 600 and peek 150 the rests are 0, -450
                    // and -600, so a release at -500 has distances 500, 50 and 100 and gives
                    // collapsed. The strict < keeps the earlier state on a tie.
                    int target = STATE_HIDDEN;
                    int best = Integer.MAX_VALUE;
                    for (int s : new int[]{STATE_EXPANDED, STATE_COLLAPSED, STATE_HIDDEN}) {
                        int distance = Math.abs(topFor(view, s) - top);
                        if (distance < best) {
                            best = distance;
                            target = s;
                        }
                    }
                    // yvel is in pixels per second. A downward fling faster than 1000 moves one
                    // step toward expanded, and an upward fling one step toward hidden. For
                    // example, nearest collapsed with yvel 1500 gives expanded.
                    if (yvel > 1000 && target != STATE_EXPANDED) target = target == STATE_HIDDEN ? STATE_COLLAPSED : STATE_EXPANDED;
                    else if (yvel < -1000 && target != STATE_HIDDEN) target = target == STATE_EXPANDED ? STATE_COLLAPSED : STATE_HIDDEN;
                    settleTo(child, target);
                }
            });
        }
        // While a drag or settle is running, a layout must not snap the sheet to the old state's
        // top.
        if (state != STATE_SETTLING && state != STATE_DRAGGING) {
            ViewCompat.offsetTopAndBottom(child, topFor(child, state) - child.getTop());
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // Intercepts only when the sheet is shown, the touch is inside it and the drag helper asks
        // to take the gesture.
        return dragHelper != null && child.isShown()
                && parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY())
                && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (dragHelper == null) return false;
        // Once the helper exists, every event is handed to it and consumed.
        dragHelper.processTouchEvent(event);
        return true;
    }
}
