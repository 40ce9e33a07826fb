package com.app.rtt.viewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** What a person does on a screen, on views that are shown only; the screen then answers on the main looper. */
public final class Shown {

    /** The view, asserted to be shown. */
    public static <T extends View> T shown(T view) {
        assertNotNull("no such view", view);
        assertTrue(name(view) + " is not shown", view.isShown());
        return view;
    }

    public static <T extends Preference> T shownPreference(T preference) {
        assertNotNull("no such preference", preference);
        assertTrue(preference.getKey() + " (" + preference.getTitle() + ") is not shown", preference.isShown());
        return preference;
    }

    public static void tap(View view) {
        shown(view).performClick();
        idle();
    }

    public static void tapPreference(Preference preference) {
        shownPreference(preference).performClick();
        idle();
    }

    public static boolean longTap(View view) {
        boolean taken = shown(view).performLongClick();
        idle();
        return taken;
    }

    public static void type(View field, CharSequence text) {
        ((TextView) shown(field)).setText(text);
        idle();
    }

    /** A tap on a box or switch that leaves it in the given state. */
    public static void check(View box, boolean checked) {
        if (((CompoundButton) shown(box)).isChecked() != checked) tap(box);
    }

    /** A tap on the row of a list (ListView, GridView, Spinner's drop-down) that shows it. */
    public static void pick(AdapterView<?> list, int position) {
        View row = shown(list).getChildAt(position - list.getFirstVisiblePosition());
        if (list instanceof android.widget.Spinner) ((android.widget.Spinner) list).setSelection(position);
        else list.performItemClick(shown(row), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A tap on a menu's item (drawer, tool bar, bottom bar) that its shown host offers. */
    public static void menu(View host, Menu menu, int id) {
        shown(host);
        MenuItem item = menu.findItem(id);
        assertTrue(name(host) + " offers no item " + id, item != null && item.isVisible() && item.isEnabled());
        menu.performIdentifierAction(id, 0);
        idle();
    }

    /** Clicks an item of the popup menu just shown (androidx PopupMenu: a list in its own window). */
    @SuppressWarnings("unchecked")
    public static void popupItem(int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global);
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        pick(list, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A tap on a drawer's item, the drawer opened first where it is closed. */
    public static void drawerItem(NavigationView navigation, int id) {
        menu(drawer(navigation), navigation.getMenu(), id);
    }

    /** The drawer's navigation view, opened by the tool bar's navigation button where it is closed. */
    public static NavigationView drawer(NavigationView navigation) {
        frames(navigation.getRootView());
        if (!navigation.isShown()) {
            tap(navigationButton(navigation.getRootView()));
            frames(navigation.getRootView());
        }
        return navigation;
    }

    /** The frames of the next second: the view's animations (a drawer's slide) run as the screen draws them. */
    private static void frames(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(new Canvas(frame));
        }
    }

    private static View navigationButton(View view) {
        if (view instanceof Toolbar && ((Toolbar) view).getNavigationIcon() != null)
            for (int i = 0; i < ((Toolbar) view).getChildCount(); i++)
                if (((Toolbar) view).getChildAt(i) instanceof ImageButton && ((Toolbar) view).getNavigationContentDescription() != null
                        && ((Toolbar) view).getNavigationContentDescription().equals(((Toolbar) view).getChildAt(i).getContentDescription()))
                    return ((Toolbar) view).getChildAt(i);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View button = navigationButton(((ViewGroup) view).getChildAt(i));
                if (button != null) return button;
            }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }

    private Shown() {
    }
}
