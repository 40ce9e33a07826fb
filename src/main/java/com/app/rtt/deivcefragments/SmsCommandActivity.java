/*
 * Edits one SMS command collection on a single screen that shows two lists: its commands and the
 * user's trackers. onCreate loads the collection from the intent or starts a new one, fills the
 * name fields and parses the trackers from preferences. Both RowAdapter instances read the shared
 * collection and devices fields directly, and every change to them is followed by update().
 * Nothing is stored until save() merges the collection into the stored list; cancel and back
 * discard all edits.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.SmsCommandActivityLayoutBinding;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Creates (no extras) or edits (extras "collection" = the Gson of an SmsCollection and its
 * "position" in the list) an SMS command collection: its name, description, commands and the
 * trackers it is assigned to (that list opens at once with the "device_select" extra). The
 * collections live in the preference "sms_collection_" + login, which this screen writes before
 * it finishes with RESULT_OK.
 */
public class SmsCommandActivity extends AppCompatActivity {
    private SmsCommandActivityLayoutBinding binding;
    /**
     * Starts as an empty collection whose id is its creation time. onCreate replaces it when an
     * existing collection is passed in.
     */
    private SmsCollection collection = new SmsCollection();
    /**
     * Index of the edited collection in the stored list. The value -1 marks a new collection,
     * which save() appends.
     */
    private int position = -1;
    private ArrayList<Commons.DeviceInfo> devices;
    private RowAdapter commandAdapter, deviceAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = SmsCommandActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.smsCommandActivityLayoutRoot);
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.sms_label));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        if (getIntent().hasExtra("collection")) {
            // The extra holds a Gson copy, so edits here change only this object until save()
            // writes it back at position.
            collection = new Gson().fromJson(getIntent().getStringExtra("collection"), SmsCollection.class);
            position = getIntent().getIntExtra("position", -1);
        }
        binding.nameEdit.setText(collection.getName());
        binding.descEdit.setText(collection.getDescription());
        try {
            // A malformed stored device list throws JSONException. The exception is only printed,
            // which leaves devices null for the check below.
            devices = Commons.ParseDevices(this, PreferenceManager.getDefaultSharedPreferences(this).getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both adapters and update() call devices.size(), so a failed parse must leave an empty
        // list here, never null.
        if (devices == null) devices = new ArrayList<>();

        commandAdapter = new RowAdapter(false);
        binding.commandRecylce.setLayoutManager(new LinearLayoutManager(this));
        binding.commandRecylce.setAdapter(commandAdapter);
        deviceAdapter = new RowAdapter(true);
        binding.freeTrackerRecycler.setLayoutManager(new LinearLayoutManager(this));
        binding.freeTrackerRecycler.setAdapter(deviceAdapter);
        binding.sortButton.setVisibility(View.GONE);
        // Callers that pass device_select open the tracker list at once. Otherwise the list
        // appears only after a tap on the tracker row.
        if (getIntent().getBooleanExtra("device_select", false))
            binding.freeTrackerLayout.setVisibility(View.VISIBLE);
        binding.trackerLayout.setOnClickListener(view -> binding.freeTrackerLayout.setVisibility(View.VISIBLE));

        binding.addButton.setOnClickListener(view -> binding.smsCard.setVisibility(View.VISIBLE));
        binding.smsCancel.setOnClickListener(view -> closeCommandCard());
        // A command needs SMS text, but its display name may be empty. On success the card is
        // cleared and hidden, and both lists are refreshed.
        binding.smsSave.setOnClickListener(view -> {
            String command = text(binding.smsCmdEdit);
            if (command.isEmpty()) {
                binding.smsCmdLayout.setError(getString(R.string.field_required));
                return;
            }
            collection.getSmsList().add(new SmsCollection.SmsCommand(text(binding.smsNameEdit), command));
            closeCommandCard();
            update();
        });
        binding.cancelButton.setOnClickListener(view -> finish());
        binding.saveButton.setOnClickListener(view -> save());
        // Runs a first refresh so the empty hints and the tracker count match the loaded
        // collection before any tap.
        update();
    }

    /**
     * Returns the trimmed text of a field, or "" when the field has no Editable, so callers only
     * need to test isEmpty().
     */
    private static String text(TextInputEditText edit) {
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    private void closeCommandCard() {
        binding.smsNameEdit.setText("");
        binding.smsCmdEdit.setText("");
        binding.smsCmdLayout.setError(null);
        binding.smsCard.setVisibility(View.GONE);
    }

    /**
     * Calls notifyDataSetChanged on both lists because adds, removals and toggles all go through
     * this one method. The count is the size of the assigned set; for example, it shows 3 after
     * three different trackers are each tapped once.
     */
    private void update() {
        commandAdapter.notifyDataSetChanged();
        deviceAdapter.notifyDataSetChanged();
        binding.nodataText.setVisibility(collection.getSmsList().isEmpty() ? View.VISIBLE : View.GONE);
        binding.noFreeText.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        binding.trackerCount.setText(String.valueOf(collection.getAssignedTrackers().size()));
    }

    /**
     * Puts the collection in its place (a new one at the end). A tracker belongs to one collection
     * at most, so the trackers assigned here leave the others.
     */
    private void save() {
        String name = text(binding.nameEdit);
        if (name.isEmpty()) {
            binding.nameLayout.setError(getString(R.string.field_required));
            return;
        }
        collection.setName(name);
        collection.setDescription(text(binding.descEdit));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Collections are stored per account under a key built from the login; for example, login
        // demo gives sms_collection_demo.
        String key = "sms_collection_" + preferences.getString("pref_lgt_login", "");
        String json = preferences.getString(key, "");
        ArrayList<SmsCollection> list = json.isEmpty() ? new ArrayList<>()
                : new Gson().fromJson(json, new TypeToken<ArrayList<SmsCollection>>() {}.getType());
        // Runs over every stored collection, including the old copy of this one, before the new
        // copy goes in. For example, if collection 0 holds trackers x and y and the collection
        // being saved assigns y, collection 0 keeps only x.
        for (SmsCollection item : list)
            item.getAssignedTrackers().removeAll(collection.getAssignedTrackers());
        // An out-of-range position, for instance after the stored list shrank while this screen
        // was open, falls back to appending.
        if (position >= 0 && position < list.size())
            list.set(position, collection);
        else
            list.add(collection);
        // commit() writes synchronously, so the stored list is on disk before RESULT_OK tells the
        // caller to reload it.
        preferences.edit().putString(key, new Gson().toJson(list)).commit();
        setResult(RESULT_OK);
        finish();
    }

    /** Rows of the commands (the button deletes one) or of the trackers (a tap assigns or frees one). */
    private class RowAdapter extends RecyclerView.Adapter<RowAdapter.ViewHolder> {
        /**
         * True for the tracker list and false for the command list. The value is fixed for each
         * instance and chosen in onCreate.
         */
        private final boolean trackers;

        RowAdapter(boolean trackers) {
            this.trackers = trackers;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_commannds_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if (trackers) {
                Commons.DeviceInfo device = devices.get(position);
                holder.nameText.setText(device.GetDeviceName());
                holder.descText.setText(device.GetModel());
                // The icon is recomputed from the assigned set on every bind, so a toggle shows
                // once update() redraws the row.
                holder.icon.setImageResource(collection.isTrackerAssigned(device.GetHideCode()) ? R.drawable.ic_checked : R.drawable.ic_track);
                holder.menuButton.setVisibility(View.GONE);
            } else {
                SmsCollection.SmsCommand command = collection.getSmsList().get(position);
                holder.nameText.setText(command.getName());
                holder.descText.setText(command.getCommand());
                // In command rows the more button serves as the delete button.
                holder.menuButton.setImageResource(R.drawable.btn_delete);
            }
        }

        @Override
        public int getItemCount() {
            return trackers ? devices.size() : collection.getSmsList().size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText, descText;
            private final ImageView icon, menuButton;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.name_text);
                descText = itemView.findViewById(R.id.desc_text);
                icon = itemView.findViewById(R.id.icon);
                menuButton = itemView.findViewById(R.id.more_button);
                if (trackers) {
                    itemView.setOnClickListener(view -> {
                        // The adapter position can be NO_POSITION while the list is being redrawn;
                        // such taps are ignored.
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        String code = devices.get(pos).GetHideCode();
                        // A tap flips the tracker's state: an assigned code is removed and any
                        // other code is added. The key is the hide code, not the row.
                        if (collection.isTrackerAssigned(code)) collection.removeTracker(code);
                        else collection.addTracker(code);
                        update();
                    });
                } else {
                    menuButton.setOnClickListener(view -> {
                        int pos = getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        // Removes by adapter position, which equals the index in the command list
                        // because the adapter shows that list in order.
                        collection.getSmsList().remove(pos);
                        update();
                    });
                }
            }
        }
    }
}
