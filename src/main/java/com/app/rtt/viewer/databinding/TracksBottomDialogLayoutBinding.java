/*
 * Binds the views of the tracks_bottom_dialog_layout resource to typed final fields, so callers
 * reach each child without repeated lookups. Callers get an instance through inflate, which builds
 * the view tree and hands it to bind, or through bind directly on a tree that is already inflated.
 * bind looks up every required child by ID in a fixed order and stops at the first one not found,
 * throwing with that ID's resource name; otherwise it passes all the views to the private
 * constructor. The root card is held twice, as rootView for getRoot and as the public
 * tracksBottomSheet field.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class TracksBottomDialogLayoutBinding implements ViewBinding {
    /**
     * Root of the bound tree, returned by getRoot; bind passes this same CardView object as
     * tracksBottomSheet too.
     */
    private final CardView rootView;

    @NonNull
    public final MaterialCheckBox cacheCheck;

    @NonNull
    public final View devider;

    @NonNull
    public final View devider1;

    @NonNull
    public final TextView groupTitleText;

    @NonNull
    public final RelativeLayout hLayout;

    @NonNull
    public final BottomSheetDragHandleView header;

    @NonNull
    public final RelativeLayout hourLayout;

    @NonNull
    public final ImageView hourSetButton;

    @NonNull
    public final TextView hourTrackTitle;

    @NonNull
    public final ImageView i1;

    @NonNull
    public final ImageView i2;

    @NonNull
    public final ImageView i3;

    @NonNull
    public final ImageView i4;

    @NonNull
    public final ImageView icon1;

    @NonNull
    public final ImageView iconTitle;

    @NonNull
    public final ImageView itr;

    @NonNull
    public final NestedScrollView scroll;

    @NonNull
    public final RelativeLayout selectDayLayout;

    @NonNull
    public final TextView titleBottom;

    @NonNull
    public final RelativeLayout todayLayout;

    @NonNull
    public final ImageView trackClearBottomButton;

    @NonNull
    public final TextView trackerBottomCount;

    @NonNull
    public final RelativeLayout trackerBottomLayout;

    /**
     * Not looked up by ID: bind casts the root view itself to CardView, so this is the same object
     * that getRoot returns.
     */
    @NonNull
    public final CardView tracksBottomSheet;

    @NonNull
    public final RelativeLayout tracksBottomSheetContent;

    @NonNull
    public final RelativeLayout yestodayLayout;

    private TracksBottomDialogLayoutBinding(@NonNull CardView rootView,
            @NonNull MaterialCheckBox cacheCheck, @NonNull View devider, @NonNull View devider1,
            @NonNull TextView groupTitleText, @NonNull RelativeLayout hLayout,
            @NonNull BottomSheetDragHandleView header, @NonNull RelativeLayout hourLayout,
            @NonNull ImageView hourSetButton, @NonNull TextView hourTrackTitle,
            @NonNull ImageView i1, @NonNull ImageView i2, @NonNull ImageView i3, @NonNull ImageView i4,
            @NonNull ImageView icon1, @NonNull ImageView iconTitle, @NonNull ImageView itr,
            @NonNull NestedScrollView scroll, @NonNull RelativeLayout selectDayLayout,
            @NonNull TextView titleBottom, @NonNull RelativeLayout todayLayout,
            @NonNull ImageView trackClearBottomButton, @NonNull TextView trackerBottomCount,
            @NonNull RelativeLayout trackerBottomLayout, @NonNull CardView tracksBottomSheet,
            @NonNull RelativeLayout tracksBottomSheetContent, @NonNull RelativeLayout yestodayLayout) {
        this.rootView = rootView;
        this.cacheCheck = cacheCheck;
        this.devider = devider;
        this.devider1 = devider1;
        this.groupTitleText = groupTitleText;
        this.hLayout = hLayout;
        this.header = header;
        this.hourLayout = hourLayout;
        this.hourSetButton = hourSetButton;
        this.hourTrackTitle = hourTrackTitle;
        this.i1 = i1;
        this.i2 = i2;
        this.i3 = i3;
        this.i4 = i4;
        this.icon1 = icon1;
        this.iconTitle = iconTitle;
        this.itr = itr;
        this.scroll = scroll;
        this.selectDayLayout = selectDayLayout;
        this.titleBottom = titleBottom;
        this.todayLayout = todayLayout;
        this.trackClearBottomButton = trackClearBottomButton;
        this.trackerBottomCount = trackerBottomCount;
        this.trackerBottomLayout = trackerBottomLayout;
        this.tracksBottomSheet = tracksBottomSheet;
        this.tracksBottomSheetContent = tracksBottomSheetContent;
        this.yestodayLayout = yestodayLayout;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a container and is
     * attached nowhere; the caller attaches getRoot() itself if needed.
     */
    @NonNull
    public static TracksBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes attachToRoot false to the inflater even when attaching, so parent is used only to
     * build the root's layout parameters and the inflater returns the layout's own root rather
     * than the parent, which is the view bind needs.
     */
    @NonNull public static TracksBottomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.tracks_bottom_dialog_layout, parent, false);
        // Attaching is done by hand after inflation; parent must be non-null whenever
        // attachToParent is true, since addView is called on it directly.
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    /**
     * Each step first stores the ID in id and then looks it up, so when a lookup returns null the
     * break leaves id naming that view for the code after the block. For example, if h_layout is
     * absent but the four views checked before it exist, the exception names h_layout and no later
     * view is looked up. A view found with the wrong type fails with a ClassCastException instead,
     * as does a root that is not a CardView.
     */
    @NonNull public static TracksBottomDialogLayoutBinding bind(@NonNull View rootView) {
        int id;
        // Labeled block: the success path returns from inside it, so the statements after it run
        // only after a break on a missing view.
        missingId: {
            id = R.id.cache_check;
            MaterialCheckBox cacheCheck = ViewBindings.findChildViewById(rootView, id);
            if (cacheCheck == null)
                break missingId;
            id = R.id.devider;
            View devider = ViewBindings.findChildViewById(rootView, id);
            if (devider == null)
                break missingId;
            id = R.id.devider1;
            View devider1 = ViewBindings.findChildViewById(rootView, id);
            if (devider1 == null)
                break missingId;
            id = R.id.group_title_text;
            TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
            if (groupTitleText == null)
                break missingId;
            id = R.id.h_layout;
            RelativeLayout hLayout = ViewBindings.findChildViewById(rootView, id);
            if (hLayout == null)
                break missingId;
            id = R.id.header;
            BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
            if (header == null)
                break missingId;
            id = R.id.hour_layout;
            RelativeLayout hourLayout = ViewBindings.findChildViewById(rootView, id);
            if (hourLayout == null)
                break missingId;
            id = R.id.hour_set_button;
            ImageView hourSetButton = ViewBindings.findChildViewById(rootView, id);
            if (hourSetButton == null)
                break missingId;
            id = R.id.hour_track_title;
            TextView hourTrackTitle = ViewBindings.findChildViewById(rootView, id);
            if (hourTrackTitle == null)
                break missingId;
            id = R.id.i1;
            ImageView i1 = ViewBindings.findChildViewById(rootView, id);
            if (i1 == null)
                break missingId;
            id = R.id.i2;
            ImageView i2 = ViewBindings.findChildViewById(rootView, id);
            if (i2 == null)
                break missingId;
            id = R.id.i3;
            ImageView i3 = ViewBindings.findChildViewById(rootView, id);
            if (i3 == null)
                break missingId;
            id = R.id.i4;
            ImageView i4 = ViewBindings.findChildViewById(rootView, id);
            if (i4 == null)
                break missingId;
            id = R.id.icon1;
            ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
            if (icon1 == null)
                break missingId;
            id = R.id.icon_title;
            ImageView iconTitle = ViewBindings.findChildViewById(rootView, id);
            if (iconTitle == null)
                break missingId;
            id = R.id.itr;
            ImageView itr = ViewBindings.findChildViewById(rootView, id);
            if (itr == null)
                break missingId;
            id = R.id.scroll;
            NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
            if (scroll == null)
                break missingId;
            id = R.id.select_day_layout;
            RelativeLayout selectDayLayout = ViewBindings.findChildViewById(rootView, id);
            if (selectDayLayout == null)
                break missingId;
            id = R.id.title_bottom;
            TextView titleBottom = ViewBindings.findChildViewById(rootView, id);
            if (titleBottom == null)
                break missingId;
            id = R.id.today_layout;
            RelativeLayout todayLayout = ViewBindings.findChildViewById(rootView, id);
            if (todayLayout == null)
                break missingId;
            id = R.id.track_clear_bottom_button;
            ImageView trackClearBottomButton = ViewBindings.findChildViewById(rootView, id);
            if (trackClearBottomButton == null)
                break missingId;
            id = R.id.tracker_bottom_count;
            TextView trackerBottomCount = ViewBindings.findChildViewById(rootView, id);
            if (trackerBottomCount == null)
                break missingId;
            id = R.id.tracker_bottom_layout;
            RelativeLayout trackerBottomLayout = ViewBindings.findChildViewById(rootView, id);
            if (trackerBottomLayout == null)
                break missingId;
            // The root view itself is the bottom sheet card
            CardView tracksBottomSheet = (CardView) rootView;
            id = R.id.tracks_bottom_sheet_content;
            RelativeLayout tracksBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
            if (tracksBottomSheetContent == null)
                break missingId;
            id = R.id.yestoday_layout;
            RelativeLayout yestodayLayout = ViewBindings.findChildViewById(rootView, id);
            if (yestodayLayout == null)
                break missingId;
            // The cast root is passed twice, as rootView and as tracksBottomSheet, so both refer
            // to one CardView. Argument order must follow the constructor's parameter order, since
            // many parameters share the ImageView or RelativeLayout types and a swapped pair would
            // still compile.
            return new TracksBottomDialogLayoutBinding(tracksBottomSheet,
                    cacheCheck, devider, devider1, groupTitleText, hLayout, header,
                    hourLayout, hourSetButton, hourTrackTitle, i1, i2,
                    i3, i4, icon1, iconTitle, itr,
                    scroll, selectDayLayout, titleBottom, todayLayout,
                    trackClearBottomButton, trackerBottomCount, trackerBottomLayout, tracksBottomSheet,
                    tracksBottomSheetContent, yestodayLayout);
        }
        // Turns the numeric ID still held in id into its full resource name, in the
        // package:type/entry form that Resources.getResourceName returns, for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A layout lacking a required view therefore fails when it is bound, not later at the
        // first use of the matching field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
