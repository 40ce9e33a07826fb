package com.app.rtt.deivcefragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.lib.customtools.HttpTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A list tab of one tracker on the params_fragment layout: rows of two texts (name and id of
 * params_item_layout). The update and refresh buttons call load(); a message with the refresh
 * button shows when there are no rows or they did not load. A row tap calls onRowClick, its edit
 * button (shown when rowMenu is set) onRowMenu.
 */
abstract class RowsFragment extends Fragment {
    protected String imei;
    protected View mView;
    protected ImageView addButton;
    protected ProgressBar progressBar;
    protected boolean rowMenu = false;
    private TextView messageText;
    private Button refreshButton;
    private final ArrayList<String[]> rows = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.params_item_layout, viewGroup, false)) { };
            View menuButton = holder.itemView.findViewById(R.id.menu_button);
            menuButton.setVisibility(rowMenu ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(view -> {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    onRowClick(holder.getAdapterPosition());
            });
            menuButton.setOnClickListener(view -> {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    onRowMenu(holder.getAdapterPosition(), view);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(rows.get(i)[0]);
            ((TextView) holder.itemView.findViewById(R.id.id)).setText(rows.get(i)[1]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };

    static <T extends RowsFragment> T withImei(T fragment, String imei) {
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.params_fragment, container, false);
        // The map's info panel creates the phone tracker tabs without arguments, for the tracker in "rtt_imei".
        imei = getArguments() != null ? getArguments().getString("imei") : PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("rtt_imei", "");
        addButton = mView.findViewById(R.id.add_button);
        addButton.setVisibility(View.GONE);
        progressBar = mView.findViewById(R.id.progress);
        messageText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        RecyclerView recyclerView = mView.findViewById(R.id.rv_params);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        View.OnClickListener reload = view -> {
            progressBar.setVisibility(View.VISIBLE);
            load();
        };
        mView.findViewById(R.id.update_button).setOnClickListener(reload);
        refreshButton.setOnClickListener(reload);
        progressBar.setVisibility(View.VISIBLE);
        return mView;
    }

    /**
     * Shows the rows, or the message: emptyText when there are none, the load error when list is null.
     */
    protected void showRows(ArrayList<String[]> list, int emptyText) {
        rows.clear();
        if (list != null)
            rows.addAll(list);
        messageText.setText(list == null ? R.string.error_no_load_data : emptyText);
        messageText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        refreshButton.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    abstract void load();

    void onRowClick(int position) { }

    void onRowMenu(int position, View view) { }

    /**
     * A call of the tracker's settings scripts (username, passmd, act, imei and the given name/value
     * pairs) off the main thread: the reply [{"result":1000},...] as an array, null for any other
     * reply or none.
     */
    static JSONArray request(Context context, String url, String act, String imei, String... pairs) {
        Map<String, String> params = Commons.accountParams(context, act, imei);
        for (int i = 0; i < pairs.length; i += 2)
            params.put(pairs[i], pairs[i + 1]);
        String reply = HttpTools.get_https_post_response(context, url, params);
        Logger.v("RowsFragment", act + " for " + imei + ": " + reply, false);
        try {
            JSONArray array = new JSONArray(reply);
            return array.getJSONObject(0).optInt("result") == 1000 ? array : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
