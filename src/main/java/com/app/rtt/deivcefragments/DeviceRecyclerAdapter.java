/*
 * Shows one flat list in which group headers and trackers are mixed and told apart by their item
 * type, each with its own layout. A tracker row takes its last date, time and activity state from
 * the DeviceModel found by its code, and a green or grey marker icon from its enable flag. The
 * current device is read from the "pref_current_multiple_device" setting when the adapter is built
 * and changes afterwards only through setCurrentDevice. Taps reach onClick through the tracker
 * rows' holders; the group holder sets no click listener.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * The tracker list of the map's tracker sheet: group headers and their trackers, as
 * Activity_Main.createTrakersList builds them. In pick mode a tap names the tracker the map follows
 * (the current device is marked bold); in select mode (setMaySelect(true)) each tracker has a check
 * box, and a tap turns the tracker's shown flag over before the listener checks it.
 */
public class DeviceRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Tracker tracker, int position);
    }

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    /**
     * Held, not copied: onClick flips the shown flag on these same Tracker objects, so the
     * caller's list and getTrackers see the change.
     */
    private ArrayList<Tracker> trackers;
    private final MarkerFactory markerFactory;
    private final RecyclerView recyclerView;
    private ArrayList<DeviceModel> deviceModels;
    private final SharedPreferences settings;
    private String currentDevice;
    private boolean maySelect = false;
    private OnItemClickListener listener;

    public DeviceRecyclerAdapter(Context context, ArrayList<Tracker> trackers, MarkerFactory markerFactory,
                                 RecyclerView recyclerView, ArrayList<DeviceModel> deviceModels,
                                 SharedPreferences settings) {
        this.context = context;
        // A null list becomes empty, so getItemCount, binding and onClick never meet null.
        this.trackers = trackers != null ? trackers : new ArrayList<>();
        this.markerFactory = markerFactory;
        this.recyclerView = recyclerView;
        this.deviceModels = deviceModels;
        this.settings = settings;
        currentDevice = settings.getString("pref_current_multiple_device", "");
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<Tracker> getTrackers() {
        return trackers;
    }

    /**
     * Rebinds every row; there is no diffing between the old and new lists.
     */
    public void updateTrackersList(ArrayList<Tracker> trackers) {
        this.trackers = trackers != null ? trackers : new ArrayList<>();
        notifyDataSetChanged();
    }

    public String getCurrentDevice() {
        return currentDevice;
    }

    /**
     * Rebinds all rows so that the bold name moves from the old device to the new one.
     */
    public void setCurrentDevice(String code) {
        currentDevice = code;
        notifyDataSetChanged();
    }

    /**
     * No notify here: rows already on screen keep their check box visibility until they are bound
     * again.
     */
    public void setMaySelect(boolean maySelect) {
        this.maySelect = maySelect;
    }

    /**
     * Also no notify; the new models show up as rows are bound again.
     */
    public void setDeviceModel(ArrayList<DeviceModel> deviceModels) {
        this.deviceModels = deviceModels;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item type other than GROUP is drawn as a tracker row.
        return trackers.get(position).getItemType() == Tracker.ItemType.GROUP ? TYPE_GROUP : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GROUP)
            return new GroupHolder(inflater.inflate(R.layout.device_group_item, parent, false));
        return new ItemHolder(inflater.inflate(R.layout.device_tracker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Tracker tracker = trackers.get(position);
        if (holder instanceof GroupHolder) {
            ((GroupHolder) holder).name.setText(tracker.getTrackName());
            return;
        }
        ItemHolder item = (ItemHolder) holder;
        item.name.setText(tracker.getTrackName());
        // A null code is never bold; otherwise the code must equal currentDevice exactly.
        item.name.setTypeface(null, tracker.getCode() != null && tracker.getCode().equals(currentDevice) ? Typeface.BOLD : Typeface.NORMAL);
        item.model.setText(tracker.getModel());
        // The lookup is skipped without a code or models; status and info are then set to empty
        // strings so that a recycled row shows none of the previous tracker's text.
        DeviceModel model = tracker.getCode() != null && deviceModels != null
                ? Commons.getDeviceItemModel(deviceModels, tracker.getCode()) : null;
        item.status.setText(model != null ? model.getDate() + " " + model.getTime() : "");
        item.info.setText(model != null ? Commons.getTrackerActiveState(context, model) : "");
        // The icon is set only when both the factory and a code exist.
        if (markerFactory != null && tracker.getCode() != null)
            item.icon.setImageResource(markerFactory.getIcon(tracker.getCode(),
                    tracker.isEnable() ? MarkerFactory.TYPE_ICON_GREEN : MarkerFactory.TYPE_ICON_GREY));
        item.check.setVisibility(maySelect ? View.VISIBLE : View.GONE);
        // The checked state is bound even while the box is hidden, so switching to select mode
        // shows the current flags.
        item.check.setChecked(tracker.isShown());
    }

    @Override
    public int getItemCount() {
        return trackers.size();
    }

    private void onClick(int position) {
        // getAdapterPosition can give NO_POSITION while the layout changes, and a stale position
        // can pass the end after the list shrinks.
        if (position == RecyclerView.NO_POSITION || position >= trackers.size())
            return;
        Tracker tracker = trackers.get(position);
        // The flag is flipped before the listener runs, so the listener sees the new value: a
        // shown tracker arrives with isShown() false.
        if (maySelect) {
            tracker.setShown(!tracker.isShown());
            notifyItemChanged(position);
        }
        if (listener != null)
            listener.onItemClick(tracker, position);
    }

    /**
     * The header layout carries a dropdown, a settings button and a group check box; this list
     * hides all three and sets only the name.
     */
    private class GroupHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        GroupHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.group_name_text);
            itemView.findViewById(R.id.dropdown_button).setVisibility(View.GONE);
            itemView.findViewById(R.id.settings_button).setVisibility(View.GONE);
            itemView.findViewById(R.id.show_group_checkbox).setVisibility(View.GONE);
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView name, model, status, info;
        private final ImageView icon;
        private final CheckBox check;

        ItemHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name_text);
            model = itemView.findViewById(R.id.model_text);
            status = itemView.findViewById(R.id.status_text);
            info = itemView.findViewById(R.id.info_text);
            icon = itemView.findViewById(R.id.icon_image);
            check = itemView.findViewById(R.id.show_item_checkbox);
            itemView.findViewById(R.id.imei_text).setVisibility(View.GONE);
            // The box follows the row: a tap on either goes through the same path.
            check.setClickable(false);
            // Set once per holder; the position is read at tap time, so a recycled holder reports
            // the row it shows now.
            itemView.setOnClickListener(v -> onClick(getAdapterPosition()));
        }
    }
}
