/*
 * Builds the server, document and social-network addresses the app uses, choosing between two
 * domain sets from values kept in the default SharedPreferences. Nearly every getter goes through
 * getDomainPreference, which reads "pref_domain" (default ".com"), lowercases it and treats only
 * ".ru" as the RU branch. getHttpsApiDomainPath, getHttpsDomainPath and getDomain turn that choice
 * into a base, and the script getters append a path constant to it. A second stored value,
 * "m_platform", holds a user-chosen platform host and falls back to the main domain.
 * Locale-dependent links use getCurrentLocale, which maps the numeric "pref_language" value to a
 * language code, and TLS helpers build trust managers from the system store or from one supplied
 * certificate.
 */
package com.lib.customtools;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lib.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * The domain and platform helpers reread SharedPreferences on every call and cache nothing, so a
 * change to "pref_domain" or "m_platform" takes effect on the next call.
 */
public class WebApi {
    private final static String Tag = "WebApi";
    /**
     * Integer keys passed to getSocialUrl as socialNetwork; an int with no matching case falls
     * through its switch and yields an empty string.
     */
    public final static int VK = 0;
    public final static int FACEBOOK = 1;
    public final static int INSTAGRAM = 2;
    public final static int TWITTER = 3;
    public final static int TELEGRAM = 4;
    public final static int YOUTUBE = 5;
    public final static int OK = 6;
    /**
     * RU and EN variants are paired per network, and getSocialUrl picks the RU one only when
     * getCurrentLocale returns "ru". An empty EN value, as for VK_EN and OK_EN, makes getSocialUrl
     * return "" for those networks outside the ru locale.
     */
    public static final String VK_RU = "https://vk.ru/examplemonitor";
    public static final String VK_EN = "";
    public static final String OK_RU = "https://ok.ru/examplegeo";
    public static final String OK_EN = "";
    public static final String TWITTER_RU = "https://x.com/examplemonitor";
    public static final String TWITTER_EN = "https://x.com/example_monitor";
    public static final String TELEGRAM_RU = "tg://resolve?domain=examplegeo";
    public static final String TELEGRAM_EN = "tg://resolve?domain=examplemonitor";
    public static final String VIBER = "https://invite.viber.com/?g2=EXAMPLE_INVITE_CODE";
    public static final String VIBER_BOT = "viber://pa?chatURI=examplegeobot";
    public static final String TELEGRAM_BOT_TG = "tg://resolve?domain=ExampleAssist_bot";
    public static final String TELEGRAM_BOT_WEB = "http://www.telegram.me/ExampleAssist_bot";
    public static final String MAX = "https://max.ru/example_biz";
    public static final String MAX_BOT_MB = "https://max.ru/example_bot";
    public static final String MAX_BOT_WEB = "https://max.ru/example_bot";
    public static final String FACEBOOK_RU = "https://www.facebook.com/ExampleGeoPage";
    public static final String FACEBOOK_EN = "https://www.facebook.com/Examplemonitor";
    public static final String INSTAGRAM_RU = "https://www.instagram.com/examplemonitor/";
    public static final String INSTAGRAM_EN = "https://www.instagram.com/examplemonitorcom/";
    public static final String RUTUBE = "https://rutube.ru/channel/EXAMPLE_CHANNEL/";
    public static final String YOUTUBE_RU = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_RU";
    public static final String YOUTUBE_EN = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_EN";
    public static final String VKONTAKTE_BOT = "https://vk.com/im?media=&sel=-EXAMPLE_GROUP_ID";
    /**
     * Pieces joined by concatenation: MAIL_DIVIDER sits between SUPPORT_MAIL and a domain, and the
     * protocol prefixes go in front of a bare host. RU is compared against the lowercased
     * "pref_domain" value and COM is its default, so both must stay lowercase and keep the leading
     * dot.
     */
    public final static String MAIL_DIVIDER = "@";
    public static final String SUPPORT_MAIL_DOMAIN = "examplemonitor.example";
    public final static String HTTP_PROTOCOL = "http://";
    public final static String HTTPS_PROTOCOL = "https://";
    public final static String RU = ".ru";
    public final static String COM = ".com";
    public final static String NET = ".net";
    public final static String PAID_LINK = "paid";

