package com.app.rtt.deivcefragments;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The three odometers of one tracker with their events (tparam.php act=odometers, odometer_set,
 * event_save, event_delete), see TparamViewModel; event saves and deletes answer through
 * getEvent(). setOdometerValue answers through getSetOdmData() with the odometer's number, and
 * getResult() is then 0 when the server took the value, 1 when not. The model made last is
 * getInstance(), so that CreateOdmEventActivity saves through the list's model and the list reloads.
 */
public class OdometrViewModel extends TparamViewModel<OdometrViewModel.Odometer> {
    private static OdometrViewModel instance;
    private final MutableLiveData<String> setOdmData = new MutableLiveData<>();

    public OdometrViewModel(@NonNull Application application, String imei) {
        super(application, imei, "odometers", new TypeToken<ArrayList<Odometer>>() {}.getType());
        instance = this;
    }

    public static OdometrViewModel getInstance() {
        return instance;
    }

    @Override
    protected void onCleared() {
        if (instance == this) instance = null;
    }

    public MutableLiveData<String> getEvent() {
        return sendData;
    }

    public MutableLiveData<String> getSetOdmData() {
        return setOdmData;
    }

    public void setOdometerValue(int number, float value) {
        send("odometer_set", imei, values("number", number, "value", value), code -> {
            result = code.equals("1000") ? 0 : 1;
            setOdmData.setValue(String.valueOf(number));
        });
    }

    /** Saves the event (a new one when its id is ""). */
    public void sendEvent(String imei, EventOdm e) {
        send("event_save", imei, values("id", e.id, "odm", e.odm, "type", e.type, "date", e.date, "value", e.value,
                "repeat", e.repeat, "log", e.log, "descr", e.descr));
    }

    public void deleteEvent(String imei, EventOdm event) {
        send("event_delete", imei, values("id", event.id));
    }

    public static class Odometer {
        private int number;
        private float value;
        private ArrayList<EventOdm> events = new ArrayList<>();

        public Odometer(int number, float value) {
            this.number = number;
            this.value = value;
        }

        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public ArrayList<EventOdm> getEvents() {
            return events;
        }
    }

    /**
     * An event of odometer odm (1-3) at value km: type 1 (OdometrFragment.ODM_EVENT) a service,
     * 2 (ODM_NOTIFY) a reminder, again every repeat km when repeat is set; log is the "Log" choice
     * of the editor (0 no, 1 yes).
     */
    public static class EventOdm {
        String id = "", date = "", value = "", repeat = "", descr = "";
        int odm = 1, type = 1, log;

        public String getDate() {
            return date;
        }

        public String getDescrition() {
            return descr;
        }

        public int getEventType() {
            return type;
        }

        public String getEventValue() {
            return value;
        }
    }

    public static class OdometrViewModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final Application application;
        private final String imei;

        public OdometrViewModelFactory(Application application, String imei) {
            this.application = application;
            this.imei = imei;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new OdometrViewModel(application, imei);
        }
    }
}
