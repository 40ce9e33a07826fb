// Stand-in for eightbitlab.com.blurview.BlurView (BlurView library, not served by any registry).
// Called members only: a FrameLayout that draws the blurred picture of the view it was set up with.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    // The picture behind the view is taken at a quarter of its size, which blurs it further.
    private static final int SCALE = 4;
    private ViewGroup root;
    private Drawable frameClearDrawable;
    private RenderScriptBlur algorithm;
    private float radius = 16f;
    private boolean capturing;

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView setupWith(ViewGroup rootView) {
        root = rootView;
        invalidate();
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable drawable) {
        frameClearDrawable = drawable;
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur blurAlgorithm) {
        algorithm = blurAlgorithm;
        return this;
    }

    public BlurView setBlurRadius(float blurRadius) {
        radius = blurRadius;
        return this;
    }

    // The root's offset is measured on every capture, so a fixed matrix changes nothing here.
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        return this;
    }

    // The picture behind is taken before each frame is drawn: drawing the root from inside draw()
    // would nest a second drawing pass in the one under way.
    private final ViewTreeObserver.OnPreDrawListener capture = () -> {
        capture();
        return true;
    };
    private Bitmap behind;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(capture);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(capture);
        super.onDetachedFromWindow();
    }

    private void capture() {
        if (root == null || !isShown() || getWidth() == 0 || getHeight() == 0) return;
        int w = Math.max(1, getWidth() / SCALE), h = Math.max(1, getHeight() / SCALE);
        if (behind == null || behind.getWidth() != w || behind.getHeight() != h)
            behind = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        behind.eraseColor(0);
        Canvas capture = new Canvas(behind);
        capture.scale(1f / SCALE, 1f / SCALE);
        if (frameClearDrawable != null) {
            frameClearDrawable.setBounds(0, 0, getWidth(), getHeight());
            frameClearDrawable.draw(capture);
        }
        int[] rootAt = new int[2], selfAt = new int[2];
        root.getLocationInWindow(rootAt);
        getLocationInWindow(selfAt);
        capture.translate(rootAt[0] - selfAt[0], rootAt[1] - selfAt[1]);
        capturing = true;
        try {
            root.draw(capture);
        } finally {
            capturing = false;
        }
        if (algorithm != null) behind = algorithm.blur(behind, radius);
    }

    @Override
    public void draw(Canvas canvas) {
        // While the root is drawn into the capture, this view draws nothing (it would see itself).
        if (capturing) return;
        if (behind != null) canvas.drawBitmap(behind, null, new Rect(0, 0, getWidth(), getHeight()), null);
        super.draw(canvas);
    }
}
