// Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView (barcodescanner library, not served by any registry).
// Called members only. The camera is a device: startCamera takes its one frame from the image file named by the
// system property "zxing.scanner.image", shows it, decodes it with zxing core and hands the Result to the handler
// on the main thread. A frame without a code reports nothing, as a camera that sees none.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** cameraId is ignored: the image file is the only camera. */
    public void startCamera(int cameraId) {
        String path = System.getProperty("zxing.scanner.image");
        if (path == null) return;
        Bitmap frame;
        try (InputStream in = new FileInputStream(path)) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return;
        }
        if (frame == null) return;
        setBackground(new BitmapDrawable(getResources(), frame));
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            mainHandler.post(() -> {
                if (resultHandler != null) resultHandler.handleResult(result);
            });
        } catch (NotFoundException e) {
            // no code in the frame
        }
    }

    public void stopCamera() {
        mainHandler.removeCallbacksAndMessages(null);
        setBackground(null);
    }
}
