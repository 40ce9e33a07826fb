/*
 * Builds every row in code as a single TextView, with no layout file. Position 0 is a bold header
 * showing the track count, and position n binds tracks[n-1]. Each track row gets a round swatch in
 * its colour and its device name and model as text. setTracks and setLastColor replace state and
 * redraw the whole list.
 */
package com.app.rtt.viewer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The loaded tracks to choose from (the map's track sheet): a header row, then one row per track
 * ({"code","color","dev_name","dev_model","dev_user","bbox"}) with its colour; the row whose colour
 * is the last chosen one is bold. Positions are one ahead of the track indexes.
 */
public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.Holder> {
    /**
     * HEADER and TRACK only mark position 0 apart; both types build the same kind of TextView.
     */
    private static final int HEADER = 0, TRACK = 1;
    private final Context context;
    private ArrayList<JSONObject> tracks;
    /**
     * Compared with each track's "color" int; every row with an equal value is drawn bold, so more
     * than one row can be.
     */
    private int lastColor;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(JSONObject item, int position);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    public TracksAdapter(Context context, ArrayList<JSONObject> tracks, int lastColor) {
        this.context = context;
        this.tracks = tracks;
        this.lastColor = lastColor;
    }

    public void setTracks(ArrayList<JSONObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    public void setLastColor(int lastColor) {
        this.lastColor = lastColor;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : TRACK;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        // 12dp in pixels: at density 2.0 this is 24px, used for the padding on all sides and the
        // gap to the swatch.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setCompoundDrawablePadding(padding);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        if (position == 0) {
            // The count is tracks.size(), not getItemCount(): with 3 tracks the header reads 3
            // while the list has 4 rows.
            holder.text.setText(context.getString(R.string.tracks_loaded_title, tracks.size()));
            holder.text.setTypeface(null, Typeface.BOLD);
            holder.text.setCompoundDrawables(null, null, null, null);
            // With no listener set, the header is not clickable.
            holder.itemView.setOnClickListener(null);
            return;
        }
        // Position 1 maps to track index 0.
        JSONObject item = tracks.get(position - 1);
        // A track without "color" gets 0, and is bold only if lastColor is also 0.
        int color = item.optInt("color");
        holder.text.setText(item.optString("dev_name") + "  " + item.optString("dev_model"));
        holder.text.setTypeface(null, color == lastColor ? Typeface.BOLD : Typeface.NORMAL);
        GradientDrawable mark = new GradientDrawable();
        mark.setColor(color);
        int size = Math.round(16 * context.getResources().getDisplayMetrics().density);
        // setCompoundDrawables uses the drawable's own bounds, so without this 16dp square the
        // swatch would not show.
        mark.setBounds(0, 0, size, size);
        holder.text.setCompoundDrawables(mark, null, null, null);
        // The listener is read when the row is tapped, so one set after binding still works. It
        // receives the adapter position; the track index is that minus 1.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        // The header always counts, so an empty list still shows one row reading 0 tracks.
        return tracks.size() + 1;
    }
}
