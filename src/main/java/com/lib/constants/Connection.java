package com.lib.constants;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.R;
import com.app.rtt.viewer.ThreadComplete;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Account calls of the API (login check, account info) and the texts of their answer codes.
 */
public class Connection {

    private static final String Tag = "Connection";

    /**
     * The account reply of the info script, as Gson reads it. Fields are named as in the reply.
     */
    public static class Account implements Cloneable {
        private int result;
        private String country;
        private String vlt;
        private int pin;

        public int getResult() {
            return result;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getVlt() {
            return vlt;
        }

        public void setVlt(String vlt) {
            this.vlt = vlt;
        }

        public boolean isPinEnabled() {
            return pin != 0;
        }

        @Override
        public Account clone() {
            try {
                return (Account) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Checks login and password at the check-user script. The answer text (code first, "1000 <platform>"
     * on success) goes to the delegate on the main thread.
     */
    public static class TaskLoginConfirmThread extends Thread {
        public CheckLoginTaskComplete delegate;
        private final Context context;
        private final String code;
        private String login, password;

        public TaskLoginConfirmThread(Context context) {
            this(context, false, null);
        }

        /** The login form passes true; the check itself is the same. */
        public TaskLoginConfirmThread(Context context, boolean fromLoginForm) {
            this(context, fromLoginForm, null);
        }

        /** code: the two-factor code the user typed. */
        public TaskLoginConfirmThread(Context context, boolean fromLoginForm, String code) {
            this.context = context.getApplicationContext();
            this.code = code;
        }

        public TaskLoginConfirmThread setParams(String login, String password) {
            this.login = login;
            this.password = password;
            return this;
        }

        @Override
        public void run() {
            Map<String, String> params = accountParams(login, password);
            if (code != null) params.put("code", code);
            String response = HttpTools.get_https_post_response(context, WebApi.getCheckUserPhpPath(context), params);
            Logger.d(Tag, "Login check answer: " + response, false);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.checkLoginProcessFinish(response);
            });
        }
    }

    /**
     * Loads the account (result, balance, tariff, currency, servers, notes...) from the info script. The
     * JSON text goes to the delegate on the main thread.
     */
    public static class TaskAccountInfoThread extends Thread {
        public ThreadComplete delegate;
        private final Context context;
        private final Map<String, String> params = new HashMap<>();

        public TaskAccountInfoThread(Context context) {
            this.context = context.getApplicationContext();
        }

        public TaskAccountInfoThread setParams(String login, String password, String lang) {
            params.putAll(accountParams(login, password));
            params.put("lang", lang);
            return this;
        }

        public TaskAccountInfoThread setParams(String login, String password, String lang, String imei) {
            params.put("imei", imei);
            return setParams(login, password, lang);
        }

        @Override
        public void run() {
            String response = HttpTools.get_https_post_response(context, WebApi.getRttInfoPhpPath(context), params);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.processFinish(response);
            });
        }
    }

    private static Map<String, String> accountParams(String login, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("passmd", CustomTools.getMD5String(password));
        return params;
    }

    public static String getCurrentLocale(Context context) {
        return WebApi.getCurrentLocale(context);
    }

    /** Applies the stored app language to the resources of the given context. */
    public static void initLocale(Context context) {
        Resources resources = context.getResources();
        resources.updateConfiguration(ContextUtils.setLocale(context).getResources().getConfiguration(), resources.getDisplayMetrics());
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            Logger.e(Tag, "", e, false);
            return "";
        }
    }

    /** Text of a login-check code; an empty code means the server did not answer. */
    public static String TranslateConfirmLoginCode(Context context, String code) {
        switch (code) {
            case "":
                return context.getString(R.string.login_confirm_answ_none);
            case "1001":
                return context.getString(R.string.login_confirm_answ_1001);
            case "1002":
                return context.getString(R.string.login_confirm_answ_1002);
            case "1003":
                return context.getString(R.string.login_confirm_answ_1003);
            case "1004":
                return context.getString(R.string.account_banned);
            case "1006":
                return context.getString(R.string.login_confirm_answ_1006);
            case "1103":
                return context.getString(R.string.login_confirm_answ_1103);
            case "1105":
                return context.getString(R.string.login_confirm_answ_1105);
            default:
                return context.getString(R.string.login_confirm_answ_other, code);
        }
    }

    /** Text of a registration-check answer: the same codes as the login check. */
    public static String TranslateCheckCodeConfirmation(Context context, String code) {
        return TranslateConfirmLoginCode(context, code);
    }

    /** Text of a result code of the tparam script (password restore). */
    public static String getTparamError(Context context, int result) {
        switch (result) {
            case 1001:
                return context.getString(R.string.tparam_error_1001);
            case 1003:
                return context.getString(R.string.tparam_error_1003);
            case 1007:
                return context.getString(R.string.tparam_error_1007);
            default:
                return context.getString(R.string.login_confirm_answ_other, String.valueOf(result));
        }
    }
}
