/*
 * Binds each stationary object to a row showing its name, owner text, coordinates and a tinted
 * marker icon, and forwards row taps to an optional listener. Owner text is resolved against the
 * device list passed in: objects of type 2 belong to one tracker, matched by hide code or IMEI,
 * and all others are shown for every tracker.
 */
package com.app.rtt.statobjects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The list of stationary objects: marker colour, name, for whom it is shown (all trackers or the
 * tracker it belongs to) and its coordinates. In select mode (the map's sheet) a tap hands the
 * object to the listener to be shown; otherwise (the manager) too, to be edited.
 */
public class StatObjectAdapter extends RecyclerView.Adapter<StatObjectAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(StatObjectsViewModel.StatObject item, int position);
    }

    private final Context context;
    private final List<StatObjectsViewModel.StatObject> items;
    private final ArrayList<Commons.DeviceInfo> devices;
    private boolean selectMode;
    private OnItemClickListener listener;

    public StatObjectAdapter(Context context, StatObjectsViewModel.StatObjectsData data, ArrayList<Commons.DeviceInfo> devices) {
        this.context = context;
        // Null data or a null object list gives an empty list and a count of zero rather than a
        // failure later in getItemCount.
        this.items = data != null && data.getStatObjects() != null ? data.getStatObjects() : new ArrayList<>();
        // With no devices, tracker-owned objects show their raw code instead of a device name.
        this.devices = devices != null ? devices : new ArrayList<>();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.stat_object_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StatObjectsViewModel.StatObject item = items.get(position);
        holder.name.setText(item.getName());
        holder.type.setText(getOwnerText(item));
        // Locale.US keeps a decimal point whatever the device language; for example 55.75 and 37.6
        // print as "55.750000, 37.600000".
        holder.coords.setText(String.format(Locale.US, "%.6f, %.6f", item.getLatitude(), item.getLongitude()));
        // SRC_ATOP paints the colour over the icon's opaque pixels only, keeping its shape.
        holder.icon.setColorFilter(getColor(item.getColor()), PorterDuff.Mode.SRC_ATOP);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, since the row may have moved since binding; it can
            // be NO_POSITION if the row was just removed.
            if (listener != null) listener.onItemClick(item, holder.getAdapterPosition());
        });
    }

    private String getOwnerText(StatObjectsViewModel.StatObject item) {
        if (item.getType() != 2) return context.getString(R.string.objs_alldev_type);
        // An empty code falls back to the object's ident; the first device whose hide code or IMEI
        // equals it supplies the name.
        String code = item.getCode().isEmpty() ? item.getIdent() : item.getCode();
        for (Commons.DeviceInfo device : devices)
            if (device.GetHideCode().equals(code) || device.getImei().equals(code))
                return context.getString(R.string.objs_type_tracker) + " " + device.GetDeviceName();
        return context.getString(R.string.objs_type_tracker) + " " + code;
    }

    /**
     * Only red, blue and green are recognised; any other name gives black.
     */
    static int getColor(String color) {
        switch (color) {
            case "red": return Color.RED;
            case "blue": return Color.BLUE;
            case "green": return Color.GREEN;
            default: return Color.BLACK;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name, type, coords;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.stat_object_icon);
            name = view.findViewById(R.id.stat_object_name);
            type = view.findViewById(R.id.stat_object_type);
            coords = view.findViewById(R.id.stat_object_coords);
        }
    }
}
