/*
 * Loads on the app's executor and publishes on the main thread: reload checks for a stored login,
 * asks the server, falls back to the last stored reply, parses it, and posts the code and the list
 * together. The reply is a JSON array whose first object holds "result" and whose second element
 * is the array of links, and a reply that parses is stored under the tracker's key for the next
 * fallback. Because result and list are set in the same main thread post, an observer of the list
 * that reads getResult sees the matching code.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The share links of one tracker from the server (Commons.getTrackerLinks), loaded when the model
 * is created and by reload(). getResult() tells the fragment what the last load gave: 0 the
 * server's list, 1 the server refused, 2 no account is stored (no links to load), 3 no answer and
 * nothing stored, 4 no answer, the list last received (pref "<imei>_links") instead.
 */
public class LinkViewModel extends AndroidViewModel {
    private final String Tag = "LinkViewModel";
    private final String imei;
    private final SharedPreferences preferences;
    private final MutableLiveData<ArrayList<TrackerLinkFragment.Link>> linksData = new MutableLiveData<>();
    /**
     * Written only inside the main thread post, together with the list.
     */
    private int result;

    public LinkViewModel(@NonNull Application application, String imei) {
        super(application);
        this.imei = imei;
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // The first load starts here; LiveData keeps the last value, so an observer added later
        // still receives it.
        reload();
    }

    public MutableLiveData<ArrayList<TrackerLinkFragment.Link>> getLinksData() {
        return linksData;
    }

    public int getResult() {
        return result;
    }

    public void reload() {
        App_Application.getInstance().getExecutorService().execute(() -> {
            ArrayList<TrackerLinkFragment.Link> links = new ArrayList<>();
            // Stays 2 when no login is stored, with an empty list.
            int code = 2;
            if (!preferences.getString("pref_lgt_login", "").isEmpty()) {
                String reply = Commons.getTrackerLinks(getApplication(), imei);
                // A null or empty reply counts as no answer and the stored reply is used instead.
                boolean stored = reply == null || reply.isEmpty();
                if (stored) reply = preferences.getString(imei + "_links", "");
                // Stays 3 if parsing fails, as for an empty stored string, which JSONArray
                // rejects.
                code = 3;
                try {
                    JSONArray array = new JSONArray(reply);
                    // A fresh reply with result 1000 gives 0, a stored one gives 4, and any other
                    // result gives 1 from either source.
                    code = array.getJSONObject(0).getInt("result") == 1000 ? (stored ? 4 : 0) : 1;
                    if (code != 1) {
                        links = new Gson().fromJson(array.getJSONArray(1).toString(), new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType());
                        // A stored reply is written back too, unchanged.
                        preferences.edit().putString(imei + "_links", reply).commit();
                    }
                } catch (JSONException e) {
                    Logger.e(Tag, "Links reply: " + reply, e, false);
                }
            }
            // Copied into final locals so that the posted lambda can use them.
            int loaded = code;
            ArrayList<TrackerLinkFragment.Link> list = links;
            new Handler(Looper.getMainLooper()).post(() -> {
                result = loaded;
                linksData.setValue(list);
            });
        });
    }

    /**
     * Needed because the model takes an imei; each create builds a new model, which starts its own
     * load.
     */
    public static class LinkViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final String imei;

        public LinkViewModelFactory(Application application, String imei) {
            this.application = application;
            this.imei = imei;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new LinkViewModel(application, imei);
        }
    }
}
