package com.app.restorepass;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Password restore through the tparam script: action 1 asks for a code sent to the account's e-mail,
 * action 2 sets the new password with that code. The raw answer is posted as a CompleteRequest, an
 * empty one (no connection) as an ErrorRequest.
 */
public class RestoreViewModel extends AndroidViewModel {

    private final MutableLiveData<Request> request = new MutableLiveData<>();

    public RestoreViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Request> getRequest() {
        return request;
    }

    /** login: login or e-mail; server: the hosting platform, empty on the main one. */
    public void getRequestCode(String login, String server) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "restore");
        params.put("username", login);
        send(1, params, server);
    }

    /** code: the request id of the first step; answer: the code from the e-mail. */
    public void changePassword(String code, String answer, String newPassword, String server) {
        Map<String, String> params = new HashMap<>();
        params.put("act", "newpass");
        params.put("code", code);
        params.put("answer", answer);
        params.put("passmd", CustomTools.getMD5String(newPassword));
        send(2, params, server);
    }

    private void send(int action, Map<String, String> params, String server) {
        if (!server.isEmpty()) params.put("server", server);
        new Thread(() -> {
            String response = HttpTools.get_https_post_response(getApplication(), WebApi.getParamPhpPath(getApplication()), params);
            request.postValue(response.isEmpty() ? new ErrorRequest(action) : new CompleteRequest(action, response));
        }).start();
    }

    public abstract static class Request {
        public final int action;
        public final String data;

        Request(int action, String data) {
            this.action = action;
            this.data = data;
        }
    }

    public static class CompleteRequest extends Request {
        CompleteRequest(int action, String data) {
            super(action, data);
        }
    }

    public static class ErrorRequest extends Request {
        ErrorRequest(int action) {
            super(action, null);
        }
    }
}
