/*
 * Loads the friends of one tracker on the app's executor and publishes them on the main thread.
 * setImei is the only trigger, so friendsData holds no value until it is first called, and each
 * load sets result and the list together in a single main-thread post.
 */
package com.app.rtt.deivcefragments;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's friends and which of them see one tracker (tparam.php, act=trackfriends:
 * [{"result":1000,"data":[{"login","visible":0|1}]}]), loaded once setImei names the tracker.
 * getResult() tells what the last load gave: 0 the server's list, 1 refused or no answer, 2 no
 * account is stored (no friends to load).
 */
public class TrackerFriendViewModel extends AndroidViewModel {
    private final String Tag = "TrackerFriendViewModel";
    private final MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> friendsData = new MutableLiveData<>();
    /**
     * Written only inside the main-thread post, just before the list is set, so an observer
     * reading getResult sees the code of the same load.
     */
    private int result;

    public TrackerFriendViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> getFriendsData() {
        return friendsData;
    }

    public int getResult() {
        return result;
    }

    /**
     * Every call starts a new load; overlapping calls are not ordered, and whichever posts last
     * sets the shown list.
     */
    public void setImei(String imei) {
        App_Application.getInstance().getExecutorService().execute(() -> {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
            ArrayList<TrackerFriendFragment.Friend> friends = new ArrayList<>();
            int code = 2;
            if (!preferences.getString("pref_lgt_login", "").isEmpty()) {
                String reply = HttpTools.get_https_post_response(getApplication(), WebApi.getParamPhpPath(getApplication()),
                        Commons.accountParams(getApplication(), "trackfriends", imei));
                // Set before parsing, so a non-1000 result or any JSONException leaves 1; an
                // exception midway through the loop keeps the friends already added while the code
                // stays 1.
                code = 1;
                try {
                    JSONObject object = new JSONArray(reply).getJSONObject(0);
                    if (object.getInt("result") == 1000) {
                        JSONArray data = object.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++)
                            friends.add(new TrackerFriendFragment.Friend(data.getJSONObject(i).getString("login"), data.getJSONObject(i).getInt("visible") == 1));
                        code = 0;
                    }
                } catch (JSONException e) {
                    Logger.e(Tag, "Friends reply: " + reply, e, false);
                }
            }
            int loaded = code;
            new Handler(Looper.getMainLooper()).post(() -> {
                result = loaded;
                friendsData.setValue(friends);
            });
        });
    }
}
