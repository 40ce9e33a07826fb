package com.app.rtt.Geofences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

/**
 * QuickZonePresetEditor
 * ---------------------
 * Компонент для редактирования пресетов быстрых зон.
 *
 * Отвечает за:
 *   - отрисовку предпросмотра зоны на карте
 *   - загрузку значений пресета из SharedPreferences
 *   - сохранение изменённых значений
 *   - сброс пресета к значениям по умолчанию
 *   - подсветку ошибок пользовательского ввода
 *
 * Используется в QuickZonePresetSettingsActivity.
 */
public class QuickZonePresetEditor {

    /**
     * Типы пресетов, поддерживаемые редактором.
     * Каждый пресет имеет ключи для хранения ширины и высоты.
     */
    public enum PresetType {
        SMALL,
        MEDIUM,
        LARGE
    }

    /** Ключ SharedPreferences с выбранным типом зоны */
    private static final String PREFS_ZONE = "zone_type_position";

    /** Ключи для значений пресетов */
    public static final String KEY_W_SMALL = "w_50";
    public static final String KEY_H_SMALL = "h_50";

    public static final String KEY_W_MEDIUM = "w_100";
    public static final String KEY_H_MEDIUM = "h_100";

    public static final String KEY_W_LARGE = "w_500";
    public static final String KEY_H_LARGE = "h_500";

    /** Контекст приложения */
    private final Context context;

    /** MapView, на котором отображается предпросмотр */
    private final MapView mapView;

    /** Центр зоны (позиция устройства) */
    private final GeoPoint centerPoint;

    /** Текст, отображающий текущий размер пресета */
    private final TextView presetSize;

    /** Поля ввода ширины и высоты */
    private TextInputEditText widthEdit;
    private TextInputEditText heightEdit;

    /** Контейнеры для отображения ошибок */
    private TextInputLayout layoutWidth;
    private TextInputLayout layoutHeight;

    /** Текущий полигон зоны (для предпросмотра) */
    private Polygon zonePolygon;

    /**
     * Конструктор.
     *
     * @param context        Контекст
     * @param mapView        Карта для предпросмотра
     * @param centerPoint    Центр зоны
     * @param presetSize     TextView для отображения размера
     * @param widthEdit      Поле ввода ширины
     * @param heightEdit     Поле ввода высоты
     * @param layoutWidth    Контейнер ввода ширины
     * @param layoutHeight   Контейнер ввода высоты
     */
    public QuickZonePresetEditor(
            Context context,
            MapView mapView,
            GeoPoint centerPoint,
            TextView presetSize,
            TextInputEditText widthEdit,
            TextInputEditText heightEdit,
            TextInputLayout layoutWidth,
            TextInputLayout layoutHeight
    ) {
        // Stored as the application context so the editor does not keep the activity alive; it is
        // used only to look up strings.
        this.context = context.getApplicationContext();
        this.mapView = mapView;
        this.centerPoint = centerPoint;

        this.presetSize = presetSize;

        this.widthEdit = widthEdit;
        this.heightEdit = heightEdit;

        this.layoutWidth = layoutWidth;
        this.layoutHeight = layoutHeight;
    }

    // ------------------------------------------------------------
    // 1. ЗАГРУЗКА ПРЕСЕТОВ
    // ------------------------------------------------------------

