package com.app.lgtlogin;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lib.constants.Connection;

/**
 * Loads the account of a login and password (the PIN login of the form checks it before logging in).
 */
public class DeviceViewModel extends AndroidViewModel {

    private final MutableLiveData<Connection.Account> accountData = new MutableLiveData<>();

    public DeviceViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Connection.Account> getAccountData() {
        return accountData;
    }

    public void loadAccount(String login, String password) {
        loadAccount(getApplication(), login, password, accountData);
    }

    /** Asks the account of a login and password into data; an empty or unreadable answer gives an account with result 0. */
    public static void loadAccount(Application application, String login, String password, MutableLiveData<Connection.Account> data) {
        Connection.TaskAccountInfoThread thread = new Connection.TaskAccountInfoThread(application);
        thread.delegate = output -> {
            Connection.Account account = null;
            try {
                account = new Gson().fromJson(output, Connection.Account.class);
            } catch (JsonSyntaxException ignored) {
            }
            data.setValue(account != null ? account : new Connection.Account());
        };
        thread.setParams(login, password, Connection.getCurrentLocale(application)).start();
    }
}
