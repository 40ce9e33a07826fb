/*
 * Binds the three child views of the tariff_change_layout resource, plus its RelativeLayout root,
 * to typed fields. inflate builds the tree, and bind looks up nodata_text, progress and
 * tarif_recycler below the root. All three are required, so bind either returns a binding with no
 * null fields or throws an exception naming the first id it could not find.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class TariffChangeLayoutBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView nodataText;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final RecyclerView tarifRecycler;

    /**
     * Same object as the private rootView, because bind fills both from one cast.
     */
    @NonNull
    public final RelativeLayout tariffChangeLayoutRoot;

    private TariffChangeLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView nodataText,
            @NonNull ProgressBar progress, @NonNull RecyclerView tarifRecycler,
            @NonNull RelativeLayout tariffChangeLayoutRoot) {
        this.rootView = rootView;
        this.nodataText = nodataText;
        this.progress = progress;
        this.tarifRecycler = tarifRecycler;
        this.tariffChangeLayoutRoot = tariffChangeLayoutRoot;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TariffChangeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TariffChangeLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false returns the layout root itself. Attaching is done
        // afterwards and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.tariff_change_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TariffChangeLayoutBinding bind(@NonNull View rootView) {
        // Leaving the block early keeps the id of the first missing required view.
        int id;
        missingId: {
            // Ids are checked in this order. For example, with nodata_text present and progress
            // absent, id stays R.id.progress and tarif_recycler is never looked up.
            id = R.id.nodata_text;
            TextView nodataText = ViewBindings.findChildViewById(rootView, id);
            if (nodataText == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.tarif_recycler;
            RecyclerView tarifRecycler = ViewBindings.findChildViewById(rootView, id);
            if (tarifRecycler == null) {
                break missingId;
            }

            // This cast requires rootView to be a RelativeLayout and is reached only after all
            // three lookups succeed.
            RelativeLayout tariffChangeLayoutRoot = (RelativeLayout) rootView;

            return new TariffChangeLayoutBinding((RelativeLayout) rootView, nodataText, progress, tarifRecycler,
                    tariffChangeLayoutRoot);
        }
        // Reached only through a break; it resolves the kept id to its resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
