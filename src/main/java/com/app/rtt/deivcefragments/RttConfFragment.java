/*
 * Lists the phone tracker app's settings from the reply RttConfViewModel shares with the commands
 * tab, and edits one value at a time through a dialog; each save makes the model send and reload,
 * and the observer redraws the rows.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The settings of the user's own phone tracker app as the server keeps them for it (name and
 * value); a row tap changes the value.
 */
public class RttConfFragment extends RowsFragment {
    private RttConfViewModel model;
    private JSONArray settings = new JSONArray();

    public static RttConfFragment newInstance(String imei) {
        return withImei(new RttConfFragment(), imei);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same shared model as the commands tab for this imei; a different imei replaces it.
        model = RttConfViewModel.getInstance(requireContext(), imei);
        model.getData().observe(getViewLifecycleOwner(), reply -> {
            // Settings are the array at index 1 of the reply; a null reply gives no rows, and
            // showRows shows the load error.
            settings = reply != null ? reply.optJSONArray(1) : new JSONArray();
            ArrayList<String[]> list = new ArrayList<>();
            for (int i = 0; i < settings.length(); i++)
                list.add(new String[]{settings.optJSONObject(i).optString("name"), settings.optJSONObject(i).optString("value")});
            showRows(reply != null ? list : null, R.string.lt_no_data);
        });
    }

    @Override
    void load() {
        model.reload();
    }

    @Override
    void onRowClick(int position) {
        JSONObject item = settings.optJSONObject(position);
        // The field starts with the current value, and the value is trimmed before it is sent.
        EditText edit = new EditText(requireContext());
        edit.setText(item.optString("value"));
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(item.optString("name"))
                .setView(edit)
                .setPositiveButton(R.string.save_button, (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    // The progress bar shown here is hidden by showRows when the reloaded reply
                    // arrives, also after a refused set, which only adds a toast.
                    model.send("set", "id", item.optString("id"), "value", edit.getText().toString().trim());
                })
                .setNegativeButton(com.lorvito.updater.R.string.cancel, null)
                .show();
    }
}
