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
import com.google.gson.Gson;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Base of the models of a tracker's sensor setup on the server (tparam.php with username, passmd,
 * act, imei): ParamsViewModel, TarrViewModel, OdometrViewModel. The list (act listAct, reply
 * [{"result":1000},[...]]) is loaded when the model is created and by reload(); getResult() tells
 * what the last load gave: 0 the server's list, 1 the server refused, 2 no account is stored,
 * 3 no answer and nothing stored, 4 no answer, the list last received (pref "<imei>_<listAct>").
 * send() gives the reply's result code as text to sendData ("1000" ok, "-1" no answer) and
 * reloads the list after a change the server took.
 */
abstract class TparamViewModel<T> extends AndroidViewModel {
    private final String Tag = "TparamViewModel";
    final String imei;
    private final String listAct;
    private final Type listType;
    private final SharedPreferences preferences;
    private final MutableLiveData<ArrayList<T>> data = new MutableLiveData<>();
    final MutableLiveData<String> sendData = new MutableLiveData<>("");
    int result;

    TparamViewModel(@NonNull Application application, String imei, String listAct, Type listType) {
        super(application);
        this.imei = imei;
        this.listAct = listAct;
        this.listType = listType;
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        reload();
    }

    public MutableLiveData<ArrayList<T>> getData() {
        return data;
    }

    public int getResult() {
        return result;
    }

    public void reload() {
        App_Application.getInstance().getExecutorService().execute(() -> {
            ArrayList<T> list = new ArrayList<>();
            int code = 2;
            if (!preferences.getString("pref_lgt_login", "").isEmpty()) {
                String reply = request(listAct, imei, new HashMap<>());
                boolean stored = reply == null || reply.isEmpty();
                if (stored) reply = preferences.getString(imei + "_" + listAct, "");
                code = 3;
                try {
                    JSONArray array = new JSONArray(reply);
                    code = array.getJSONObject(0).getInt("result") == 1000 ? (stored ? 4 : 0) : 1;
                    if (code != 1) {
                        list = new Gson().fromJson(array.getJSONArray(1).toString(), listType);
                        preferences.edit().putString(imei + "_" + listAct, reply).commit();
                    }
                } catch (JSONException e) {
                    Logger.e(Tag, listAct + " reply: " + reply, e, false);
                }
            }
            int loaded = code;
            ArrayList<T> items = list;
            new Handler(Looper.getMainLooper()).post(() -> {
                result = loaded;
                data.setValue(items);
            });
        });
    }

    /** Sends act; the result code goes to sendData, and "1000" reloads the list. */
    void send(String act, String imei, Map<String, String> values) {
        send(act, imei, values, code -> {
            sendData.setValue(code);
            if (code.equals("1000")) reload();
        });
    }

    /** Sends act off the main thread; done gets the reply's result code on the main thread, "-1" without an answer. */
    void send(String act, String imei, Map<String, String> values, Consumer<String> done) {
        App_Application.getInstance().getExecutorService().execute(() -> {
            String reply = request(act, imei, values), code = "-1";
            try {
                code = String.valueOf(new JSONArray(reply).getJSONObject(0).getInt("result"));
            } catch (JSONException e) {
                Logger.e(Tag, act + " reply: " + reply, e, false);
            }
            String answer = code;
            new Handler(Looper.getMainLooper()).post(() -> done.accept(answer));
        });
    }

    private String request(String act, String imei, Map<String, String> values) {
        Map<String, String> params = Commons.accountParams(getApplication(), act, imei);
        params.putAll(values);
        return HttpTools.get_https_post_response(getApplication(), WebApi.getParamPhpPath(getApplication()), params);
    }

    /** Form values from name, value pairs. */
    static Map<String, String> values(Object... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], String.valueOf(kv[i + 1]));
        return map;
    }
}
