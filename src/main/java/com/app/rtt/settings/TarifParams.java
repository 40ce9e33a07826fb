package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's tariff as the account reply (rttinfo.php) gives it, kept in the preferences:
 * "tarid" tariff id, "tarfree" tariff type, "tarname", "tarcost" and "balance" in hundredths,
 * "vlt" currency, "pin" PIN login, "rst" restriction digits (0 allowed, 1 restricted) in this
 * order: balance hidden, settings hidden, account hidden, finance hidden, language hidden,
 * English denied, Russian denied, payment denied. Without a reply the free tariff (id and type 4)
 * applies.
 */
public class TarifParams {
    private static final String Tag = "RTTViewer_TarifParams";
    private static final String[] KEYS = {"tarid", "tarif_type", "tarname", "tarcost", "balance", "currency", "rst", "pin"};
    private final SharedPreferences preferences;

    public TarifParams(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Takes the tariff from an account reply with result 1000; other replies change nothing.
     */
    public void setParamsFromJson(String json) {
        try {
            JSONObject reply = new JSONObject(json);
            if (!reply.optString("result").equals("1000")) return;
            preferences.edit()
                    .putInt("tarid", reply.optInt("tarid", 4))
                    .putInt("tarif_type", reply.optInt("tarfree", 4))
                    .putString("tarname", reply.optString("tarname"))
                    .putString("tarcost", reply.optString("tarcost", "0"))
                    .putString("balance", reply.optString("balance", "0"))
                    .putString("currency", reply.optString("vlt"))
                    .putString("rst", reply.optString("rst", "0000"))
                    .putInt("pin", reply.optInt("pin"))
                    .commit();
        } catch (JSONException | NullPointerException e) {
            Logger.e(Tag, "Account reply does not parse", e, false);
        }
    }

    /**
     * Forgets the tariff (log-out or another account).
     */
    public void remove() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : KEYS) editor.remove(key);
        editor.commit();
    }

    public int getTarifId() { return preferences.getInt("tarid", 4); }
    public int getTarifType() { return preferences.getInt("tarif_type", 4); }
    public String getTarifName() { return preferences.getString("tarname", ""); }
    public int getTarifCost() { return (int) hundredths("tarcost"); }
    public double getBalance() { return hundredths("balance") / 100.0; }
    public String getCurrency() { return preferences.getString("currency", ""); }
    public int getPinCode() { return preferences.getInt("pin", 0); }

    public boolean isBalanceVisible() { return !restricted(0); }
    public boolean isHideSettings() { return restricted(1); }
    public boolean isHideAccount() { return restricted(2); }
    public boolean isHideFinance() { return restricted(3); }
    public boolean isHideLanguage() { return restricted(4); }
    public boolean isDenyEnglishLanguage() { return restricted(5); }
    public boolean isDenyRussianLanguage() { return restricted(6); }
    public boolean isDenyPay() { return restricted(7); }

    private boolean restricted(int index) {
        String rst = preferences.getString("rst", "0000");
        return index < rst.length() && rst.charAt(index) != '0';
    }

    private double hundredths(String key) {
        try {
            return Double.parseDouble(preferences.getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
