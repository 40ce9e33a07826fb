/*
 * Runs user-search and invitation requests on new threads and publishes their outcome through two
 * LiveData holders. searchFriends sorts the found users into friends and others and posts one flat
 * list, with a label row before each group that is not empty. That is the layout
 * FriendManageAdapter expects in group mode. sendInvite posts the parsed result code, or -1 when
 * the reply is null or empty.
 */
package com.app.rtt.profile;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.Commons;
import com.lib.customtools.Country;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Finds users by a part of their login (tparam.php, act=friend_search:
 * [{"result":1000,"data":[{"login","friend":0|1}]}]) and invites one (act=friend_invite).
 */
public class SearchViewModel extends AndroidViewModel {
    private final String Tag = "SearchViewModel";
    /**
     * Receives each search result by postValue from the worker thread and is observed on the main
     * thread.
     */
    private final MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> usersList = new MutableLiveData<>();
    /** The invitation's result code, -1 without an answer. */
    private final MutableLiveData<Integer> inviteResult = new MutableLiveData<>();

    public SearchViewModel(@NonNull Application application) {
        super(application);
    }

    @NonNull
    public MutableLiveData<ArrayList<TrackerFriendFragment.Friend>> getUsersList() {
        return usersList;
    }

    @NonNull
    public MutableLiveData<Integer> getInviteResult() {
        return inviteResult;
    }

    /**
     * Posts the users found: friends (visible) under groups[0], the others under groups[1]; a label
     * row is left out when its group is empty. Nothing found or no answer posts an empty list.
     */
    public void searchFriends(String text, String[] groups) {
        new Thread(() -> {
            Context context = getApplication().getApplicationContext();
            Map<String, String> params = Commons.accountParams(context, "friend_search", null);
            // The text is trimmed before sending, while the log line below keeps it as typed.
            params.put("text", text.trim());
            String response = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
            Logger.v(Tag, "Search users by " + text + ". Request answer: " + response, false);
            ArrayList<TrackerFriendFragment.Friend> friends = new ArrayList<>(), others = new ArrayList<>();
            try {
                JSONObject object = new JSONArray(response).getJSONObject(0);
                // Any result other than 1000 leaves data null, so the loop adds nothing and an
                // empty list is posted.
                JSONArray data = object.optInt("result") == 1000 ? object.optJSONArray("data") : null;
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject user = data.getJSONObject(i);
                    // A friend value of 1 marks an existing friend and becomes that Friend's
                    // visible flag, which the adapter shows as user_is_friend.
                    boolean friend = user.optInt("friend") == 1;
                    (friend ? friends : others).add(new TrackerFriendFragment.Friend(user.getString("login"), friend));
                }
            } catch (JSONException | NullPointerException e) {
                // Users read before a parse error are kept; a user without a login throws at
                // getString and ends the loop early.
                Logger.w(Tag, "Search answer does not parse: " + e.getMessage(), false);
            }
            // Label rows are Friend objects named groups[0] and groups[1] with visible false.
            // Example: 2 friends and 3 others give 7 rows: label, 2 friends, label, 3 others.
            ArrayList<TrackerFriendFragment.Friend> list = new ArrayList<>();
            if (!friends.isEmpty()) {
                list.add(new TrackerFriendFragment.Friend(groups[0], false));
                list.addAll(friends);
            }
            if (!others.isEmpty()) {
                list.add(new TrackerFriendFragment.Friend(groups[1], false));
                list.addAll(others);
            }
            // An empty list is posted too, which replaces an earlier search result.
            usersList.postValue(list);
        }).start();
    }

    /** Invites login, text being the invitation's message. */
    public void sendInvite(String login, String text) {
        new Thread(() -> {
            Context context = getApplication().getApplicationContext();
            Map<String, String> params = Commons.accountParams(context, "friend_invite", null);
            params.put("login", login);
            params.put("text", text);
            params.put("lang", Commons.getCurrentLocale(context));
            String response = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
            Logger.v(Tag, "Invite " + login + ". Request answer: " + response, false);
            // Country.getRequestResult turns the reply into a code, while -1 stands for no answer
            // at all.
            inviteResult.postValue(response == null || response.isEmpty() ? -1 : Country.getRequestResult(response));
        }).start();
    }
}
