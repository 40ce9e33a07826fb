package com.lorvito.updater;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The "what's new" dialog of a version: the layout holds a TextView @id/title for the version
 * and a TextView @id/text for the changes (HTML).
 */
public class ChangesDlg {
    public static void create_changes_dlg(Activity activity, Context context, int layout, int type, String verName, String changes) {
        if (activity == null || activity.isFinishing()) return;
        View view = activity.getLayoutInflater().inflate(layout, null);
        ((TextView) view.findViewById(R.id.title)).setText(context.getString(R.string.new_version) + " " + verName);
        ((TextView) view.findViewById(R.id.text)).setText(Html.fromHtml(changes == null ? "" : changes));
        new MaterialAlertDialogBuilder(activity).setView(view).setPositiveButton(R.string.close, null).show();
    }
}
