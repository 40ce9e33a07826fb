/*
 * Backs the profile screens: it loads account, country, two-factor, contact-channel and friend
 * data into LiveData holders that the UI observes, and sends changes back through Commons server
 * calls. Most loaders share one pattern: with no stored login or password they publish an empty
 * default, with a network connection they call the server on a new Thread and publish with
 * postValue, and offline they fall back to values cached in default SharedPreferences. Server
 * replies are JSON arrays whose first object carries an integer "result", and 1000 is the value
 * treated as success throughout. The constructor runs reloadAllData, so every holder is filled
 * once when the model is created.
 */
package com.app.rtt.profile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an AndroidViewModel it holds the Application rather than an Activity, and every loader
 * reaches SharedPreferences and Commons through getApplication().getApplicationContext().
 */
public class ProfileViewModel extends AndroidViewModel {
    /**
     * Action strings passed to Commons.setChannel and echoed back in ChannelResult; a phone change
     * needs ACTION_PHONE to succeed before ACTION_PHONE_CONFIRM, because the confirm step copies
     * the phone number saved by the first.
     */
    public static final String ACTION_EMAIL             = "setemail";
    public static final String ACTION_PHONE             = "setphone";
    public static final String ACTION_PHONE_CONFIRM     = "checkphone";
    public static final String ACTION_TELEGRAM          = "settelegram";
    public static final String ACTION_VIBER             = "setviber";
    public static final String ACTION_VK                = "setvk";
    public static final String ACTION_MAX               = "setmax";

    /**
     * Possible values of paidSmsStatus, which setChannel overwrites with the server's "paid" field
     * whenever a channel reply contains one.
     */
    public static final int SMS_FREE = 0;
    public static final int SMS_FREE_NEXT_PAID = 1;
    public static final int SMS_PAID = 2;

    private MutableLiveData<ArrayList<Country>> countryList;
    private MutableLiveData<Integer> countryRequestResult;
    private MutableLiveData<Integer> accountRequestResult;
    private MutableLiveData<Connection.Account> accountInfo;
    private MutableLiveData<Connection.Account> accountDefault;
    /**
     * Both holders carry a BalanceResult: checkBalanceResult is filled by checkBalance,
     * updateCountryResult by updateCountry.
     */
    private MutableLiveData<BalanceResult> checkBalanceResult, updateCountryResult;
    private MutableLiveData<Boolean> hosting;
    private MutableLiveData<String> passwordResult;
    private MutableLiveData<Auth2Result> auth2Result;
    /**
     * Log tag, also passed to CustomTools.haveNetworkConnection by every network check.
     */
    private final String Tag = "ProfileViewModel";
    private MutableLiveData<Boolean> progress;
    private MutableLiveData<SparseBooleanArray> selectedFriends;
    private MutableLiveData<ChannelResult> channelResult;
    private MutableLiveData<Channels> channels;
    /**
     * Phone number from the last successful ACTION_PHONE request, kept with any leading '+' so
     * that ACTION_PHONE_CONFIRM can put it into the channels value.
     */
    private String tempPhone = "";
    private int paidSmsStatus = SMS_FREE;

    private MutableLiveData<ArrayList<String>> friendsList;
    /**
     * Friend status used by the no-argument getFriends and by reloadAllData; loadFriendData
     * updates it only when a connection exists and a request is actually started.
     */
    private int friendStatus = 0;
    /**
     * Result code of the last friend-list request: -1 until a reply is parsed or when both parse
     * attempts fail, 0 when there is no login or no connection, otherwise the server's "result".
     */
    private int friendRequestResult = -1;
    private MutableLiveData<QrCode> qrCode;
    private MutableLiveData<Integer> qrInviteResult;

    /**
     * Every holder is created before reloadAllData runs, because the loaders write into them; the
     * setValue calls here and in the loaders require this to run on the main thread.
     */
    public ProfileViewModel(@NonNull Application application) {
        super(application);
        countryList     = new MutableLiveData<>();
        countryRequestResult = new MutableLiveData<>();
        accountRequestResult = new MutableLiveData<>();
        accountInfo     = new MutableLiveData<>();
        accountDefault  = new MutableLiveData<>();
        checkBalanceResult = new MutableLiveData<>();
        updateCountryResult = new MutableLiveData<>();
        hosting         = new MutableLiveData<>();
        passwordResult  = new MutableLiveData<>();
        auth2Result     = new MutableLiveData<>();
        progress        = new MutableLiveData<>();
        selectedFriends = new MutableLiveData<>();
        channelResult   = new MutableLiveData<>();
        channels        = new MutableLiveData<>();
        friendsList     = new MutableLiveData<>();
        qrCode          = new MutableLiveData<>();
        qrInviteResult  = new MutableLiveData<>();
        Logger.v(Tag, "Create view model", false);
        progress.setValue(false);
        // Starts with an empty SparseBooleanArray so observers of selectedFriends never get null.
        selectedFriends.setValue(new SparseBooleanArray());
        reloadAllData();
    }

