/*
 * Decorates days in a Material date picker: days with data get a small dot below the number, and
 * days already chosen get the accent text colour. Both sets hold keys built from Calendar values
 * by key. They are compared with keys built the same way from the year, month and day the picker
 * passes, so a day matches only when the picker's month uses the same zero-based numbering.
 * setDates and setSelectedDates each replace one set. The decorator is Parcelable, so both sets
 * are written to a parcel and read back when the picker saves its state.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.google.android.material.datepicker.DayViewDecorator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Marks in the track calendar the days that have data (TrackPath.getDates): a dot under the day,
 * and the days already chosen in the multiple-days mode in the accent colour.
 */
public class TrackDayDecorator extends DayViewDecorator {
    /** Days as year * 10000 + month(0-11) * 100 + day, the numbers the picker asks about. */
    private final Set<Integer> dates = new HashSet<>(), selected = new HashSet<>();

    /**
     * The context is not used; only the days with data are set here, and the chosen days start
     * empty.
     */
    public TrackDayDecorator(Context context, List<Calendar> dates) {
        setDates(dates);
    }

    /**
     * Reads the two arrays in the order writeToParcel writes them, days with data first.
     */
    private TrackDayDecorator(Parcel in) {
        for (int d : in.createIntArray()) dates.add(d);
        for (int d : in.createIntArray()) selected.add(d);
    }

    private static int key(Calendar c) {
        // Example: year Y, month index 2, day 5 gives Y * 10000 + 205; month and day each fit in
        // two digits, so keys never collide.
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** The days with data. */
    public void setDates(List<Calendar> list) {
        dates.clear();
        // A null list leaves the set empty.
        if (list != null) for (Calendar c : list) dates.add(key(c));
    }

    /** The days already chosen. */
    public void setSelectedDates(List<Calendar> list) {
        selected.clear();
        if (list != null) for (Calendar c : list) selected.add(key(c));
    }

    @Override
    public Drawable getCompoundDrawableBottom(Context context, int year, int month, int day, boolean valid, boolean isSelected) {
        // Returning null draws no dot for days without data.
        if (!dates.contains(year * 10000 + month * 100 + day)) return null;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen));
        // 5 dp in pixels: a density of 3 gives 15.
        int size = Math.round(5 * context.getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        dot.setBounds(0, 0, size, size);
        return dot;
    }

    @Override
    public ColorStateList getTextColor(Context context, int year, int month, int day, boolean valid, boolean isSelected) {
        // Null keeps the picker's own text colour for that day.
        return selected.contains(year * 10000 + month * 100 + day) ? ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(toArray(dates));
        dest.writeIntArray(toArray(selected));
    }

    private static int[] toArray(Set<Integer> set) {
        // The HashSet order is arbitrary, which does no harm because the reader puts the values
        // back into sets.
        List<Integer> list = new ArrayList<>(set);
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    /**
     * Android requires this static CREATOR to rebuild the decorator from a parcel.
     */
    public static final Parcelable.Creator<TrackDayDecorator> CREATOR = new Parcelable.Creator<TrackDayDecorator>() {
        @Override
        public TrackDayDecorator createFromParcel(Parcel in) {
            return new TrackDayDecorator(in);
        }

        @Override
        public TrackDayDecorator[] newArray(int size) {
            return new TrackDayDecorator[size];
        }
    };
}
