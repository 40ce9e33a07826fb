/*
 * Binds the views of the stat_objects_select_bottom_dialog layout, whose root is a CardView, to
 * typed fields. inflate builds the tree and passes its root to bind. bind finds each child by id
 * below that root and builds the instance through the private constructor. Every field here is
 * required, so the first absent id ends binding with an exception naming it, and a returned
 * binding never holds a null view.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class StatObjectsSelectBottomDialogBinding implements ViewBinding {
    /**
     * Same object as statObjectSelectBottomSheet, because bind fills both from one cast of the
     * view it receives.
     */
    @NonNull
    private final CardView rootView;

    @NonNull
    public final View devider;

    @NonNull
    public final TextView groupTitleText;

    /**
     * bind assigns the view found under id header to this type, so in this layout that view must
     * be a BottomSheetDragHandleView, or the assignment fails with ClassCastException.
     */
    @NonNull
    public final BottomSheetDragHandleView header;

    @NonNull
    public final ImageView iconTitle;

    @NonNull
    public final Button noStatobjectButton;

    @NonNull
    public final TextView noStatobjectText;

    @NonNull
    public final ProgressBar statObjectProgress;

    @NonNull
    public final RecyclerView statObjectRecyclerView;

    @NonNull
    public final CardView statObjectSelectBottomSheet;

    @NonNull
    public final RelativeLayout statObjectSelectBottomSheetContent;

    @NonNull
    public final ImageView statObjectUpdateButton;

    @NonNull
    public final MaterialSwitch statobjectOnoffSwitch;

    /**
     * Called only from bind once every view has been found; it stores the arguments unchanged.
     */
    private StatObjectsSelectBottomDialogBinding(@NonNull CardView rootView, @NonNull View devider,
            @NonNull TextView groupTitleText, @NonNull BottomSheetDragHandleView header, @NonNull ImageView iconTitle,
            @NonNull Button noStatobjectButton, @NonNull TextView noStatobjectText,
            @NonNull ProgressBar statObjectProgress, @NonNull RecyclerView statObjectRecyclerView,
            @NonNull CardView statObjectSelectBottomSheet, @NonNull RelativeLayout statObjectSelectBottomSheetContent,
            @NonNull ImageView statObjectUpdateButton, @NonNull MaterialSwitch statobjectOnoffSwitch) {
        this.rootView = rootView;
        this.devider = devider;
        this.groupTitleText = groupTitleText;
        this.header = header;
        this.iconTitle = iconTitle;
        this.noStatobjectButton = noStatobjectButton;
        this.noStatobjectText = noStatobjectText;
        this.statObjectProgress = statObjectProgress;
        this.statObjectRecyclerView = statObjectRecyclerView;
        this.statObjectSelectBottomSheet = statObjectSelectBottomSheet;
        this.statObjectSelectBottomSheetContent = statObjectSelectBottomSheetContent;
        this.statObjectUpdateButton = statObjectUpdateButton;
        this.statobjectOnoffSwitch = statobjectOnoffSwitch;
    }

    @Override
    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    /**
     * There is no parent and no attaching, so the root gets no layout params from a parent and the
     * caller adds it where needed.
     */
    @NonNull
    public static StatObjectsSelectBottomDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static StatObjectsSelectBottomDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the inflater returns the CardView root itself, which is what
        // bind needs; the parent only supplies layout params.
        View root = inflater.inflate(R.layout.stat_objects_select_bottom_dialog, parent, false);
        // A true attachToParent requires a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a CardView for the cast below. That cast comes after several lookups, so a
     * tree missing an earlier view fails first with the missing-view exception instead.
     */
    @NonNull
    public static StatObjectsSelectBottomDialogBinding bind(@NonNull View rootView) {
        // Leaving the block early keeps the id of the first missing required view.
        int id;
        missingId: {
            // id is set before every lookup, so after a break it names the absent view. For
            // example, if devider and group_title_text are found but header is not, the message
            // names header.
            id = R.id.devider;
            View devider = ViewBindings.findChildViewById(rootView, id);
            if (devider == null) {
                break missingId;
            }

            id = R.id.group_title_text;
            TextView groupTitleText = ViewBindings.findChildViewById(rootView, id);
            if (groupTitleText == null) {
                break missingId;
            }

            id = R.id.header;
            BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.icon_title;
            ImageView iconTitle = ViewBindings.findChildViewById(rootView, id);
            if (iconTitle == null) {
                break missingId;
            }

            id = R.id.no_statobject_button;
            Button noStatobjectButton = ViewBindings.findChildViewById(rootView, id);
            if (noStatobjectButton == null) {
                break missingId;
            }

            id = R.id.no_statobject_text;
            TextView noStatobjectText = ViewBindings.findChildViewById(rootView, id);
            if (noStatobjectText == null) {
                break missingId;
            }

            id = R.id.stat_object_progress;
            ProgressBar statObjectProgress = ViewBindings.findChildViewById(rootView, id);
            if (statObjectProgress == null) {
                break missingId;
            }

            id = R.id.stat_object_recycler_view;
            RecyclerView statObjectRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (statObjectRecyclerView == null) {
                break missingId;
            }

            // The root entry needs no lookup; it is the view passed in, cast to CardView.
            CardView statObjectSelectBottomSheet = (CardView) rootView;

            id = R.id.stat_object_select_bottom_sheet_content;
            RelativeLayout statObjectSelectBottomSheetContent = ViewBindings.findChildViewById(rootView, id);
            if (statObjectSelectBottomSheetContent == null) {
                break missingId;
            }

            id = R.id.stat_object_update_button;
            ImageView statObjectUpdateButton = ViewBindings.findChildViewById(rootView, id);
            if (statObjectUpdateButton == null) {
                break missingId;
            }

            id = R.id.statobject_onoff_switch;
            MaterialSwitch statobjectOnoffSwitch = ViewBindings.findChildViewById(rootView, id);
            if (statobjectOnoffSwitch == null) {
                break missingId;
            }

            return new StatObjectsSelectBottomDialogBinding((CardView) rootView, devider, groupTitleText, header,
                    iconTitle, noStatobjectButton, noStatobjectText, statObjectProgress, statObjectRecyclerView,
                    statObjectSelectBottomSheet, statObjectSelectBottomSheetContent, statObjectUpdateButton,
                    statobjectOnoffSwitch);
        }
        // Reached only through a break; the kept id is turned into its full resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
