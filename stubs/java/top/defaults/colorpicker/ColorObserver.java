// Stand-in for top.defaults.colorpicker.ColorObserver (colorpicker library, not served by any registry).
// Called members only: what a ColorPickerView tells its subscribers when its colour changes.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
