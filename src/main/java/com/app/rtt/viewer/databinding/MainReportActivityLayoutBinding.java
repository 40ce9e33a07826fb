/*
 * Binds the main_report_activity_layout resource: a ConstraintLayout root, a TabLayout, a
 * ViewPager2 and an included layout wrapped in its own AppBarBinding. inflate builds the tree and
 * hands the root to bind. bind finds each child by id in sequence and throws with the resource
 * name of the first missing id, so a returned binding has no null fields.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.app.rtt.viewer.R;
import com.google.android.material.tabs.TabLayout;

public final class MainReportActivityLayoutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * A nested binding rather than a view: bind passes the included layout's root to
     * AppBarBinding.bind, so the included children are reached through this field's own fields.
     */
    @NonNull
    public final AppBarBinding include;

    @NonNull
    public final ViewPager2 reportViewpager;

    @NonNull
    public final TabLayout tabLayout;

    private MainReportActivityLayoutBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppBarBinding include, @NonNull ViewPager2 reportViewpager,
            @NonNull TabLayout tabLayout) {
        this.rootView = rootView;
        this.include = include;
        this.reportViewpager = reportViewpager;
        this.tabLayout = tabLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainReportActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainReportActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only for layout parameters, and attaching is done below. Calling with
        // attachToParent true and a null parent fails at addView.
        View root = inflater.inflate(R.layout.main_report_activity_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainReportActivityLayoutBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        missingId: {
            id = R.id.include;
            View include = ViewBindings.findChildViewById(rootView, id);
            if (include == null) {
                break missingId;
            }
            // The nested binding is built before report_viewpager is looked up, so it runs even
            // when a later view turns out to be missing.
            AppBarBinding binding_include = AppBarBinding.bind(include);

            id = R.id.report_viewpager;
            ViewPager2 reportViewpager = ViewBindings.findChildViewById(rootView, id);
            if (reportViewpager == null) {
                break missingId;
            }

            id = R.id.tab_layout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            return new MainReportActivityLayoutBinding((ConstraintLayout) rootView, binding_include,
                    reportViewpager, tabLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
