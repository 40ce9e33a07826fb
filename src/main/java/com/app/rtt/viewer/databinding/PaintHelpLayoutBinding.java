/*
 * Binds the paint_help_layout resource, whose root is a TransparentPanelDlgs view, and exposes a
 * close button, a ViewPager, a page indicator and a RelativeLayout found beneath the root. inflate
 * builds the tree and passes its root to bind. bind looks up the four children by id in sequence,
 * and on the first absent one it throws a NullPointerException carrying that id's resource name.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TransparentPanelDlgs;
import com.itsronald.widget.ViewPagerIndicator;

public final class PaintHelpLayoutBinding implements ViewBinding {
    @NonNull
    private final TransparentPanelDlgs rootView;

    @NonNull
    public final Button closeButton;

    @NonNull
    public final ViewPager pager;

    /**
     * Looked up by id beneath the root rather than being the root itself, unlike getRoot(), which
     * returns the TransparentPanelDlgs.
     */
    @NonNull
    public final RelativeLayout paintHelpLayoutRoot;

    @NonNull
    public final ViewPagerIndicator viewPagerIndicator;

    private PaintHelpLayoutBinding(@NonNull TransparentPanelDlgs rootView,
            @NonNull Button closeButton, @NonNull ViewPager pager,
            @NonNull RelativeLayout paintHelpLayoutRoot,
            @NonNull ViewPagerIndicator viewPagerIndicator) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.pager = pager;
        this.paintHelpLayoutRoot = paintHelpLayoutRoot;
        this.viewPagerIndicator = viewPagerIndicator;
    }

    @Override
    @NonNull
    public TransparentPanelDlgs getRoot() {
        return rootView;
    }

    @NonNull
    public static PaintHelpLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PaintHelpLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout parameters only. Attaching happens afterwards when requested, and
        // it requires parent to be non-null.
        View root = inflater.inflate(R.layout.paint_help_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PaintHelpLayoutBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // The checks run close_button, pager, paint_help_layout_root, then view_pager_indicator.
        // When several are absent, the earliest in that order is the one named.
        missingId: {
            id = R.id.close_button;
            Button closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.pager;
            ViewPager pager = ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = R.id.paint_help_layout_root;
            RelativeLayout paintHelpLayoutRoot = ViewBindings.findChildViewById(rootView, id);
            if (paintHelpLayoutRoot == null) {
                break missingId;
            }

            id = R.id.view_pager_indicator;
            ViewPagerIndicator viewPagerIndicator = ViewBindings.findChildViewById(rootView, id);
            if (viewPagerIndicator == null) {
                break missingId;
            }

            // The root is cast to TransparentPanelDlgs only after all four lookups succeed, so a
            // root of another type fails here with ClassCastException rather than with the
            // missing-view message.
            return new PaintHelpLayoutBinding((TransparentPanelDlgs) rootView, closeButton, pager,
                    paintHelpLayoutRoot, viewPagerIndicator);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
