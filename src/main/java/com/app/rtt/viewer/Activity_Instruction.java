/*
 * Shows one HTML string resource as the help text, with clickable links, under a toolbar whose
 * back arrow closes the screen.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.play.core.splitcompat.SplitCompat;

/**
 * Help (the drawer's nav_help): how the map, trackers, tracks, geofences, reports and settings are
 * used, in the app's language.
 */
public class Activity_Instruction extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // Lets this activity use code and resources from installed Play feature modules, on top of
        // the locale-wrapped context.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.instruction_layout);
        LinearLayout root = findViewById(R.id.instruction_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView text = findViewById(R.id.instruction_text);
        // The help text is HTML from the string resources, so its formatting and links come from
        // the translation for the current locale.
        text.setText(Html.fromHtml(getString(R.string.instruction_text), Html.FROM_HTML_MODE_LEGACY));
        // Without this movement method the links in the text would be shown but not respond to
        // taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, so the toolbar shows this localized title whenever the screen
        // comes back to the front.
        toolbar.setTitle(R.string.instruction_title);
    }
}
