package com.app.rtt.deivcefragments;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The custom (self) parameters of one tracker (tparam.php act=params, param_save, param_delete),
 * see TparamViewModel. The model made last is getInstance(), so that CreateParamActivity saves
 * through the list's model and the list reloads.
 */
public class ParamsViewModel extends TparamViewModel<ParamsViewModel.SelfParameter> {
    private static ParamsViewModel instance;

    public ParamsViewModel(@NonNull Application application, String imei) {
        super(application, imei, "params", new TypeToken<ArrayList<SelfParameter>>() {}.getType());
        instance = this;
    }

    public static ParamsViewModel getInstance() {
        return instance;
    }

    @Override
    protected void onCleared() {
        if (instance == this) instance = null;
    }

    public MutableLiveData<String> getSendData() {
        return sendData;
    }

    public void deleteParameter(String imei, SelfParameter parameter) {
        send("param_delete", imei, values("id", parameter.id));
    }

    /** Saves the parameter in place of the one with oldId ("" for a new one). */
    public void sendParameter(String imei, SelfParameter p, String oldId) {
        send("param_save", imei, values("id", p.id, "oldid", oldId, "name", p.name, "unit", p.unit, "divider", p.divider,
                "tar", p.tar, "avg", p.avg, "avgwin", p.avgwin));
    }

    /** A parameter the tracker's data gets: its value divided by divider, through table tar, averaged (avg) over avgwin values. */
    public static class SelfParameter {
        String id = "", name = "", unit = "", divider = "", tar = "";
        int avg, avgwin;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class ParamsViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final String imei;

        public ParamsViewModelFactory(Application application, String imei) {
            this.application = application;
            this.imei = imei;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new ParamsViewModel(application, imei);
        }
    }
}
