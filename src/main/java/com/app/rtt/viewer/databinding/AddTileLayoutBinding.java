/*
 * Binds the views of the add_tile_layout resource to typed fields so callers can reach them
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * methods or passes an already inflated root to bind. Both paths end in bind, which looks up each
 * child by id and stops at the first one that is absent. The binding holds no state beyond the
 * view references set once in the private constructor, so each inflated copy of the layout needs
 * its own binding.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ViewBinding so generic code can call getRoot; every field is final and is assigned
 * once, from views that bind has already checked to be non-null.
 */
public final class AddTileLayoutBinding implements ViewBinding {
    /**
     * Root of the inflated hierarchy, kept private and exposed only through getRoot; it is the
     * same object as addTileLayoutRoot.
     */
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Same view as rootView, exposed publicly under the root's own id name; bind fills both from
     * one cast of the root.
     */
    @NonNull
    public final RelativeLayout addTileLayoutRoot;

    /**
     * address1Edit pairs by name with address1Layout, as do the other Edit and Layout fields; each
     * is looked up by its own id, so both ids must exist in the layout.
     */
    @NonNull
    public final TextInputEditText address1Edit;

    @NonNull
    public final TextInputLayout address1Layout;

    @NonNull
    public final TextInputEditText address2Edit;

    @NonNull
    public final TextInputLayout address2Layout;

    @NonNull
    public final TextInputEditText addressEdit;

    @NonNull
    public final TextInputLayout addressLayout;

    @NonNull
    public final TextInputEditText aditionalParams;

    @NonNull
    public final LinearLayout buttonsLayout;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final MaterialCardView dateCard;

    @NonNull
    public final TextInputEditText descEdit;

    @NonNull
    public final TextInputLayout descLayout;

    @NonNull
    public final TextView descText;

    @NonNull
    public final FloatingActionButton fab;

    @NonNull
    public final MaterialCardView linkCard;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final MaterialAutoCompleteTextView spinnerFiletypw;

    @NonNull
    public final TextInputLayout tileAditionalParams;

    @NonNull
    public final TextInputEditText tileEdit;

    @NonNull
    public final TextInputLayout tileLayout;

    @NonNull
    public final TextView titleText;

    /**
     * Bound as a plain RecyclerView with no adapter set here, so the caller must supply one before
     * any items show.
     */
    @NonNull
    public final RecyclerView zxyOrder;

