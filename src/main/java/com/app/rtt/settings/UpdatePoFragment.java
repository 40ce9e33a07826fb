package com.app.rtt.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.R;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lorvito.updater.CheckVersionThread;

/**
 * The update screen (Activity_Settings_UpdatePO): check now, the check at the map screen's start
 * (pref_check_update) with its notification (pref_update_notification), and the version history.
 * Check now runs CheckVersionThread as an explicit check (type 0) with update_activity set, so a
 * newer version is offered by the Updater and an equal one is reported.
 */
public class UpdatePoFragment extends PreferenceFragmentCompat {
    private SharedPreferences preferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        setPreferencesFromResource(R.xml.update_po_preferences, rootKey);

        Preference checkNow = findPreference("pref_check_now");
        String versionName = "";
        try {
            versionName = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        checkNow.setSummary(getString(R.string.pref_summary_check_now, versionName));
        checkNow.setOnPreferenceClickListener(preference -> {
            checkUpdate();
            return true;
        });
    }

    private void checkUpdate() {
        // Hosting users are checked under "hmd", all others under "md", as at the map screen's start.
        boolean hosting = !WebApi.getMonitoringPlatform(requireContext(), "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""));
        preferences.edit().putBoolean("update_activity", true).commit();
        CheckVersionThread thread = new CheckVersionThread(requireActivity(), CustomTools.get_version_code(requireContext()), 0, hosting,
                preferences.getString("pref_app_folder", ""), preferences.getBoolean("pref_update_notification", false), 1);
        thread.setParams(hosting ? "hmd" : "md");
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checks started elsewhere (the map screen's start) show no result dialogs.
        if (preferences != null) preferences.edit().putBoolean("update_activity", false).commit();
    }
}
