/*
 * Turns system-bar and display-cutout insets into view padding, and sets whether a window's status
 * and navigation bars use light appearance. setInsets records the view's padding once, then
 * installs a listener that recomputes the padding every time insets are dispatched.
 * setStatusBarsColor works on its own and shares no state with setInsets.
 */
package com.lib.constants;

import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class InsetsHelper {
    public static void setInsets(View view) {
        // The original padding is captured before the listener exists, so repeated inset
        // dispatches cannot stack their values onto it. In portrait the left and right sides
        // return to these values.
        final int leftPadding = view.getPaddingLeft();
        final int topPadding = view.getPaddingTop();
        final int rightPadding = view.getPaddingRight();
        final int bottomPadding = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (view1, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (view1.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayCutoutCompat cutout = windowInsets.getDisplayCutout();
                // In landscape each side takes the larger of the bar inset and the cutout safe
                // inset. For example, a left bar inset of 0 with a cutout of 80 gives 80. When
                // there is no cutout, the padding is left unchanged.
                if (cutout != null) view1.setPadding(
                        Math.max(bars.left, cutout.getSafeInsetLeft()),
                        Math.max(bars.top, cutout.getSafeInsetTop()),
                        Math.max(bars.right, cutout.getSafeInsetRight()),
                        Math.max(bars.bottom, cutout.getSafeInsetBottom()));
                return windowInsets;
            }
            // In portrait the horizontal padding is restored, while top and bottom are replaced by
            // the bar insets, discarding the original top and bottom padding.
            view1.setPadding(leftPadding, bars.top, rightPadding, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
    }

    public static void setStatusBarsColor(Window window, int theme) {
        // Theme 0 turns light appearance off for both bars, and any other value turns it on.
        boolean isLight = theme == 0;

        final WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(!isLight);
        windowInsetsController.setAppearanceLightNavigationBars(!isLight);
    }
}
