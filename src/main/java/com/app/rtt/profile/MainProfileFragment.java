/*
 * Shows the signed-in user's tariff, balance, country and currency, and lets the user choose a new
 * country or currency and commit it through a two-step server exchange. State lives in an
 * activity-scoped ProfileViewModel whose LiveData this fragment observes. The field `account` is a
 * working copy that the selector results edit in place, while getAccountDefault holds the last
 * committed values used for comparison. A change runs from the change button through checkBalance,
 * a balance confirmation dialog, then updateCountry. Result LiveData are set back to null after
 * handling, so the stored value does not replay its dialog when observation restarts.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainProfileFragment extends Fragment {

    private final String Tag = "MainProfileFragment";

    /**
     * Default preferences; the login, password and "apppass" keys read here decide which buttons
     * may act.
     */
    private SharedPreferences settings;
    /**
     * Holds the tariff name, balance, currency and pin code; it is rebuilt each time account info
     * arrives, so setValues reads fresh values.
     */
    private TarifParams tarifParams;

    private TextView tarifText;
    private TextView balanceText;

    private TextView countryText;
    private TextView vltText;

    private Button tarifButton;
    private Button balanceButton;

    private View mView;

    private static final int COUNTRY_REQUEST = 1000;
    private static final int CURRENCY_REQUEST = 1001;

    private RelativeLayout countryButton;
    private RelativeLayout currencyButton;
    private ProgressBar progressBar;
    /**
     * True when a monitoring platform other than the main domain is configured; it hides the
     * country selector and is passed to checkBalance and updateCountry.
     */
    private boolean isHosting = false;
    private Button changeButton;
    /**
     * Filled from the view model's country list; the same list instance is cleared and refilled,
     * never replaced. An empty list makes setCountry show dashes.
     */
    private ArrayList<Country> countryList;
    /**
     * Scoped to the activity, so the same instance and its LiveData survive this fragment's view
     * being recreated.
     */
    private ProfileViewModel viewModel;
    /**
     * Working copy of the account, null until the first non-null account info arrives; the button
     * handlers and launchers check it before use.
     */
    private Connection.Account account;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        mView = inflater.inflate(R.layout.main_profile_layout, container, false);

        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        tarifParams = new TarifParams(getContext());

        tarifText = mView.findViewById(R.id.tarif_text);
        balanceText = mView.findViewById(R.id.balance_text);

        countryText = mView.findViewById(R.id.country_text);
        vltText = mView.findViewById(R.id.currency_text);

        tarifButton = mView.findViewById(R.id.tarif_button);
        balanceButton = mView.findViewById(R.id.balance_button);
        currencyButton = mView.findViewById(R.id.money_layout);
        countryButton = mView.findViewById(R.id.country_layout);

        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        changeButton = mView.findViewById(R.id.change_button);

        countryList = new ArrayList<>();
        viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        // setHosting runs before setValues because setValues reads isHosting to decide whether to
        // hide the country selector.
        setHosting();
        setValues();

        // A currency choice needs a real login plus a loaded country list and account; otherwise
        // it shows a demo toast or the retry dialog.
        currencyButton.setOnClickListener(v -> {
            if (settings.getString("pref_lgt_login", "").length() == 0) {
                CustomTools.ShowToast(requireContext(), getString(R.string.demo_alert_message));
                return;
            }

            if (countryList == null || countryList.size() == 0 || account == null) {
                showErrorCountryDialg();
                return;
            }

            // Mode 2 opens the selector for currencies of the current country; the choice comes
            // back through CurrencyRequestLauncher, which only edits the working copy.
            CountryActivity.startActivityForResult(this, 2, account.getCountry(), CurrencyRequestLauncher);
        });

        countryButton.setOnClickListener(v -> {
            if (settings.getString("pref_lgt_login", "").length() == 0) {
                CustomTools.ShowToast(requireContext(), getString(R.string.demo_alert_message));
                return;
            }

            if (countryList == null || countryList.size() == 0 || account == null) {
                showErrorCountryDialg();
                return;
            }

            // Mode 1 opens the country selector; its result is handled by CountryRequestLauncher.
            CountryActivity.startActivityForResult(this, 1, account.getCountry(), CountryRequestLauncher);
        });

        // Guards are checked in order: no login and no password, a login containing "*", a
        // non-zero "apppass", then an external monitoring platform, which returns silently without
        // any message.
        tarifButton.setOnClickListener(v -> {
            if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                CustomTools.ShowToast(requireContext(), getString(R.string.adddevice_answ_1003));
                return;
            }

            if (!settings.getString("pref_lgt_login", "").equals("")
                    && settings.getString("pref_lgt_login", "").contains("*")) {
                Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available));
                return;
            }

            if (settings.getInt("apppass", 0) != 0 ) {
                Commons.showAlertDialog(requireActivity(),getString(R.string.option_not_available1));
                return;
            }

            if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                return;
            }

            startActivity(new Intent(requireContext(), TariffChangeActivity.class));
        });

        // Same guards as the tariff button except the monitoring-platform check, so payment stays
        // reachable on an external platform.
        balanceButton.setOnClickListener(v -> {
            if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                CustomTools.ShowToast(requireActivity(), getString(R.string.adddevice_answ_1003));
                return;
            }

            if (!settings.getString("pref_lgt_login", "").equals("")
                    && settings.getString("pref_lgt_login", "").contains("*")) {
                Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available));
                return;
            }

            if (settings.getInt("apppass", 0) != 0 ) {
                Commons.showAlertDialog(requireActivity(),getString(R.string.option_not_available1));
                return;
            }

            startActivity(new Intent(requireContext(), PaymentActivity.class));
        });

        // Compares the committed country (view model default) with the working one and asks for
        // confirmation before any server call.
        changeButton.setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                String realCountry = "";
                String newCountry = "";

                // Maps both country codes to display names; the loop stops once both are found,
                // and a code with no match leaves its name empty in the message.
                for (Country country : countryList) {
                    if (country.getCode().equalsIgnoreCase(viewModel.getAccountDefault().getValue().getCountry())) {
                        realCountry = country.getCountry();
                    }

                    if (country.getCode().equalsIgnoreCase(account.getCountry())) {
                        newCountry = country.getCountry();
                    }

                    if (realCountry.length() != 0 && newCountry.length() != 0) break;
                }

                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.change_country_title_dialog)
                        .setMessage(getString(R.string.change_country_message,
                                realCountry,
                                viewModel.getAccountDefault().getValue().getVlt(),
                                newCountry,
                                account.getVlt()))
                        .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                            // The working account is checked again because the dialog answer
                            // arrives later than the click.
                            if (account == null) return;
                            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                progressBar.setVisibility(View.VISIBLE);
                                // Only asks the server whether the change is possible; the reply
                                // lands in the getCheckBalanceResult observer, which asks for
                                // final agreement.
                                viewModel.checkBalance(account.getCountry(), account.getVlt(), isHosting);
                            } else {
                                CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
            }

        });

        return mView;
    }

    /**
     * Retry dialog for a missing country list or account; retry shows progress and reloads
     * everything through the view model.
     */
    private void showErrorCountryDialg() {
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.error)
                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.load_countries_error)
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    if (viewModel != null) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        viewModel.reloadAllData();
                    }
                })
                .setNegativeButton(R.string.close, null).show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only ever shows the progress bar; hiding it is left to the result observers and
        // setCountry.
        viewModel.getProgress().observe(getViewLifecycleOwner(), showProgress -> {
            if (showProgress) progressBar.setVisibility(View.VISIBLE);

        });

        // The lambda parameter shadows the field, so it is copied into the field for later
        // checkBalance and updateCountry calls.
        viewModel.getHostingType().observe(getViewLifecycleOwner(), isHosting -> {
            this.isHosting = isHosting;
            if (isHosting)
                countryButton.setVisibility(View.GONE);
            else
                countryButton.setVisibility(View.VISIBLE);
        });

        // Result of the final updateCountry call; code 1000 means success, and any other code is
        // turned into a message by Country.getChangeVltError.
        viewModel.getUpdateCountryResult().observe(getViewLifecycleOwner(), pair -> {
            if (pair != null) {
                if (pair.getResult() == 1000) {
                    // Committing clones the working account into the default, so setCountry then
                    // sees no difference and disables the change button; getAccount then reloads
                    // the account from the server.
                    viewModel.getAccountDefault().setValue(account.clone());
                    viewModel.getAccountInfo().setValue(account);
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.getAccount();
                    CustomTools.ShowToast(requireContext(),getString(R.string.country_complete_message));
                } else {
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(Country.getChangeVltError(requireContext(), pair.getResult()))
                            .setPositiveButton(R.string.close, (dialog, which) -> {})
                            .show();
                }
                // Clearing the value delivers null to this observer again, which skips the block
                // and only hides the progress bar.
                viewModel.getUpdateCountryResult().setValue(null);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });

        viewModel.getCheckBalanceResult().observe(getViewLifecycleOwner(), pair -> {
            if (progressBar != null) progressBar.setVisibility(View.GONE);

            if (pair != null) {
                if (pair.getResult() == 1000) {
                    // FLOOR with "#.##" truncates to at most two decimals and drops trailing
                    // zeros, so a balance of 12340 shows as "123.4" before the currency.
                    DecimalFormat df_1 = new DecimalFormat("#.##");
                    df_1.setRoundingMode(RoundingMode.FLOOR);

                    // Balance arrives in hundredths of the currency unit
                    String vlt = df_1.format((pair.getBalance() / 100.0)) + " " + pair.getVlt();
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.change_country_title_dialog)
                            .setMessage(getString(R.string.change_country_message_new_params, vlt))
                            .setPositiveButton(R.string.agree_button, (dialog, which) -> {
                                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    // Only this second confirmation actually commits the new
                                    // country and currency; its result reaches the
                                    // getUpdateCountryResult observer.
                                    viewModel.updateCountry(account.getCountry(), account.getVlt(), isHosting);
                                } else {
                                    CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
                                }
                            })
                            .setNegativeButton(com.lorvito.updater.R.string.cancel, null)
                            .show();
                } else {
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(Country.getChangeVltError(requireContext(), pair.getResult()))
                            .setPositiveButton(R.string.close, (dialog, which) -> {})
                            .show();
                }
                // Reset so a new observer does not receive the old result and show the dialog
                // again.
                viewModel.getCheckBalanceResult().setValue(null);
            }
        });

        // Copies into the fragment's own list, then refreshes the country text, which needs both
        // the list and the account.
        viewModel.getCountryList().observe(getViewLifecycleOwner(), countries -> {
            if (countries != null) {
                countryList.clear();
                countryList.addAll(countries);
                setCountry();
            }
        });

        // Also fires when a launcher posts the edited working copy, so the labels and
        // change-button state refresh after each selection.
        viewModel.getAccountInfo().observe(getViewLifecycleOwner(), account -> {
            if (account != null) {
                this.account = account;
                setCountry();
            } else {
                // A null account only hides the progress bar; hosting, tariff values and the pin
                // check still run below.
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }

            setHosting();
            tarifParams = new TarifParams(requireContext());
            setValues();

            // A non-zero pin code blocks this screen: the non-cancelable dialog finishes the whole
            // activity when closed.
            if (tarifParams != null && tarifParams.getPinCode() != 0) {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(com.lorvito.updater.R.string.warning_title)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.option_not_available3)
                        .setCancelable(false)
                        .setPositiveButton(R.string.close, (dialog, which) -> {
                            Activity activity = requireActivity();
                            if (activity != null) activity.finish();
                        }).show();
            }
        });

        // Skipped entirely while a pin code is set; in that case the result is not reset to null
        // either.
        viewModel.getCountryRequestResult().observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                if (tarifParams == null || tarifParams.getPinCode() == 0) {

                    if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                        // With a connection, code 1000 needs no dialog; any other code offers a
                        // reload.
                        if (result != 1000) {
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setTitle(R.string.error)
                                    .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                    .setMessage(R.string.load_countries_error)
                                    .setPositiveButton(R.string.retry, (dialog, which) -> {
                                        viewModel.getProgress().setValue(true);

                                        if (viewModel != null) {
                                            viewModel.reloadAllData();
                                        }
                                    })
                                    .setNegativeButton(R.string.close, null).show();
                        }
                    } else {
                        // Without a connection the user may retry, or close and have setCountry
                        // show whatever data is already loaded.
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(R.string.load_data_no_internet)
                                .setPositiveButton(R.string.retry, (dialog, which) -> {
                                    viewModel.getProgress().setValue(true);
                                    viewModel.reloadAllData();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> {
                                    setCountry();
                                })
                                .show();
                    }

                    viewModel.getCountryRequestResult().setValue(null);
                }
            }
        });

        // Any code other than 1000 offers a full reload; the value is cleared in both cases.
        viewModel.getAccountRequestResult().observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                if (result != 1000) {
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(R.string.load_account_error)
                            .setPositiveButton(R.string.retry, (dialog, which) -> {
                                progressBar.setVisibility(View.VISIBLE);
                                if (viewModel != null) {
                                    viewModel.reloadAllData();
                                }
                            })
                            .setNegativeButton(R.string.close, null).show();
                }
                viewModel.getAccountRequestResult().setValue(null);
            }
        });
    }

    /**
     * Hosting means a non-empty monitoring platform that is not the main domain; publishing it
     * also drives the hosting observer once it is attached.
     */
    private void setHosting() {
        if (!WebApi.getMonitoringPlatform(requireContext(),
                "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(
                requireContext(), ""))) {
            isHosting = true;
        } else {
            isHosting = false;
        }

        viewModel.getHostingType().setValue(isHosting);
    }

    /**
     * Needs the working account with a country and the committed default; without them nothing is
     * updated and the progress bar stays as it is.
     */
    private void setCountry() {
        Connection.Account defaultAccount = viewModel.getAccountDefault().getValue();

        if (account == null || account.getCountry() == null || defaultAccount == null) return;

        if (account.getVlt() != null) vltText.setText(account.getVlt());

        if (countryList != null && countryList.size() != 0) {
            for (Country country : countryList) {
                // Codes are compared case-insensitively, so a working "us"/"usd" against a default
                // "US"/"USD" leaves the change button disabled; a difference in either country or
                // currency enables it.
                if (country.getCode().equalsIgnoreCase(account.getCountry())) {
                    countryText.setText(country.getCountry());

                    if (account.getCountry().equalsIgnoreCase(defaultAccount.getCountry()) && account.getVlt().equalsIgnoreCase(defaultAccount.getVlt())) {
                        changeButton.setEnabled(false);
                    } else {
                        changeButton.setEnabled(true);
                    }

                    break;
                }
            }

            // Progress is hidden once the list is non-empty, even when no code in it matched and
            // the country text stays unchanged.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        // An empty list shows dashes for both country and currency.
        if (countryList != null && countryList.size() == 0) {
            countryText.setText("-");
            vltText.setText("-");

            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Balance is shown with two decimals using the default locale, so 5.5 becomes "5.50" followed
     * by the currency, with a comma separator in some locales.
     */
    private void setValues() {
        if (tarifParams != null) {
            tarifText.setText(tarifParams.getTarifName());
            balanceText.setText(String.format("%.2f", tarifParams.getBalance()) + " " + tarifParams.getCurrency());
        }

        // Only hides the selector; showing it again is left to the hosting observer.
        if (isHosting) {
            countryButton.setVisibility(View.GONE);
        }
    }

    /**
     * The "value" extra is a country code; a code missing from the loaded list changes nothing.
     */
    private final ActivityResultLauncher<Intent> CountryRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Connection.Account defaultAccount = viewModel.getAccountDefault().getValue();

            if (account == null || defaultAccount == null || countryList == null) return;

            for (Country c : countryList) {
                if (c.getCode().equalsIgnoreCase(result.getData().getStringExtra("value"))) {
                    account.setCountry(c.getCode());
                    // The chosen code is saved to "pref_country" right away, although the server
                    // is updated only through the change button.
                    settings.edit().putString("pref_country", c.getCode()).apply();

                    // Returning to the original country restores its currency, otherwise the country's default is used
                    if (defaultAccount.getCountry().equalsIgnoreCase(account.getCountry())) {
                        account.setVlt(defaultAccount.getVlt());
                    } else {
                        account.setVlt(c.getDefaultCurrency());
                    }

                    // Posting the edited copy triggers the account observer, which refreshes the
                    // labels and enables the change button.
                    viewModel.getAccountInfo().setValue(account);
                    break;
                }
            }
        }
    });

    /**
     * The returned currency is stored as-is, without checking the country list, and applies only
     * to the working copy until the change is confirmed.
     */
    private final ActivityResultLauncher<Intent> CurrencyRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Connection.Account defaultAccount = viewModel.getAccountDefault().getValue();

            if (account == null || defaultAccount == null || countryList == null) return;

            account.setVlt(result.getData().getStringExtra("value"));
            viewModel.getAccountInfo().setValue(account);
        }
    });
}
