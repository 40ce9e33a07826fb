/*
 * Runs a first-launch screen in one of three modes chosen by the EXTRA_FLAG int: country and
 * language setup, a first-run notice with a language picker, or a privacy policy page with an
 * accept checkbox. onCreate reads the flag, wires the same layout for that mode, and routes the
 * shared agree button and the back callback through mode-specific branches. Choices are written to
 * default SharedPreferences, and the policy mode can clear stored login data and return a result
 * code to the caller. The static startForResult overloads and createIntent build the launching
 * Intent carrying the mode.
 */
package com.app.rtt.permissions;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.graphics.Insets;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.locales.RegionUtils;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirstRunActivity extends AppCompatActivity {

    /**
     * Log tag passed to Logger in the back callback and in setCountry.
     */
    private final String Tag = "FirstRunActivity";
    public static final int FLAG_COUNTRY_SCREEN = 0;
    public static final int FLAG_FIRST_SCREEN = 1;
    public static final int FLAG_POLICY = 3;
    public static final String EXTRA_FLAG="extra_flag";

    /**
     * Stays FLAG_FIRST_SCREEN when the Intent has no extras; if extras exist without EXTRA_FLAG,
     * Bundle.getInt returns 0, which selects FLAG_COUNTRY_SCREEN.
     */
    private int flag = FLAG_FIRST_SCREEN;

    private AppCompatSpinner countrySpinner;
    private AppCompatSpinner langSpinner;
    private Button agreeButton;
    private MaterialCheckBox policyCheck;
    private TextView descripton;
    private TextView header;
    private WebView webView;
    private FrameLayout webViewLayout;
    private ProgressBar progressBar;
    private ScrollView countryLayout;
    private SharedPreferences settings;
    /**
     * One-based language index from Commons.initLocale; spinner positions are zero-based, so
     * position = langType - 1 and a stored value = position + 1.
     */
    private int langType;
    private OnBackPressedCallback backCallback;

    private DeviceViewModel viewModel;
    private ArrayAdapter<String> langAdapter;

    /**
     * Guards the language listener so selections made while the spinner is set up do not trigger a
     * save and recreate.
     */
    private boolean isLangSelected = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale from Commons.ContextUtils so resources resolve in
        // the chosen language before the activity inflates anything.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        langType = Commons.initLocale(this);
        setContentView(R.layout.first_run_activity_layout);

        // Перехват системной разметки окна
        WindowCompat.enableEdgeToEdge(getWindow());
        // With edge-to-edge drawing, the root gets top and bottom padding equal to the system bar
        // insets so content is not drawn under the status and navigation bars; left and right
        // padding are kept.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.first_run_root), (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), barInsets.top,
                    v.getPaddingRight(), barInsets.bottom);
            return insets;
        });

        // Установка цвета иконок навигации
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Dark bar icons are requested in day mode and light icons in night mode, so they contrast
        // with the theme background.
        windowInsetsController.setAppearanceLightStatusBars(!Commons.isNightMode(this));
        windowInsetsController.setAppearanceLightNavigationBars(!Commons.isNightMode(this));

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        descripton = findViewById(R.id.description);
        header = findViewById(com.lorvito.updater.R.id.header);
        agreeButton = findViewById(R.id.agree_button);
        webView = findViewById(com.lorvito.updater.R.id.webview);
        webViewLayout = findViewById(R.id.webViewContainer);
        policyCheck = findViewById(R.id.check_policy);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        countryLayout = findViewById(R.id.country_lang_layout);

        // An explicit flag in the Intent overrides the FLAG_FIRST_SCREEN default.
        if (getIntent() != null && getIntent().getExtras() != null) {
            flag = getIntent().getExtras().getInt(EXTRA_FLAG);
        }

        // Each mode uses a different spinner view from the layout; in FLAG_POLICY langSpinner
        // stays null, which the later null checks rely on.
        if(flag == FLAG_COUNTRY_SCREEN) {
            langSpinner = findViewById(R.id.lang_spinner);
        } else if (flag == FLAG_FIRST_SCREEN) {
            langSpinner = findViewById(R.id.lang1_spinner);
            RelativeLayout lang1Layout = findViewById(R.id.lang1_layout);
            lang1Layout.setVisibility(View.VISIBLE);
        }
        countrySpinner = findViewById(R.id.country_spinner);

        // One button serves every mode; its action depends on flag, and unknown flags simply close
        // the screen.
        agreeButton.setOnClickListener((v) -> {
            if(flag == FLAG_COUNTRY_SCREEN) {
                // Сохраняем выбранный язык и настройки региона
                String lang = String.valueOf(langSpinner.getSelectedItemPosition() + 1);
                settings.edit().putString("pref_language", lang).commit();
                // The country code is lower-cased before the region lookup and before it is stored
                // as pref_country.
                String code = ((Country) countrySpinner.getSelectedItem()).getCode().toLowerCase();
                String region = RegionUtils.getRegionByCountryCode(code);
                settings.edit().putString("pref_country", code).commit();
                // Only a region equal to RegionUtils.RUSSIA (ignoring case) selects the ".ru"
                // domain; every other region, including an unknown one, gets ".com".
                settings.edit().putString("pref_domain", RegionUtils.RUSSIA.equalsIgnoreCase(region) ? ".ru" : ".com").commit();
                settings.edit().putString("pref_region", region).commit();
                finish();
            } else if (flag == FLAG_FIRST_SCREEN) {
                finish();
            } else if (flag == FLAG_POLICY) {
                // The checkbox state is saved first, so it persists even when the user cancels the
                // warning dialog below.
                settings.edit().putBoolean("privacy_policy", policyCheck.isChecked()).commit();
                // The warning appears only when the policy is unchecked and a pref_lgt_login value
                // is stored; with no login the screen just closes.
                if (!policyCheck.isChecked() && settings.getString("pref_lgt_login", "").length() != 0) {
                    MaterialAlertDialogBuilder aBuilder = new MaterialAlertDialogBuilder(this);
                    aBuilder.setTitle(com.lorvito.updater.R.string.warning_title);
                    aBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                    aBuilder.setMessage(R.string.policy_dialog_message);
                    aBuilder.setPositiveButton(getString(R.string.agree_button), ((dialog, which) -> {
                        // Clears the stored credentials and platform and resets reg_state to -1 in
                        // one commit before returning to the caller.
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("pref_lgt_login", "");
                        editor.putString("pref_lgt_passwd", "");
                        editor.putString("m_platform", "");
                        editor.putInt("reg_state", -1);
                        editor.commit();

                        // Передаём результат, что необходимо закрыть сессию
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("exit", false);
                        // Constants.LOGIN_BACK_CODE with exit=false is the result the caller
                        // receives when the stored session must be closed.
                        setResult(Constants.LOGIN_BACK_CODE, resultIntent);
                        finish();
                    }));
                    // Cancel only dismisses the dialog; the unchecked state has already been saved
                    // above.
                    aBuilder.setNegativeButton(getString(com.lorvito.updater.R.string.cancel), ((dialog, which) -> {
                    }));
                    aBuilder.show();
                } else {
                    finish();
                }
            } else { finish(); }
        });

        if(flag == FLAG_COUNTRY_SCREEN) {
            descripton.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);

            setLangSpinner(savedInstanceState);
            setCountry(null);
        } else if(flag == FLAG_FIRST_SCREEN){
            // Falls back to the platform display name when no platform is stored or the stored
            // value equals the current domain.
            String platform = WebApi.getMonitoringPlatform(this, "");
            if (platform.equals("") || platform.equalsIgnoreCase(WebApi.getDomain(this)))
                platform = WebApi.getMonitoringPlatformName(this);

            setLangSpinner(savedInstanceState);

            // Hyperlink
            if (WebApi.equalMainDomain(platform)) {
                String url = WebApi.getHttpsDomainPath(this);
                platform = "<a href=\"" + url + "\">" + platform + "</a>";
            }

            descripton.setText(Html.fromHtml(this.getString(R.string.first_run_alert_message, platform)));
            // LinkMovementMethod makes the rendered anchor clickable inside the TextView.
            descripton.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (flag == FLAG_POLICY) {
            ImageView headerIcon = findViewById(R.id.header_icon);
            headerIcon.setVisibility(View.GONE);

            header.setText(R.string.policy_title);
            header.setTextSize(16);

            // The policy mode hides the header icon, shows the WebView container, and enables
            // JavaScript and DOM storage for the local HTML pages.
            webViewLayout.setVisibility(View.VISIBLE);
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings aSettings = webView.getSettings();
            aSettings.setJavaScriptEnabled(true);
            aSettings.setDomStorageEnabled(true);
            progressBar.setVisibility(View.VISIBLE);

            // Missing preferences fall back to the system locale country and the region derived
            // from it.
            String country = settings.getString("pref_country", Resources.getSystem().getConfiguration().locale.getCountry());
            String region = settings.getString("pref_region", RegionUtils.getRegionByCountryCode(country));

            // The UI locale picks Russian or English text; within each, the operator precedence
            // makes the condition (country "ru" and region RUSSIA) or country "by", e.g. country
            // "by" with any region loads the non-"est" page, while "ru" with another region loads
            // the "est" page.
            if(Commons.getCurrentLocale(this).equalsIgnoreCase("ru")) {
                if (country.equalsIgnoreCase("ru") && region.equalsIgnoreCase(RegionUtils.RUSSIA) || country.equalsIgnoreCase("by")) {
                    webView.loadUrl("file:///android_asset/ru_policy.html");
                } else {
                    webView.loadUrl("file:///android_asset/ru_est_policy.html");
                }
            } else {
                if (country.equalsIgnoreCase("ru") && region.equalsIgnoreCase(RegionUtils.RUSSIA) || country.equalsIgnoreCase("by")) {
                    webView.loadUrl("file:///android_asset/en_policy.html");
                } else {
                    webView.loadUrl("file:///android_asset/en_est_policy.html");
                }
            }

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any scheme containing "http" (so http and https) is handed to an external
                    // ACTION_VIEW activity and returning true keeps the WebView from loading it;
                    // other schemes load in place.
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FirstRunActivity.this.startActivity(intent);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                // The base implementation forwards to the String overload above, so requests
                // arriving through this path get the same http check.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The progress indicator shown before loading is hidden once the first page
                    // finishes.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onPageFinished(view, url);
                    // In day mode the script recolors elements whose computed text is pure white
                    // to black and all links to blue, so text stays readable over the light theme
                    // behind the transparent WebView.
                    if(!Commons.isNightMode(FirstRunActivity.this)) {
                        webView.evaluateJavascript("javascript:(function() {" +
                                "document.querySelectorAll('*').forEach(el => {" +
                                "    let color = window.getComputedStyle(el).color;" +
                                "    if (color === 'rgb(255, 255, 255)') {" +
                                "        el.style.color = 'black';" +
                                "    }" +
                                "});" +
                                "document.querySelectorAll('a').forEach(link => link.style.color = 'blue');" +
                                "})();", null);
                    }
                }

            });

            descripton.setVisibility(View.GONE);
            // The checkbox starts from the saved privacy_policy value, false when none is stored.
            policyCheck.setChecked(settings.getBoolean("privacy_policy", false));
            policyCheck.setVisibility(View.VISIBLE);
            agreeButton.setText(R.string.ready_button);
        }

        if(flag == FLAG_COUNTRY_SCREEN) {
            agreeButton.setText(R.string.ready_button);
        }
        // On API 28 and below the first-run button reads "next" instead of its layout default.
        if (flag == FLAG_FIRST_SCREEN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            agreeButton.setText(com.lorvito.updater.R.string.next);
        }

        if(langSpinner != null) {
            langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Acts only after setup and only when the pick differs from the current
                    // language, e.g. langType 2 (position 1) and a pick at position 0 saves "1"
                    // and recreates the activity so attachBaseContext applies the new locale.
                    if (isLangSelected && (langType > 0 ? langType - 1 : 0) != position) {
                        settings.edit().putString("pref_language", String.valueOf(position + 1)).commit();
                        CustomTools.recreateActivityCompat(FirstRunActivity.this);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // The enabled callback replaces default back handling for the whole lifetime of this
        // activity.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Logger.i(Tag, "onBackPressed", false);
                onBackCallBack();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // After the state restore the hints on both text input layouts are set again from
        // resources.
        super.onRestoreInstanceState(savedInstanceState);

        // Восстанавливаем подсказки полей после смены ориентации
        TextInputLayout langTextLayout = findViewById(R.id.lang_text_layout);
        TextInputLayout countryTextLayout = findViewById(R.id.country_text_layout);
        langTextLayout.setHint(getString(R.string.lang_title));
        countryTextLayout.setHint(getString(R.string.lang_country_select));

    }

    /**
     * Chooses the initial country from a list that may be null; with null a list of every ISO
     * country is built. Selection order: the saved pref_country code, else the first entry marked
     * current, else a match on the saved or system country code, else position 0.
     */
    private void setCountry(ArrayList<Country> countries) {
        int pos = -1;
        String savedCountry = settings.getString("pref_country", "");

        if(countries != null && countries.size() != 0) {
            Logger.v(Tag, "Country list is not empty.", false);
            int i = 0;
            // With a saved code only code matches count; isCurrent is consulted only when nothing
            // is saved.
            for (Country country: countries) {
                if (savedCountry.length() != 0) {
                    if (country.getCode().equalsIgnoreCase(savedCountry)) {
                        pos = i;
                        break;
                    }
                }
                else if (country.isCurrent()) {
                    pos = i;
                    break;
                }
                i++;
            }
        }

        else if(countries == null) {
            Logger.v(Tag, "Country list: list is null. Create new list", false);
            countries = new ArrayList<>();
        }

        // An empty or new list is filled from Locale.getISOCountries, each entry built from the
        // two-letter ISO code and its display name in the default locale.
        if(countries.size() == 0){
            Logger.v(Tag, "Country list: add default countries.", false);
            Locale default_locale = Resources.getSystem().getConfiguration().locale;
            String[] ISOCountries = Locale.getISOCountries();
            String displayCountry;
            Locale locale;
            for (String isoCountry : ISOCountries) {
                locale = new Locale("", isoCountry);
                displayCountry = locale.getDisplayCountry();
                countries.add(new Country(isoCountry, displayCountry, null, null));
            }
        }

        String defLocale;
        // Without a saved country the system locale country is used, lower-cased, e.g. a de-DE
        // system gives "de", which matches the ISO code "DE" below ignoring case.
        if(savedCountry.length() == 0){
            defLocale =  ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry();
            defLocale = defLocale.toLowerCase();
        } else
            defLocale = savedCountry;

        Logger.v(Tag, "Locale: "+ defLocale, false);

        if(pos == -1) {
            // Lists longer than four are searched by code with no break, so the last match wins;
            // shorter lists fall back to the language index.
            if(countries.size() > 4) {
                int i = 0;
                for (Country country : countries) {
                    if (country.getCode().equalsIgnoreCase(defLocale))
                        pos = i;
                    i++;
                }
            } else {
                pos = (langType > 0) ? langType - 1: 0;
            }
            // Guarantees a valid index when no country matched.
            if(pos == -1) pos = 0;
        }

        Logger.v(Tag, "Country list: set position to " + pos, false);
        // The adapter is built on the application context and shows each Country by its getCountry
        // label.
        CountryAdapter countryAdapter = new CountryAdapter(getApplicationContext(), R.layout.spinner_row, countries);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setSelection(pos);
    }

    /**
     * Populates the language spinner from the language_values array and selects the saved position
     * after a state restore, otherwise langType - 1; does nothing in modes without a language
     * spinner.
     */
    private void setLangSpinner(Bundle savedInstanceState) {
        if(langSpinner != null) {

            final String[] langs = getResources().getStringArray(R.array.language_values);

            langAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, langs);
            langSpinner.setAdapter(langAdapter);
            if(savedInstanceState != null) {
                langSpinner.setSelection(savedInstanceState.getInt("lang"));
            } else {
                langSpinner.setSelection(langType - 1);
            }

            // Спиннер языка инициализирован, дальнейший выбор меняет язык
            isLangSelected = true;
        }
    }

    /**
     * Launches this screen after a 100 ms delay with a fade transition; new Handler() binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the main
     * thread.
     */
    public static void startForResult(Activity activity, int flag, int request) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, FirstRunActivity.class);
                intent.putExtra(EXTRA_FLAG, flag);
                Bundle transitionBundle = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                activity.startActivityForResult(intent, request, transitionBundle);
            }
        }, 100);
    }

    /**
     * Same 100 ms delayed launch, but through an ActivityResultLauncher, which delivers the result
     * to the launcher's registered callback.
     */
    public static void startForResult(Activity activity, int flag, ActivityResultLauncher<Intent> launcher) {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(activity, FirstRunActivity.class);
            intent.putExtra(EXTRA_FLAG, flag);
            Bundle transitionBundle = ActivityOptions.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
            launcher.launch(intent);
        }, 100);
    }

    /**
     * Fragment variant; the result is delivered to the fragment, and its context is used both for
     * the Intent and the fade animation.
     */
    public static void startForResult(Fragment fragment, int flag, int request) {
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(fragment.getContext(), FirstRunActivity.class);
            intent.putExtra(EXTRA_FLAG, flag);
            Bundle transitionBundle = ActivityOptions.makeCustomAnimation(fragment.getContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
            fragment.startActivityForResult(intent, request, transitionBundle);
        }, 100);
    }

    /**
     * Adapter that renders each Country as a single text row for both the closed spinner and its
     * drop-down.
     */
    public class CountryAdapter extends ArrayAdapter<Country> {

        private List<Country> objects;
        private int resId;
        private Context context;

        public CountryAdapter(Context context, int resource, List<Country> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.context = context;
            this.resId = resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are inflated from resId without a parent, and the cast below requires that
            // layout's root to be a TextView.
            if(convertView == null) {
                convertView = View.inflate(context, resId, null);
            }

            TextView view = (TextView) convertView;
            if(view != null) {
                view.setText(objects.get(position).getCountry());
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = View.inflate(context, resId, null);
            }

            TextView view = (TextView) convertView;
            if(view != null) {
                view.setText(objects.get(position).getCountry());
            }
            return convertView;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current spinner positions; "lang" is read back by setLangSpinner on
        // recreation.
        if(langSpinner != null)
             outState.putInt("lang", langSpinner.getSelectedItemPosition());
        if(countrySpinner != null)
            outState.putInt("country", countrySpinner.getSelectedItemPosition());
    }

    /**
     * Back handling: on the country screen it asks for confirmation before leaving; elsewhere it
     * steps back through WebView history when possible and otherwise closes.
     */
    private void onBackCallBack() {
        if(flag == FLAG_COUNTRY_SCREEN) {

            String countryItem = "";
            if ( langSpinner != null && langSpinner.getSelectedItem() != null){
                countryItem = (String) langSpinner.getSelectedItem();
            }

            String country = "";
            if ( countrySpinner != null && countrySpinner.getSelectedItem() != null) {
                country = ((Country) countrySpinner.getSelectedItem()).getCountry();
            }

            // Defaults to langType when no language spinner exists; otherwise the one-based
            // position, e.g. position 2 gives "3".
            String lang = String.valueOf(langSpinner != null ? langSpinner.getSelectedItemPosition() + 1 : langType);
            // Despite its name this holds the selected country's code, falling back to "ru" when
            // the spinner has no adapter.
            String langCode = countrySpinner != null && countrySpinner.getAdapter() != null ? ((Country) countrySpinner.getAdapter().getItem(countrySpinner.getSelectedItemPosition())).getCode() : "ru";

            MaterialAlertDialogBuilder aBuilder = new MaterialAlertDialogBuilder(this)
                    .setTitle(com.lorvito.updater.R.string.warning_title);

            String language = "";
            String countryName = "";
            if (langSpinner != null)
                language = (String) langSpinner.getSelectedItem();
            if (countrySpinner != null)
                countryName = ((Country) countrySpinner.getSelectedItem()).getCountry();

            // Apply saves language and country with apply(), which writes asynchronously, and then
            // finishes.
            aBuilder.setMessage(getString(R.string.setcountry_message, language, countryName)).setPositiveButton(R.string.apply, (dialog, which) -> {
                SharedPreferences.Editor editor = settings.edit();
                if (!lang.isEmpty()) {
                    editor.putString("pref_language", lang);
                } else {
                    editor.putString("pref_language", String.valueOf(langType));
                }

                if (!langCode.isEmpty()) {
                    editor.putString("pref_country", langCode);
                }

                editor.apply();
                finish();
            }).setNegativeButton(R.string.edit_button, null).setNeutralButton(R.string.quit_button, (dialog, which) -> {
                // Quit records select_country_dialog as true and closes without saving the
                // language or country selection.
                settings.edit().putBoolean("select_country_dialog", true).commit();
                finish();
            }).show();
        }

        // Назад по истории WebView
        else if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            // Only a visible WebView with history is navigated back; an unused or hidden one falls
            // through to finish.
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Builds the Intent with the mode flag but, unlike startForResult, adds no delay or animation,
     * leaving launching to the caller.
     */
    public static Intent createIntent(Context context, int flag) {
        Intent intent = new Intent(context, FirstRunActivity.class);
        intent.putExtra(EXTRA_FLAG, flag);
        return intent;
    }
}
