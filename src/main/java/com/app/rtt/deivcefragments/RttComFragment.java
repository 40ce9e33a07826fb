/*
 * Lists the phone tracker app's commands from the reply that RttConfViewModel shares with the
 * settings tab, marking those still waiting, and sends a tapped one after confirmation; the model
 * reloads after each send and the observer redraws the rows.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The commands the user's own phone tracker app can be sent, each marked while it waits for the
 * tracker; a row tap sends it after a confirmation.
 */
public class RttComFragment extends RowsFragment {
    private RttConfViewModel model;
    private JSONArray commands = new JSONArray();

    public static RttComFragment newInstance(String imei) {
        return withImei(new RttComFragment(), imei);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getInstance reuses the model while the imei is unchanged, so this tab and the settings
        // tab share one reply and one reload.
        model = RttConfViewModel.getInstance(requireContext(), imei);
        // Bound to the view's lifecycle; LiveData delivers the latest reply on observe, so a reply
        // already loaded for the other tab shows here at once.
        model.getData().observe(getViewLifecycleOwner(), reply -> {
            // Commands are the array at index 2 of the reply.
            commands = reply != null ? reply.optJSONArray(2) : new JSONArray();
            ArrayList<String[]> list = new ArrayList<>();
            for (int i = 0; i < commands.length(); i++)
                list.add(new String[]{commands.optJSONObject(i).optString("name"), commands.optJSONObject(i).optString("value").equals("1") ? getString(R.string.rtt_com_queued) : ""});
            // A null reply passes null, so the load error is shown.
            showRows(reply != null ? list : null, R.string.lt_no_data);
        });
    }

    @Override
    void load() {
        model.reload();
    }

    @Override
    void onRowClick(int position) {
        JSONObject item = commands.optJSONObject(position);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(item.optString("name"))
                .setMessage(getString(R.string.rtt_com_send_message))
                .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    // send reloads afterwards, and the new reply reaches the observer, whose
                    // showRows hides the progress bar.
                    model.send("command", "id", item.optString("id"));
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
