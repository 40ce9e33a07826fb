/*
 * Builds the app's main settings screen from the preferences XML resource, tints every entry's
 * icon, and attaches click and change handlers that either edit the default SharedPreferences
 * directly or open other settings activities. Activity-result launchers declared as fields carry
 * the follow-up work. One resets device selections after the login changes. Two store a chosen app
 * folder: a tree URI with persisted permission under the newer storage API, or a plain path
 * otherwise. Another turns on file logging once a log folder is granted. onPreferenceChange is
 * shared by several entries to mirror new values into summaries and to hold the panel hide time at
 * HIDE_LIMIT_TIME or more. onResume and onPause register and release a download receiver as a
 * pair.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FolderChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

/**
 * Settings fragment that also serves as the change listener for the auto-update, screen-on and
 * hide-time entries. The preferences and editor fields are assigned in onCreatePreferences and
 * read by every later callback, so no handler may run before that method.
 */
@SuppressWarnings({"deprecation"})
public class MainSettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener {

    // Set in onResume and handed back in onPause, so each pause releases the receiver registered
    // by the preceding resume.
    private BroadcastReceiver downloadReceiver;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    // Login captured when the screen is built; compared with the stored login after the login form
    // returns to detect that a different account was entered.
    private String old_username;
    private Preference supportPref;
    private Preference mapSetting;
    private Preference app_folder;
    private CheckBoxPreference logPreference;

    // Decides whether the account entry is removed and whether the language entry is hidden or
    // locked to one value.
    private TarifParams tarifParams;
    private final static String Tag = "RttManager_Activity_Settings";

    private static int TYPE_APP;

    private final static int HIDE_LIMIT_TIME = 3; //минимально допустимое время скрытия панели, сек

