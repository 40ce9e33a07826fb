/*
 * Pads root views so their content clears the system bars, display cutouts and, for one variant,
 * the on-screen keyboard. Each public setter installs a ViewCompat insets listener that recomputes
 * padding on every insets pass and returns the insets unchanged, so children still receive them.
 * setInsetsWithKeyboard keeps per-view state across passes to measure keyboard overlap once per
 * opening. setInsetsForDialog chooses between a pass-through listener and setInsets by API level.
 * The remaining helpers set bar icon appearance and compute an overlap-based padding for callers.
 */
package com.app.rtt.viewer;

import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lib.logger.Logger;

public class InsetsHelper {

    protected static final String Tag = "RTTViewer_InsetsHelper";

    /**
     * Measures how far the field's bottom edge sinks below the keyboard top, in screen pixels. For
     * example, a field bottom at 1500, a root height of 2000 and an IME inset of 800 give a
     * keyboard top of 1200 and an overlap of 300, returned as 300 plus 16 dp in pixels. If the
     * field is above the keyboard it returns 0, not the system bar height.
     */
    private static int calculateBottomPaddingWithMargin(View field, View dialogContent, Insets imeInsets) {
        int[] fieldLocation = new int[2];
        field.getLocationOnScreen(fieldLocation);

        int fieldBottomY = fieldLocation[1] + field.getHeight();
        int screenHeight = dialogContent.getRootView().getHeight();
        int imeTopY = screenHeight - imeInsets.bottom;

        int overlap = fieldBottomY - imeTopY;
        int margin = Commons.convertDpToPixel(16, field.getContext());

        return overlap > 0 ? overlap + margin : 0;
    }


