/*
 * Lists, adds, edits and deletes a tracker's sensor notifications on the server. Every call goes
 * through send, which runs request on a new thread and hands the reply back on the main thread.
 * load fills notifies and the shown rows in the same order, so a row's position indexes the
 * notification behind it. A row tap opens showEditDialog on that object and the row menu deletes
 * by its num; both paths end by calling load again, so the list shows what the server now holds.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.CreateNotifyLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Notifications on a tracker's sensor values, kept on the server (tparam.php act=notify_list,
 * notify_add, notify_delete): parameter id, delivery type (2 e-mail ... 8 MAX, as the zone
 * alerts), minimum and maximum (empty = unset), inside the interval or outside, percent and
 * flapping. A row tap edits it, its button deletes it, the add button creates one.
 */
public class NotifyFragment extends RowsFragment {
    /**
     * Raw notification objects from the last load, in row order; onRowClick and onRowMenu index it
     * by row position, so it must be refilled together with the rows.
     */
    private final ArrayList<JSONObject> notifies = new ArrayList<>();

    public static NotifyFragment newInstance(String imei) {
        return withImei(new NotifyFragment(), imei);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before any row is created so the adapter shows each row's menu button, which leads
        // to onRowMenu and the delete.
        rowMenu = true;
        addButton.setVisibility(View.VISIBLE);
        // An empty object gives the editor its defaults: type 4, no id, no min or max, and an
        // empty num.
        addButton.setOnClickListener(v -> showEditDialog(new JSONObject()));
        // The progress bar is already visible from onCreateView; showRows hides it when the reply
        // arrives.
        load();
    }

    /**
     * Labels in type order, so type t sits at index t - 2: type 2 gives index 0, the first entry,
     * and type 8 gives index 6, the last.
     */
    private String[] types() {
        return new String[]{getString(R.string.zone_email), getString(R.string.zone_sms), getString(R.string.zone_log), getString(R.string.zone_telegram),
                getString(R.string.zone_viber), getString(R.string.zone_vk), getString(R.string.zone_max)};
    }