    // Runs when the login form returns, whatever its result code. If the login differs from
    // old_username, it clears all stored device selections, resets select_limit to 4, recreates
    // table_stat_objects empty and switches stat objects off. If the login is unchanged, nothing
    // is touched.
    private final ActivityResultLauncher<Intent> LoginBackCodeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                try {
                    // A NullPointerException here, for example from a missing context, is caught
                    // below and only logged.
                    if (!old_username.equals(preferences.getString("pref_lgt_login", ""))) {

                        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        prefsEditor.putString("pref_current_devices", "");
                        prefsEditor.putString("pref_current_multiple_device", "");
                        prefsEditor.putString("pref_devices_list", "");
                        prefsEditor.putString("pref_device_position", "");
                        prefsEditor.putString("multiple_device_position", "");
                        prefsEditor.putString("checked_items", "");
                        prefsEditor.putInt("select_limit", 4);
                        // commit writes synchronously, so the cleared selections are on disk
                        // before the table is rebuilt.
                        prefsEditor.commit();
                        // Dropping and then recreating the table with the same columns empties
                        // every row of the previous account while keeping the schema the rest of
                        // the app queries.
                        SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                        SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_stat_objects( _id integer primary key autoincrement, "
                                + "stat_id text not null, stat_type tinyint not null, stat_code text not null, stat_name text not null, "
                                + "stat_pic text not null, stat_lat text not null, stat_lon text not null);");
                        editor.putBoolean("statobjs_show_hide", false).commit();
                    }
                } catch (NullPointerException e) {
                    Logger.e(Tag, "",
                            e, false);
                }
            });

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // preferences and editor are assigned first because every listener attached below reads
        // them.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = preferences.edit();
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Snapshot of the login at screen creation; LoginBackCodeLauncher compares against it.
        old_username = preferences.getString("pref_lgt_login", "");
        tarifParams = new TarifParams(getContext());

        Preference lgtPref = findPreference("pref_authorization");
        // When the tariff hides the account, the login entry is removed from the screen, so none
        // of its handlers exist.
        if (tarifParams.isHideAccount()) {
            getPreferenceScreen().removePreference(lgtPref);
        } else {
            lgtPref.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);

            lgtPref.setOnPreferenceClickListener(preference -> {
                // reg_state defaults to -1 when the key is absent; the reg_not_confirm extra is
                // true only when the stored value equals 2.
                int reg_state = preferences.getInt("reg_state", -1);
                Intent intent = Commons.get_login_form_params((Activity) getActivity());
                String caption = getString(R.string.login_form_caption_lgt);
                if (reg_state == 2)
                    intent.putExtra("reg_not_confirm", true);
                else
                    intent.putExtra("reg_not_confirm", false);

                intent.putExtra("start_from_settings", true);
                boolean isHosting = false;
                // The hosting caption is used only when a monitoring platform is set and it is not
                // the main domain. An empty platform string keeps the default login caption and
                // reg_hosting false.
                if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                    caption = getString(R.string.login_form_caption_host);
                    isHosting = true;
                }
                intent.putExtra("reg_hosting", isHosting);
                intent.putExtra("login_caption", caption);

                // The result is handled by LoginBackCodeLauncher, which performs the
                // account-switch reset.
                LoginBackCodeLauncher.launch(intent);
                return true;
            });
        }

        //Update of panel - автоматическое обновление
        ListPreference listPreference4 = findPreference("pref_auto_update_position");
        listPreference4.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            // The initial summary shows the label of the stored value; later changes go through
            // onPreferenceChange, which sets the summary from the new value.
            listPreference4.setSummary(listPreference4.getEntry());
            listPreference4.setOnPreferenceChangeListener(this);
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }

        Preference showGeofences = findPreference("pref_hide_gezone");
        showGeofences.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        Preference close2click = findPreference("pref_2click_exit");
        close2click.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        Preference hideBottomPanel = findPreference("pref_hide_bottom_panel");
        hideBottomPanel.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);

        //Keep screen on - не закрыть экран
        CheckBoxPreference checkBoxPreference = findPreference("pref_screen_on");
        checkBoxPreference.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            checkBoxPreference.setOnPreferenceChangeListener(this);
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }

        //выбор ориентации экрана
        final ListPreference blockScreenPreference = findPreference("pref_block_screen");
        blockScreenPreference.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            blockScreenPreference.setSummary(blockScreenPreference.getEntry());
            blockScreenPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // The new value is used directly as an index into block_screen_variants, so the
                // list values must be 0-based positions in that array; for example "1" shows
                // entries[1].
                int blockType = Integer.valueOf(newValue.toString());
                String[] entries = getResources().getStringArray(R.array.block_screen_variants);

                blockScreenPreference.setSummary(entries[blockType]);
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }

        //Hide after in Screen - скрыть панель
        final EditTextPreference editTextPreference = findPreference("pref_hide_time");
        editTextPreference.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            editTextPreference.setOnPreferenceChangeListener(this);
            // An empty stored hide time is replaced by "5" and committed, so the summary and the
            // later checks always have a number to work with.
            String hide_time = preferences.getString("pref_hide_time", "");
            if (hide_time.equals("")) {
                preferences.edit().putString("pref_hide_time", "5").commit();
                hide_time = "5";
            }
            if (hide_time.equals("")) {
                editTextPreference.setSummary(getString(R.string.pref_hide_time_summary));
            } else {
                editTextPreference.setSummary(hide_time);
            }
            // Runs before the edit dialog opens. A stored value below HIDE_LIMIT_TIME, such as
            // "2", is replaced through setText("5"), so the dialog opens showing 5. An empty value
            // is rewritten to "5" in preferences. Non-numeric text is only logged.
            editTextPreference.setOnPreferenceClickListener(preference -> {
                EditTextPreference hide_time_preference = (EditTextPreference) preference.getPreferenceManager().findPreference("pref_hide_time");
                String time = preferences.getString("pref_hide_time", "");

                if (!time.equals("")) {
                    try {
                        int hidetime = Integer.valueOf(time).intValue();
                        if (hidetime < HIDE_LIMIT_TIME) {
                            hide_time_preference.setText("5");
                        }
                    } catch (NumberFormatException e) {
                        Logger.e(Tag, "",
                                e, false);
                    }
                } else
                    preferences.edit().putString("pref_hide_time", "5").commit();

                return true;
            });
        } catch (NullPointerException e) {
        }

        //Path to app - папка приложения сохранения пользовательских файлов
        app_folder = findPreference("pref_app_folder");
        app_folder.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            app_folder.setSummary(preferences.getString("pref_app_folder", ""));
            app_folder.setOnPreferenceClickListener(preference -> {
                // Under the newer storage API no write permission is needed, so the folder dialog
                // opens at once. Otherwise WRITE_EXTERNAL_STORAGE is requested first, and
                // WriteRequestLauncher calls setAppFolder when the permission screen returns.
                if (FileUtils.isNewApiRequired()) {
                    Logger.i(Tag, "app_folder.setOnPreferenceClickListener, set folder", false);
                    setAppFolder();
                } else {
                    if (!Commons.checkWritePermission(requireContext())) {
                        Logger.i(Tag, "app_folder.setOnPreferenceClickListener, not permissions", false);
                        PermissionActivity.startForResult(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WriteRequestLauncher);
                    } else {
                        Logger.i(Tag, "app_folder.setOnPreferenceClickListener, permissions granted, set folder", false);
                        setAppFolder();
                    }
                }
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }

        //View param list - вывод параметров верхняя панель
        Preference topParamsSettings = findPreference("pref_params_view");
        topParamsSettings.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            topParamsSettings.setOnPreferenceClickListener(preference -> {
                // Each of these entries just opens its own settings activity; nothing is stored
                // here.
                startActivity(new Intent(getActivity(), SetTopParamsActivity.class));
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }

        //color View - цвет
        Preference colorViewSettings = findPreference("pref_color_view");
        colorViewSettings.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            colorViewSettings.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), Activity_Color.class);
                // Activity_Color serves both color entries; the code extra "view" or "path" tells
                // it which color is being edited.
                intent.putExtra("code", "view");
                startActivity(intent);

                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }

        //color Path - цвет
        Preference colorPathSettings = findPreference("pref_color_path");
        colorPathSettings.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            colorPathSettings.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), Activity_Color.class);
                intent.putExtra("code", "path");
                startActivity(intent);
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }


        //font - шрифт
        Preference textViewSettings = findPreference("pref_text_view");
        textViewSettings.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            textViewSettings.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent((Activity) getActivity(), Activity_Font.class));
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "",
                    e, false);
        }


        //Return to last point - возврат на последнюю точку
        final EditTextPreference editTextPreference2 = findPreference("pref_return_time");
        editTextPreference2.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        // An empty return time shows the descriptive summary instead of a blank line.
        String return_time = preferences.getString("pref_return_time", "");
        if (return_time.toString().equals(""))
            editTextPreference2.setSummary(getString(R.string.pref_return_time_summary));
        else
            editTextPreference2.setSummary(return_time);
        // The return-time field is editable only while pref_return_track is checked; the checkbox
        // listener below keeps the two in step after each toggle.
        editTextPreference2.setEnabled(preferences.getBoolean("pref_return_track", false));

        CheckBoxPreference checkBoxPreference3 = findPreference("pref_return_track");
        checkBoxPreference3.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        // Only the summary is updated; returning true lets the preference persist the typed value.
        editTextPreference2.setOnPreferenceChangeListener((preference, newValue) -> {
            if (newValue.toString().equals(""))
                preference.setSummary(getString(R.string.pref_return_time_summary));
            else preference.setSummary(newValue.toString());
            return true;
        });

        checkBoxPreference3.setOnPreferenceChangeListener((preference, newValue) -> {
            if (Boolean.valueOf(newValue.toString()))
                editTextPreference2.setEnabled(true);
            else editTextPreference2.setEnabled(false);
            return true;
        });


        // Debugging preferences - режим логирования
        logPreference = findPreference("pref_log_mode");
        logPreference.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        if (logPreference != null) {
            // Without write permission the logging checkbox is forced off on every screen build,
            // so it never shows file logging as active when a log file cannot be written.
            if (!Commons.checkWritePermission(requireContext())) {
                logPreference.setChecked(false);
            }

            // The listener returns true, so the checkbox state is persisted after it runs. For
            // that reason, any reversal is posted 300 ms later instead of being applied
            // immediately, since an immediate setChecked(false) would be overwritten by that save.
            // When setAppFoldersDialog returns false, logging follows newValue directly. When it
            // returns true, the box is unchecked, and LogRequestLauncher re-checks it once a
            // folder is chosen.
            logPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (FileUtils.isNewApiRequired()) {
                    if (!CustomTools.setAppFoldersDialog(this, "app_folder_tree", getString(R.string.api31_app_folder_message),
                            com.lib.logger.R.style.Theme_AppCompat_Dialog, R.drawable.dlg_background, com.lorvito.updater.R.drawable.ic_warning_dialog, LogRequestLauncher, null))
                        Logger.setFileLogging((Boolean) newValue);
                    else
                        new Handler().postDelayed(() -> logPreference.setChecked(false), 300);
                } else {
                    if (Commons.checkWritePermission(requireContext())) {
                        if (!CustomTools.setAppFoldersDialog(this, "app_folder_tree", getString(R.string.api31_app_folder_message),
                                com.lib.logger.R.style.Theme_AppCompat_Dialog, R.drawable.dlg_background, com.lorvito.updater.R.drawable.ic_warning_dialog, LogRequestLauncher, null))
                            Logger.setFileLogging((Boolean) newValue);
                        else
                            new Handler().postDelayed(() -> logPreference.setChecked(false), 300);
                    } else {
                        // Without write permission the box is unchecked and the permission screen
                        // is started. Its result goes to LogRequestLauncher, which enables logging
                        // only if the result carries a folder URI.
                        new Handler().postDelayed(() -> {
                            logPreference.setChecked(false);
                            PermissionActivity.startForResult(MainSettingsFragment.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, LogRequestLauncher);
                        }, 300);
                    }
                }
                return true;
            });
        }


        mapSetting = findPreference("pref_maps");
        mapSetting.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        mapSetting.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(requireContext(), Activity_Settings_Map.class));
            return true;
        });

        //реализация сохранения темы
        final ListPreference listPreference = findPreference("pref_theme");
        if (listPreference != null) {
            // The theme comes from user_night_modes, falling back to the current system night
            // mode. It is written back to pref_theme as "1" or "0", so the list selection matches
            // it on every build.
            boolean load = preferences.getBoolean("user_night_modes", Commons.isNightMode(requireContext()));
            //пишем в настройки текущее значение темы
            preferences.edit().putString("pref_theme", load ? "1" : "0").commit();

            final String[] entries = getResources().getStringArray(R.array.theme_modes);

            if (!load) {
                listPreference.setSummary(entries[0]);
                listPreference.setValueIndex(0);
            } else {
                listPreference.setSummary(entries[1]);
                listPreference.setValueIndex(1);
            }

            listPreference.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);

            // Returns false, so the ListPreference never persists pref_theme itself. The choice is
            // stored as the boolean user_night_modes and mapped back to "0"/"1" on the next build.
            // The fragment is popped before the night mode is applied.
            listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean value;
                // Any value other than "0" counts as night mode; for example "1" stores true and
                // shows entries[1].
                int val = Integer.valueOf((String) newValue);
                if (val == 0) {
                    value = false;
                    listPreference.setSummary(entries[0]);
                } else {
                    value = true;
                    listPreference.setSummary(entries[1]);
                }

                preferences.edit().putBoolean("user_night_modes", value).commit();
                requireActivity().getSupportFragmentManager().popBackStack();
                Commons.setNightMode(value);
                return false;
            });
        }

        //настройки регионального отображения
        Preference regionalSetting = findPreference("pref_regionalsettings");
        regionalSetting.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        try {
            regionalSetting.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), Activity_RegionalSettings.class));
                return true;
            });
        } catch (NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
    }

    //экранирование кавычек для подстановки строки в SQL-литерал
    private static String escapeSql(String value) {
        // Doubles each single quote so the text stays inside a quoted SQL literal; for example
        // it's becomes it''s.
        return value.replace("'", "''");
    }

    // Rewrites the display name of each known web parameter code in table_params_web with the
    // matching string from the activity's current resources. Called after a language switch so
    // that stored names follow the new locale. Rows whose code is not listed keep their name. Each
    // update runs as a separate statement.
    public static void set_web_param_table(Activity activity) {
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_latitude)) + "' WHERE  web_param_code='lat'");
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_longitude)) + "' WHERE  web_param_code='lng'");
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_device)) + "' WHERE  web_param_code='device'"); //устройство
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_device_name)) + "' WHERE  web_param_code='devname'");
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_user)) + "' WHERE  web_param_code='username'"); //пользователь
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_last_update_date)) + "' WHERE  web_param_code='d'"); //дата
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_last_update_time)) + "' WHERE  web_param_code='t'"); //время
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_speed)) + "' WHERE  web_param_code='speed'"); //скорость
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_azimuth)) + "' WHERE  web_param_code='azimuth'"); //азимут
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_high)) + "' WHERE  web_param_code='altitude'"); //высота
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.param_battery)) + "' WHERE  web_param_code='battery'");
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.device_info_difftime)) + "' WHERE  web_param_code='diff_time'");
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.device_info_perbattery)) + "' WHERE  web_param_code='perbattery'"); //заряд аккумулятора
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.device_info_intbattery)) + "' WHERE  web_param_code='intbattery'"); //заряд внутреннего аккумулятора
        SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_params_web SET web_param_name = '" + escapeSql(activity.getString(R.string.device_info_extbattery1)) + "' WHERE  web_param_code='extbattery'");
    }

    // Sets up the language list: it is removed when the tariff hides it, or pinned to one value
    // and disabled when the tariff denies a language. Otherwise a change switches the locale and
    // rebuilds the activity.
    private void init_lang() {
        final ListPreference listPreference = findPreference("pref_language");
        listPreference.getIcon().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_IN);
        listPreference.setSummary(listPreference.getEntry());

        if (tarifParams.isHideLanguage()) {
            getPreferenceScreen().removePreference(listPreference);
        } else {
            // Forces the stored value to "2" and shows entries[1]. The activity is recreated only
            // when the running configuration's language differs from what Commons reports, which
            // avoids a recreate loop once they agree.
            if (tarifParams.isDenyEnglishLanguage()) {
                String[] entries = getContext().getResources().getStringArray(R.array.language_values);
                preferences.edit().putString("pref_language", "2").commit();
                listPreference.setSummary(entries[1]);
                if (!(getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(getContext())))) {
                    getActivity().recreate();
                }
                listPreference.setEnabled(false);
            }
            // Checked after the previous branch, so if both flags are set, this one wins and the
            // stored value ends up "1".
            if (tarifParams.isDenyRussianLanguage()) {
                String[] entries = getContext().getResources().getStringArray(R.array.language_values);
                preferences.edit().putString("pref_language", "1").commit();
                listPreference.setSummary(entries[0]);
                if (!(getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(getContext())))) {
                    getActivity().recreate();
                }
                listPreference.setEnabled(false);
            }
            listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Language values are 1-based relative to language_values, so the summary uses
                // newValue - 1; for example "1" shows entries[0].
                int locale_index = Integer.valueOf(String.valueOf(newValue));
                // Finds the position of the current auto-update value in update_time. If no entry
                // matches, the index stays 0 and the first entry will be stored.
                int time_index = 0;
                //запоминаем значение
                final String[] update_time = getResources().getStringArray(R.array.update_time);
                String update_time_string = preferences.getString("pref_auto_update_position", "");
                //get index of position
                for (int i = 0; i < update_time.length; i++)
                    if (update_time[i].equals(update_time_string))
                        time_index = i;

                // The locale is applied to both the activity and the fragment context so that the
                // resources read below use the new language.
                Commons.setLocale(getActivity(), locale_index);
                Commons.setLocale(getContext(), locale_index);

                final String[] entries = getResources().getStringArray(R.array.language_values);
                preference.setSummary(entries[Integer.valueOf(newValue.toString()) - 1]);

                set_web_param_table(getActivity());
                // update_time is read again after the locale switch, and the entry at the
                // remembered index is stored. The same interval stays selected even though the
                // array may now hold the strings of the new language; for example index 2 stays
                // index 2.
                preferences.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[time_index]).commit();

                // Recreating rebuilds the activity and this screen with the new locale.
                getActivity().recreate();
                return true;
            });
        }
    }

    // Opens a folder picker for the app folder. Under the newer storage API it first explains the
    // change in a dialog, then opens the system tree picker, starting at the saved folder when one
    // exists, with results going to ChooseFolderRequestLauncher. Otherwise it opens the bundled
    // FolderChooser in single-selection mode at the saved path, with results going to
    // AppFolderRequestLauncher.
    private void setAppFolder() {
        if (FileUtils.isNewApiRequired()) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.api31_folder_settings_title).setIcon(R.drawable.ic_folder_open)
                    .setMessage(Html.fromHtml(getString(R.string.api31_folder_settings_message), Html.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(R.string.api31_folder_settings_positive_button, (dialog, which) -> {
                        String initStringUri = preferences.getString("pref_app_folder", "");
                        if (initStringUri.isEmpty())
                            FileUtils.openStorageFolder(this, ChooseFolderRequestLauncher);
                        else
                            FileUtils.openStorageFolder(this, CustomTools.getInitUri(requireContext(), initStringUri), ChooseFolderRequestLauncher);
                    }).setNegativeButton(com.lorvito.updater.R.string.cancel, null).show();
        } else {
            final Intent intent = new Intent(getContext(), FolderChooser.class);
            intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
            intent.putExtra("INITIAL_DIRECTORY", preferences.getString("pref_app_folder", ""));
            intent.putExtra("lang", Commons.getCurrentLocale(getContext()));
            // The chooser uses the shared Operations instance, so its filter is reset to show all
            // files before launch.
            Operations.getInstance(getContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
            AppFolderRequestLauncher.launch(intent);
        }
    }

    // Handles both the log-folder picker and the permission screen started from the logging
    // checkbox. Only an OK result carrying a data URI does anything. If writeStorageFolder stores
    // it under app_folder_tree, the checkbox is re-checked and logging starts in that folder;
    // otherwise an error toast is shown. A cancelled result leaves logging off.
    private final ActivityResultLauncher<Intent> LogRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            if (!FileUtils.writeStorageFolder(requireContext(), uri, "app_folder_tree")) {
                                CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                            } else {
                                logPreference.setChecked(true);
                                Logger.setLogFolder(uri);
                                Logger.setFileLogging(true);
                            }
                        }
                    }
                }
            });

    // Calls setAppFolder whatever the permission screen returned, so the folder chooser follows
    // the permission request in one tap.
    private final ActivityResultLauncher<Intent> WriteRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Logger.i(Tag, "WriteRequestLauncher", false);
                setAppFolder();
            });

    // Applies only under the newer storage API with an OK result. Choosing the folder already in
    // app_folder_tree shows a same-folder toast and changes nothing.
    private final ActivityResultLauncher<Intent> ChooseFolderRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                Logger.i(Tag, "ChooseFolderRequestLauncher", false);
                if (FileUtils.isNewApiRequired()) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Logger.i(Tag, "getResultCode OK", false);
                        Uri newUri = result.getData().getData();
                        String oldUriString = preferences.getString("app_folder_tree", "");
                        Uri oldUri = (oldUriString.isEmpty()) ? null : Uri.parse(oldUriString);
                        Logger.i(Tag, "oldUriString = " + oldUriString + " newUriString = " + newUri.toString(), false);
                        if (!newUri.equals(oldUri)) {
                            // Keeps only the read and write grant bits actually present in the
                            // result intent. takePersistableUriPermission then keeps that access
                            // across restarts; for example, a result granting both bits persists
                            // both.
                            int modeFlags = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            requireContext().getContentResolver().takePersistableUriPermission(newUri, modeFlags);
                            if (!FileUtils.writeStorageFolder(requireContext(), newUri, "app_folder_tree"))
                                CustomTools.ShowToast(requireActivity(), getString(R.string.param_save_error));
                            else {
                                String path = FileUtils.getFullPathFromTreeUri(requireContext(), newUri);
                                Logger.i(Tag, "path = " + path, false);
                                // Both keys and the summary are updated only when a readable path
                                // could be derived from the tree URI. With an empty path, nothing
                                // is stored even though the permission and the storage write have
                                // already happened.
                                if (path.length() != 0) {
                                    preferences.edit().putString("app_folder_tree", newUri.toString()).commit();
                                    preferences.edit().putString("pref_app_folder", path).commit();
                                    app_folder.setSummary(path);
                                    Logger.i(Tag, "path saved", false);
                                    Logger.i(Tag, "Persisted size = " + requireContext().getContentResolver().getPersistedUriPermissions().size(), false);
                                    CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_changed));
                                }
                            }
                        } else
                            CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_is_same));
                    }
                }
            });

    // Legacy folder result. The chosen URI's path must pass the write-access check. On success the
    // URI goes to app_folder_tree and the path to pref_app_folder and the summary; on failure an
    // error toast is shown. Choosing the stored URI again only shows the same-folder toast.
    private final ActivityResultLauncher<Intent> AppFolderRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Uri newUri = result.getData().getData();
                    String oldUriString = preferences.getString("app_folder_tree", "");
                    Uri oldUri = (oldUriString.isEmpty()) ? null : Uri.parse(oldUriString);
                    if (!newUri.equals(oldUri)) {
                        try {
                            String oldPath = newUri.getPath();
                            if (CustomTools.is_write_access(oldPath)) {
                                // This commit stores only the tree URI; the path put on the next
                                // line is written by the separate commit after it.
                                editor.putString("app_folder_tree", newUri.toString()).commit();
                                editor.putString("pref_app_folder", newUri.getPath());
                                editor.commit();
                                app_folder.setSummary(newUri.getPath());
                                CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_changed));
                            } else
                                CustomTools.ShowToast(getActivity(), getString(R.string.pref_change_folder_error));
                        } catch (NullPointerException e) {
                        }
                    } else
                        CustomTools.ShowToast(requireActivity(), requireActivity().getString(R.string.api31_folder_settings_folder_is_same));
                }
            });

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on every resume, and the locale is reapplied, so returning
        // from another screen picks up a language change.
        downloadReceiver = Commons.registerDownloadReceivr(getActivity());
        Commons.initLocale(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Commons.unregisterDownloadReceiver((Activity) getActivity(), downloadReceiver);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String time;
        // For all preferences except pref_screen_on, set the summary to the new value.
        if (!preference.getKey().equals("pref_screen_on"))
            preference.setSummary((CharSequence) newValue);

        // For Hide in Screen preferences
        // проверяем на допустимые значения - мин 3 сек, и не равно "", и показываем в summary допустимое значение
        if (preference.getKey().equals("pref_hide_time")) {
            // An empty hide time shows the descriptive summary. Otherwise the summary shows the
            // value only when it parses to HIDE_LIMIT_TIME or more, else "5"; for example "7"
            // shows 7, while "2" or "abc" shows 5. The stored value stays as typed until the click
            // handler replaces it with "5" the next time the dialog is opened.
            if (newValue.toString().equals("")) {
                preference.setSummary(getString(R.string.pref_hide_time_summary));
            } else {
                time = "5";
                try {
                    int hidetime = Integer.valueOf(newValue.toString()).intValue();
                    if (hidetime >= HIDE_LIMIT_TIME) {
                        time = (String) newValue;
                    }
                } catch (NumberFormatException e) {
                    Logger.e(Tag, "",
                            e, false);
                }
                preference.setSummary(time);
            }
        }

        return true;
    }
}
