package com.lib.customtools;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that pick the request language and the API host for every backend call.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    private String locale(String prefLanguage) {
        settings.edit().putString(WebApi.PREF_LANG, prefLanguage).commit();
        return WebApi.getCurrentLocale(context);
    }

    @Test
    public void languagePreferenceMapsToLocale() {
        assertEquals("en", locale("1"));
        assertEquals("ru", locale("2"));
        assertEquals("", locale("3"));
        assertEquals("en", locale("en"));
    }

    @Test
    public void domainPreferenceChoosesApiHost() {
        assertEquals("https://" + WebApi.API_DOMAIN_EN, WebApi.getHttpsApiDomainPath(context));
        settings.edit().putString("pref_domain", ".RU").commit();
        assertEquals("https://" + WebApi.API_DOMAIN_RU, WebApi.getHttpsApiDomainPath(context));
        settings.edit().putString("pref_domain", "ru").commit();
        assertEquals("https://" + WebApi.API_DOMAIN_EN, WebApi.getHttpsApiDomainPath(context));
    }
}