    /**
     * Preference keys. PREF_LANG holds a number stored as a string and parsed by getCurrentLocale;
     * MONITORING_PLATFORM holds a bare host name that the platform getters prefix with a protocol.
     */
    public final static String PREF_LANG = "pref_language";
    public final static String MONITORING_PLATFORM = "m_platform";

    /**
     * API hosts serve the script paths below; main hosts serve documents and are the fallback
     * platform. For the RU choice both hosts have the same value, while for the COM choice
     * API_DOMAIN_EN differs from MAIN_DOMAIN_COM, so swapping getHttpsApiDomainPath for
     * getHttpsDomainPath only changes the result in the COM case.
     */
    public final static String API_DOMAIN_RU = "examplemonitor-ru.example";
    public final static String MAIN_DOMAIN_RU = "examplemonitor-ru.example";
    public final static String MAIN_DOMAIN_COM = "examplemonitor.example";
    public final static String API_DOMAIN_EN = "examplegeo.example";

    /**
     * Returned by getMonitoringPlatformName. Each differs from its main domain only in letter
     * case, so equalMainDomain returns true for either of them.
     */
    public static final String MONITORING_PLATFORM_NAME_COM = "ExampleMonitor.example";
    public static final String MONITORING_PLATFORM_NAME_RU = "ExampleMonitor-ru.example";
    public final static String SUPPORT_MAIL = "support";
    public final static String GET_PLATFORM_PHP = "/rttchecksite.php";                              // Проверка правильности платформы
    public final static String GET_CONFIG_PHP = "/rttconfig.php";                                   // Получение конфигурации
    public final static String GET_LOG_PHP = "/rttgetlog.php";                                     // Получение логов
    public final static String VIEW_DEVICE_POSITION_PHP = "/viewer_coos_s.php";                    // Получение последней позиции
    public final static String VIEW_DEVICE_PHP = "/viewer_devices.php";                                // Получение списка девайсов
    public final static String HIDE_TRACKER_PHP = "/devhdlist_set.php";
    /**
     * Versioned REST paths, joined to the API host the same way as the PHP script paths.
     */
    public final static String STAT_OBJECTS_PHP = "/api/v1.1/stationary_objects";
    public final static String FINANCE_PHP = "/api/v1.1/finance";
    public final static String MD_OPERATORS_PHP = "/api/v1.1/operators";
    /**
     * Joined to the main domain, not the API domain, by getTermsPath.
     */
    public final static String TERMS_OF_USE = "/docs/TermsOfUse.html";
    public final static String UP_LGT_DATA_PHP = "/uplgtdata.php";
    public final static String REG_CHECK_SERVER_PHP = "/regacccheckserver.php";
    public final static String REG_CHECK_USER_PHP = "/rttcheckuser.php";
    public final static String REG_DEVICE_PHP = "/regdevice.php";
    public final static String REG_CONFIRM_PHP = "/regaccchecenabled.php";
    public final static String REG_ACCOUNT_PHP = "/regacc.php";
    public final static String REG_ACCOUNT_END_PHP = "/regaccend.php";
    public final static String REG_SEND_NEW_CODE_PHP = "/regaccresend.php";
    public final static String LGT_POINT_PHP = "/phpb/lgtpoint.php";
    public final static String TPARAM_PHP = "/phpb/tparam.php";


    /**
     * More script paths, resolved against the API host by the tracker getters further down.
     */
    public final static String TRIP_APP_PHP = "/trip_app_list.php";
    public final static String SEND_ZIP_PHP = "/upkmlwpt_api.php";
    public final static String RTT_INFO_PHP = "/rttinfo.php";
    public final static String RTT_LINK_PHP = "/rttlink2.php";
    public final static String SET_ZONE_PHP = "/viewer_set_alarm.php";
    public final static String TRACKER_GET_TRACK_PHP = "/viewer_coos_track_more.php";
    public final static String TRACKER_DELETE_POINTS_PHP = "/phpb/deletePoint.php";
    public final static String TRACKER_GET_PARKING_PHP = "/getParkingPoint.php";
    public final static String TRACKER_GET_ALARM_PHP = "/viewer4_get_alarm.php";
    public final static String TRACKER_SAVE_SETTINGS_PHP = "/tracker_saveSettings.php";
    public final static String TRACKER_SAVE_ZONE_PHP = "/tracker_saveZone.php";
    public final static String TRACKER_GET_DAYS_PHP = "/getday.php";


