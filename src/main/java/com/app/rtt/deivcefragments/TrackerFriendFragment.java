package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * The friends tab of the tracker editor: the account's friends, each with a check box for whether
 * the friend sees this tracker. The list comes from the activity's TrackerFriendViewModel; Save
 * hands the checked state to the activity (saveData(3)), which reads it through getFriends().
 */
public class TrackerFriendFragment extends Fragment {
    private View mView;
    private TrackerEditActivity activity;
    private TrackerFriendViewModel viewModel;
    private Button saveButton, cancelButton;
    private TextView noDataText;
    private FriendAdapter adapter;

    /**
     * The edited rows; loaded holds the state last received or saved, in the same order.
     */
    private final ArrayList<Friend> friends = new ArrayList<>();
    private ArrayList<Friend> loaded = new ArrayList<>();

    public static TrackerFriendFragment newInstance(String imei) {
        Bundle args = new Bundle();
        args.putString("imei", imei);
        TrackerFriendFragment fragment = new TrackerFriendFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tracker_friend_fragment_layout, container, false);
        activity = (TrackerEditActivity) getActivity();
        // The activity created the model and gave it the tracker's imei.
        viewModel = new ViewModelProvider(requireActivity()).get(TrackerFriendViewModel.class);

        saveButton = mView.findViewById(R.id.save_button);
        cancelButton = mView.findViewById(R.id.cancel_button);
        noDataText = mView.findViewById(R.id.nodata_text);
        RecyclerView recyclerView = mView.findViewById(R.id.friend_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FriendAdapter();
        recyclerView.setAdapter(adapter);

        viewModel.getFriendsData().observe(getViewLifecycleOwner(), list -> {
            loaded = list;
            friends.clear();
            for (Friend friend : list) friends.add(new Friend(friend.getName(), friend.isVisible()));
            adapter.notifyDataSetChanged();
            noDataText.setText(viewModel.getResult() == 1 ? R.string.error_no_load_data : R.string.tracker_friends_empty);
            noDataText.setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.progress).setVisibility(View.GONE);
            setEnable();
        });

        // A callback id of 0 means the save succeeded; the saved state becomes the loaded one.
        saveButton.setOnClickListener(v -> activity.saveData(3, id -> {
            if (id == 0) {
                for (int i = 0; i < loaded.size(); i++) loaded.get(i).setVisible(friends.get(i).isVisible());
                setEnable();
            }
        }));

        cancelButton.setOnClickListener(v -> {
            for (int i = 0; i < loaded.size(); i++) friends.get(i).setVisible(loaded.get(i).isVisible());
            adapter.notifyDataSetChanged();
            setEnable();
        });
        return mView;
    }

    public ArrayList<Friend> getFriends() {
        return friends;
    }

    /**
     * Save and Cancel are enabled, and the tab is marked changed, while any check box differs from
     * the loaded state.
     */
    private void setEnable() {
        boolean change = false;
        for (int i = 0; i < friends.size(); i++)
            if (friends.get(i).isVisible() != loaded.get(i).isVisible()) change = true;
        saveButton.setEnabled(change);
        cancelButton.setEnabled(change);
        activity.setUpdated(2, change);
    }

    /**
     * A friend of the account (login) and whether they see the tracker.
     */
    public static class Friend {
        private final String name;
        private boolean visible;

        public Friend(String name, boolean visible) {
            this.name = name;
            this.visible = visible;
        }

        public String getName() {
            return name;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    private class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Friend friend = friends.get(position);
            holder.nameText.setText(friend.getName());
            holder.checkBox.setChecked(friend.isVisible());
            holder.checkBox.setOnClickListener(v -> {
                friend.setVisible(holder.checkBox.isChecked());
                setEnable();
            });
            holder.itemView.setOnClickListener(v -> holder.checkBox.performClick());
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final CheckBox checkBox;

            ViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.name_text);
                checkBox = view.findViewById(R.id.check_item);
                // The row layout is shared with the country list, whose icon is a flag.
                view.findViewById(R.id.icon_image).setVisibility(View.GONE);
            }
        }
    }
}
