/*
 * Binds the views of the sms_command_activity_layout resource to typed fields so callers reach
 * them without doing their own lookups. Either inflate overload builds the view tree and passes
 * its root to bind. bind looks each id up below that root, then builds the instance through the
 * private constructor, which fills one final field per view. A missing required view stops binding
 * with an exception that names the first absent id. Views marked Nullable are kept as found, so
 * their fields may hold null. An instance holds only view references and keeps no other state.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class SmsCommandActivityLayoutBinding implements ViewBinding {
    /**
     * Root of the bound tree, returned by getRoot. bind obtains it by casting the view it was
     * given, so it is the same object as smsCommandActivityLayoutRoot.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton addButton;

    @NonNull
    public final View addCard;

    /**
     * bind looks add_text up without a check, so this is null when the bound tree has no view with
     * that id, and callers must test it before use.
     */
    @Nullable
    public final TextView addText;

    @NonNull
    public final LinearLayout buttonsLayout;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final RecyclerView commandRecylce;

    /**
     * Like addText, this is null when no data_layout view exists below the root.
     */
    @Nullable
    public final RelativeLayout dataLayout;

    @NonNull
    public final TextInputEditText descEdit;

    @NonNull
    public final TextInputLayout descLayout;

    /**
     * Null when free_tracker_layout is absent, because bind does not require it.
     */
    @Nullable
    public final RelativeLayout freeTrackerLayout;

    /**
     * Null when free_tracker_recycler is absent, so any adapter setup must check it first.
     */
    @Nullable
    public final RecyclerView freeTrackerRecycler;

    /**
     * Null when no header view is found below the root.
     */
    @Nullable
    public final RelativeLayout header;

    @NonNull
    public final ImageView icon1;

    @NonNull
    public final TextInputEditText nameEdit;

    @NonNull
    public final TextInputLayout nameLayout;

    /**
     * Null when no_free_text is absent, because its lookup has no check.
     */
    @Nullable
    public final TextView noFreeText;

    @NonNull
    public final TextView nodataText;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final TextView smsCancel;

    @NonNull
    public final MaterialCardView smsCard;

    @NonNull
    public final TextInputEditText smsCmdEdit;

    @NonNull
    public final TextInputLayout smsCmdLayout;

    /**
     * This is the root view itself rather than a child found by id. bind casts rootView for it, so
     * it equals what getRoot returns.
     */
    @NonNull
    public final RelativeLayout smsCommandActivityLayoutRoot;

    @NonNull
    public final TextView smsHedaer;

    @NonNull
    public final TextView smsLabel;

    @NonNull
    public final TextInputEditText smsNameEdit;

    @NonNull
    public final TextInputLayout smsNameLayout;

    @NonNull
    public final TextView smsSave;

    /**
     * Null when sort_button is absent, because this lookup is optional like addText.
     */
    @Nullable
    public final ImageView sortButton;

    @NonNull
    public final TextView title1;

    @NonNull
    public final MaterialCardView titleCard;

    @NonNull
    public final RelativeLayout titleLayout;

    @NonNull
    public final TextView trackerCount;

    @NonNull
    public final RelativeLayout trackerLayout;

    /**
     * Only bind calls this, after every NonNull view has been found. It stores each argument as
     * passed and makes no checks of its own.
     */
    private SmsCommandActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageButton addButton,
            @NonNull View addCard, @Nullable TextView addText, @NonNull LinearLayout buttonsLayout,
            @NonNull Button cancelButton, @NonNull RecyclerView commandRecylce, @Nullable RelativeLayout dataLayout,
            @NonNull TextInputEditText descEdit, @NonNull TextInputLayout descLayout,
            @Nullable RelativeLayout freeTrackerLayout, @Nullable RecyclerView freeTrackerRecycler,
            @Nullable RelativeLayout header, @NonNull ImageView icon1, @NonNull TextInputEditText nameEdit,
            @NonNull TextInputLayout nameLayout, @Nullable TextView noFreeText, @NonNull TextView nodataText,
            @NonNull Button saveButton, @NonNull TextView smsCancel, @NonNull MaterialCardView smsCard,
            @NonNull TextInputEditText smsCmdEdit, @NonNull TextInputLayout smsCmdLayout,
            @NonNull RelativeLayout smsCommandActivityLayoutRoot, @NonNull TextView smsHedaer,
            @NonNull TextView smsLabel, @NonNull TextInputEditText smsNameEdit, @NonNull TextInputLayout smsNameLayout,
            @NonNull TextView smsSave, @Nullable ImageView sortButton, @NonNull TextView title1,
            @NonNull MaterialCardView titleCard, @NonNull RelativeLayout titleLayout, @NonNull TextView trackerCount,
            @NonNull RelativeLayout trackerLayout) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.addCard = addCard;
        this.addText = addText;
        this.buttonsLayout = buttonsLayout;
        this.cancelButton = cancelButton;
        this.commandRecylce = commandRecylce;
        this.dataLayout = dataLayout;
        this.descEdit = descEdit;
        this.descLayout = descLayout;
        this.freeTrackerLayout = freeTrackerLayout;
        this.freeTrackerRecycler = freeTrackerRecycler;
        this.header = header;
        this.icon1 = icon1;
        this.nameEdit = nameEdit;
        this.nameLayout = nameLayout;
        this.noFreeText = noFreeText;
        this.nodataText = nodataText;
        this.saveButton = saveButton;
        this.smsCancel = smsCancel;
        this.smsCard = smsCard;
        this.smsCmdEdit = smsCmdEdit;
        this.smsCmdLayout = smsCmdLayout;
        this.smsCommandActivityLayoutRoot = smsCommandActivityLayoutRoot;
        this.smsHedaer = smsHedaer;
        this.smsLabel = smsLabel;
        this.smsNameEdit = smsNameEdit;
        this.smsNameLayout = smsNameLayout;
        this.smsSave = smsSave;
        this.sortButton = sortButton;
        this.title1 = title1;
        this.titleCard = titleCard;
        this.titleLayout = titleLayout;
        this.trackerCount = trackerCount;
        this.trackerLayout = trackerLayout;
    }

    /**
     * Returns the view passed to bind, typed as RelativeLayout because the cast in bind already
     * succeeded.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument form with no parent and no attaching, so the root gets no layout
     * params from a parent and the caller must add it where needed.
     */
    @NonNull
    public static SmsCommandActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SmsCommandActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root.
        // Attaching is always false here and is done below instead, which lets bind receive the
        // layout's own root rather than the parent.
        View root = inflater.inflate(R.layout.sms_command_activity_layout, parent, false);
        // When attachToParent is true, parent must not be null, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be the root of this layout. It is cast to RelativeLayout further down, so any
     * other view type fails with ClassCastException once that cast is reached.
     */
    @NonNull
    public static SmsCommandActivityLayoutBinding bind(@NonNull View rootView) {
        // Leaving the block early keeps the id of the first missing required view.
        int id;
        missingId: {
            // Each required id is stored in id before its lookup, so a break leaves id naming the
            // view that was not found. For example, if add_button is found but add_card is not, id
            // holds R.id.add_card and no later view is searched.
            id = R.id.add_button;
            ImageButton addButton = ViewBindings.findChildViewById(rootView, id);
            if (addButton == null) {
                break missingId;
            }

            id = R.id.add_card;
            View addCard = ViewBindings.findChildViewById(rootView, id);
            if (addCard == null) {
                break missingId;
            }

            // This optional lookup passes the id directly and neither updates id nor breaks. A
            // missing add_text is therefore stored as null and never changes which id an exception
            // reports.
            TextView addText = ViewBindings.findChildViewById(rootView, R.id.add_text);

            id = R.id.buttons_layout;
            LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonsLayout == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.command_recylce;
            RecyclerView commandRecylce = ViewBindings.findChildViewById(rootView, id);
            if (commandRecylce == null) {
                break missingId;
            }

            RelativeLayout dataLayout = ViewBindings.findChildViewById(rootView, R.id.data_layout);

            id = R.id.desc_edit;
            TextInputEditText descEdit = ViewBindings.findChildViewById(rootView, id);
            if (descEdit == null) {
                break missingId;
            }

            id = R.id.desc_layout;
            TextInputLayout descLayout = ViewBindings.findChildViewById(rootView, id);
            if (descLayout == null) {
                break missingId;
            }

            RelativeLayout freeTrackerLayout = ViewBindings.findChildViewById(rootView, R.id.free_tracker_layout);

            RecyclerView freeTrackerRecycler = ViewBindings.findChildViewById(rootView, R.id.free_tracker_recycler);

            RelativeLayout header = ViewBindings.findChildViewById(rootView, R.id.header);

            id = R.id.icon1;
            ImageView icon1 = ViewBindings.findChildViewById(rootView, id);
            if (icon1 == null) {
                break missingId;
            }

            id = R.id.name_edit;
            TextInputEditText nameEdit = ViewBindings.findChildViewById(rootView, id);
            if (nameEdit == null) {
                break missingId;
            }

            id = R.id.name_layout;
            TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
            if (nameLayout == null) {
                break missingId;
            }

            TextView noFreeText = ViewBindings.findChildViewById(rootView, R.id.no_free_text);

            id = R.id.nodata_text;
            TextView nodataText = ViewBindings.findChildViewById(rootView, id);
            if (nodataText == null) {
                break missingId;
            }

            id = R.id.save_button;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.sms_cancel;
            TextView smsCancel = ViewBindings.findChildViewById(rootView, id);
            if (smsCancel == null) {
                break missingId;
            }

            id = R.id.sms_card;
            MaterialCardView smsCard = ViewBindings.findChildViewById(rootView, id);
            if (smsCard == null) {
                break missingId;
            }

            id = R.id.sms_cmd_edit;
            TextInputEditText smsCmdEdit = ViewBindings.findChildViewById(rootView, id);
            if (smsCmdEdit == null) {
                break missingId;
            }

            id = R.id.sms_cmd_layout;
            TextInputLayout smsCmdLayout = ViewBindings.findChildViewById(rootView, id);
            if (smsCmdLayout == null) {
                break missingId;
            }

            // The root entry needs no lookup. This cast requires rootView to be a RelativeLayout
            // and runs only after all earlier required views were found.
            RelativeLayout smsCommandActivityLayoutRoot = (RelativeLayout) rootView;

            id = R.id.sms_hedaer;
            TextView smsHedaer = ViewBindings.findChildViewById(rootView, id);
            if (smsHedaer == null) {
                break missingId;
            }

            id = R.id.sms_label;
            TextView smsLabel = ViewBindings.findChildViewById(rootView, id);
            if (smsLabel == null) {
                break missingId;
            }

            id = R.id.sms_name_edit;
            TextInputEditText smsNameEdit = ViewBindings.findChildViewById(rootView, id);
            if (smsNameEdit == null) {
                break missingId;
            }

            id = R.id.sms_name_layout;
            TextInputLayout smsNameLayout = ViewBindings.findChildViewById(rootView, id);
            if (smsNameLayout == null) {
                break missingId;
            }

            id = R.id.sms_save;
            TextView smsSave = ViewBindings.findChildViewById(rootView, id);
            if (smsSave == null) {
                break missingId;
            }

            ImageView sortButton = ViewBindings.findChildViewById(rootView, R.id.sort_button);

            id = R.id.title1;
            TextView title1 = ViewBindings.findChildViewById(rootView, id);
            if (title1 == null) {
                break missingId;
            }

            id = R.id.title_card;
            MaterialCardView titleCard = ViewBindings.findChildViewById(rootView, id);
            if (titleCard == null) {
                break missingId;
            }

            id = R.id.title_layout;
            RelativeLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
            if (titleLayout == null) {
                break missingId;
            }

            id = R.id.tracker_count;
            TextView trackerCount = ViewBindings.findChildViewById(rootView, id);
            if (trackerCount == null) {
                break missingId;
            }

            id = R.id.tracker_layout;
            RelativeLayout trackerLayout = ViewBindings.findChildViewById(rootView, id);
            if (trackerLayout == null) {
                break missingId;
            }

            // Reached only when every required lookup succeeded. The cast repeats the one above,
            // so rootView and smsCommandActivityLayoutRoot are the same object.
            return new SmsCommandActivityLayoutBinding((RelativeLayout) rootView, addButton, addCard, addText,
                    buttonsLayout, cancelButton, commandRecylce, dataLayout, descEdit, descLayout, freeTrackerLayout,
                    freeTrackerRecycler, header, icon1, nameEdit, nameLayout, noFreeText, nodataText, saveButton,
                    smsCancel, smsCard, smsCmdEdit, smsCmdLayout, smsCommandActivityLayoutRoot, smsHedaer, smsLabel,
                    smsNameEdit, smsNameLayout, smsSave, sortButton, title1, titleCard, titleLayout, trackerCount,
                    trackerLayout);
        }
        // Reached only through a break. getResourceName turns the kept id into its full resource
        // name, in package:type/entry form, for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // A layout lacking a required view surfaces to callers as this NullPointerException,
        // carrying the name resolved above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
