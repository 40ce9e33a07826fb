package com.app.rtt.deivcefragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;

/**
 * Settings of the user's own phone tracker app and the commands it can be sent (rttconfig.php),
 * shared by RttConfFragment and RttComFragment of one tracker. getData() holds the reply
 * [{"result":1000},[{"id","name","value"} settings],[{"id","name","value"} commands, value "1" =
 * waiting for the tracker]], null when it did not load. The map's info panel drops it with
 * setInstance(null).
 */
public class RttConfViewModel {
    private static RttConfViewModel instance;
    private final Context context;
    private final String imei;
    private final MutableLiveData<JSONArray> data = new MutableLiveData<>();

    private RttConfViewModel(Context context, String imei) {
        this.context = context.getApplicationContext();
        this.imei = imei;
        reload();
    }

    public static RttConfViewModel getInstance(Context context, String imei) {
        if (instance == null || !instance.imei.equals(imei))
            instance = new RttConfViewModel(context, imei);
        return instance;
    }

    public static void setInstance(RttConfViewModel model) {
        instance = model;
    }

    public LiveData<JSONArray> getData() {
        return data;
    }

    public void reload() {
        send("get");
    }

    /**
     * Sends act ("set" with id and value, "command" with id) and reloads; a refused call shows a
     * toast.
     */
    public void send(String act, String... pairs) {
        new Thread(() -> {
            JSONArray reply = RowsFragment.request(context, WebApi.getConfigPhpPath(context), act, imei, pairs);
            if (!act.equals("get")) {
                if (reply == null)
                    new Handler(Looper.getMainLooper()).post(() -> CustomTools.ShowToast(context, context.getString(R.string.no_send_data_error)));
                reply = RowsFragment.request(context, WebApi.getConfigPhpPath(context), "get", imei);
            }
            data.postValue(reply);
        }).start();
    }
}
