/*
 * Supplies the report screen's three pager pages and their tab names. Pages 0 and 1 are
 * ReportFragment instances in two modes, and any other position gets a FilesFragment.
 */
package com.app.rtt.reports;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.app.rtt.viewer.R;

/**
 * The report screen's tabs: the report types (0), the reports the user set up (1) and the files
 * built (2).
 */
public class ReportViewPagerAdapter extends FragmentStateAdapter {
    private final FragmentActivity activity;

    public ReportViewPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0: return ReportFragment.newInstance(ReportFragment.MODE_TYPES);
            case 1: return ReportFragment.newInstance(ReportFragment.MODE_SAVED);
            default: return new FilesFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    public String getName(int position) {
        // Tab names come from report_tab_names by position, so that array needs at least three
        // entries in page order, or a higher position throws.
        return activity.getResources().getStringArray(R.array.report_tab_names)[position];
    }
}
