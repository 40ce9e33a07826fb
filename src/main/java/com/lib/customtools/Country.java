/*
 * Parses the country list reply into Country values and reads the reply's numeric result code.
 * Each Country holds a code, a name, an ordered set of currencies and a default currency, and can
 * say whether it matches the country of the device locale. getChangeVltError turns a failure code
 * into string resource text and falls back to a general text when the code has none.
 */
package com.lib.customtools;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A country of the country list reply: {"result":"1000","countries":[{"code":"ru",
 * "country":"Russia","currencies":["RUB","USD"],"default":"RUB"}, ...]}.
 */
public class Country {
    private final String code;
    private final String country;
    private final Set<String> currencies;
    private final String defaultCurrency;

    public Country(String code, String country, Set<String> currencies, String defaultCurrency) {
        this.code = code;
        this.country = country;
        this.currencies = currencies;
        this.defaultCurrency = defaultCurrency;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public Set<String> getAvailableCurrencies() {
        return currencies;
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    /**
     * True for the country of the device's locale.
     */
    public boolean isCurrent() {
        // The match ignores case, so a code of "ru" matches a locale country of "RU". A null code
        // is never current.
        return code != null && code.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /**
     * The "result" code of a reply, or 0 when the reply is not JSON or has none.
     */
    public static int getRequestResult(String json) {
        try {
            // A null reply, a missing "result" or a non-numeric value all end in the catch and
            // give 0. For example, "result":"1000" gives 1000.
            return Integer.parseInt(new JSONObject(json).getString("result"));
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static ArrayList<Country> getAllCountryFromJson(String json) {
        ArrayList<Country> list = new ArrayList<>();
        try {
            // A reply without "countries", or any entry without "code" or "country", makes the
            // whole call return null rather than a partial list. An empty array gives an empty
            // list.
            JSONArray countries = new JSONObject(json).getJSONArray("countries");
            for (int i = 0; i < countries.length(); i++) {
                JSONObject item = countries.getJSONObject(i);
                // LinkedHashSet keeps the reply's order and drops repeats, so ["RUB","USD","RUB"]
                // gives RUB, USD. A missing array leaves the set empty.
                Set<String> currencies = new LinkedHashSet<>();
                JSONArray vlt = item.optJSONArray("currencies");
                for (int j = 0; vlt != null && j < vlt.length(); j++) currencies.add(vlt.getString(j));
                list.add(new Country(item.getString("code"), item.getString("country"), currencies, item.optString("default", "")));
            }
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        return list;
    }

    /**
     * The message for a failed country or currency change; codes without their own text get the
     * general one.
     */
    public static String getChangeVltError(Context context, int code) {
        // The resource name is built from the code, so code 5 looks up "change_error_5".
        String text = CustomTools.get_string(context, "change_error_" + code);
        return text.isEmpty() ? CustomTools.get_string(context, "change_error_0") : text;
    }
}
