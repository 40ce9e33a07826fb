/*
 * Binds the views of the link_external_edit_layout resource to typed fields, so callers reach
 * every input, card, button and the progress bar without doing their own id lookups. Both inflate
 * overloads build the view tree and hand its root to bind. bind resolves each required child by id
 * in a fixed sequence and passes them all to the private constructor. If any child is absent, bind
 * reports the first absent id in that sequence through a NullPointerException, so no instance ever
 * holds a null view. The root must be a RelativeLayout, and that same object is exposed both as
 * getRoot() and as linkExternalEditLayoutRoot.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Every field is final and set once by bind through the constructor. A view added to this binding
 * has to appear in the field list, the constructor and the lookup sequence together.
 */
public final class LinkExternalEditLayoutBinding implements ViewBinding {
    /**
     * Kept private and reached through getRoot(), which returns it typed as a RelativeLayout
     * rather than a plain View.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout buttonsLayout;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button clipButton;

    @NonNull
    public final TextView date1Label;

    @NonNull
    public final MaterialCardView dateCard;

    @NonNull
    public final TextView dateLabel;

    @NonNull
    public final TextInputEditText datefromEdit;

    @NonNull
    public final TextInputLayout datefromLayout;

    @NonNull
    public final TextInputEditText datetoEdit;

    @NonNull
    public final TextInputLayout datetoLayout;

    @NonNull
    public final MaterialCardView linkCard;

    @NonNull
    public final TextInputEditText linkEdit;

    /**
     * Not a child lookup: bind assigns the root itself here, so this field and getRoot() return
     * the same RelativeLayout.
     */
    @NonNull
    public final RelativeLayout linkExternalEditLayoutRoot;

    @NonNull
    public final TextInputLayout linkLayout;

    @NonNull
    public final TextInputEditText nameEdit;

    @NonNull
    public final TextInputLayout nameLayout;

    @NonNull
    public final MaterialCardView passCard;

    @NonNull
    public final TextInputEditText passwordEdit;

    @NonNull
    public final TextInputLayout passwordLayout;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final Button qrButton;

    @NonNull
    public final Button saveButton;

    @NonNull
    public final TextInputEditText timefromEdit;

    @NonNull
    public final TextInputLayout timefromLayout;

    @NonNull
    public final TextInputEditText timetoEdit;

    @NonNull
    public final TextInputLayout timetoLayout;