    public static void setInsets(View rootView){
        // Captured once, before any insets arrive, so later passes restore the layout's own side
        // padding instead of compounding values already applied.
        final int initialPaddingLeft = rootView.getPaddingLeft();
        final int initialPaddingTop = rootView.getPaddingTop();
        final int initialPaddingRight = rootView.getPaddingRight();
        final int initialPaddingBottom = rootView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Вычисляем отступы для dialogContentLayout на основе системных баров
            int bottomPadding = systemBars.bottom;
            // With no side bars, as usually in portrait, only top and bottom follow the system
            // bars. Otherwise each edge takes the larger of the bar inset and the cutout's safe
            // inset, for example left max(0, 80) = 80 beside a notch.
            if (systemBars.left <= 0 && systemBars.right <= 0 ) {
                // Боковых системных отступов нет: сохраняем исходные левый и правый отступы
                view.setPadding(initialPaddingLeft, systemBars.top, initialPaddingRight, bottomPadding);
            } else {
                // Есть боковые системные отступы: учитываем вырез экрана, если он есть
                DisplayCutoutCompat displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    view.setPadding(
                            Math.max(systemBars.left, displayCutout.getSafeInsetLeft()),
                            Math.max(systemBars.top, displayCutout.getSafeInsetTop()),
                            Math.max(systemBars.right, displayCutout.getSafeInsetRight()),
                            Math.max(systemBars.bottom, displayCutout.getSafeInsetBottom())
                    );
                } else {
                    view.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom
                    );
                }
            }

            return windowInsets; // Возвращаем инсеты без изменений, чтобы они продолжали распространяться
        });
    }

    public static void setInsetsWithKeyboard(View rootView, View field, OnInsetsAppliedListener listener){
        final int initialPaddingLeft = rootView.getPaddingLeft();
        final int initialPaddingTop = rootView.getPaddingTop();
        final int initialPaddingRight = rootView.getPaddingRight();
        final int initialPaddingBottom = rootView.getPaddingBottom();

        // Single-element arrays hold mutable state the lambda can change while the captured
        // variables stay effectively final. The state lives per listener, so each root view keeps
        // its own.
        final int[] calculatedPadding = {0};
        final boolean[] imeWasVisible = {false};


        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Logger.i(Tag, "setOnApplyWindowInsetsListener", false);
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = systemBars.bottom;

            Logger.i(Tag, "systemBars.top "+systemBars.top, false);
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            boolean isLandscape = v.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isFieldFocused = field.hasFocus();
            // Когда открывается клавиатура, нижний отступ = перекрытие поля клавиатурой + дополнительный отступ
            if (imeVisible && isFieldFocused) {
                Logger.i(Tag, "imeVisible && isFieldFocused", false);
                // Overlap is measured only on the pass where the keyboard first appears. Later
                // passes reuse that value instead of measuring the field after the padding has
                // already moved it.
                if(imeVisible != imeWasVisible[0]) {
                    Logger.i(Tag, "imeVisible != imeWasVisible[0]", false);
                    bottomPadding = calculateBottomPaddingWithMargin(field, v, ime);
                    calculatedPadding[0] = bottomPadding;
                    Logger.i(Tag, "calculatedPadding[0] = " + calculatedPadding[0] +" bottomPadding" + bottomPadding, false);
                    imeWasVisible[0] = true;
                }else{
                    Logger.i(Tag, "imeVisible != imeWasVisible[0] false", false);
                    bottomPadding = calculatedPadding[0];
                    Logger.i(Tag, "calculatedPadding[0] = "+calculatedPadding[0] +" bottomPadding = "+bottomPadding, false);
                }
            } else {
                Logger.i(Tag, "imeVisible && isFieldFocused false", false);
                // Когда клавиатура закрыта, возвращаем нижний отступ обратно
                bottomPadding = systemBars.bottom;
                Logger.i(Tag, "bottomPadding "+bottomPadding, false);
                // Resetting the flag when the keyboard closes or the field loses focus makes the
                // next opening measure the overlap afresh.
                imeWasVisible[0] = false;
            }

            // Only landscape considers side bars and the cutout; the bottom uses the larger of the
            // keyboard-derived padding and the cutout's safe bottom inset.
            if(isLandscape){
                Logger.i(Tag, "isLandscape", false);
                DisplayCutoutCompat displayCutout = insets.getDisplayCutout();
                if (displayCutout != null) {
                    // Если есть выемка, добавляем отступы к системным инсетам
                    v.setPadding(
                            Math.max(systemBars.left, displayCutout.getSafeInsetLeft()),
                            Math.max(systemBars.top, displayCutout.getSafeInsetTop()), // системные бары сверху
                            Math.max(systemBars.right, displayCutout.getSafeInsetRight()),
                            Math.max(bottomPadding, displayCutout.getSafeInsetBottom())
                    );
                } else {
                    // Если нет выемки, применяем системные инсеты
                    v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
                }
            }else{
                Logger.i(Tag, "Portrait", false);
                // Вертикальная ориентация: сохраняем исходные боковые отступы
                Logger.i(Tag, "bottomPadding "+bottomPadding, false);
                Logger.i(Tag, "systemBars.top "+systemBars.top, false);
                // Portrait keeps the original side padding and takes the top from the system bars.
                v.setPadding(initialPaddingLeft, systemBars.top, initialPaddingRight, bottomPadding);

            }

            return insets;
        });
    }

    /**
     * Below API 29 the listener just reapplies the view's current padding, so insets leave the
     * layout unchanged; from API 29 on, it uses setInsets.
     */
    public static void setInsetsForDialog(View rootView){
        // До Android 10 (API 29) оставляем текущие отступы без изменений
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                v.setPadding(rootView.getPaddingLeft(),
                        rootView.getPaddingTop(),
                        rootView.getPaddingRight(),
                        rootView.getPaddingBottom());
                return windowInsets;
            });
        }else{
            setInsets(rootView);
        }
    }

    /**
     * Sets icon appearance, not a colour: in day mode both bars ask for dark icons suited to light
     * backgrounds, and night mode asks for light icons.
     */
    public static void setStatusBarsColor(Window window, boolean isNightMode){
        WindowInsetsControllerCompat controllerCompat = new WindowInsetsControllerCompat(window, window.getDecorView());
        boolean useLightIcons = !isNightMode;
        controllerCompat.setAppearanceLightStatusBars(useLightIcons);
        controllerCompat.setAppearanceLightNavigationBars(useLightIcons);
    }

    /**
     * Unlike calculateBottomPaddingWithMargin, it adds the overlap to the system bar inset and has
     * no extra margin. With a 100 px navigation bar and 300 px overlap it returns 400; with no
     * overlap it returns 100.
     */
    public static int calculateRequiredBottomPadding(View field, View dialogContent, Insets imeInsets, Insets systemBars) {
        int[] fieldLocation = new int[2];
        field.getLocationOnScreen(fieldLocation);

        int fieldBottomY = fieldLocation[1] + field.getHeight();
        int screenHeight = dialogContent.getRootView().getHeight();
        int imeTopY = screenHeight - imeInsets.bottom;

        int keyboardOverlap = fieldBottomY - imeTopY;

        return (keyboardOverlap > 0) ? systemBars.bottom + keyboardOverlap : systemBars.bottom;
    }

    /**
     * Callback type accepted by setInsetsWithKeyboard.
     */
    public interface OnInsetsAppliedListener {
        void onInsetsApplied();
    }
}
