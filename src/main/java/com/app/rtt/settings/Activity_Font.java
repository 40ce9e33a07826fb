/*
 * Lets the user pick the map labels' text size from the font_sizes list and their colour from a
 * picker, previews both on a sample and saves them to the default preferences. The colour key and
 * its default depend on night mode at the moment of each call, so the day and night colours are
 * kept apart while the size is shared. The spinner and picker callbacks update the size and color
 * fields, and the save button writes those fields.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.FontParamsLayoutBinding;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.Arrays;

/**
 * Size and colour of the trackers' labels on the map (tracker_text_size, and tracker_text_color
 * by day or tracker_text_color_n at night, as the map screen reads them). Reset shows the
 * defaults; save stores what is shown.
 */
public class Activity_Font extends AppCompatActivity {
    private static final int DEFAULT_SIZE = 28;
    private FontParamsLayoutBinding binding;
    private SharedPreferences preferences;
    private String[] sizes;
    private int color, size;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied before the base context is attached, and then SplitCompat makes
        // the app's installed split modules available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = FontParamsLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.fontParamsLayoutRoot);
        setTitle(R.string.pref_title_text_view);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        color = preferences.getInt(colorKey(), defaultColor());
        size = preferences.getInt(Constants.TRACKER_TEXT_SIZE, DEFAULT_SIZE);

        binding.hintLabel.setText(R.string.font_size_title);
        sizes = getResources().getStringArray(R.array.font_sizes);
        binding.fontSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sizes));
        // A stored size missing from font_sizes gives index -1, so the first entry is selected
        // instead.
        binding.fontSpinner.setSelection(Math.max(0, Arrays.asList(sizes).indexOf(String.valueOf(size))));
        binding.fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The sizes array holds numbers as strings, and parsing the chosen entry gives the
                // pixel size that is shown and saved.
                size = Integer.parseInt(sizes[position]);
                showSample();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        binding.colorPicker.subscribe((newColor, fromUser, shouldPropagate) -> {
            color = newColor;
            showSample();
        });
        binding.colorPicker.setInitialColor(color);

        binding.resetButton.setOnClickListener(v -> {
            binding.colorPicker.setInitialColor(defaultColor());
            // Reset selects the default 28 in the list, and the spinner's listener turns that
            // selection into the size field. The stored prefs change only on save.
            binding.fontSpinner.setSelection(Math.max(0, Arrays.asList(sizes).indexOf(String.valueOf(DEFAULT_SIZE))));
        });

        binding.saveButton.setOnClickListener(v -> {
            // commit writes synchronously before the toast and finish, and it stores whatever
            // color and size the controls last reported.
            preferences.edit().putInt(colorKey(), color).putInt(Constants.TRACKER_TEXT_SIZE, size).commit();
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.settings_saved));
            finish();
        });
    }

    private String colorKey() {
        return Commons.isNightMode(this) ? Constants.TRACKER_TEXT_COLOR_NIGHT : Constants.TRACKER_TEXT_COLOR;
    }

    private int defaultColor() {
        return Commons.isNightMode(this) ? Color.WHITE : Color.BLACK;
    }

    // The sample is drawn as a label on the map: the chosen colour on a neutral background.
    private void showSample() {
        binding.pickedColor.setTextColor(color);
        binding.pickedColor.setBackgroundColor(Color.GRAY);
        // Sizes are applied as raw pixels, so 28 means 28 px whatever the screen density.
        binding.pickedColor.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