    /**
     * Привязывает значения пресета к полям ввода и
     * инициализирует обработчики изменения текста.
     */
    public void bindEditors(PresetType type) {

        // Preferences hold half sizes; doubling gives the full size shown to the user. The SMALL
        // default of 25 is shown as 50 x 50.
        float[] size = loadPreset(type);
        size = convertSizeInReal(size);

        // Устанавливаем значения в поля
        widthEdit.setText(String.valueOf(Math.round(size[0])));
        heightEdit.setText(String.valueOf(Math.round(size[1])));

        // Отображаем текущий размер пресета
        presetSize.setText(
                Math.round(size[0]) + " x " + Math.round(size[1]) + " " + context.getString(R.string.zone_measure)
        );

        // Обработчик изменения текста
        TextWatcher watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Float w = parse(widthEdit);
                Float h = parse(heightEdit);

                // Пустой или неположительный ввод пропускаем
                if (w == null || h == null || w<=0 || h<=0) return;

                // Подсветка и error для ширины
                if (w > 0 && w < 50) {
                    layoutWidth.setError(context.getString(R.string.zone_presets_error_size));
                } else {
                    layoutWidth.setError(null);
                }

                // Подсветка и error для высоты
                if (h > 0 && h < 50) {
                    layoutHeight.setError(context.getString(R.string.zone_presets_error_size));
                } else {
                    layoutHeight.setError(null);
                }

                // The preview takes half sizes, so the full sizes typed in are halved here.
                updatePreview(w/2f, h/2f);
            }
        };

        widthEdit.addTextChangedListener(watcher);
        heightEdit.addTextChangedListener(watcher);
    }

    /**
     * Отображает предпросмотр зоны при открытии экрана.
     */
    public void showPreset(PresetType type) {
        float[] v = loadPreset(type);
        updatePreview(v[0], v[1]);
    }

    /**
     * Загружает значения пресета из SharedPreferences.
     */
    private float[] loadPreset(PresetType type) {
        // Returns half width and half height. The fallbacks must match the defaults in
        // resetPreset: 25, 50 and 250.
        SharedPreferences settings = App_Application.getInstance().getSettings();

        float w = 25f;
        float h = 25f;

        switch (type) {
            case SMALL:
                w = settings.getFloat(KEY_W_SMALL, 25f);
                h = settings.getFloat(KEY_H_SMALL, 25f);
                break;

            case MEDIUM:
                w = settings.getFloat(KEY_W_MEDIUM, 50f);
                h = settings.getFloat(KEY_H_MEDIUM, 50f);
                break;

            case LARGE:
                w = settings.getFloat(KEY_W_LARGE, 250f);
                h = settings.getFloat(KEY_H_LARGE, 250f);
                break;
        }

        return new float[]{w, h};
    }

    // ------------------------------------------------------------
    // 2. СОХРАНЕНИЕ ПРЕСЕТОВ
    // ------------------------------------------------------------

    /**
     * Сохраняет новые значения пресета в SharedPreferences.
     */
    public void savePreset(PresetType type, float w, float h) {
        // Values are expected as halves, the same unit that loadPreset returns.
        SharedPreferences.Editor e = App_Application.getInstance().getSettings().edit();

        switch (type) {
            case SMALL:
                e.putFloat(KEY_W_SMALL, w);
                e.putFloat(KEY_H_SMALL, h);
                break;

            case MEDIUM:
                e.putFloat(KEY_W_MEDIUM, w);
                e.putFloat(KEY_H_MEDIUM, h);
                break;

            case LARGE:
                e.putFloat(KEY_W_LARGE, w);
                e.putFloat(KEY_H_LARGE, h);
                break;
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        e.apply();
    }

    // ------------------------------------------------------------
    // 3. СБРОС ПРЕСЕТОВ
    // ------------------------------------------------------------

    /**
     * Сбрасывает пресет к значениям по умолчанию.
     */
    public void resetPreset(PresetType type) {
        SharedPreferences.Editor e = App_Application.getInstance().getSettings().edit();
        // Half sizes, so the three presets reset to 50, 100 and 500 full size. Width and height
        // are always reset to the same value.
        float def = 25f;

        switch (type) {
            case SMALL:
                def = 25f;
                e.putFloat(KEY_W_SMALL, def);
                e.putFloat(KEY_H_SMALL, def);
                break;

            case MEDIUM:
                def = 50f;
                e.putFloat(KEY_W_MEDIUM, def);
                e.putFloat(KEY_H_MEDIUM, def);
                break;

            case LARGE:
                def = 250f;
                e.putFloat(KEY_W_LARGE, def);
                e.putFloat(KEY_H_LARGE, def);
                break;
        }

        e.apply();

        // После сброса обновляем предпросмотр
        updatePreview(def, def);
    }

    // ------------------------------------------------------------
    // 4. ПРЕДПРОСМОТР НА КАРТЕ
    // ------------------------------------------------------------

    /**
     * Отрисовывает прямоугольную зону на карте.
     * Принимает половины ширины и высоты в метрах.
     */
    private void updatePreview(float widthMeters, float heightMeters) {
        // Without a map or center nothing is drawn, and the size text is not updated either.
        if (mapView == null || centerPoint == null) return;

        // Удаляем старый полигон
        if (zonePolygon != null) {
            mapView.getOverlays().remove(zonePolygon);
        }

        // Создаём новый
        zonePolygon = createRectangle(centerPoint, widthMeters, heightMeters);

        // Добавляем на карту
        mapView.getOverlays().add(zonePolygon);
        // Forces a redraw so the changed overlay list shows at once.
        mapView.invalidate();

        // Обновляем текст под картой
        presetSize.setText(
                Math.round(widthMeters*2f) + " x " + Math.round(heightMeters*2f) + " " + context.getString(R.string.zone_measure)
        );
    }

    /**
     * Создаёт прямоугольник вокруг центра точки по половинам ширины и высоты.
     */
    private Polygon createRectangle(GeoPoint center, float halfWidthMeters, float halfHeightMeters) {

        double centerLat = center.getLatitude();
        double centerLon = center.getLongitude();

        // Масштабирование градусов
        double dLat = halfHeightMeters / 111_320f;
        // A degree of longitude shrinks with the cosine of latitude. At 60 degrees the cosine is
        // 0.5, so a half width of 25 m gives about 0.000449 degrees. Near the poles the cosine
        // approaches zero and dLon grows very large.
        double dLon = halfWidthMeters /
                (111_320.0 * Math.cos(Math.toRadians(centerLat)));

        // Corners go clockwise from top-left, so consecutive points form the rectangle's edges.
        ArrayList<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(centerLat + dLat, centerLon - dLon)); // верх-лево
        points.add(new GeoPoint(centerLat + dLat, centerLon + dLon)); // верх-право
        points.add(new GeoPoint(centerLat - dLat, centerLon + dLon)); // низ-право
        points.add(new GeoPoint(centerLat - dLat, centerLon - dLon)); // низ-лево

        Polygon polygon = new Polygon();
        polygon.setPoints(points);

        // Яркий внешний вид:
        polygon.setFillColor(0x40FFFF00);  // полупрозрачный жёлтый
        polygon.setStrokeColor(0xFFFFFF00); // жёлтый контур
        polygon.setStrokeWidth(2f);

        return polygon;
    }

    // ------------------------------------------------------------
    // 5. УТИЛИТЫ ВВОДА / ПЕРЕВОДА ЕДИНИЦ
    // ------------------------------------------------------------

    /**
     * Пытается прочитать значение float из поля ввода.
     * В случае некорректных данных возвращает null.
     */
    private Float parse(TextInputEditText edit) {
        // Any parse failure, including non-numeric text, gives null instead of throwing.
        try {
            String raw = edit.getText().toString().trim();
            if (raw.isEmpty()) return null;
            return Float.parseFloat(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Возвращает половины значений из EditText.
     *
     * @return массив float[2] с шириной и высотой
     */
    public float[] getPresetsValues() {
        // Both fields must parse, because a null result fails on unboxing. The activity calls this
        // only after getPresetsRawValues has passed the 50 minimum. Entering 120 x 80 gives 60 and
        // 40.
        return new float[]{parse(widthEdit)/2f, parse(heightEdit)/2f};
    }

    /**
     * Возвращает значения из EditText в реальных единицах.
     * Пустой или некорректный ввод даёт 0.
     *
     * @return массив float[2] с шириной и высотой
     */
    public float[] getPresetsRawValues() {
        Float w = parse(widthEdit);
        Float h = parse(heightEdit);
        // Empty or unparsable fields become 0, so they fail a minimum-size check instead of
        // failing on null.
        return new float[]{w != null ? w : 0f, h != null ? h : 0f};
    }

    /**
     * Конвертирует указанные значения в реальные.
     *
     * @return массив float[2]
     */
    public float[] convertSizeInReal(float[] size) {
        return new float[]{size[0] * 2f, size[1] * 2f};
    }
}