    /**
     * Private so that instances come only from bind, which guarantees every argument is non-null.
     * The parameter order matches the field order and the call in bind, so adding a view means
     * changing all three together.
     */
    private AddTileLayoutBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout addTileLayoutRoot, @NonNull TextInputEditText address1Edit,
            @NonNull TextInputLayout address1Layout, @NonNull TextInputEditText address2Edit,
            @NonNull TextInputLayout address2Layout, @NonNull TextInputEditText addressEdit,
            @NonNull TextInputLayout addressLayout, @NonNull TextInputEditText aditionalParams,
            @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
            @NonNull MaterialCardView dateCard, @NonNull TextInputEditText descEdit,
            @NonNull TextInputLayout descLayout, @NonNull TextView descText,
            @NonNull FloatingActionButton fab, @NonNull MaterialCardView linkCard,
            @NonNull ProgressBar progress, @NonNull Button saveButton,
            @NonNull MaterialAutoCompleteTextView spinnerFiletypw,
            @NonNull TextInputLayout tileAditionalParams, @NonNull TextInputEditText tileEdit,
            @NonNull TextInputLayout tileLayout, @NonNull TextView titleText,
            @NonNull RecyclerView zxyOrder) {
        this.rootView = rootView;
        this.addTileLayoutRoot = addTileLayoutRoot;
        this.address1Edit = address1Edit;
        this.address1Layout = address1Layout;
        this.address2Edit = address2Edit;
        this.address2Layout = address2Layout;
        this.addressEdit = addressEdit;
        this.addressLayout = addressLayout;
        this.aditionalParams = aditionalParams;
        this.buttonsLayout = buttonsLayout;
        this.cancelButton = cancelButton;
        this.dateCard = dateCard;
        this.descEdit = descEdit;
        this.descLayout = descLayout;
        this.descText = descText;
        this.fab = fab;
        this.linkCard = linkCard;
        this.progress = progress;
        this.saveButton = saveButton;
        this.spinnerFiletypw = spinnerFiletypw;
        this.tileAditionalParams = tileAditionalParams;
        this.tileEdit = tileEdit;
        this.tileLayout = tileLayout;
        this.titleText = titleText;
        this.zxyOrder = zxyOrder;
    }

    /**
     * Returns the RelativeLayout root, narrowing ViewBinding's View return type so callers need no
     * cast.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attach, so the root's layout_ attributes have no container to
     * be resolved against; use the three-argument form when the destination is known.
     */
    @NonNull
    public static AddTileLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AddTileLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent lets the inflater build layout parameters that suit that container, while
        // false stops the inflater from attaching so the add can be done below instead.
        View root = inflater.inflate(R.layout.add_tile_layout, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Attaching happens before bind, so when this returns the bound views are already inside
        // parent.
        return bind(root);
    }

    @NonNull
    public static AddTileLayoutBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it still names the view that
        // was missing.
        int id;
        // Labeled block: each failed lookup breaks out here, skipping the return and falling
        // through to the exception below.
        missingId: {
            // This cast throws ClassCastException if rootView is not a RelativeLayout; the root
            // itself needs no id lookup.
            RelativeLayout addTileLayoutRoot = (RelativeLayout) rootView;
            id = R.id.address1_edit;
            // Lookups run in a fixed order and stop at the first null, so only the first missing
            // id is reported even when several are absent.
            TextInputEditText address1Edit = ViewBindings.findChildViewById(rootView, id);
            if (address1Edit == null) {
                break missingId;
            }

            id = R.id.address1_layout;
            TextInputLayout address1Layout = ViewBindings.findChildViewById(rootView, id);
            if (address1Layout == null) {
                break missingId;
            }

            id = R.id.address2_edit;
            TextInputEditText address2Edit = ViewBindings.findChildViewById(rootView, id);
            if (address2Edit == null) {
                break missingId;
            }

            id = R.id.address2_layout;
            TextInputLayout address2Layout = ViewBindings.findChildViewById(rootView, id);
            if (address2Layout == null) {
                break missingId;
            }

            id = R.id.address_edit;
            TextInputEditText addressEdit = ViewBindings.findChildViewById(rootView, id);
            if (addressEdit == null) {
                break missingId;
            }

            id = R.id.address_layout;
            TextInputLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
            if (addressLayout == null) {
                break missingId;
            }

            id = R.id.aditional_params;
            TextInputEditText aditionalParams = ViewBindings.findChildViewById(rootView, id);
            if (aditionalParams == null) {
                break missingId;
            }

            id = R.id.buttons_layout;
            // The generic result is cast to LinearLayout on assignment; a view with this id but of
            // another type throws ClassCastException rather than the missing-id error.
            LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonsLayout == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.date_card;
            MaterialCardView dateCard = ViewBindings.findChildViewById(rootView, id);
            if (dateCard == null) {
                break missingId;
            }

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

            id = R.id.descText;
            TextView descText = ViewBindings.findChildViewById(rootView, id);
            if (descText == null) {
                break missingId;
            }

            id = R.id.fab;
            FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
            if (fab == null) {
                break missingId;
            }

            id = R.id.link_card;
            MaterialCardView linkCard = ViewBindings.findChildViewById(rootView, id);
            if (linkCard == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.save_button;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.spinner_filetypw;
            MaterialAutoCompleteTextView spinnerFiletypw = ViewBindings.findChildViewById(rootView, id);
            if (spinnerFiletypw == null) {
                break missingId;
            }

            id = R.id.tile_aditional_params;
            TextInputLayout tileAditionalParams = ViewBindings.findChildViewById(rootView, id);
            if (tileAditionalParams == null) {
                break missingId;
            }

            id = R.id.tile_edit;
            TextInputEditText tileEdit = ViewBindings.findChildViewById(rootView, id);
            if (tileEdit == null) {
                break missingId;
            }

            id = R.id.tile_layout;
            TextInputLayout tileLayout = ViewBindings.findChildViewById(rootView, id);
            if (tileLayout == null) {
                break missingId;
            }

            id = R.id.titleText;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = R.id.zxy_order;
            RecyclerView zxyOrder = ViewBindings.findChildViewById(rootView, id);
            if (zxyOrder == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded; rootView is cast again for the private
            // root field and is the same object as addTileLayoutRoot.
            return new AddTileLayoutBinding((RelativeLayout) rootView, addTileLayoutRoot,
                    address1Edit, address1Layout, address2Edit, address2Layout, addressEdit,
                    addressLayout, aditionalParams, buttonsLayout, cancelButton, dateCard,
                    descEdit, descLayout, descText, fab, linkCard, progress, saveButton,
                    spinnerFiletypw, tileAditionalParams, tileEdit, tileLayout, titleText,
                    zxyOrder);
        }
        // Worked case: if the layout has no view with id desc_edit, the lookups through date_card
        // succeed, id becomes R.id.desc_edit, and the null check breaks out. Here the id is then
        // turned into its full resource name, ending in id/desc_edit.
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name, so the absent view can be identified from
        // the exception alone.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
