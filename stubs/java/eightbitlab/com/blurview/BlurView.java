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

    // The root's offset is measured on every draw, so a fixed matrix changes nothing here.
    public BlurView setHasFixedTransformationMatrix(boolean fixed) {
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // While the root is drawn into the capture, this view draws nothing (it would see itself).
        if (capturing) return;
        if (root != null && getWidth() > 0 && getHeight() > 0) {
            Bitmap behind = Bitmap.createBitmap(Math.max(1, getWidth() / SCALE), Math.max(1, getHeight() / SCALE), Bitmap.Config.ARGB_8888);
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
            canvas.drawBitmap(behind, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        super.draw(canvas);
    }
}
