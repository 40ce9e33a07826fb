/*
 * Loads the server's tracker model list once when the view is made, keeps it whole in models, and
 * shows only the models whose names match the search text. filter rebuilds shown and the adapter
 * together, so a list position indexes shown, and a tap hands that TrackerModel to the listener
 * set through addOnSelectItemListener. A failed load, a parse error or any result other than 1000
 * leaves the list empty and shows the load error text.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Picks a tracker model: loads the model list of the server (tparam.php, act=models:
 * [{"result":1000},[{"id","name","server","ip","port","testport"}]]), filters it by the typed text
 * and hands the tapped model to the listener.
 */
public class SearchModelFragment extends Fragment {
    /**
     * Log tag for the parse error below.
     */
    private final String Tag = "SearchModel";

    public interface OnSelectItemListener {
        void onSelect(TrackerModel item);
    }

    /**
     * A tracker model with the server and port its trackers send to; testport 1 offers the
     * connection test.
     */
    public static class TrackerModel {
        private final int id;
        private final String name, serverName, serverIp, port;
        private final int testport;

        /**
         * Missing keys give 0 for the numbers and "" for the strings, so a partial entry still
         * becomes a model.
         */
        TrackerModel(JSONObject item) {
            id = item.optInt("id");
            name = item.optString("name");
            serverName = item.optString("server");
            serverIp = item.optString("ip");
            port = item.optString("port");
            testport = item.optInt("testport");
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getServerName() { return serverName; }
        public String getServerIp() { return serverIp; }
        public String getPort() { return port; }
        public int getTestport() { return testport; }
    }

    private OnSelectItemListener listener;
    /**
     * The full list from the server; only the load callback replaces it.
     */
    private final ArrayList<TrackerModel> models = new ArrayList<>();
    /**
     * The models the list shows now, in adapter order; a tapped position is looked up here.
     */
    private final ArrayList<TrackerModel> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextInputEditText searchEdit;

    public void addOnSelectItemListener(OnSelectItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_model_layout, container, false);
        searchEdit = view.findViewById(R.id.model_search_edit);
        ProgressBar progress = view.findViewById(R.id.progress);
        TextView nodataText = view.findViewById(R.id.nodata_text);
        ListView list = view.findViewById(R.id.model_list);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> {
            // With no listener set, a tap does nothing.
            if (listener != null) listener.onSelect(shown.get(position));
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters; before the list has loaded, models is empty and nothing is
                // shown.
                filter();
            }
        });

        // The request parameters and the application context are taken here on the main thread
        // while the fragment is attached; the worker thread uses only these.
        Map<String, String> params = Commons.accountParams(requireContext(), "models", null);
        Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            String output = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
            new Handler(Looper.getMainLooper()).post(() -> {
                // The reply can arrive after the fragment has left; then none of its views are
                // touched.
                if (!isAdded()) return;
                progress.setVisibility(View.GONE);
                try {
                    JSONArray reply = new JSONArray(output);
                    // getInstance-style lookups aside, getInt throws when result is missing, which
                    // lands in the catch and ends at the error text like any other bad reply.
                    if (reply.getJSONObject(0).getInt("result") == 1000) {
                        JSONArray items = reply.getJSONArray(1);
                        models.clear();
                        for (int i = 0; i < items.length(); i++) models.add(new TrackerModel(items.getJSONObject(i)));
                        // Applies any text typed while the list was loading.
                        filter();
                        // Returns before the error text, which only the failure paths reach.
                        return;
                    }
                } catch (JSONException e) {
                    Logger.e(Tag, "Model list parse error: " + e.getMessage(), true);
                }
                nodataText.setText(getString(R.string.model_list_load_error));
                nodataText.setVisibility(View.VISIBLE);
            });
        }).start();
        return view;
    }

    /**
     * Shows the models whose name contains the typed text, ignoring case.
     */
    private void filter() {
        // Both sides are lowercased with Locale.ROOT, so matching does not change with the device
        // language; empty text is contained in every name, so all models show, and "ab" matches a
        // name such as "XAB-1".
        String text = searchEdit.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        for (TrackerModel model : models) {
            if (model.getName().toLowerCase(Locale.ROOT).contains(text)) {
                shown.add(model);
                adapter.add(model.getName());
            }
        }
    }
}
