/*
 * Binds the web layout resource: the root LinearLayout and the WebView found inside it by ID. The
 * flow matches the other bindings: inflate builds the tree, and bind resolves the WebView and
 * throws with its resource name when it is absent.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

public final class WebBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * The root view under a second name; bind casts the root instead of searching for it, so
     * webRoot and getRoot() return the same LinearLayout.
     */
    @NonNull
    public final LinearLayout webRoot;

    @NonNull
    public final WebView webView;

    private WebBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout webRoot, @NonNull WebView webView) {
        this.rootView = rootView;
        this.webRoot = webRoot;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false and adds the root by hand, so parent must be non-null
     * whenever attachToParent is true.
     */
    @NonNull public static WebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.web, parent, false);
        if (attachToParent)
            parent.addView(root);
        return bind(root);
    }

    /**
     * Only web_view is looked up; the root cast fails with ClassCastException if the layout's root
     * is not a LinearLayout, and a missing WebView ends in the NullPointerException below.
     */
    @NonNull public static WebBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            final LinearLayout webRoot = (LinearLayout) rootView;
            id = R.id.web_view;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null)
                break missingId;
            return new WebBinding((LinearLayout)rootView, webRoot, webView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
