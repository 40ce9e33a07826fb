/*
 * Lets the user arrange three placeholder tokens, shown as chips and starting in the order z, x,
 * y. onItemMove swaps two positions and updates the view, getOrder reads the current order, and
 * setItems replaces it with another one, for example a stored order.
 */
package com.app.rtt.viewer.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapXYZOrderAdapter extends RecyclerView.Adapter<MapXYZOrderAdapter.Holder> {

    private final List<String> items = new ArrayList<>();

    public MapXYZOrderAdapter() {
        items.add("{ z }");
        items.add("{ x }");
        items.add("{ y }");
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Chip chip = (Chip) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.map_zxy_item_chip, parent, false);
        return new Holder(chip);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Swaps the two entries instead of removing one and reinserting it, which suits moves of one
     * step at a time. From [z, x, y], onItemMove(0, 1) gives [x, z, y]. When both positions are
     * equal the method returns early.
     */
    public void onItemMove(int from, int to) {
        if (from == to) return;
        Collections.swap(items, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Returns a copy, so callers can keep or change the result without affecting what the adapter
     * shows.
     */
    public List<String> getOrder() {
        return new ArrayList<>(items);
    }

    // установить новый порядок и обновить UI
    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        private final Chip chip;
        Holder(View itemView) {
            super(itemView);
            chip = (Chip) itemView;
        }
        /**
         * The listener is set again on every bind. Tapping a chip only shows a short snackbar hint
         * anchored to the chip and never changes the order.
         */
        void bind(String text) {
            chip.setText(text);
            chip.setOnClickListener(v -> {
                Snackbar.make(v, v.getContext().getString(R.string.tile_xyzparams_order_hint), Snackbar.LENGTH_SHORT)
                        .setAnchorView(v)
                        .show();
            });
        }
    }
}
