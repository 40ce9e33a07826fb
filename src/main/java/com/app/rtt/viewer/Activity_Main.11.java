package com.app.rtt.viewer;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.profile.ProfileViewModel;
import com.app.rtt.settings.MainSettingsFragment;
import com.app.rtt.settings.TarifParams;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.NoteInfo;
import com.lib.customtools.NoteStat;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;

/**
 * Main screen. It also receives background-task and login callbacks, and clicks on the top item
 * list.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete,
        IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
    private boolean isAlreadyShowing;

    private BottomSheetDialog noteBottomDialog;
    private String titleMessage;
    private String startDate = "";
    private String stopDate = "";
    private int tarifType;

    private NavigationView navigationView;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private Connection.Account account;

    private CardView errorCard;

    private TarifParams tarifParams;

    private AlertDialog loginAlert;

    private ProgressBar progress;

    private int noTrack = 0;
    private int chat = 0;

    /**
     * Fetches account info in the background and applies it to the notes, language, country,
     * titles and navigation menu. It runs only when a login and password are stored and reg_state
     * is 0 or less; an unset reg_state reads as -1, so it counts.
     */
    private void getBalance() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int reg_state = preferences.getInt("reg_state", -1);

        String login = preferences.getString("pref_lgt_login", "");
        String password = preferences.getString("pref_lgt_passwd", "");
        if (!login.equals("") && !password.equals("") && reg_state <= 0) {

            // Remove error card before the beginning of the next attempt
            if (errorCard != null) {
                // Only a card showing the bad-request text is hidden, because that is the error
                // this request can clear. Cards with other errors stay visible.
                if (((TextView) findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.error_code_bad_request))) {
                    errorCard.setVisibility(View.GONE);
                }
            }

            Connection.TaskAccountInfoThread infoThread = new Connection.TaskAccountInfoThread(getApplicationContext());
            infoThread.delegate = (String result) -> {
                if (result == null) {
                    result = "";
                }

                String output = result;
                Logger.i("RTTViewer_Activity_Main", "Output: " + output, false);
                // Check string for JSON object at start of it's
                if (output.equals("") || !output.trim().startsWith("{")) {
                    //Output String is empty. Set last saved JSON object
                    String jsonString = settings.getString("last_req_" + login, "");
                    output = jsonString;
                }
                Logger.i("RTTViewer_Activity_Main", "Output after check: " + output, false);

                if (!output.equals("")) {
                    App_Application.getInstance().setServers(output);
                    App_Application.getInstance().setDefaultServer(output);
                    // The reply is cached per login under "last_req_" + login. Switching accounts
                    // therefore never reuses another login's data.
                    settings_editor.putString("last_req_" + login, output).apply();

                    try {
                        account = new Gson().fromJson(output, Connection.Account.class);
                    } catch (JsonSyntaxException jse) {
                        Logger.e("RTTViewer_Activity_Main", jse.toString(), true);
                    }

                    // A parse failure leaves account null. An empty Account keeps the later
                    // account.getCountry() and getVlt() calls from failing.
                    if (account == null) {
                        Logger.e("RTTViewer_Activity_Main", "Account is null. Create empty object", true);
                        account = new Connection.Account();
                    }

                    NoteInfo note = new NoteInfo();

                    if (note.loadNote(output)) {

                        // Only notes whose app is "0" or contains "md" are considered here. Other
                        // notes are ignored.
                        if (note.getApp().equals("0") || note.getApp().contains("md")) {
                            String notes = preferences.getString("notes_list", "");
                            ArrayList<NoteStat> noteStats = new ArrayList<>();
                            if (!notes.isEmpty()) {
                                noteStats.addAll(new Gson().fromJson(notes, new TypeToken<ArrayList<NoteStat>>() {}.getType()));
                            }

                            NoteStat noteStat = null;
                            if (noteStats.size() != 0) {
                                for (int i = 0; i < noteStats.size(); i++) {
                                    if (noteStats.get(i).getId() == note.getId()) {
                                        noteStat = noteStats.get(i);
                                        break;
                                    }
                                }
                            }

                            if (noteStat == null) {
                                noteStat = new NoteStat(note.getId(), 0L, 0);
                            }

                            boolean flagRepeat;
                            if (note.getRepeat() != 0) {
                                // A repeat of 0 means no limit. Otherwise the note shows while the
                                // stored count is below repeat; with repeat = 3 it shows at counts
                                // 0, 1 and 2, then stops.
                                flagRepeat = note.getRepeat() == 0 || noteStat.getShowCount() < note.getRepeat();
                            } else {
                                flagRepeat = true;
                            }

                            boolean noteShown = false;
                            if (flagRepeat) {
                                Logger.v("RTTViewer_Activity_Main", "Note repeat state is " + flagRepeat + ". Show counter = " + noteStat.getShowCount() + ". Repeat flag = " + note.getRepeat(), false);

                                boolean flagDate;
                                if (note.getPeriod() != 0) {
                                    // The period is in minutes. For example, period = 5 gives 5 *
                                    // 60 * 1000 = 300000 ms that must pass since the last show. A
                                    // note never shown has lastShowTime 0, so it passes.
                                    flagDate = note.getPeriod() == 0 || ((System.currentTimeMillis() - noteStat.getLastShowTime()) >= (note.getPeriod() * 60 * 1000));
                                } else {
                                    flagDate = true;
                                }

                                if (flagDate) {
                                    Logger.v("RTTViewer_Activity_Main", "Note period state is " + flagDate + ". Last show time period = " + noteStat.getLastShowTime() + ". Period time flag = " + note.getPeriod(), false);

                                    //Реализация показа уведомлений
                                    if (!isAlreadyShowing && (noteBottomDialog == null || !noteBottomDialog.isShowing())) {
                                        noteBottomDialog = CustomTools.showNoteMessageDialog(Activity_Main.this, note);

                                        isAlreadyShowing = true;

                                        // Note types 6 and 2 close an open login dialog so the two
                                        // dialogs do not overlap.
                                        if (note.getType() == 6 || note.getType() == 2) {
                                            if (loginAlert != null && loginAlert.isShowing()) {
                                                loginAlert.dismiss();
                                            }
                                        }

                                        noteStat.incrementShowCount();
                                        noteStat.setNow();
                                        // The stored list is replaced by this note's stat alone.
                                        // Stats for other note ids are dropped from "notes_list".
                                        noteStats.clear();
                                        noteStats.add(noteStat);

                                        if (noteStats.size() != 0) {
                                            preferences.edit().putString("notes_list", new Gson().toJson(noteStats)).apply();
                                        } else {
                                            preferences.edit().putString("notes_list", "").apply();
                                        }
                                        noteShown = true;
                                    }
                                }
                            }

                            // The login dialog is shown again unless a note has just been shown
                            if (!noteShown && loginAlert != null) {
                                loginAlert.show();
                            }
                        }
                    }


                    try {
                        Logger.d("RTTViewer_Activity_Main", "Load account finished", false);

                        JSONObject jsonObject = new JSONObject(output);

                        //Check result
                        if (jsonObject.getString("result").equals("1000")) {

                            if (tarifParams == null) {
                                tarifParams = new TarifParams(this.getApplicationContext());
                            }

                            // The deny flags are read before setParamsFromJson so the old and new
                            // values can be compared. The activity is recreated only when a deny
                            // flag turns on. Comparing only new values would recreate on every
                            // reply while the flag stays set.
                            boolean isEndDenyEnglish = tarifParams.isDenyEnglishLanguage();
                            boolean isEndDenyRussian = tarifParams.isDenyRussianLanguage();

                            tarifParams.setParamsFromJson(output);

                            String curCountry = settings.getString("pref_country", "ru");

                            // The country codes are compared without regard to case. The country
                            // list is needed to turn codes into names; if it is not cached, it is
                            // loaded first.
                            if (!curCountry.equalsIgnoreCase(account.getCountry())) {
                                String countryListString = preferences.getString("country_request_list", "");

                                if (!countryListString.isEmpty()) {
                                    Logger.d("RTTViewer_Activity_Main", "Country list not empty", false);
                                    checkAndChangeCountry(curCountry, countryListString);
                                } else {
                                    Logger.d("RTTViewer_Activity_Main", "Country list is empty", false);
                                    final ProfileViewModel profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
                                    // The observer reads the list again from preferences instead
                                    // of using the emitted countries. A non-empty emission with
                                    // nothing stored yet does nothing.
                                    profileViewModel.getCountryList().observe(this, countries -> {
                                        if (countries != null && countries.size() != 0) {
                                            String countryListString1 = preferences.getString("country_request_list", "");

                                            if (!countryListString1.isEmpty()) {
                                                Logger.d("RTTViewer_Activity_Main", "Country list loaded", false);
                                                checkAndChangeCountry(curCountry, countryListString1);
                                            }
                                        }

                                    });
                                    new Thread(profileViewModel::getCountry).start();
                                }
                            }

                            if (tarifParams.isDenyEnglishLanguage()) {
                                getResources().getConfiguration().locale.getLanguage();

                                // commit() writes synchronously, so the new language is stored
                                // before recreate() restarts the activity.
                                preferences.edit().putString("pref_language", "2").commit();

                                if (!isEndDenyEnglish) {
                                    String array[] = getResources().getStringArray(R.array.update_time);
                                    int i = 0;
                                    // The saved update interval is found by its index in the array
                                    // for the current locale. If no entry matches, index 0 is
                                    // used.
                                    for (int j = 0; j < array.length; j++) {
                                        if (array[j].equals(preferences.getString("pref_auto_update_position", ""))) {
                                            i = j;
                                        }
                                    }

                                    Commons.setLocale(this, 2);
                                    MainSettingsFragment.set_web_param_table(this);
                                    // The value at the same index is read again after setLocale,
                                    // so the chosen interval is kept in the new language's text.
                                    preferences.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[i]).commit();
                                    setRewriteWebParams();
                                    this.recreate();
                                }
                            }

                            if (tarifParams.isDenyRussianLanguage()) {
                                getResources().getConfiguration().locale.getLanguage();
                                preferences.edit().putString("pref_language", "1").commit();

                                if (!isEndDenyRussian) {
                                    String array[] = getResources().getStringArray(R.array.update_time);
                                    int i = 0;
                                    for (int j = 0; j < array.length; j++) {
                                        if (array[j].equals(preferences.getString("pref_auto_update_position", ""))) {
                                            i = j;
                                        }
                                    }

                                    Commons.setLocale(this, 1);
                                    MainSettingsFragment.set_web_param_table(this);
                                    preferences.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[i]).commit();
                                    setRewriteWebParams();
                                    this.recreate();
                                }
                            }

                            checkEnabledLanguage();

                            // Logins containing "*" get titles without the "vlt" suffix, and their
                            // tariff line shows "-". Any other non-empty login gets "vlt" and
                            // "tarname" from the reply.
                            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                                // When the account is hidden, the title falls back to the balance
                                // alone. When finance is hidden too, or the balance is not
                                // visible, the app name is used.
                                if (tarifParams.isHideFinance() || tarifParams.isHideAccount()) {
                                    String title = "";
                                    if (!tarifParams.isHideAccount()) {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    } else {
                                        if (!tarifParams.isHideFinance() && tarifParams.isBalanceVisible()) {
                                            title = " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ";
                                        }
                                    }
                                    /*
                                     *   если вдруг не получилось набрать строку, то в качестве заголовка будет название программы
                                     */
                                    if (title.length() <= 0) {
                                        titleMessage = this.getString(R.string.app_name);
                                    } else {
                                        titleMessage = title;
                                    }
                                } else {
                                    String title = "";
                                    if (tarifParams.isBalanceVisible()) {
                                        title = getString(R.string.nav_account_name) + " " + login + " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ";
                                    } else {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    }
                                    titleMessage = title;
                                }
                            } else {
                                if (tarifParams.isHideFinance() || tarifParams.isHideAccount()) {
                                    String title = "";
                                    if (!tarifParams.isHideAccount()) {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    } else {
                                        if (!tarifParams.isHideFinance() && tarifParams.isBalanceVisible()) {
                                            title = " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance()
                                                    + " " + jsonObject.getString("vlt");
                                        }
                                    }
                                    /*
                                     *   если вдруг не получилось набрать строку, то в качестве заголовка будет название программы
                                     */
                                    if (title.length() <= 0) {
                                        titleMessage = this.getString(R.string.app_name);
                                    } else {
                                        titleMessage = title;
                                    }
                                } else {
                                    String title = "";
                                    if (tarifParams.isBalanceVisible()) {
                                        title = getString(R.string.nav_account_name)
                                                + " " + login + " " + getString(R.string.nav_account_balance)
                                                + " " + tarifParams.getBalance() + " " + jsonObject.getString("vlt");
                                    } else {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    }
                                    titleMessage = title;
                                }

                            }

                            Menu menu = navigationView.getMenu();

                            menu.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_name) + " " + login);
                            MenuItem menuTarif = menu.findItem(R.id.nav_tarif);
                            if (tarifParams.isHideSettings()) {
                                menu.findItem(R.id.nav_device).setVisible(false);
                            }

                            // The tariff item is enabled only when no monitoring platform is set
                            // or it matches the main domain. This is the reverse of webPlatform in
                            // checkAndChangeCountry.
                            if (WebApi.getMonitoringPlatform(this, "").equals("")
                                    || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                                menuTarif.setEnabled(true);
                            } else {
                                menuTarif.setEnabled(false);
                            }

                            Button trackerButton = findViewById(R.id.tracker_button);

                            if (tarifParams.isHideSettings()) {
                                trackerButton.setVisibility(View.GONE);
                            } else {
                                trackerButton.setVisibility(View.VISIBLE);
                            }

                            if (tarifParams.isHideAccount()) {
                                // This overrides the account-name title set above, so with a
                                // hidden account the item reads as the quit entry.
                                menu.findItem(R.id.nav_name).setTitle(getString(R.string.quit_account));
                            }

                            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                                menuTarif.setTitle(getString(R.string.nav_account_tarif) + " -");
                            } else {
                                menuTarif.setTitle(getString(R.string.nav_account_tarif) + " " + jsonObject.getString("tarname"));
                            }

                            menuTarif.setVisible(true);

                            tarifType = tarifParams.getTarifType();

                            // A missing "notrack" resets to 0. A missing "chat", "start" or "stop"
                            // keeps the value from the previous reply.
                            if (!jsonObject.isNull("notrack")) {
                                noTrack = jsonObject.getInt("notrack");
                            } else {
                                noTrack = 0;
                            }
                            if (!jsonObject.isNull("chat")) {
                                chat = jsonObject.getInt("chat");
                            }
                            if (!jsonObject.isNull("start")) {
                                startDate = jsonObject.getString("start");
                            }
                            if (!jsonObject.isNull("stop")) {
                                stopDate = jsonObject.getString("stop");
                            }

                            MenuItem balanceItem = menu.findItem(R.id.nav_balance);

                            MenuItem financeItem = menu.findItem(R.id.nav_finance);

                            TextView text = findViewById(R.id.account_balance_info_text);

                            // The finance item is shown whenever a login is stored, whatever the
                            // finance and balance flags are.
                            if (!preferences.getString("pref_lgt_login", "").equals("")) {
                                financeItem.setVisible(true);
                            } else {
                                financeItem.setVisible(false);
                            }

                            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                                if (!tarifParams.isHideFinance()) {
                                    if (tarifParams.isBalanceVisible()) {
                                        balanceItem.setTitle(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ");
                                        text.setText(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ");

                                        // Green means the balance covers more than three days of
                                        // the tariff, taken as cost / 30 per day. With cost 300
                                        // the threshold is 30: a balance of 30 is red and 31 is
                                        // green.
                                        if (tarifParams.getBalance() > (tarifParams.getTarifCost() / 30.0) * 3.0) {
                                            text.setTextColor(getResources().getColor(R.color.colorGreen));
                                        } else {
                                            text.setTextColor(getResources().getColor(R.color.colorRed));
                                        }
                                        balanceItem.setVisible(true);
                                    } else {
                                        balanceItem.setVisible(false);
                                    }
                                } else {
                                    balanceItem.setVisible(false);
                                }
                            } else {
                                if (!tarifParams.isHideFinance()) {
                                    if (tarifParams.isBalanceVisible()) {
                                        balanceItem.setTitle(getString(R.string.nav_account_balance) + " "
                                                + tarifParams.getBalance() + " " + jsonObject.getString("vlt"));

                                        text.setText(getString(R.string.nav_account_balance) + " "
                                                + tarifParams.getBalance() + " " + jsonObject.getString("vlt"));
                                        if (tarifParams.getBalance() > (tarifParams.getTarifCost() / 30.0) * 3.0) {
                                            text.setTextColor(getResources().getColor(R.color.colorGreen));
                                        } else {
                                            text.setTextColor(getResources().getColor(R.color.colorRed));
                                        }
                                        balanceItem.setVisible(true);
                                    } else {
                                        balanceItem.setVisible(false);
                                    }
                                } else {
                                    balanceItem.setVisible(false);
                                }
                            }

                            // isDenyPay leaves the balance item visible but disabled.
                            if (tarifParams.isDenyPay()) {
                                balanceItem.setEnabled(false);
                            }

                        } else if (jsonObject.getString("result").equals("1002")) {
                            Logger.i("RTTViewer_Activity_Main", "result is 1002", false);
                        } else if (jsonObject.getString("result").equals("1003")) {
                            Logger.i("RTTViewer_Activity_Main", "result is 1003", false);
                        } else if (jsonObject.getString("result").equals("1004")) {
                            Logger.i("RTTViewer_Activity_Main", "result is 1004", false);
                        }

                    } catch (JSONException jsonerror) {
                        Logger.e("RTTViewer_Activity_Main", jsonerror.toString(), true);
                    }

                } else {
                    // Reached only when neither the reply nor the cache had data.
                    showErrorMessage(getString(R.string.error_code_bad_request), "RTTViewer_Activity_Main");
                }

                // The progress bar is hidden for every result, including the error path and
                // ignored result codes.
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            };
            // The current app locale is sent with the credentials. The delegate above is set
            // before start() so the result always has a receiver.
            infoThread.setParams(login, password, Commons.getCurrentLocale(getApplicationContext())).start();
        }
    }

    /**
     * Offers to align the app country with the account's country. If either code is not in the
     * list, nothing happens.
     */
    private void checkAndChangeCountry(String curCountry, String countryListString) {
        String currency = account.getVlt();
        String accCountryCode = "";
        String accCountryName = "";

        String curCountryCurrency = "";
        String curCountryName = "";

        // The whole list is scanned. If a code appears more than once, the last match sets the
        // name, code and currency.
        for (Country cn : Country.getAllCountryFromJson(countryListString)) {
            if (cn.getCode().equalsIgnoreCase(account.getCountry())) {
                accCountryName = cn.getCountry();
                accCountryCode = cn.getCode();
            }

            if (cn.getCode().equalsIgnoreCase(curCountry)) {
                curCountryCurrency = cn.getDefaultCurrency();
                curCountryName = cn.getCountry();
            }
        }

        if (!curCountryName.isEmpty() && !accCountryName.isEmpty()) {
            String finalAccCountryCode = accCountryCode;
            String finalAccCountryName = accCountryName;
            String finalCurCountryCurrency = curCountryCurrency;
            // Captured here so the dialog callback sees the platform state from the moment the
            // dialog was built.
            boolean webPlatform = !WebApi.getMonitoringPlatform(this, "").equals("")
                    && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));
            // "check_country" defaults to true, so the question is asked once. Later mismatches
            // store the account's country code without asking.
            if (settings.getBoolean("check_country", true)) {
                new MaterialAlertDialogBuilder(this).setTitle(R.string.warning_title)
                        .setMessage(getString(R.string.country_change_account, curCountryName, accCountryName))
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> showBalanceDialog(curCountry, finalCurCountryCurrency, finalAccCountryName, finalAccCountryCode, webPlatform))
                        .setNegativeButton(R.string.no, (dialogInterface, i) -> showAppCountryChangeDialog(finalAccCountryName, finalAccCountryCode))
                        .setCancelable(false).show();
                // The flag is cleared as soon as the dialog is shown, not when it is answered.
                // Closing the app with the dialog open still counts as asked.
                settings_editor.putBoolean("check_country", false).commit();
            } else {
                settings_editor.putString("pref_country", finalAccCountryCode).commit();
            }
        }
    }

}
