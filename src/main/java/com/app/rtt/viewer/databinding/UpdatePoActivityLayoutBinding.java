/*
 * Binds the update_po_activity_layout resource: the root RelativeLayout and a RecyclerView found
 * inside it by ID. inflate builds the tree and passes its root to bind, which throws with the
 * resource name if po_recycler is absent and otherwise returns an instance.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class UpdatePoActivityLayoutBinding implements ViewBinding {
    private final RelativeLayout rootView;

    /**
     * Same object as the root: bind casts the root view rather than looking this up by ID.
     */
    @NonNull
    public final RelativeLayout changesListRoot;

    @NonNull
    public final RecyclerView poRecycler;

    private UpdatePoActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout changesListRoot,
            @NonNull RecyclerView poRecycler) {
        this.rootView = rootView;
        this.changesListRoot = changesListRoot;
        this.poRecycler = poRecycler;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UpdatePoActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false so the inflated root, not parent, reaches bind; when attachToParent
     * is true, parent must be non-null for the addView call.
     */
    @NonNull public static UpdatePoActivityLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.update_po_activity_layout, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    @NonNull public static UpdatePoActivityLayoutBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // A root that is not a RelativeLayout throws ClassCastException here, before id is
            // set, so the missing-view message is never reached in that case.
            final RelativeLayout changesListRoot = (RelativeLayout) rootView;
            id = R.id.po_recycler;
            RecyclerView poRecycler = ViewBindings.findChildViewById(rootView, id);
            if (poRecycler == null)
                break missingId;
            return new UpdatePoActivityLayoutBinding((RelativeLayout)rootView, changesListRoot, poRecycler);
        }
        // Reached only when po_recycler is not found; id still holds its ID, which becomes a
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
