package com.app.rtt.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * "Starts the app" for a person to look at (run-app.sh, through {@link StartAppMain}; not part of
 * the test suite): Robolectric creates App_Application from the manifest as Android does, the
 * launcher activity named by the manifest's MAIN/LAUNCHER filter is started, language and country
 * count as chosen, and after the trackers' positions have come from the server the screen is drawn
 * (NATIVE graphics) to &lt;dir&gt;/map_screen.png. Inputs (system properties): app.login and
 * app.password (an account of the server; none = demo mode), screenshot.dir, app.wait.seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit()
                .putBoolean("select_country_dialog", false)
                .putBoolean("first_alert", false)
                .putString("pref_language", "1")
                .putString("pref_country", "gb")
                .putString("pref_lgt_login", System.getProperty("app.login", ""))
                .putString("pref_lgt_passwd", System.getProperty("app.password", ""))
                .commit();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
        String name = found.get(0).activityInfo.name;
        System.out.println("[start-app] application " + context.getClass().getName() + ", launcher " + name);
        launch.setClassName(context, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);

        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup().visible()) {
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.wait.seconds", 8);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
            dir.mkdirs();
            File out = new File(dir, "map_screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("[start-app] screen of " + activity.getClass().getSimpleName() + " written to " + out.getAbsolutePath());
        }
    }
}
