/*
 * Shows a flat tile list as groups and items. The visible list maps adapter positions to indexes
 * in tiles, and tiles appear only under expanded groups. A data observer rebuilds visible on every
 * notifyDataSetChanged, so setTiles, group taps, toggles and setSelectMode all refresh the mapping
 * through that one call. Item rows act on the tile index: a tap either toggles selection or
 * reaches the listeners, and the radio marks the tile whose id matches the stored layer.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * Map tiles in a list. As the map screen's layer chooser (selectMap) it shows the groups with their
 * tiles, marks the layer in use (map_param, or map_param_night at night) and offers clearing the
 * cache on it; a tap chooses a tile. As the list of the user's tile servers (TileListActivity) a tap
 * edits a tile and a long tap starts selecting tiles to delete (getSelectedItems, keyed by position).
 */
public class TileRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Tile item, int position);
    }

    /**
     * These are the view types for group header rows and tile rows, chosen from the tile's
     * ItemType.
     */
    private static final int TYPE_GROUP = 0, TYPE_ITEM = 1;

    private final Context context;
    private ArrayList<Tile> tiles;
    private final RecyclerView recyclerView;
    private final boolean selectMap;
    private final SharedPreferences settings;
    /**
     * Keys are indexes in tiles, not adapter positions, so a selection survives collapsing a
     * group. After setTiles, a caller must treat old keys as indexes into the old list.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Maps adapter position to tiles index; for example, visible [0, 1, 2] makes row 2 show
     * tiles.get(2).
     */
    private final ArrayList<Integer> visible = new ArrayList<>();
    private boolean selectMode = false;
    private OnItemClickListener itemClickListener, clearClickListener;

    public TileRecycleAdapter(Context context, ArrayList<Tile> tiles, RecyclerView recyclerView, boolean selectMap) {
        this(context, tiles, recyclerView, selectMap, null);
    }

    public TileRecycleAdapter(Context context, ArrayList<Tile> tiles, RecyclerView recyclerView, boolean selectMap, SharedPreferences settings) {
        this.context = context;
        this.tiles = tiles;
        this.recyclerView = recyclerView;
        this.selectMap = selectMap;
        this.settings = settings;
        // Only full changes are observed, so item-range notify calls leave visible unchanged. This
        // adapter uses notifyDataSetChanged throughout.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateVisible();
            }
        });
        // The observer does not run at construction, so the mapping is built once here.
        updateVisible();
    }

    public void setTiles(ArrayList<Tile> tiles) {
        this.tiles = tiles;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnClearClickListener(OnItemClickListener listener) {
        this.clearClickListener = listener;
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Leaving select mode drops the selection, while entering it keeps whatever is already
        // selected.
        if (!selectMode) selectedItems.clear();
        notifyDataSetChanged();
    }

    // Positions in tiles of the rows shown: every group, and the tiles of the expanded groups.
    private void updateVisible() {
        visible.clear();
        for (int i = 0; i < tiles.size(); i++) {
            Tile tile = tiles.get(i);
            // For example, tiles [G1 expanded, a in G1, G2 collapsed, b in G2] give [0, 1, 2]:
            // both groups and a, but not b.
            if (tile.getType() == Tile.ItemType.GROUP || isParentExpanded(tile)) visible.add(i);
        }
    }

    /**
     * Finds the tile's group by id. A tile whose parent id matches no group is treated as shown.
     */
    private boolean isParentExpanded(Tile tile) {
        for (Tile group : tiles)
            if (group.getType() == Tile.ItemType.GROUP && group.getId() == tile.getParentId())
                return group.isExpanded();
        return true;
    }

    /**
     * Returns -1 when no settings were passed. Otherwise it returns the saved day or night layer
     * id, or 1 when none is saved.
     */
    private int currentLayer() {
        if (settings == null) return -1;
        return settings.getInt(Commons.isNightMode(context) ? "map_param_night" : "map_param", 1);
    }

    @Override
    public int getItemViewType(int position) {
        return tiles.get(visible.get(position)).getType() == Tile.ItemType.GROUP ? TYPE_GROUP : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GROUP)
            return new GroupHolder(inflater.inflate(R.layout.tile_group_layout, parent, false));
        return new ItemHolder(inflater.inflate(R.layout.tile_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int index = visible.get(position);
        Tile tile = tiles.get(index);
        if (holder instanceof GroupHolder) {
            GroupHolder group = (GroupHolder) holder;
            group.title.setText(tile.getName());
            // An expanded group shows the arrow unrotated; a collapsed group turns it by -90
            // degrees.
            group.arrow.setRotation(tile.isExpanded() ? 0 : -90);
            group.itemView.setOnClickListener(v -> {
                tile.setExpanded(!tile.isExpanded());
                // The full change makes the observer rebuild visible, so the group's tiles appear
                // or disappear.
                notifyDataSetChanged();
            });
            return;
        }
        ItemHolder item = (ItemHolder) holder;
        item.name.setText(tile.getName());
        String desc = tile.getDescription();
        // In the user tile list, an item without a description shows its first server instead. The
        // layer chooser leaves it blank.
        if (!selectMap && desc.isEmpty() && tile.getServers().size() != 0) desc = tile.getServers().get(0);
        item.desc.setText(desc);
        item.desc.setVisibility(desc.isEmpty() ? View.GONE : View.VISIBLE);
        item.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The checked state is read by tiles index, so it follows the tile, not the row.
        item.check.setChecked(selectedItems.get(index));
        // Only the layer chooser marks a current layer; in the user list the radio is hidden.
        boolean current = selectMap && tile.getId() == currentLayer();
        item.current.setVisibility(selectMap ? View.VISIBLE : View.GONE);
        item.current.setChecked(current);
        // Only online and user tiles have a tile cache to clear (12 MapsForge and 13 offline do not).
        item.clear.setVisibility(current && clearClickListener != null && tile.getId() != 12 && tile.getId() != 13 ? View.VISIBLE : View.GONE);
        item.clear.setOnClickListener(v -> {
            if (clearClickListener != null) clearClickListener.onItemClick(tile, index);
        });
        // In select mode a tap toggles the row. Otherwise it reports the tile and its tiles index
        // to the listener.
        item.itemView.setOnClickListener(v -> {
            if (selectMode) {
                toggle(index);
                return;
            }
            if (itemClickListener != null) itemClickListener.onItemClick(tile, index);
        });
        item.itemView.setOnLongClickListener(v -> {
            // Returning false leaves long presses unhandled in the layer chooser.
            if (selectMap) return false;
            if (!selectMode) {
                // The first long press enters select mode with an empty selection, and the same
                // press also selects its own row.
                selectMode = true;
                selectedItems.clear();
            }
            toggle(index);
            return true;
        });
    }

    private void toggle(int index) {
        // Unselected entries are deleted rather than set to false, so getSelectedItems() holds
        // only selected indexes.
        if (selectedItems.get(index)) selectedItems.delete(index);
        else selectedItems.put(index, true);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return visible.size();
    }

    static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView arrow;

        GroupHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tile_group_title);
            arrow = view.findViewById(R.id.tile_group_arrow);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView name, desc;
        final CheckBox check;
        final RadioButton current;
        final ImageButton clear;

        ItemHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tile_name);
            desc = view.findViewById(R.id.tile_desc);
            check = view.findViewById(R.id.tile_check);
            current = view.findViewById(R.id.tile_current);
            clear = view.findViewById(R.id.tile_clear_button);
        }
    }
}
