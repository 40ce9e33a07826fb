/*
 * Binds a list of Friend objects owned by the caller to rows of one layout, and decides for each
 * row whether it is a bold header or a normal row. getItemViewType finds headers from the group
 * flag and the row's name. onBindViewHolder then sets the status line, the more button and the
 * check mark from friendStatus, group and the shared SparseBooleanArray. Clicks go to the optional
 * listeners with the holder's current adapter position, so the caller changes the list or the
 * selection itself and then notifies the adapter.
 */
package com.app.rtt.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * Rows of logins: the account's friends or invitations (FriendManageFragment) or the users a search
 * found (SearchFriendsActivity, group mode: rows named as a group label are headers). The list and
 * the selection belong to the caller, which changes them in place.
 */
public class FriendManageAdapter extends RecyclerView.Adapter<FriendManageAdapter.ViewHolder> {
    /**
     * Both view types inflate the same layout; the type only decides how onBindViewHolder sets up
     * the row.
     */
    private static final int TYPE_ROW = 0, TYPE_HEADER = 1;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface OnMoreButtonClickListener {
        void onMoreButtonClick(View view, int position);
    }

    private final Context context;
    private final ArrayList<TrackerFriendFragment.Friend> friends;
    /**
     * Keyed by adapter position; get returns false for a missing key, so unselected rows need no
     * entry.
     */
    private final SparseBooleanArray selected;
    /** 0 friends, 1 invitations received, 2 invitations sent. */
    private int friendStatus = 0;
    /**
     * When true, header rows and the is-friend status are used; when false, friendStatus chooses
     * the status line.
     */
    private boolean group = false;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnMoreButtonClickListener onMoreButtonClickListener;

    public FriendManageAdapter(Context context, ArrayList<TrackerFriendFragment.Friend> friends, SparseBooleanArray selected) {
        this.context = context;
        this.friends = friends;
        this.selected = selected;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    /** Group mode: rows named my_friends or new_friends head the found friends and other users. */
    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnMoreButtonClickListener(OnMoreButtonClickListener listener) {
        onMoreButtonClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A header has no flag of its own. In group mode a row counts as a header when its name
        // equals one of the two localized labels, which is how SearchViewModel names its label
        // rows.
        String name = friends.get(position).getName();
        return group && (name.equals(context.getString(R.string.my_friends)) || name.equals(context.getString(R.string.new_friends))) ? TYPE_HEADER : TYPE_ROW;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_manage_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackerFriendFragment.Friend friend = friends.get(position);
        holder.nameText.setText(friend.getName());
        // Views are recycled between headers and rows, so each branch sets everything it uses: a
        // header hides the extra views and drops its listeners, and a row restores the normal
        // typeface and sets its listeners.
        if (getItemViewType(position) == TYPE_HEADER) {
            holder.nameText.setTypeface(null, Typeface.BOLD);
            holder.statusText.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.GONE);
            holder.checkImage.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            return;
        }
        holder.nameText.setTypeface(null, Typeface.NORMAL);
        // 0 means no status line. Example: with group off and friendStatus 1 the line reads
        // friend_invites_you; with group on, a visible friend gets user_is_friend and any other
        // user gets none.
        int status = group ? (friend.isVisible() ? R.string.user_is_friend : 0)
                : friendStatus == 1 ? R.string.friend_invites_you : friendStatus == 2 ? R.string.friend_invited : 0;
        holder.statusText.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
        if (status != 0) holder.statusText.setText(status);
        // Only a friend can be deleted from the row's menu; invitations are answered by a tap.
        holder.moreButton.setVisibility(!group && friendStatus == 0 ? View.VISIBLE : View.GONE);
        // The check mark follows the caller's selection for this position; the caller rebinds the
        // row after changing it.
        holder.checkImage.setVisibility(selected.get(position) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the click happens, not when the row was bound, so the
            // callback gets the row's current place after inserts or removals.
            if (onItemClickListener != null) onItemClickListener.onItemClick(v, holder.getAdapterPosition());
        });
        holder.itemView.setOnLongClickListener(v -> {
            // Without a listener, returning false leaves the long press unhandled; returning true
            // consumes it.
            if (onItemLongClickListener == null) return false;
            onItemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
            return true;
        });
        holder.moreButton.setOnClickListener(v -> {
            if (onMoreButtonClickListener != null) onMoreButtonClickListener.onMoreButtonClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText, statusText;
        private final ImageButton moreButton;
        private final ImageView checkImage;

        ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name_text);
            statusText = view.findViewById(R.id.status_text);
            moreButton = view.findViewById(R.id.more_button);
            checkImage = view.findViewById(R.id.check_image);
        }
    }
}
