/*
 * Builds one page of the drawing help as a plain centred TextView whose text is chosen by the
 * "page" argument given to newInstance.
 */
package com.app.rtt.Geofences;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.R;

/**
 * One page of the geofence drawing help (PaintHelpFragment): the text of its step.
 */
public class PageFragment extends Fragment {
    private static final String ARG_PAGE = "page";
    /**
     * Page numbers index this array: 0, 1 and 2 are the three steps.
     */
    private static final int[] PAGES = {R.string.paint_help_page1, R.string.paint_help_page2, R.string.paint_help_page3};

    public static Fragment newInstance(int page) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A fragment created without arguments shows page 0.
        int page = getArguments() != null ? getArguments().getInt(ARG_PAGE) : 0;
        TextView text = new TextView(requireContext());
        // 24 dp converted to pixels, e.g. 48 px at density 2.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        // The page is clamped into the array: 5 shows the last page (index 2), -1 the first.
        text.setText(PAGES[Math.max(0, Math.min(page, PAGES.length - 1))]);
        return text;
    }
}
