package com.app.rtt.settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.databinding.ColorParamsLayoutBinding;

/**
 * Colour and width of a line on the map, opened from the settings with "code": "path" the track
 * (prefs track_color, track_width and the track points' colour point_color), "view" the route to a
 * tracker (path_color, path_width). The map reads these prefs when it draws.
 */
public class Activity_Color extends AppCompatActivity {
    /** point_color is a place on a colour scale of 6 x 256 steps (red, yellow, green, cyan, blue, magenta, back to red). */
    private static final int POINT_SCALE = 6 * 256 - 1;
    private static final int DEFAULT_POINT = 1028;

    private ColorParamsLayoutBinding binding;
    private SharedPreferences settings;
    private boolean track;
    private int color;

    /** The colour of a place on the point colour scale (point_color). */
    public static int getPointColor(int id) {
        int v = Math.max(0, Math.min(POINT_SCALE, id)), step = v % 256;
        switch (v / 256) {
            case 0: return Color.rgb(255, step, 0);
            case 1: return Color.rgb(255 - step, 255, 0);
            case 2: return Color.rgb(0, 255, step);
            case 3: return Color.rgb(0, 255 - step, 255);
            case 4: return Color.rgb(step, 0, 255);
            default: return Color.rgb(255, 0, 255 - step);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ColorParamsLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        track = !"view".equals(getIntent().getStringExtra("code"));
        color = settings.getInt(track ? Constants.TRACK_COLOR : Constants.PATH_COLOR, track ? Color.BLUE : Color.RED);
        binding.colorPicker.setInitialColor(color);
        binding.pickedColor.setBackgroundColor(color);
        binding.colorPicker.subscribe((picked, fromUser, shouldPropagate) -> {
            color = picked;
            binding.pickedColor.setBackgroundColor(picked);
        });
        binding.widthSeekBar.setProgress(settings.getInt(track ? Constants.TRACK_WIDTH : Constants.PATH_WIDTH, 10));
        binding.colorSeekbar.setMax(POINT_SCALE);
        binding.colorSeekbar.setProgress(settings.getInt("point_color", DEFAULT_POINT));
        binding.pointText.setTextColor(getPointColor(binding.colorSeekbar.getProgress()));
        binding.colorSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                binding.pointText.setTextColor(getPointColor(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // the point colour belongs to the track only
        binding.pointText.setVisibility(track ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.colorSeekbar.setVisibility(track ? android.view.View.VISIBLE : android.view.View.GONE);
        binding.resetButton.setOnClickListener(v -> {
            color = track ? Color.BLUE : Color.RED;
            binding.colorPicker.setInitialColor(color);
            binding.pickedColor.setBackgroundColor(color);
            binding.widthSeekBar.setProgress(10);
            binding.colorSeekbar.setProgress(DEFAULT_POINT);
        });
        binding.saveButton.setOnClickListener(v -> {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(track ? Constants.TRACK_COLOR : Constants.PATH_COLOR, color);
            editor.putInt(track ? Constants.TRACK_WIDTH : Constants.PATH_WIDTH, Math.max(1, binding.widthSeekBar.getProgress()));
            if (track) editor.putInt("point_color", binding.colorSeekbar.getProgress());
            editor.apply();
            finish();
        });
    }
}