    /**
     * Absolute URL used as is; no domain or protocol choice is applied to it.
     */
    public static final String MAPSFORGE_DOWNLOAD_PATH = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/";

    /**
     * getUserAgent returns USER_AGENT_RU for the ".ru" domain preference and USER_AGENT_COM
     * otherwise.
     */
    public static final String USER_AGENT_RU = "Mozilla/5.0 (Linux; arm_64; Android 16; SM-S928B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/144.0.7559.125 YaBrowser/26.3.4.125.00 Mobile Safari/537.36";
    public static final String USER_AGENT_COM = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Mobile Safari/537.36";
    /**
     * Both variants hold the same path, so getOfertaPath yields the same document path whichever
     * locale is active; only the host from getDomain varies.
     */
    public static final String OFERTA_RU = "/docs/oferta.pdf";                                     // Оферта
    public static final String OFERTA_EN = "/docs/oferta.pdf";                                   // Oferta

    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static WebApi mInstance;

    private Retrofit retrofit;

    private static OkHttpClient.Builder httpClientBuilder;


    /**
     * Creates the instance on the first call and returns that same object afterwards; the context
     * passed on later calls is ignored.
     */
    public static WebApi getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WebApi(context);
        }
        return mInstance;
    }

    /**
     * The context is neither stored nor used.
     */
    private WebApi(Context context) {

    }

    /**
     * Returns the trust managers of the platform's default algorithm, initialised from the
     * system's default key store because init receives a null KeyStore. If the algorithm or key
     * store is unavailable, the stack trace is printed and null is returned, so callers must check
     * for null before using the array.
     */
    public static TrustManager[] getTrustManager() {
        TrustManagerFactory trustManagerFactory;
        TrustManager[] trustManagers = null;

        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            trustManagers = trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }

        return trustManagers;
    }

    /**
     * Turns a single X.509 certificate into an SSLContext whose trust store holds only that
     * certificate, so only server chains leading to it are accepted and the system CAs are not
     * consulted. The stream is closed even when parsing fails, and any failure reaches the caller
     * as one of the declared exceptions.
     */
    private static SSLContext createCertificate(InputStream certificate_stream) throws CertificateException, IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException {
        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate ca;
        try {
            ca = cf.generateCertificate(certificate_stream);
        } finally {
            certificate_stream.close();
        }

// Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream creates an empty in-memory key store; setCertificateEntry
        // throws KeyStoreException on a store that has not been loaded.
        keyStore.load(null, null);
        // The alias "ca" is only a label inside this private store; one entry is enough because
        // only one certificate is read.
        keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

// Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the provider's default randomness source in place.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * Returns the single X509TrustManager backed by the system store. More than one manager, or
     * one of another type, raises IllegalStateException listing what was found. A
     * GeneralSecurityException from the factory becomes an AssertionError with no message, so this
     * method never returns null.
     */
    private static X509TrustManager systemDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }

    public static String getLgtPointPhpPath(Context context) {
        Logger.d(Tag, "Get uplgtdata script path - " + getHttpsApiDomainPath(context) + LGT_POINT_PHP, false);
        return getHttpsApiDomainPath(context) + LGT_POINT_PHP;
    }

    public static String getUpLgtDataPhpPath(Context context) {
        Logger.d(Tag, "Get uplgtdata script path - " + getHttpsApiDomainPath(context) + UP_LGT_DATA_PHP, false);
        return getHttpsDomainPath(context) + UP_LGT_DATA_PHP;
    }

    public static String getTripAppPhpPath(Context context) {
        Logger.d(Tag, "Get trip app script path - " + getHttpsApiDomainPath(context) + TRIP_APP_PHP, false);
        return getHttpsApiDomainPath(context) + TRIP_APP_PHP;
    }

    public static String getSendZipPhpPath(Context context) {
        Logger.d(Tag, "Get send zip script path - " + getHttpsApiDomainPath(context) + SEND_ZIP_PHP, false);
        return getHttpsApiDomainPath(context) + SEND_ZIP_PHP;
    }

    public static String getParkingPhpPath(Context context) {
        Logger.d(Tag, "Get parking script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_PARKING_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_PARKING_PHP;
    }

    public static String getTrackPhpPath(Context context) {
        Logger.d(Tag, "Get track points script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_TRACK_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_TRACK_PHP;
    }

    public static String getDeletePointsPhpPath(Context context) {
        Logger.d(Tag, "Get delete track points script path - " + getHttpsApiDomainPath(context) + TRACKER_DELETE_POINTS_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_DELETE_POINTS_PHP;
    }

    public static String getDaysPhpPath(Context context) {
        Logger.d(Tag, "Get track days script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_DAYS_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_DAYS_PHP;
    }

    public static String getSaveSettingsPhpPath(Context context) {
        Logger.d(Tag, "Get tracker alarm script path - " + getHttpsApiDomainPath(context) + TRACKER_SAVE_SETTINGS_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_SAVE_SETTINGS_PHP;
    }

    public static String getAlarmPhpPath(Context context) {
        Logger.d(Tag, "Get tracker alarm script path - " + getHttpsApiDomainPath(context) + TRACKER_GET_ALARM_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_GET_ALARM_PHP;
    }

    public static String getTrackerSaveZonePhpPath(Context context) {
        Logger.d(Tag, "Get tracker save zone script path - " + getHttpsApiDomainPath(context) + TRACKER_SAVE_ZONE_PHP, false);
        return getHttpsApiDomainPath(context) + TRACKER_SAVE_ZONE_PHP;
    }


    /**
     * Matches a host against both main domains, ignoring case. API_DOMAIN_EN is not among them, so
     * "examplegeo.example" gives false. A null platform throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public static boolean equalMainDomain(String platform) {
        if (platform.equalsIgnoreCase(MAIN_DOMAIN_COM) ||
                platform.equalsIgnoreCase(MAIN_DOMAIN_RU)) {
            Logger.d(Tag, "Equal platform " + platform + " with servers is true", false);
            return true;
        } else {
            Logger.d(Tag, "Equal platform " + platform + " with servers is false", false);
            return false;
        }
    }

    public static String getStatObjectsPhpPath(Context context) {
        Logger.d(Tag, "Get stat objects script path - " + getHttpsApiDomainPath(context) + STAT_OBJECTS_PHP, false);
        return getHttpsApiDomainPath(context) + STAT_OBJECTS_PHP;
    }

    public static String getHideTrackerPhpPath(Context context) {
        Logger.d(Tag, "Get hide tracker script path - " + getHttpsApiDomainPath(context) + HIDE_TRACKER_PHP, false);
        return getHttpsApiDomainPath(context) + HIDE_TRACKER_PHP;
    }

    public static String getViewDevicePositionPhpPath(Context context) {
        Logger.d(Tag, "Get device position script path - " + getHttpsApiDomainPath(context) + VIEW_DEVICE_POSITION_PHP, false);
        return getHttpsApiDomainPath(context) + VIEW_DEVICE_POSITION_PHP;
    }

    public static String getLogPhpPath(Context context) {
        Logger.d(Tag, "Get log script path - " + getHttpsApiDomainPath(context) + GET_LOG_PHP, false);
        return getHttpsApiDomainPath(context) + GET_LOG_PHP;
    }

    public static String getConfigPhpPath(Context context) {
        Logger.d(Tag, "Get config script path - " + getHttpsApiDomainPath(context) + GET_CONFIG_PHP, false);
        return getHttpsApiDomainPath(context) + GET_CONFIG_PHP;
    }

    /**
     * The context is not read; the result is always SUPPORT_MAIL, MAIL_DIVIDER and
     * SUPPORT_MAIL_DOMAIN joined, whatever the domain preference.
     */
    public static String getSupportMail(Context context) {
        Logger.d(Tag, "Get support mail - " + SUPPORT_MAIL + MAIL_DIVIDER + SUPPORT_MAIL_DOMAIN, false);
        return SUPPORT_MAIL + MAIL_DIVIDER + SUPPORT_MAIL_DOMAIN;
    }

    /**
     * Returns null instead of an address when domain is empty, so callers must handle null; a null
     * domain throws NullPointerException at the equals call. The domain is used as given, with no
     * check for a dot or a stray "@".
     */
    public static String getSupportMail(String domain) {
        if (!domain.equals("")) {
            String mail = SUPPORT_MAIL + MAIL_DIVIDER + domain;
            Logger.d(Tag, "Get support mail - " + mail, false);
            return mail;
        }
        Logger.d(Tag, "Get support mail - domainLocale is empty, mail is null", false);
        return null;
    }

    public static String getZonePhpPath(Context context) {
        Logger.d(Tag, "Get rtt zone script path - " + getHttpsApiDomainPath(context) + SET_ZONE_PHP, false);
        return getHttpsApiDomainPath(context) + SET_ZONE_PHP;
    }

    public static String getPlatformPhpPath(Context context) {
        Logger.d(Tag, "Get rtt platform script path - " + getHttpsApiDomainPath(context) + GET_PLATFORM_PHP, false);
        return getHttpsApiDomainPath(context) + GET_PLATFORM_PHP;
    }

    public static String getRttInfoPhpPath(Context context) {
        Logger.d(Tag, "Get rtt info script path - " + getHttpsApiDomainPath(context) + RTT_INFO_PHP, false);
        return getHttpsApiDomainPath(context) + RTT_INFO_PHP;
    }

    public static String getLinkPhpPath(Context context) {
        Logger.d(Tag, "Get rtt link script path - " + getHttpsApiDomainPath(context) + RTT_LINK_PHP, false);
        return getHttpsApiDomainPath(context) + RTT_LINK_PHP;
    }

    public static String getCheckUserPhpPath(Context context) {
        Logger.d(Tag, "Get check user script path - " + getHttpsApiDomainPath(context) + REG_CHECK_USER_PHP, false);
        return getHttpsApiDomainPath(context) + REG_CHECK_USER_PHP;
    }

    public static String getCheckServerPhpPath(Context context) {
        Logger.d(Tag, "Get check server script path - " + getHttpsApiDomainPath(context) + REG_CHECK_SERVER_PHP, false);
        return getHttpsApiDomainPath(context) + REG_CHECK_SERVER_PHP;
    }

    public static String getRegDevicePhpPath(Context context) {
        Logger.d(Tag, "Get reg device script path - " + getHttpsApiDomainPath(context) + REG_DEVICE_PHP, false);
        return getHttpsApiDomainPath(context) + REG_DEVICE_PHP;
    }

    /**
     * Reads "pref_country", defaulting to "ru" when unset, and lowercases it; no other method in
     * this class consults it, so it does not affect domain selection.
     */
    public static String getCountryPreference(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String params = preferences.getString("pref_country", "ru").toLowerCase();
        Logger.d(Tag, "Current country return - " + params, false);
        return params;
    }

    public static String getDomainPreference(Context context) {
        return getDomainPreference(context, null);
    }

    /**
     * Passing a SharedPreferences lets a caller that already holds one skip another lookup; null
     * falls back to the default preferences. The value is lowercased, so ".RU" counts as ".ru",
     * but "ru" without the dot, ".net" or an empty string all land in the COM branch of every
     * caller.
     */
    public static String getDomainPreference(Context context, SharedPreferences preferences) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String params = preferences.getString("pref_domain", COM).toLowerCase();
        Logger.d(Tag, "Current domain return - " + params, false);
        return params;
    }

    public static String getDomain(Context context) {
        return getDomain(context, null);
    }

    /**
     * Maps the domain preference to a bare host with no protocol: ".ru" gives MAIN_DOMAIN_RU,
     * anything else MAIN_DOMAIN_COM. This is the default for the "m_platform" lookups and the host
     * for the document links.
     */
    public static String getDomain(Context context, SharedPreferences preferences) {
        String domain;
        if (getDomainPreference(context, preferences).equals(RU)) {
            domain = MAIN_DOMAIN_RU;
            Logger.d(Tag, "Get main domain - " + domain, false);
        } else {
            domain = MAIN_DOMAIN_COM;
            Logger.d(Tag, "Get main domain - " + domain, false);
        }
        return domain;
    }

    /**
     * Same choice as getDomain, but with the HTTPS prefix and always read through the default
     * preferences.
     */
    public static String getHttpsDomainPath(Context context) {
        String domainPath;
        if (getDomainPreference(context).equals(RU)) {
            domainPath = HTTPS_PROTOCOL + MAIN_DOMAIN_RU;
            Logger.d(Tag, "Get main domain path - " + domainPath, false);
        } else {
            domainPath = HTTPS_PROTOCOL + MAIN_DOMAIN_COM;
            Logger.d(Tag, "Get main domain path - " + domainPath, false);
        }
        return domainPath;
    }

    public static String getHttpsApiDomainPath(Context context) {
        String domainPath;
        if (getDomainPreference(context).equals(RU)) {
            domainPath = HTTPS_PROTOCOL + API_DOMAIN_RU;
            Logger.d(Tag, "Get api domain path - " + domainPath, false);
        } else {
            domainPath = HTTPS_PROTOCOL + API_DOMAIN_EN;
            Logger.d(Tag, "Get api domain path - " + domainPath, false);
        }
        return domainPath;
    }

    public static String getUserAgent(Context context) {
        String userAgent;
        if (getDomainPreference(context).equals(RU)) {
            userAgent = USER_AGENT_RU;
            Logger.d(Tag, "user agent is  - " + userAgent, false);
        } else {
            userAgent = USER_AGENT_COM;
            Logger.d(Tag, "user agent is  - " + userAgent, false);
        }
        return userAgent;
    }

    /**
     * Plain-HTTP counterparts of the two HTTPS builders, making the same ".ru" test.
     */
    public static String getHttpApiDomainPath(Context context) {
        String domainPath;
        if (getDomainPreference(context).equals(RU)) {
            domainPath = HTTP_PROTOCOL + API_DOMAIN_RU;
            Logger.d(Tag, "Get api domain path - " + domainPath, false);
        } else {
            domainPath = HTTP_PROTOCOL + API_DOMAIN_EN;
            Logger.d(Tag, "Get api domain path - " + domainPath, false);
        }
        return domainPath;
    }

    public static String getHttpDomainPath(Context context) {
        String domainPath;
        if (getDomainPreference(context).equals(RU)) {
            domainPath = HTTP_PROTOCOL + MAIN_DOMAIN_RU;
            Logger.d(Tag, "Get main domain path - " + domainPath, false);
        } else {
            domainPath = HTTP_PROTOCOL + MAIN_DOMAIN_COM;
            Logger.d(Tag, "Get main domain path - " + domainPath, false);
        }
        return domainPath;
    }

    /**
     * Returns the stored "m_platform" host, or the main domain when the key is absent. getDomain
     * is evaluated as the default argument on every call, even when a value is stored, and a
     * stored empty string is returned as is, unlike in getHttpsMonitoringPlatform.
     */
    public static String getMonitoringPlatform(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currentPlatform = preferences.getString(MONITORING_PLATFORM, getDomain(context));
        Logger.d(Tag, "Get monitoring platform. Current value is " + currentPlatform, false);
        return currentPlatform;
    }

    /**
     * Display name chosen by the domain preference alone; it ignores any host stored under
     * "m_platform".
     */
    public static String getMonitoringPlatformName(Context context) {
        String platformName;
        if (getDomainPreference(context).equals(RU)) {
            platformName = MONITORING_PLATFORM_NAME_RU;
            Logger.d(Tag, "Get monitoring platform name - " + platformName, false);
        } else {
            platformName = MONITORING_PLATFORM_NAME_COM;
            Logger.d(Tag, "Get monitoring platform name - " + platformName, false);
        }
        return platformName;
    }

    public static String getMonitoringPlatform(Context context, String defaultDomain) {
        return getMonitoringPlatform(context, defaultDomain, null);
    }

    /**
     * Here the caller supplies the fallback, so the result is null if defaultDomain is null and
     * the key is absent.
     */
    public static String getMonitoringPlatform(Context context, String defaultDomain, SharedPreferences preferences) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String currentPlatform = preferences.getString(MONITORING_PLATFORM, defaultDomain);
        Logger.d(Tag, "Get monitoring platform. Current value is " + currentPlatform, false);
        return currentPlatform;
    }

    public static String getHttpsMonitoringPlatform(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String domen = preferences.getString(MONITORING_PLATFORM, getDomain(context));
        if (domen.isEmpty()) {
            domen = getDomain(context);
        }
        Logger.d(Tag, "Get monitoring platform path - " + HTTPS_PROTOCOL + domen, true);
        return HTTPS_PROTOCOL + domen;
    }

    /**
     * Reads the logo_name string resource, so the value follows the app's resources rather than
     * the domain preference.
     */
    public static String getLogoName(Context context) {
        String logoName = context.getString(R.string.logo_name);
        Logger.d(Tag, "Get monitoring platform. Current value is " + logoName, false);
        return logoName;
    }

    public static String getHttpMonitoringPlatform(Context context) {
        return getHttpMonitoringPlatform(context, null);
    }

    public static String getHttpMonitoringPlatform(Context context, SharedPreferences preferences) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String domen = preferences.getString(MONITORING_PLATFORM, getDomain(context, preferences));
        Logger.d(Tag, "Get monitoring platform path - " + HTTP_PROTOCOL + domen, false);
        return HTTPS_PROTOCOL + domen;
    }

    /**
     * Converts the string-stored PREF_LANG number into a language code. "1" gives "en" and "2"
     * gives "ru". Any other number, such as "3", gives "". A missing value, or a non-numeric one
     * such as "abc", is treated as 1 and gives "en".
     */
    public static String getCurrentLocale(Context context) {

        SharedPreferences currentPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int prefLanguage;
        try {
            prefLanguage = Integer.valueOf(currentPreferences.getString(PREF_LANG, "1"));
        } catch (NumberFormatException e) {
            prefLanguage = 1;
        }
        String lc;
        switch (prefLanguage) {
            case 1:
                lc = "en";
                break;
            case 2:
                lc = "ru";
                break;
            default:
                lc = "";
                break;
        }
        Logger.d(Tag, "Get current locale - " + lc, false);
        return lc;
    }

    /**
     * Only the locale "en" picks OFERTA_EN; "ru" and the empty locale take OFERTA_RU. The host
     * comes from getDomain, so it follows the domain preference, not the language.
     */
    public static String getOfertaPath(Context context) {
        String ofertaPath;
        if (getCurrentLocale(context).equals("en")) {
            ofertaPath = "https://" + getDomain(context) + OFERTA_EN;
            Logger.d(Tag, "Get oferta path - " + ofertaPath, false);
        } else {
            ofertaPath = "https://" + getDomain(context) + OFERTA_RU;
            Logger.d(Tag, "Get oferta path - " + ofertaPath, false);
        }
        return ofertaPath;
    }

    public static String getTermsPath(Context context) {
        String ofertaPath;
        ofertaPath = "https://" + getDomain(context) + TERMS_OF_USE;
        Logger.d(Tag, "Get oferta path - " + ofertaPath, false);
        return ofertaPath;
    }

    public static String getTermsPath(Context context, String parametr) {
        String ofertaPath;
        ofertaPath = "https://" + getDomain(context) + TERMS_OF_USE + "#" + parametr;
        Logger.d(Tag, "Get oferta path - " + "https://" + getDomain(context) + TERMS_OF_USE, false);
        return ofertaPath;
    }

    /**
     * Built on getHttpsDomainPath, so the host matches getTermsPath and getOfertaPath for the same
     * preference.
     */
    public static String getPrivacyPolicyPath(Context context) {
        String ofertaPath = getHttpsDomainPath(context) + "/docs/privacy-policy.html";
        Logger.d(Tag, "Get policy path - " + ofertaPath, false);
        return ofertaPath;
    }

    public static String getRegConfirmPhpPath(Context context) {
        Logger.d(Tag, "Get registration confirm script path - " + getHttpsApiDomainPath(context) + REG_CONFIRM_PHP, false);
        return getHttpsApiDomainPath(context) + REG_CONFIRM_PHP;
    }

    public static String getRegAccountPhpPath(Context context) {
        Logger.d(Tag, "Get registration account script path - " + getHttpsApiDomainPath(context) + REG_ACCOUNT_PHP, false);
        return getHttpsApiDomainPath(context) + REG_ACCOUNT_PHP;
    }

    public static String getRegAccountEndPhpPath(Context context) {
        Logger.d(Tag, "Get end registration account script path - " + getHttpsApiDomainPath(context) + REG_ACCOUNT_END_PHP, false);
        return getHttpsApiDomainPath(context) + REG_ACCOUNT_END_PHP;
    }

    public static String getResendCodePhpPath(Context context) {
        Logger.d(Tag, "Get send new code script path - " + getHttpsApiDomainPath(context) + REG_SEND_NEW_CODE_PHP, false);
        return getHttpsApiDomainPath(context) + REG_SEND_NEW_CODE_PHP;
    }

    public static String getParamPhpPath(Context context) {
        Logger.d(Tag, "Get tparam script path - " + getHttpsApiDomainPath(context) + TPARAM_PHP, false);
        return getHttpsApiDomainPath(context) + TPARAM_PHP;
    }

    /**
     * appName is placed after "app=" without URL encoding, so a name containing "&" or spaces
     * changes the query the server receives.
     */
    public static String getVersionAppPhpPath(Context context, String appName) {
        Logger.d(Tag, "Get version script path - " + getHttpsApiDomainPath(context) + TPARAM_PHP, false);
        return getHttpsApiDomainPath(context) + "/ver.php?app=" + appName;
    }

    public static String getViewDevicePhpPath(Context context) {
        Logger.d(Tag, "Get view device script path - " + getHttpsApiDomainPath(context) + VIEW_DEVICE_PHP, false);
        return getHttpsApiDomainPath(context) + VIEW_DEVICE_PHP;
    }

    /**
     * Locale "ru" selects the RU variant; "en" and the empty locale both select the EN variant.
     * Example: TWITTER with locale "en" returns TWITTER_EN, while VK in the same locale returns
     * the empty VK_EN. An int with no case leaves url as "".
     */
    public static String getSocialUrl(Context context, int socialNetwork) {
        boolean currentLocaleRu = getCurrentLocale(context).equals("ru");
        String url = "";
        switch (socialNetwork) {
            case VK:
                if (currentLocaleRu) {
                    url = VK_RU;
                } else {
                    url = VK_EN;
                }
                break;
            case OK:
                if (currentLocaleRu) {
                    url = OK_RU;
                } else {
                    url = OK_EN;
                }
                break;
            case FACEBOOK:
                if (currentLocaleRu) {
                    url = FACEBOOK_RU;
                } else {
                    url = FACEBOOK_EN;
                }
                break;
            case INSTAGRAM:
                if (currentLocaleRu) {
                    url = INSTAGRAM_RU;
                } else {
                    url = INSTAGRAM_EN;
                }
                break;
            case TWITTER:
                if (currentLocaleRu) {
                    url = TWITTER_RU;
                } else {
                    url = TWITTER_EN;
                }
                break;
            case TELEGRAM:
                if (currentLocaleRu) {
                    url = TELEGRAM_RU;
                } else {
                    url = TELEGRAM_EN;
                }
                break;
            case YOUTUBE:
                if (currentLocaleRu) {
                    url = YOUTUBE_RU;
                } else {
                    url = YOUTUBE_EN;
                }
                break;

        }
        return url;
    }

    /**
     * REST endpoints resolved against the API host, like the PHP scripts.
     */
    public static String getOperatorsPhp(Context context) {
        Logger.d(Tag, "Get operators script path - " + getHttpsApiDomainPath(context) + MD_OPERATORS_PHP, false);
        return getHttpsApiDomainPath(context) + MD_OPERATORS_PHP;
    }

    public static String getFinancePhp(Context context) {
        Logger.d(Tag, "Get finance script path - " + getHttpsApiDomainPath(context) + FINANCE_PHP, false);
        return getHttpsApiDomainPath(context) + FINANCE_PHP;
    }

    /**
     * Rewrites the code "et" to "ee" before it goes to the server and passes every other value
     * through unchanged; a null locale throws NullPointerException.
     */
    public static String setLocaleForServer(String locale) {
        return (locale.equals("et")) ? "ee" : locale;
    }
}
