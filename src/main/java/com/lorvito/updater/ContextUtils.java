/*
 * Picks the app language from a stored preference index or, when none is chosen yet, from the
 * device's primary language, saves that choice, and returns a wrapper around a context that
 * carries the locale. setLocale is the entry point; the constructor only wraps the context it is
 * given. Stored indexes map 1 to en, 2 to ru, 3 to es and 4 to et, and any other nonzero index
 * loads en.
 */
package com.lorvito.updater;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.util.Locale;

/**
 * Class to helo set Default Application locale
 */
public class ContextUtils extends ContextWrapper {
    public ContextUtils(Context base) {
        super(base);
    }

    /**
     * Set the locale stored in preferences, or pick one by the device locale
     * @param context context to wrap
     * @return Context Wrapper with new Locale
     */
    public static ContextWrapper setLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Zero means "no choice yet". It stays 0 when the key is absent or its value does not
        // parse, and a stored "0" is treated the same way.
        int languageIndex = 0;
        if (sp.contains("pref_language")) {
            try {
                languageIndex = Integer.valueOf(sp.getString("pref_language", "1"));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        String languageToLoad = "en";
        // If default user language - set default by device locale
        if (languageIndex == 0) {
            //Set default by system
            languageToLoad = "et";
            String deviceLang;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The system resources are read so that an app-level locale override cannot hide
                // the device language. API 24+ takes the first entry of the locale list.
                deviceLang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            }
            else {
                deviceLang = Resources.getSystem().getConfiguration().locale.getLanguage();
            }
            // Belarusian and Ukrainian map to Russian. For example, "be" stores "2" and loads
            // "ru".
            if (deviceLang.equals("ru") || deviceLang.equals("be") || deviceLang.equals("uk")) {
                Logger.v("SetDefaultLocale", "Value rus", false);
                languageIndex = 2;
                languageToLoad = "ru";
            }
            else if (deviceLang.equals("es")) {
                Logger.v("SetDefaultLocale", "Value spain", false);
                languageIndex = 3;
                languageToLoad = "es";
            }
            else if (deviceLang.equals("et")) {
                Logger.v("SetDefaultLocale", "Value estonian", false);
                languageIndex = 4;
                languageToLoad = "et";
            }
            else {
                Logger.v("SetDefaultLocale", "Value en", false);
                languageIndex = 1;
                languageToLoad = "en";
            }
            // commit stores the index synchronously, so later calls take the switch branch instead
            // of re-reading the device language.
            SharedPreferences.Editor e = sp.edit();
            e.putString("pref_language", String.valueOf(languageIndex));
            e.commit();
        }
        else {
            // An index outside 1–4 matches no case and keeps "en". For example, a stored "9" loads
            // English without rewriting the preference.
            switch (languageIndex) {
                case 1:
                    languageToLoad = "en";
                    break;
                case 2:
                    languageToLoad = "ru";
                    break;
                case 3:
                    languageToLoad = "es";
                    break;
                // Estonian
                case 4:
                    languageToLoad = "et";
                    break;
            }
        }

        // The locale carries only a language code, with no region.
        Locale locale = new Locale(languageToLoad);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            LocaleList localeList = new LocaleList(locale);
            // This also changes the process-wide default locale, not only this configuration.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        }
        else {
            configuration.locale = locale;
        }

        // API 25+ returns a new configured context and leaves the original resources alone. Older
        // versions update the passed context's Resources in place instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context = context.createConfigurationContext(configuration);
        }
        else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return new ContextUtils(context);
    }

}
