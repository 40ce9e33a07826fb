/*
 * Keeps every loaded journal row in allItems and only the rows that pass the current JournalFilter
 * in items, which alone feeds the RecyclerView. setItems replaces the full list and reapplies the
 * filter. setFilter rebuilds items from allItems, so a new filter needs no reload. Neither method
 * notifies the adapter, so the caller refreshes the view after calling them.
 */
package com.app.rtt.journal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * The journal's rows that pass the filter: tracker, time of the event, its type and text. A tap
 * on a row with a position shows that place on the map.
 */
public class JournalEventsAdapter extends RecyclerView.Adapter<JournalEventsAdapter.ViewHolder> {
    private final Context context;
    /**
     * Holds everything last given to setItems; items is rebuilt from it, so rows hidden under one
     * filter come back under another.
     */
    private final ArrayList<JournalEventRow> allItems = new ArrayList<>();
    private final ArrayList<JournalEventRow> items = new ArrayList<>();
    private JournalFilter filter;

    public JournalEventsAdapter(Context context, ArrayList<JournalEventRow> items, JournalFilter filter) {
        this.context = context;
        setItems(items, filter);
    }

    public void setItems(ArrayList<JournalEventRow> rows, JournalFilter filter) {
        allItems.clear();
        allItems.addAll(rows);
        setFilter(filter);
    }

    public void setFilter(JournalFilter filter) {
        this.filter = filter;
        items.clear();
        // A null filter lets every row through; otherwise JournalFilter.isShown decides, and the
        // rows keep their original order.
        for (JournalEventRow row : allItems)
            if (filter == null || filter.isShown(row)) items.add(row);
    }

    public void clearAll() {
        allItems.clear();
        items.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.journal_event_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JournalEventRow row = items.get(position);
        holder.device.setText(row.getDeviceName());
        holder.date.setText(row.getEventDate() + " " + row.getEventTime());
        holder.type.setText(Commons.parseTrackerEventCode(context, row.getEventType()));
        holder.text.setText(row.getText());
        // A coordinate of exactly 0 counts as no position, so such rows get a null listener, which
        // also clears one left on a recycled holder. The map can only be opened when the context
        // is an Activity.
        holder.itemView.setOnClickListener(row.getLatitude() != 0 && row.getLongitude() != 0 && context instanceof android.app.Activity
                ? v -> Commons.sendCoordsToMap((android.app.Activity) context, row.getDeviceName(), row.getLatitude(), row.getLongitude())
                : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView device, date, type, text;

        ViewHolder(View view) {
            super(view);
            device = view.findViewById(R.id.event_device_text);
            date = view.findViewById(R.id.event_date_text);
            type = view.findViewById(R.id.event_type_text);
            text = view.findViewById(R.id.event_text);
        }
    }
}