    /**
     * Private so that instances come only from bind, which has already checked every argument for
     * null. Arguments follow the same order as the fields.
     */
    private LinkExternalEditLayoutBinding(@NonNull RelativeLayout rootView,
            @NonNull LinearLayout buttonsLayout, @NonNull Button cancelButton,
            @NonNull Button clipButton, @NonNull TextView date1Label,
            @NonNull MaterialCardView dateCard, @NonNull TextView dateLabel,
            @NonNull TextInputEditText datefromEdit, @NonNull TextInputLayout datefromLayout,
            @NonNull TextInputEditText datetoEdit, @NonNull TextInputLayout datetoLayout,
            @NonNull MaterialCardView linkCard, @NonNull TextInputEditText linkEdit,
            @NonNull RelativeLayout linkExternalEditLayoutRoot,
            @NonNull TextInputLayout linkLayout, @NonNull TextInputEditText nameEdit,
            @NonNull TextInputLayout nameLayout, @NonNull MaterialCardView passCard,
            @NonNull TextInputEditText passwordEdit, @NonNull TextInputLayout passwordLayout,
            @NonNull ProgressBar progress, @NonNull Button qrButton, @NonNull Button saveButton,
            @NonNull TextInputEditText timefromEdit, @NonNull TextInputLayout timefromLayout,
            @NonNull TextInputEditText timetoEdit, @NonNull TextInputLayout timetoLayout) {
        this.rootView = rootView;
        this.buttonsLayout = buttonsLayout;
        this.cancelButton = cancelButton;
        this.clipButton = clipButton;
        this.date1Label = date1Label;
        this.dateCard = dateCard;
        this.dateLabel = dateLabel;
        this.datefromEdit = datefromEdit;
        this.datefromLayout = datefromLayout;
        this.datetoEdit = datetoEdit;
        this.datetoLayout = datetoLayout;
        this.linkCard = linkCard;
        this.linkEdit = linkEdit;
        this.linkExternalEditLayoutRoot = linkExternalEditLayoutRoot;
        this.linkLayout = linkLayout;
        this.nameEdit = nameEdit;
        this.nameLayout = nameLayout;
        this.passCard = passCard;
        this.passwordEdit = passwordEdit;
        this.passwordLayout = passwordLayout;
        this.progress = progress;
        this.qrButton = qrButton;
        this.saveButton = saveButton;
        this.timefromEdit = timefromEdit;
        this.timefromLayout = timefromLayout;
        this.timetoEdit = timetoEdit;
        this.timetoLayout = timetoLayout;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from a container and is
     * left detached. The caller has to add it to a hierarchy itself.
     */
    @NonNull
    public static LinkExternalEditLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LinkExternalEditLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater build layout parameters
        // suited to that parent. Attaching is left to the step below.
        View root = inflater.inflate(R.layout.link_external_edit_layout, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly. The root is added after parent's existing children.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after attaching, so a missing view still throws even though the root may
        // already sit inside parent.
        return bind(root);
    }

    /**
     * Works on a tree inflated elsewhere as well as on one from inflate. rootView must be a
     * RelativeLayout, or the casts below throw ClassCastException.
     */
    @NonNull
    public static LinkExternalEditLayoutBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id kept for the error message.
        int id;
        // The labelled block lets each failed lookup jump past the return while id still names the
        // view that failed. For example, if both cancel_button and save_button were absent,
        // cancel_button is reported because it is checked first.
        missingId: {
            id = R.id.buttons_layout;
            // ViewBindings.findChildViewById returns null when no view below the root carries the
            // id. Its generic result is cast to the local's type, so a view of the wrong class
            // raises ClassCastException here rather than the missing-view error.
            LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (buttonsLayout == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.clip_button;
            Button clipButton = ViewBindings.findChildViewById(rootView, id);
            if (clipButton == null) {
                break missingId;
            }

            id = R.id.date1_label;
            TextView date1Label = ViewBindings.findChildViewById(rootView, id);
            if (date1Label == null) {
                break missingId;
            }

            id = R.id.date_card;
            MaterialCardView dateCard = ViewBindings.findChildViewById(rootView, id);
            if (dateCard == null) {
                break missingId;
            }

            id = R.id.date_label;
            TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
            if (dateLabel == null) {
                break missingId;
            }

            id = R.id.datefrom_edit;
            TextInputEditText datefromEdit = ViewBindings.findChildViewById(rootView, id);
            if (datefromEdit == null) {
                break missingId;
            }

            id = R.id.datefrom_layout;
            TextInputLayout datefromLayout = ViewBindings.findChildViewById(rootView, id);
            if (datefromLayout == null) {
                break missingId;
            }

            id = R.id.dateto_edit;
            TextInputEditText datetoEdit = ViewBindings.findChildViewById(rootView, id);
            if (datetoEdit == null) {
                break missingId;
            }

            id = R.id.dateto_layout;
            TextInputLayout datetoLayout = ViewBindings.findChildViewById(rootView, id);
            if (datetoLayout == null) {
                break missingId;
            }

            id = R.id.link_card;
            MaterialCardView linkCard = ViewBindings.findChildViewById(rootView, id);
            if (linkCard == null) {
                break missingId;
            }

            id = R.id.link_edit;
            TextInputEditText linkEdit = ViewBindings.findChildViewById(rootView, id);
            if (linkEdit == null) {
                break missingId;
            }

            // The root is taken directly instead of being searched for, so this step needs no null
            // check and leaves id unchanged.
            RelativeLayout linkExternalEditLayoutRoot = (RelativeLayout) rootView;

            id = R.id.link_layout;
            TextInputLayout linkLayout = ViewBindings.findChildViewById(rootView, id);
            if (linkLayout == null) {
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

            id = R.id.pass_card;
            MaterialCardView passCard = ViewBindings.findChildViewById(rootView, id);
            if (passCard == null) {
                break missingId;
            }

            id = R.id.password_edit;
            TextInputEditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
            if (passwordEdit == null) {
                break missingId;
            }

            id = R.id.password_layout;
            TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
            if (passwordLayout == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.qr_button;
            Button qrButton = ViewBindings.findChildViewById(rootView, id);
            if (qrButton == null) {
                break missingId;
            }

            id = R.id.save_button;
            Button saveButton = ViewBindings.findChildViewById(rootView, id);
            if (saveButton == null) {
                break missingId;
            }

            id = R.id.timefrom_edit;
            TextInputEditText timefromEdit = ViewBindings.findChildViewById(rootView, id);
            if (timefromEdit == null) {
                break missingId;
            }

            id = R.id.timefrom_layout;
            TextInputLayout timefromLayout = ViewBindings.findChildViewById(rootView, id);
            if (timefromLayout == null) {
                break missingId;
            }

            id = R.id.timeto_edit;
            TextInputEditText timetoEdit = ViewBindings.findChildViewById(rootView, id);
            if (timetoEdit == null) {
                break missingId;
            }

            id = R.id.timeto_layout;
            TextInputLayout timetoLayout = ViewBindings.findChildViewById(rootView, id);
            if (timetoLayout == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. The root is cast again for the rootView
            // parameter, which gives the same object as linkExternalEditLayoutRoot.
            return new LinkExternalEditLayoutBinding((RelativeLayout) rootView, buttonsLayout,
                    cancelButton, clipButton, date1Label, dateCard, dateLabel, datefromEdit,
                    datefromLayout, datetoEdit, datetoLayout, linkCard, linkEdit,
                    linkExternalEditLayoutRoot, linkLayout, nameEdit, nameLayout, passCard,
                    passwordEdit, passwordLayout, progress, qrButton, saveButton, timefromEdit,
                    timefromLayout, timetoEdit, timetoLayout);
        }
        // Reached only through a break. getResourceName turns the numeric id into its full
        // resource name for the message, and it throws Resources.NotFoundException if these
        // resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        // An absent required view is signalled by a NullPointerException, and callers never
        // receive a partially filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