    @NonNull
    public MutableLiveData<Integer> getQrInviteResult() {
        return qrInviteResult;
    }

    @NonNull
    public MutableLiveData<SparseBooleanArray> getSelectedFriends() {
        return selectedFriends;
    }

    @NonNull
    public MutableLiveData<ArrayList<String>> getFriendsList() {
        return friendsList;
    }

    /**
     * Not LiveData: on the success and double-failure paths the worker thread writes it before
     * posting friendsList, so an observer of friendsList can read it at that point.
     */
    public int getFriendRequestResult() {
        return friendRequestResult;
    }

    @NonNull
    public MutableLiveData<Boolean> getProgress() {
        return progress;
    }

    @NonNull
    public MutableLiveData<Auth2Result> getAuth2Result() {
        return auth2Result;
    }

    @NonNull
    public MutableLiveData<ArrayList<Country>> getCountryList() {
        return countryList;
    }

    @NonNull
    public MutableLiveData<Integer> getCountryRequestResult() {
        return countryRequestResult;
    }

    @NonNull
    public MutableLiveData<Connection.Account> getAccountInfo() {
        return accountInfo;
    }

    @NonNull
    public MutableLiveData<Connection.Account> getAccountDefault() {
        return accountDefault;
    }

    @NonNull
    public MutableLiveData<Integer> getAccountRequestResult() {
        return accountRequestResult;
    }

    @NonNull
    public MutableLiveData<BalanceResult> getCheckBalanceResult() {
        return checkBalanceResult;
    }

    @NonNull
    public MutableLiveData<BalanceResult> getUpdateCountryResult() {
        return updateCountryResult;
    }

    @NonNull
    public MutableLiveData<Boolean> getHostingType() {
        return hosting;
    }

    @NonNull
    public MutableLiveData<ChannelResult> getChannelResult() {
        return channelResult;
    }

    @NonNull
    public MutableLiveData<Channels> getChannels() {
        return channels;
    }

    @NonNull
    public MutableLiveData<String> getPasswordResult() {
        return passwordResult;
    }