    @Override
    void load() {
        send("notify_list", reply -> {
            // Cleared even when the reply failed, so no stale object stays behind the rows.
            notifies.clear();
            // Stays null when the call failed, which makes showRows show the load error instead of
            // the empty text.
            ArrayList<String[]> list = null;
            if (reply != null) {
                list = new ArrayList<>();
                // Entry 0 of the reply holds the result code; the notifications are the array at
                // index 1, and a missing array gives an empty list.
                JSONArray items = reply.optJSONArray(1);
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject n = items.optJSONObject(i);
                    notifies.add(n);
                    // A missing type counts as 4, giving index 2; the type label is followed by
                    // whichever bounds are set, e.g. min 5 and no max appends ", " then the min
                    // label and 5.
                    String text = types()[n.optInt("type", 4) - 2];
                    if (n.optString("min").length() != 0)
                        text += ", " + getString(R.string.lt_min) + " " + n.optString("min");
                    if (n.optString("max").length() != 0)
                        text += ", " + getString(R.string.lt_max) + " " + n.optString("max");
                    // The parameter id fills the first column and the summary the second.
                    list.add(new String[]{n.optString("id"), text});
                }
            }
            showRows(list, R.string.lt_no_data);
        });
    }

    /**
     * Runs act off the main thread for this tracker and hands the reply (null unless result 1000) to
     * done on the main thread.
     */
    private void send(String act, Consumer<JSONArray> done, String... pairs) {
        // The application context is taken here on the main thread while the fragment is attached,
        // and only it reaches the worker thread.
        Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            JSONArray reply = request(context, WebApi.getParamPhpPath(context), act, imei, pairs);
            // Posted to the main looper because done touches views; if the fragment was detached
            // meanwhile, done is never called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isAdded())
                    done.accept(reply);
            });
        }).start();
    }

    @Override
    void onRowClick(int position) {
        showEditDialog(notifies.get(position));
    }

    @Override
    void onRowMenu(int position, View view) {
        PopupMenu menu = new PopupMenu(requireContext(), view);
        menu.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete));
        menu.setOnMenuItemClickListener(item -> {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.block_device_title))
                    .setMessage(getString(R.string.param_del_message))
                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                        progressBar.setVisibility(View.VISIBLE);
                        // The list is reloaded whether or not the delete was accepted, and that
                        // reload's showRows hides the progress bar.
                        send("notify_delete", reply -> {
                            if (reply == null)
                                CustomTools.ShowToast(getContext(), getString(R.string.del_param_error1));
                            load();
                        }, "num", notifies.get(position).optString("num"));
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            return true;
        });
        menu.show();
    }

    /**
     * The editor of a notification; an empty object creates a new one.
     */
    private void showEditDialog(JSONObject n) {
        CreateNotifyLayoutBinding binding = CreateNotifyLayoutBinding.inflate(getLayoutInflater());
        binding.typeSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, types()));
        // The spinner position is type - 2, the inverse of the + 2 applied on save.
        binding.typeSpinner.setSelection(n.optInt("type", 4) - 2);
        binding.idEdit.setText(n.optString("id"));
        // A bound counts as set when its string is non-empty, and only then does its checkbox
        // start checked.
        binding.minCheck.setChecked(n.optString("min").length() != 0);
        binding.minEdit.setText(n.optString("min"));
        binding.maxCheck.setChecked(n.optString("max").length() != 0);
        binding.maxEdit.setText(n.optString("max"));
        // interval is sent back as 1 or 0; only 1 checks the box.
        binding.intervalCheck.setChecked(n.optInt("interval") == 1);
        binding.percentEdit.setText(n.optString("percent"));
        binding.flappingEdit.setText(n.optString("flapping"));
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext()).setView(binding.getRoot()).create();
        binding.cancelButton.setOnClickListener(v -> dialog.dismiss());
        // Save never closes the dialog by itself: it stays open through failed validation and
        // refused saves, and closes only once the server accepts.
        binding.saveButton.setOnClickListener(v -> {
            String id = binding.idEdit.getText().toString().trim();
            // An unchecked bound is sent as an empty string, which marks it unset.
            String min = binding.minCheck.isChecked() ? binding.minEdit.getText().toString().trim() : "";
            String max = binding.maxCheck.isChecked() ? binding.maxEdit.getText().toString().trim() : "";
            // Every field error is set or cleared before the check below, so errors from an
            // earlier tap disappear once fixed.
            binding.idLayout.setError(id.length() == 0 ? getString(R.string.field_required) : null);
            binding.minLayout.setError(binding.minCheck.isChecked() && min.length() == 0 ? getString(R.string.add_notify_error2) : null);
            binding.maxLayout.setError(binding.maxCheck.isChecked() && max.length() == 0 ? getString(R.string.add_notify_error2) : null);
            if (id.length() == 0 || (binding.minCheck.isChecked() && min.length() == 0) || (binding.maxCheck.isChecked() && max.length() == 0))
                return;
            binding.progress.setVisibility(View.VISIBLE);
            // num is empty for a new notification, since optString gives "" for a missing key;
            // type goes back as position + 2, so the first spinner entry sends 2.
            send("notify_add", reply -> {
                binding.progress.setVisibility(View.GONE);
                // A refused or failed save keeps the dialog and its input, so the user can retry.
                if (reply == null) {
                    CustomTools.ShowToast(getContext(), getString(R.string.no_send_data_error));
                    return;
                }
                // On success the dialog's progress is swapped for the list's progress bar while
                // load runs.
                dialog.dismiss();
                progressBar.setVisibility(View.VISIBLE);
                load();
            }, "num", n.optString("num"), "id", id, "type", String.valueOf(binding.typeSpinner.getSelectedItemPosition() + 2), "min", min, "max", max,
                    "interval", binding.intervalCheck.isChecked() ? "1" : "0", "percent", binding.percentEdit.getText().toString().trim(),
                    "flapping", binding.flappingEdit.getText().toString().trim());
        });
        dialog.show();
    }
}
