/*
 * Runs the quick zone preset settings screen. It reads the selected preset from settings and
 * centres a map on the device position passed in the launching intent. It then hands the map,
 * inputs and size label to QuickZonePresetEditor, which draws the rectangle preview and reads and
 * writes the preset. The editor stores half sizes, so the fields show doubled stored values and
 * saving halves them again. Cancel and save finish the screen with a result code, while reset
 * stays on it.
 */
package com.app.rtt.Geofences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.OverlayItem_Marker;
import com.app.rtt.viewer.Overlay_DevicePoint;
import com.app.rtt.viewer.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * QuickZonePresetSettingsActivity
 * --------------------------------
 * Экран настройки параметров "быстрой зоны" (Quick Geofence).
 *
 * Функции:
 *  - отображение выбранного пресета (маленький/средний/большой)
 *  - редактирование ширины и высоты прямоугольной зоны
 *  - предпросмотр зоны на карте
 *  - сброс пресета/сохранение/отмена
 */
public class QuickZonePresetSettingsActivity extends AppCompatActivity {

    protected static final String Tag = "RTTViewer_QuickZonePresetSettingsActivity";

    /** Редактор пресетов: предпросмотр и логика */
    private QuickZonePresetEditor editor;

    /** Хранилище настроек приложения */
    private SharedPreferences settings;

    // Поля ввода значений ширины и высоты
    private TextInputEditText etWidth;
    private TextInputEditText etHeight;

    private TextInputLayout layoutWidth;
    private TextInputLayout layoutHeight;

    ConstraintLayout quick_zone_presets_root;

    /** Контекст с применённой локалью */
    @Override
    protected void attachBaseContext(Context base) {
        // The locale-adjusted context must be attached through super before
        // SplitCompat.installActivity runs on this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_zone_presets);

        Commons.initLocale(this);

        // Получаем ссылки на виджеты
        etWidth   = findViewById(R.id.inputWidth);
        etHeight  = findViewById(R.id.inputHeight);

        layoutWidth = findViewById(R.id.layoutWidth);
        layoutHeight = findViewById(R.id.layoutHeight);

        quick_zone_presets_root = findViewById(R.id.quick_zone_presets_root);

        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), quick_zone_presets_root);

        settings = App_Application.getInstance().getSettings();

        // Основные элементы интерфейса
        MapView mapView = findViewById(R.id.map);
        TextView presetTitle = findViewById(R.id.presetTitle);
        TextView presetSize = findViewById(R.id.presetSize);

        // Определяем тип выбранного пресета
        int position = settings.getInt("zone_type_position", 0);

        // Stored positions 0, 1 and 2 map to small, medium and large; any other value leaves this
        // null and the fallback below picks SMALL.
        QuickZonePresetEditor.PresetType selectedType = null;
        switch (position) {
            case 0:
                presetTitle.setText(R.string.zone_preset_small);
                selectedType = QuickZonePresetEditor.PresetType.SMALL;
                break;
            case 1:
                presetTitle.setText(R.string.zone_preset_medium);
                selectedType = QuickZonePresetEditor.PresetType.MEDIUM;
                break;
            case 2:
                presetTitle.setText(R.string.zone_preset_large);
                selectedType = QuickZonePresetEditor.PresetType.LARGE;
                break;
        }
        final QuickZonePresetEditor.PresetType type = selectedType != null ? selectedType
                : QuickZonePresetEditor.PresetType.SMALL;

        // Получение текущей позиции устройства
        double device_lat = getIntent().getDoubleExtra("current_device_lat", 1.1f);
        double device_lon = getIntent().getDoubleExtra("current_device_lon", 1.1f);

        // This one point centres the map and the device marker, and is the centre of the preview
        // rectangle drawn by the editor.
        GeoPoint centerPoint = new GeoPoint(device_lat, device_lon);
        mapView.setExpectedCenter(centerPoint);

        // Настройки карты
        mapView.setMultiTouchControls(true);
        mapView.setMapOrientation(0);

        MapController mapController = (MapController) mapView.getController();
        mapController.setZoom(16);
        mapController.setCenter(centerPoint);

        // ------------------------------------------------------------
        // Инициализация маркера устройства
        // ------------------------------------------------------------
        Drawable myDrawable = ContextCompat.getDrawable(this, R.drawable.sh_green);

        int mapWidth = myDrawable.getIntrinsicWidth();
        int mapHeight = myDrawable.getIntrinsicHeight();
        myDrawable.setBounds(0, mapHeight, mapWidth, 0);

        // The device marker overlay is added before the editor exists, so the preview polygon
        // added later comes after it in the overlay list and is drawn on top.
        Overlay_DevicePoint devicePoint_overlay = new Overlay_DevicePoint(myDrawable, this, null);
        mapView.getOverlays().add(devicePoint_overlay);

        OverlayItem_Marker device_item = new OverlayItem_Marker("", "",
                centerPoint, Constants.ITEM_DEVICE, "");
        device_item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
        device_item.setMarker(myDrawable);
        devicePoint_overlay.addOverlayItem(device_item);

        // Инициализация редактора пресетов
        editor = new QuickZonePresetEditor(this, mapView, centerPoint,
                presetSize, etWidth, etHeight, layoutWidth, layoutHeight);
        // bindEditors fills the fields with doubled stored values before it attaches its text
        // watcher, so this first fill does not redraw the preview. showPreset then draws it from
        // the stored half sizes. For example, a stored 25 for SMALL shows "50" in each field and a
        // 50 x 50 rectangle.
        editor.bindEditors(type);

        editor.showPreset(type);

        // ------------------------------------------------------------
        // Кнопки управления
        // ------------------------------------------------------------
        MaterialButton btnCancel = findViewById(R.id.btnCancel);
        MaterialButton btnReset  = findViewById(R.id.btnReset);
        MaterialButton btnSave   = findViewById(R.id.btnSave);

        // Отмена (ничего не меняем)
        btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });

        // Сброс параметров пресета
        btnReset.setOnClickListener(v -> {
            // resetPreset writes the default half size (25, 50 or 250) and redraws the preview.
            // bindEditors then rewrites the fields with the doubled default, for example 500 for
            // LARGE.
            editor.resetPreset(type);     // сброс значения
            editor.bindEditors(type);     // обновляем интерфейс
        });

        // Сохранение пресета
        btnSave.setOnClickListener(v -> {
            // Raw values are the full sizes as typed; empty or unparsable text becomes 0, so it
            // fails the 50 minimum below.
            float[] values = editor.getPresetsRawValues();

            // Простая валидация
            if (values[0] < 50f || values[1] < 50f) {
                if (values[0] < 50f) {
                    etWidth.setSelection(etWidth.getText().length());
                    layoutWidth.setError(getString(R.string.zone_presets_error_size));
                } else
                    layoutWidth.setError(null);

                if (values[1] < 50f) {
                    etHeight.setSelection(etHeight.getText().length());
                    layoutHeight.setError(getString(R.string.zone_presets_error_size));
                } else
                    layoutHeight.setError(null);
                return;
            }

            // This line is reached only when both fields parse to at least 50, so getPresetsValues
            // never meets an empty field. It halves the values: 120 x 80 is stored as 60 and 40,
            // and reopening shows 120 x 80 again.
            float[] newValues = editor.getPresetsValues();

            editor.savePreset(type, newValues[0], newValues[1]);

            // The caller gets RESULT_OK only after a successful save; the cancel button sends
            // RESULT_CANCELED instead.
            setResult(RESULT_OK, new Intent());
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