    /**
     * Rebuilds the country list from the raw reply cached under "country_request_list". If the
     * cached reply's result is not 1000, countryList keeps its old value but countryRequestResult
     * still receives that code. An empty cache sets countryList to null and leaves
     * countryRequestResult untouched.
     */
    private void loadCurrencyCache() {
        Logger.v(Tag, "Load currency from cache", false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        String jArray = preferences.getString("country_request_list", "");
        if (jArray != null && jArray.length() != 0) {
            int res = Country.getRequestResult(jArray);
            if (res == 1000) {
                ArrayList<Country> cList = Country.getAllCountryFromJson(jArray);
                countryList.setValue(cList);
            }
            Logger.v(Tag, "Load currency from cache completed. Result: " + res + " count: " + (countryList.getValue() == null ? 0 : countryList.getValue().size()), false);
            countryRequestResult.setValue(res);
        } else {
            Logger.v(Tag, "Load currency from cache completed. Result: cache is empty", false);
            countryList.setValue(null);
        }
    }

    /**
     * Chooses between the cache and the server for the country list. With no stored login or
     * password it publishes an empty list with result 1000. Online, a cache younger than one day
     * is reused and an older or missing one triggers GetCountryTask. Offline, the cache is used
     * whatever its age.
     */
    public void getCountry() {
        Logger.v(Tag, "Load currency", false);
        Context context = getApplication().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getString("pref_lgt_login", "").length() == 0 || preferences.getString("pref_lgt_passwd", "").length() == 0) {
            countryList.setValue(new ArrayList<>());
            countryRequestResult.setValue(1000);
            return;
        }
        if (CustomTools.haveNetworkConnection(context, Tag)) {
            // Age of the cache in milliseconds. For example, a cache written 23 hours ago gives
            // 82,800,000, which is not over 86,400,000 (24 hours), so loadCurrencyCache is used;
            // at 25 hours it gives 90,000,000 and the server is asked.
            long timeOnOldCash = System.currentTimeMillis() - PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).getLong("country_cache_time", 0);
            if (!preferences.getString("country_request_list", "").isEmpty() && timeOnOldCash <= 86400000) {
                loadCurrencyCache();
                return;
            }
            Logger.v(Tag, "Cache time is expired or empty. Load from server", false);
            new GetCountryTask().start();
            return;
        }
        // No connection: fall back to whatever is cached, even if it is stale.
        loadCurrencyCache();
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    /**
     * Fills accountInfo and accountDefault from the server when online and from the "account_info"
     * cache when offline. With no credentials both get fresh empty Account objects and
     * accountRequestResult is not set. accountRequestResult becomes 1000 when an account was
     * parsed and 0 otherwise.
     */
    public void getAccount() {
        Logger.v(Tag, "Load account data", false);
        Context context = getApplication().getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getString("pref_lgt_login", "").length() == 0 || preferences.getString("pref_lgt_passwd", "").length() == 0) {
            Connection.Account account = new Connection.Account();
            Connection.Account defaultAccount = new Connection.Account();
            accountInfo.setValue(account);
            accountDefault.setValue(defaultAccount);
            return;
        }
        if (CustomTools.haveNetworkConnection(context, Tag)) {
            Logger.v(Tag, "Load from server", false);
            Connection.TaskAccountInfoThread thread = new Connection.TaskAccountInfoThread(context);
            thread.delegate = jArray -> {
                // A null or empty reply clears both account holders and reports 0.
                if (jArray == null || jArray.length() == 0){
                    accountInfo.setValue(null);
                    accountDefault.setValue(null);
                    accountRequestResult.setValue(0);
                    Logger.v(Tag, "Load account from server failed. Request is empty.", false);
                    return;
                }
                Connection.Account account = null;
                Connection.Account defaultAccount = null;
                try {
                    // Parsing the same JSON twice yields two distinct Account objects, so edits
                    // made to accountInfo do not show in accountDefault.
                    account = new Gson().fromJson(jArray, Connection.Account.class);
                    defaultAccount = new Gson().fromJson(jArray, Connection.Account.class);
                } catch (Exception e){
                    Logger.w(Tag, "Error of parsing account json script with message: " + e.getMessage(), true);
                    e.printStackTrace();
                }
                // Tariff parameters are extracted from the raw reply even when the Gson parse
                // above failed.
                new TarifParams(getApplication().getApplicationContext()).setParamsFromJson(jArray);
                accountDefault.setValue(defaultAccount);
                accountInfo.setValue(account);
                if (account != null){
                    accountRequestResult.setValue(1000);
                } else {
                    accountRequestResult.setValue(0);
                }

                Logger.v(Tag, "Load account from server completed.", false);
                // The raw reply is cached only when it parsed, so the offline branch below only
                // ever reads text that once parsed successfully.
                if (account != null) PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit().putString("account_info", jArray).commit();
            };
            thread.setParams(preferences.getString("pref_lgt_login", ""),
                    preferences.getString("pref_lgt_passwd", ""),
                    Commons.getCurrentLocale(getApplication().getApplicationContext())).start();
        } else {
            Logger.v(Tag, "Load from cache", false);
            // Offline path: a null parse result is replaced with an empty Account, so with a
            // non-empty cache both holders are non-null and the result is 1000.
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
            String json = defaultSharedPreferences.getString("account_info", "");
            if (json != null && json.length() != 0) {
                Connection.Account account = new Gson().fromJson(json, Connection.Account.class);
                Connection.Account defaultAccount = new Gson().fromJson(json, Connection.Account.class);
                if (account == null) account = new Connection.Account();
                if (defaultAccount == null) defaultAccount = new Connection.Account();
                accountInfo.setValue(account);
                accountDefault.setValue(defaultAccount);
                if (account != null){
                    accountRequestResult.setValue(1000);
                }
                Logger.v(Tag, "Load account from cache completed.", false);
            } else {
                Logger.v(Tag, "Cache is empty", false);
                accountInfo.setValue(null);
                accountDefault.setValue(null);
                accountRequestResult.setValue(0);
            }
        }
    }

    /**
     * Loads the friend list for the given status and, when online, makes it the remembered status.
     */
    public void getFriends(int status){
        loadFriendData(status);
    }

    /**
     * Reloads the friend list for the status remembered from the last online request.
     */
    public void getFriends() {
        loadFriendData(friendStatus);
    }

    /**
     * Fetches the friend list for one status on a worker thread and posts the logins into
     * friendsList. With no credentials or no connection it sets an empty list and
     * friendRequestResult 0 synchronously. The reply's "data" is read as an array of logins for
     * status 0 and as an object keyed by login for other statuses.
     */
    private void loadFriendData(int status){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        if (preferences.getString("pref_lgt_login", "").length() == 0 || preferences.getString("pref_lgt_passwd", "").length() == 0) {
            friendsList.setValue(new ArrayList<>());
            friendRequestResult = 0;
            return;
        }
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            // Stored only on the online path, so an offline call does not change which status
            // getFriends() reloads later.
            friendStatus = status;
            new Thread(() -> {
                String response = Commons.getFriends(getApplication().getApplicationContext(), Commons.getCurrentLocale(getApplication().getApplicationContext()), status);
                Logger.v(Tag, "Get friends list. Status = "+status+". Request answer: " + response, false);
                JSONArray parserArray;
                ArrayList<String> friends = new ArrayList<>();
                try {
                    parserArray = new JSONArray(response);
                    JSONObject object = parserArray.getJSONObject(0);
                    friendRequestResult = object.getInt("result");
                    // A null "data" ends the thread without posting, so friendsList keeps its
                    // previous contents, while friendRequestResult already holds the new result.
                    if (object.isNull("data")) return;
                    if (status == 0){
                        JSONArray array = object.getJSONArray("data");
                        for (int i = 0; i < array.length(); i ++){
                            friends.add(array.getString(i));
                        }
                        friendsList.postValue(friends);
                        return;
                    }

                    // Each key is a login whose object may carry a "status"; entries whose status
                    // differs are skipped and entries without one are kept. For example, with
                    // status 2 and data {"a":{"status":2},"b":{"status":1},"c":{}}, the posted
                    // list is [a, c].
                    Iterator<String> iterator = object.getJSONObject("data").keys();
                    while(iterator.hasNext()){
                        String key = iterator.next();
                        JSONObject obj = object.getJSONObject("data").getJSONObject(key);
                        if (!obj.isNull("status") && obj.getInt("status") != status) continue;
                        friends.add(key);
                    }
                    friendsList.postValue(friends);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // When "data" is not an object (or another JSON error occurred), the reply is
                    // parsed again expecting "data" to be an array of logins, the status 0 format.
                    // Only if that also fails are friendRequestResult set to -1 and an empty list
                    // posted.
                    try {
                        parserArray = new JSONArray(response);
                        JSONObject object = parserArray.getJSONObject(0);
                        JSONArray array = object.getJSONArray("data");
                        for (int i = 0; i < array.length(); i ++){
                            friends.add(array.getString(i));
                        }
                        friendsList.postValue(friends);
                        return;
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        friendRequestResult = -1;
                    }
                    friendsList.postValue(new ArrayList<>());
                }
            }).start();
        } else {
            friendsList.setValue(new ArrayList<>());
            friendRequestResult = 0;
        }
    }

    /**
     * Asks the server what the balance would be for the given country, vlt and hosting flag, and
     * always posts a non-null BalanceResult to checkBalanceResult; this runs without the
     * connection check the other loaders use.
     */
    public void checkBalance(String country, String vlt, boolean hosting){
        new Thread(() -> {
            String response = Commons.checkCountryBalance(getApplication().getApplicationContext(), country, vlt, hosting);
            Logger.v(Tag, "Check new balance on change country. Result: " + response, false);
            JSONArray parserArray;
            BalanceResult checkBalance = null;
            if (response != null && response.length() != 0){
                try {
                    parserArray = new JSONArray(response);
                    // The first array element is taken as a string and mapped by Gson onto
                    // BalanceResult's field names (result, vlt, balance, cc).
                    checkBalance = new Gson().fromJson(parserArray.getString(0), BalanceResult.class);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An empty reply or a parse failure posts a default BalanceResult, whose result 0
            // signals failure to observers.
            if (checkBalance == null) checkBalance = new BalanceResult();
            checkBalanceResult.postValue(checkBalance);
        } ).start();
    }

    /**
     * Same request and parsing shape as checkBalance, but through Commons.updateCountry, and the
     * result goes to updateCountryResult.
     */
    public void updateCountry(String country, String vlt, boolean hosting){
        new Thread(() -> {
            String response = Commons.updateCountry(getApplication().getApplicationContext(), country, vlt, hosting);
            Logger.v(Tag, "Update country request. Result: " + response, false);
            JSONArray parserArray;
            BalanceResult updateResult = null;
            if (response != null && response.length() != 0){
                try {
                    parserArray = new JSONArray(response);
                    updateResult = new Gson().fromJson(parserArray.getString(0), BalanceResult.class);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (updateResult == null) updateResult = new BalanceResult();
            updateCountryResult.postValue(updateResult);
        } ).start();
    }

    /**
     * Loads the user's contact channels into the channels holder. With no credentials it publishes
     * an empty Channels marked result 1000. Offline or on an empty reply it publishes a Channels
     * with result -1. Otherwise each non-null field of the first reply object is copied in, but
     * only when result is 1000.
     */
    public void loadChannels(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        if (preferences.getString("pref_lgt_login", "").length() == 0 || preferences.getString("pref_lgt_passwd", "").length() == 0) {
            Channels dChannels = new Channels();
            dChannels.result = 1000;
            channels.setValue(dChannels);
            return;
        }
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            new Thread(() -> {
                String response = Commons.getChannels(getApplication().getApplicationContext());
                Channels channels1 = new Channels();
                if (response == null || response.length() == 0){
                    Logger.v(Tag, "Load channels data. Request answer: null or empty", false);
                    channels.postValue(channels1);
                    return;
                }
                Logger.v(Tag, "Load channels data. Request answer: " + response, false);
                JSONArray parserArray;
                try {
                    parserArray = new JSONArray(response);
                    JSONObject object = parserArray.getJSONObject(0);
                    channels1.result = object.getInt("result");
                    // Fields are read only on success; on any other result the posted Channels has
                    // that result and empty values.
                    if (channels1.result == 1000){
                        if (!object.isNull("phone_number")){
                            String phone = object.getString("phone_number");
                            if (phone.length() != 0) channels1.setPhone(phone);
                        }
                        if (!object.isNull("email")){
                            String email = object.getString("email");
                            if (email.length() != 0) channels1.setEmail(email);
                        }
                        if (!object.isNull("telegram")){
                            String telegram = object.getString("telegram");
                            // For these four channels an empty string or "0" is treated as "not
                            // set", leaving the empty default. Status fields are copied
                            // independently of whether the value was set.
                            if (telegram.length() != 0  && !telegram.equals("0")) channels1.setTelegram(telegram);
                        } if (!object.isNull("telegram_status")){
                            channels1.setTelegramStatus(object.getInt("telegram_status"));
                        }
                        if (!object.isNull("viber")){
                            String viber = object.getString("viber");
                            if (viber.length() != 0 && !viber.equals("0")) channels1.setViber(viber);
                        } if (!object.isNull("viber_status")){
                            channels1.setViberStatus(object.getInt("viber_status"));
                        }
                        if (!object.isNull("vk")){
                            String vk = object.getString("vk");
                            if (vk.length() != 0 && !vk.equals("0")) channels1.setVk(vk);
                        } if (!object.isNull("vk_status")){
                            channels1.setVkStatus(object.getInt("vk_status"));
                        }
                        if (!object.isNull("max")){
                            String maxC = object.getString("max");
                            if (maxC.length() != 0 && !maxC.equals("0")) channels1.setMax(maxC);
                        } if (!object.isNull("max_status")){
                            channels1.setMaxStatus(object.getInt("max_status"));
                        }
                    } else {
                        Logger.v(Tag, "Load channels data. Request answer: Result error: " + channels1.result, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a JSONException as well, so a partly read reply is still posted
                // with whatever fields were filled before the error.
                channels.postValue(channels1);
            } ).start();
        } else {
            Logger.v(Tag, "Load channels data. No connection.", false);
            channels.setValue(new Channels());
        }
    }



    /**
     * Outcome of one setChannel call: the action string it was made with and the server's result
     * code, 0 when the reply was empty or unreadable.
     */
    public static class ChannelResult {
        private final String action;
        private final int result;

        public ChannelResult(String action, int result) {
            this.action = action;
            this.result = result;
        }

        @NonNull
        public String getAction() {
            return action;
        }

        public int getResult() {
            return result;
        }
    }

    public int getPaidSmsStatus() {
        return paidSmsStatus;
    }

    /**
     * Sends a new channel value to the server on a worker thread. On result 1000 it updates the
     * current Channels value locally instead of reloading it, then posts that value; a
     * ChannelResult is posted in every case. For ACTION_PHONE any '+' characters are removed from
     * the value sent, but the original value is what gets stored in tempPhone.
     */
    public void setChannel(String value, String action){
        new Thread(() -> {
            String phone = value;
            if (action.equals(ACTION_PHONE)){
                phone = phone.replace("+", "");
            }
            String response = Commons.setChannel(getApplication().getApplicationContext(), action, phone);
            // A null or blank response leaves result at 0, so the local update below is skipped
            // for it.
            int result = 0;
            if (response != null && response.trim().length() != 0){
                JSONArray parserArray;
                try {
                    parserArray = new JSONArray(response);
                    JSONObject object = parserArray.getJSONObject(0);
                    result = object.getInt("result");
                    // The optional "paid" field updates paidSmsStatus even when the result is not
                    // 1000.
                    if (!object.isNull("paid")){
                        paidSmsStatus = object.getInt("paid");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Logger.v(Tag, "Set new channel with action " + action + " New value: " + value + ". Channel request answer: " + response, false);
            ChannelResult channelResult1 = new ChannelResult(action, result);
            // The Channels object already held by the holder is modified in place and re-posted,
            // not copied.
            Channels cValue = channels.getValue();
            if (result == 1000){
                switch (action){
                    // Confirmation publishes the number saved by an earlier successful
                    // ACTION_PHONE. If no such call happened, tempPhone is still "" and the phone
                    // becomes empty.
                    case ACTION_PHONE_CONFIRM:
                        cValue.setPhone(tempPhone);
                        break;
                    case ACTION_PHONE:
                        // Only remembered here; the visible phone changes after
                        // ACTION_PHONE_CONFIRM succeeds.
                        tempPhone = value;
                        break;
                    case ACTION_EMAIL:
                        cValue.setEmail(value);
                        break;
                    case ACTION_TELEGRAM:
                        cValue.setTelegram(value);
                        // A newly set channel value starts as CHANNEL_INACTIVE until a later
                        // loadChannels returns the server's status.
                        cValue.setTelegramStatus(Channels.CHANNEL_INACTIVE);
                        break;
                    case ACTION_VIBER:
                        cValue.setViber(value);
                        cValue.setViberStatus(Channels.CHANNEL_INACTIVE);
                        break;
                    case ACTION_VK:
                        cValue.setVk(value);
                        cValue.setVkStatus(Channels.CHANNEL_INACTIVE);
                        break;
                    case ACTION_MAX:
                        cValue.setMax(value);
                        cValue.setMaxStatus(Channels.CHANNEL_INACTIVE);
                        break;
                }
                channels.postValue(cValue);
            }
            this.channelResult.postValue(channelResult1);
        } ).start();
    }

    /**
     * Maps a setChannel result code to a localized message, passing the code as a format argument
     * for the 1027–1032 cases. Any other code, including 1000, gives an empty string.
     */
    public static String getChannelError(Context context, int result){
        switch (result){
            case 0: return context.getString(R.string.change_error_0);
            case 1027: return context.getString(R.string.change_error_1027, String.valueOf(result));
            case 1028: return context.getString(R.string.change_error_1028, String.valueOf(result));
            case 1029: return context.getString(R.string.change_error_1029, String.valueOf(result));
            case 1030: return context.getString(R.string.change_error_1030, String.valueOf(result));
            case 1031: return context.getString(R.string.change_error_1031, String.valueOf(result));
            case 1032: return context.getString(R.string.change_error_1032, String.valueOf(result));
            default:
                return "";
        }
    }

    /**
     * Snapshot of the user's contact channels plus the request result; built by loadChannels and
     * modified in place by setChannel.
     */
    public static class Channels {
        public static final int CHANNEL_INACTIVE = 0;
        public static final int CHANNEL_ACTIVE = 1;
        private String email;
        private String phone;
        private String telegram;
        private String viber;
        private String vk;
        private String max;
        private int result;
        private int maxStatus;
        private int viberStatus;
        private int telegramStatus;
        private int vkStatus;

        /**
         * Defaults mean "not loaded": result -1, every value empty and every status inactive;
         * loadChannels publishes these unchanged when offline or when the reply is empty.
         */
        public Channels() {
            result = -1;
            email = "";
            phone = "";
            telegram = "";
            viber = "";
            vk = "";
            max = "";
            maxStatus = CHANNEL_INACTIVE;
            viberStatus = CHANNEL_INACTIVE;
            telegramStatus = CHANNEL_INACTIVE;
            vkStatus = CHANNEL_INACTIVE;
        }

        public int getResult() {
            return result;
        }

        public int getVkStatus() {
            return vkStatus;
        }

        public void setVkStatus(int vkStatus) {
            this.vkStatus = vkStatus;
        }

        public int getTelegramStatus() {
            return telegramStatus;
        }

        public void setTelegramStatus(int telegramStatus) {
            this.telegramStatus = telegramStatus;
        }

        public int getMaxStatus() {
            return maxStatus;
        }

        public void setMaxStatus(int maxStatus) {
            this.maxStatus = maxStatus;
        }

        public int getViberStatus() {
            return viberStatus;
        }

        public void setViberStatus(int viberStatus) {
            this.viberStatus = viberStatus;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getTelegram() {
            return telegram;
        }

        public void setTelegram(String telegram) {
            this.telegram = telegram;
        }

        public String getViber() {
            return viber;
        }

        public void setViber(String viber) {
            this.viber = viber;
        }

        public String getVk() {
            return vk;
        }

        public void setVk(String vk) {
            this.vk = vk;
        }

        public String getMax() {
            return max;
        }

        public void setMax(String max) {
            this.max = max;
        }
    }

    /**
     * Two-factor request outcome: action is the mode number passed to Commons.auth2Generate (or -1
     * for a failed status check) and result is the raw server reply.
     */
    public static class Auth2Result {
        private final int action;
        private final String result;

        public Auth2Result(int action, String result) {
            this.action = action;
            this.result = result;
        }

        public int getAction() {
            return action;
        }

        @NonNull
        public String getResult() {
            return result;
        }
    }

    /**
     * Posts the raw reply of the password change to passwordResult; offline it sets ""
     * immediately, so observers must treat an empty string as failure.
     */
    public void setNewPassword(String oldPass, String newPass){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.changePassword(getApplication().getApplicationContext(), oldPass, newPass);
                passwordResult.postValue(response);
            }).start();
        } else {
            passwordResult.setValue("");
        }
    }

    /**
     * Only this two-factor call reports failure: an empty reply or no connection gives action -1
     * with an empty result. The four calls below post nothing when offline and pass the reply on
     * unchecked.
     */
    public void getAuth2Status(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                // Mode 5 is the value this class passes for a status query; the other methods pass
                // 1 to 4 and echo the same number as the action.
                String response = Commons.auth2Generate(getApplication().getApplicationContext(), 5);
                if (response == null || response.length() == 0){
                    auth2Result.postValue(new Auth2Result(-1, ""));
                } else {
                    auth2Result.postValue(new Auth2Result(5, response));
                }
            }).start();

        } else {
            auth2Result.setValue(new Auth2Result(-1, ""));
        }
    }

    public void enableAuth2(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.auth2Generate(getApplication().getApplicationContext(), 1);
                auth2Result.postValue(new Auth2Result(1, response));
            }).start();
        }
    }

    public void disableAuth2(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.auth2Generate(getApplication().getApplicationContext(), 2);
                auth2Result.postValue(new Auth2Result(2, response));
            }).start();
        }
    }

    public void setAuth2KeyMode(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.auth2Generate(getApplication().getApplicationContext(), 3);
                auth2Result.postValue(new Auth2Result(3, response));
            }).start();
        }
    }

    public void setAuth2PassMode(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.auth2Generate(getApplication().getApplicationContext(), 4);
                auth2Result.postValue(new Auth2Result(4, response));
            }).start();
        }
    }

    /**
     * After the server confirms the cancel, removes the login from the current friend list in
     * place and re-posts it. An empty reply ends the thread without posting. confirmFriend and
     * deleteFriend below follow the same steps with their own Commons call.
     */
    public void cancelFriendInvite(String login){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.inviteCancelFriend(getApplication().getApplicationContext(), login, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (response == null || response.length() == 0) return;
                Logger.v(Tag, "Cancel invite for friend "+login+". Request answer: " + response, false);
                int result = Country.getRequestResult(response);
                ArrayList<String> friends = friendsList.getValue();
                // The list is re-posted even when nothing was removed, so observers see a refresh
                // on every non-empty reply.
                if (friends != null && friends.size() != 0 && result == 1000) {
                    friends.remove(login);
                }
                friendsList.postValue(friends);
            }).start();
        }
    }

    public void confirmFriend(String login, int action){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.confirmFriend(getApplication().getApplicationContext(), login, action, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (response == null || response.length() == 0) return;
                Logger.v(Tag, "Confirm friend "+login+". Request answer: " + response, false);
                int result = Country.getRequestResult(response);
                ArrayList<String> friends = friendsList.getValue();
                if (friends != null && friends.size() != 0 && result == 1000) {
                    friends.remove(login);
                }
                friendsList.postValue(friends);
            }).start();
        }
    }

    public void deleteFriend(String login){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                String response = Commons.deleteFriend(getApplication().getApplicationContext(), login, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                if (response == null || response.length() == 0) return;
                Logger.v(Tag, "Confirm friend "+login+". Request answer: " + response, false);
                int result = Country.getRequestResult(response);
                ArrayList<String> friends = friendsList.getValue();
                if (friends != null && friends.size() != 0 && result == 1000) {
                    friends.remove(login);
                }
                friendsList.postValue(friends);
            }).start();
        }
    }

    /**
     * Deletes several friends one request at a time on a single worker thread and posts the list
     * once at the end. A friend is removed locally only when its own reply has result 1000; empty
     * replies are skipped.
     */
    public void deleteFriends(ArrayList<String> list) {
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)){
            new Thread(() -> {
                ArrayList<String> friends = friendsList.getValue();
                for (String friend: list){
                    String response = Commons.deleteFriend(getApplication().getApplicationContext(), friend, Commons.getCurrentLocale(getApplication().getApplicationContext()));
                    if (response == null || response.length() == 0) continue;
                    Logger.v(Tag, "Confirm friend "+friend+". Request answer: " + response, false);
                    int result = Country.getRequestResult(response);
                    // With no current list there is nothing to update locally, but the remaining
                    // delete requests are still sent.
                    if (friends == null || friends.size() == 0) continue;
                    if (result == 1000) {
                        friends.remove(friend);
                    }
                }
                friendsList.postValue(friends);
            }).start();
        }
    }

    @NonNull
    public MutableLiveData<QrCode> getQrCode() {
        return qrCode;
    }

    /**
     * Publishes an invite QR code, reusing the cached reply for one minute. For example, a code
     * fetched 30 seconds ago gives 30,000 ms, which is not over 60,000, so the cache under
     * "qr_valid_code" is used; at 90 seconds a new request is made. Any failure posts QrCode(-1,
     * "").
     */
    public void getInviteQr(){
        if (CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) {
            new Thread(()->{
                String result;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
                long validate = preferences.getLong("qr_valid_time", 0);
                if (System.currentTimeMillis() - validate > 1000 * 60){
                    result = Commons.getQrLink(getApplication().getApplicationContext(), Commons.getCurrentLocale(getApplication().getApplicationContext()));
                    if (result != null && result.length() != 0){
                        Logger.v(Tag, "Get invite QR code. Reqest answer: " + result, false);
                        // Cache and timestamp are written only for a non-empty reply, so a failed
                        // request leaves the next call to ask the server again.
                        preferences.edit().putString("qr_valid_code", result).commit();
                        preferences.edit().putLong("qr_valid_time", System.currentTimeMillis()).commit();
                    }
                } else {
                    result = preferences.getString("qr_valid_code", "");
                    Logger.v(Tag, "Get invite QR code from cache. Reqest answer: " + result, false);
                }

                if (result == null || result.length() == 0){
                    qrCode.postValue(new QrCode(-1, ""));
                    return;
                }
                String code;
                JSONArray parserArray;
                try {
                    parserArray = new JSONArray(result);
                    JSONObject object = parserArray.getJSONObject(0);
                    int res = object.getInt("result");
                    code = "";
                    if (!object.isNull("code")) {
                        code = object.getString("code");
                    }
                    qrCode.postValue(new QrCode(res, code));

                } catch (JSONException e) {
                    e.printStackTrace();
                    qrCode.postValue(new QrCode(-1, ""));
                }
            }).start();
        } else {
            qrCode.setValue(new QrCode(-1, ""));
        }
    }

    /**
     * Sends a QR invite for the given login and code; empty arguments or no connection return
     * without posting anything. qrInviteResult gets 0 on an empty reply, otherwise the reply's
     * result code.
     */
    public void sendQrInvite(String login, String code){
        if (login.length() == 0 || code.length() == 0) return;
        if (!CustomTools.haveNetworkConnection(getApplication().getApplicationContext(), Tag)) return;
        new Thread(() -> {
            String responce = Commons.inviteSendQrFriend(getApplication().getApplicationContext(), login, code, Commons.getCurrentLocale(getApplication().getApplicationContext()));
            int result = 0;
            if (responce != null && responce.length() != 0){
                Logger.v(Tag, "Send invite QR code. Request answer: " + responce, false);
                result = Country.getRequestResult(responce);
                ArrayList<String> friends = friendsList.getValue();
                // The login is added locally only while the status-0 list is the one loaded, since
                // other statuses list different entries.
                if (friendStatus == 0 && friends != null && result == 1000){
                    friends.add(login);
                }
                friendsList.postValue(friends);
            }
            qrInviteResult.postValue(result);
        }).start();
    }

    /**
     * Starts all five loads; the account, country and channel calls can publish synchronously
     * through setValue, so this must run on the main thread, as it does from the constructor.
     */
    public void reloadAllData(){
        getAccount();
        getCountry();
        getAuth2Status();
        loadChannels();
        getFriends(friendStatus);
    }

    /**
     * Fetches the country list from the server. On result 1000 it posts the parsed list and stores
     * the raw reply as the cache. countryRequestResult is always posted, including non-1000 codes.
     */
    private class GetCountryTask extends Thread {
        @Override
        public void run() {
            super.run();
            String jArray = Commons.getCountry(getApplication().getApplicationContext());
            int res = Country.getRequestResult(jArray);
            if (res == 1000){
                ArrayList<Country> cList = Country.getAllCountryFromJson(jArray);
                // The cache timestamp moves only when the list parsed, while the raw reply below
                // is stored whenever the result is 1000.
                if (cList != null) {
                    countryList.postValue(cList);
                    PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit().putLong("country_cache_time", System.currentTimeMillis()).commit();
                    Logger.v(Tag, "Load currency from server completed. Result: " + res+" size: "+cList.size(), false);
                } else {
                    Logger.v(Tag, "Load currency from server completed. Result: " + res+" List is null", false);
                }
                PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext()).edit().putString("country_request_list", jArray).commit();
            } else {
                Logger.v(Tag, "Load currency from server completed. Result: " + res, false);
            }
            countryRequestResult.postValue(res);
        }
    }

    /**
     * Invite QR outcome: the server's result code (or -1 on any failure) and the code string, ""
     * when the reply had none.
     */
    public static class QrCode {
        private final String code;
        private final int result;

        public QrCode(int result, String code) {
            this.result = result;
            this.code = code;
        }

        public int getResult() {
            return result;
        }

        @NonNull
        public String getCode() {
            return code;
        }
    }

    /**
     * Balance reply for a country change, filled by Gson from the server's JSON; a default
     * instance has result 0 and empty strings, which checkBalance and updateCountry post on
     * failure.
     */
    public static class BalanceResult {
        private int result = 0;
        private String vlt = "";
        private float balance = 0;
        private String cc = "";

        public BalanceResult() {
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }

        @NonNull
        public String getVlt() {
            return vlt;
        }

        public void setVlt(String vlt) {
            this.vlt = vlt;
        }

        public float getBalance() {
            return balance;
        }

        public void setBalance(float balance) {
            this.balance = balance;
        }

        public String getCountry() {
            return cc;
        }

        public void setCountry(String country) {
            this.cc = country;
        }
    }
}
