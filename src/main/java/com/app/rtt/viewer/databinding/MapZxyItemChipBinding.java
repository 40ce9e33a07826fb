/*
 * Wraps a layout whose root is itself a Chip, so the binding exposes no child fields and bind only
 * checks and casts the root that inflate or a caller supplies.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.app.rtt.viewer.R;
import com.google.android.material.chip.Chip;

public final class MapZxyItemChipBinding implements ViewBinding {
    @NonNull
    private final Chip rootView;

    private MapZxyItemChipBinding(@NonNull Chip rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public Chip getRoot() {
        return rootView;
    }

    @NonNull
    public static MapZxyItemChipBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MapZxyItemChipBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.map_zxy_item_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MapZxyItemChipBinding bind(@NonNull View rootView) {
        // With no child lookups there is no missing-id path. A null root throws a
        // NullPointerException naming rootView, and a root that is not a Chip throws
        // ClassCastException at the cast below.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new MapZxyItemChipBinding((Chip) rootView);
    }
}
