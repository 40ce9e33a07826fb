/*
 * Lets the user view and edit an organisation's details, load and save them through an
 * activity-scoped FinanceViewModel, and open document screens. onCreateView wires all of it: when
 * the network is up it starts loading the company, fills the form from the observed Company and,
 * on save, checks the required fields, writes the form back into that same Company object and asks
 * the view model to save it. The save-result observer shows an error dialog, a toast, or an
 * email-composing bottom sheet for the second delivery option; coming back from the mail chooser
 * sets the view model's send flag. The invoice and act buttons replace this screen with a
 * DocFragment that gets the finance period and a mode.
 */
package com.app.rtt.finances;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.OrgFragmentLayoutBinding;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;

public class OrgFragment extends Fragment {
    /**
     * Class name passed as the tag to every network-availability check in this fragment.
     */
    private final String Tag = getClass().getName();
    private OrgFragmentLayoutBinding binding;

    private SharedPreferences preferences;

    private FinanceViewModel viewModel;

    /**
     * Delivery option labels from a resource array. The position of the selected label is what
     * gets stored in the Company as its send-original value, and position 1 is the one that shows
     * the extra section and can trigger the email prompt.
     */
    private String[] sendTypes;

    /**
     * Root of the inflated binding, returned from onCreateView.
     */
    private View mView;

    /**
     * Last save result already handled. It is compared by reference, so a LiveData that delivers
     * the same object again, for example to a new view's observer, does not reopen the dialogs.
     */
    private Object shownSaveResult;

    /**
     * Registered as a field initializer so registration happens before the fragment starts, as the
     * Activity Result API requires. The result code is ignored: whatever the user does in the
     * chooser, the send flag is set and the confirmation dialog is shown, and the flag keeps the
     * email prompt from appearing on later successful saves.
     */
    private final ActivityResultLauncher<Intent> sendToLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                viewModel.setSendFlag(true);
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
                dialog.setMessage(getString(R.string.edo_sent_message))
                        .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                        .show();
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = OrgFragmentLayoutBinding.inflate(inflater, container, false);
        mView = binding.getRoot();

        // Scoped to the activity, so the company data and the save result are shared with the
        // activity and outlive this fragment's view.
        viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);
        // The checkbox label is HTML with links, and LinkMovementMethod is what makes those links
        // clickable.
        binding.agreeCheck.setText(Html.fromHtml(getString(R.string.uriki_check_text)));
        binding.agreeCheck.setMovementMethod(new LinkMovementMethod());
        sendTypes = getResources().getStringArray(R.array.send_doc_types);
        binding.sendType.setSimpleItems(sendTypes);
        // Passing false sets the text without filtering the dropdown list. The first option stays
        // the default until setCompanyData picks the stored one.
        binding.sendType.setText(sendTypes[0], false);

        // Uses the fragment as lifecycle owner rather than the view, which is why onDetach removes
        // it. Progress is hidden even when a null company arrives.
        viewModel.getCompanyInfo().observe(this, company -> {
            if (company != null) setCompanyData(company);
            binding.progress.setVisibility(View.GONE);
        });
        // Choosing position 1 shows the extra section. The scroll is posted so it runs after the
        // newly visible section has been laid out; otherwise the scroll view would not yet include
        // it.
        binding.sendType.setOnItemClickListener((adapterView, view, i, l) -> {
            if (i == 1) {
                binding.edfLayout.setVisibility(View.VISIBLE);
                binding.dataLayout.post(() -> binding.dataLayout.fullScroll(View.FOCUS_DOWN));
            } else {
                binding.edfLayout.setVisibility(View.GONE);
            }
        });
        // Without a network connection nothing is requested; the no-data panel with its repeat
        // button is shown instead.
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            binding.progress.setVisibility(View.VISIBLE);
            viewModel.loadCompanyInfo();
        } else {
            binding.progress.setVisibility(View.GONE);
            binding.dataLayout.setVisibility(View.GONE);
            binding.noDataLayout.setVisibility(View.VISIBLE);
        }
        // Retry repeats the same check, swapping the no-data panel for the form and spinner only
        // when a connection exists.
        binding.repeatButton.setOnClickListener(view -> {
            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                binding.progress.setVisibility(View.VISIBLE);
                binding.noDataLayout.setVisibility(View.GONE);
                binding.dataLayout.setVisibility(View.VISIBLE);
                viewModel.loadCompanyInfo();
            } else {
                binding.dataLayout.setVisibility(View.GONE);
                binding.noDataLayout.setVisibility(View.VISIBLE);
            }
        });
        // Save is usable only while the agreement box is ticked. The check just below sets the
        // starting state to match a checkbox whose state may have been restored.
        binding.agreeCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                binding.saveButton.setEnabled(true);
            } else {
                binding.saveButton.setEnabled(false);
            }
        });
        if (binding.agreeCheck.isChecked()) binding.saveButton.setEnabled(true);
        else binding.saveButton.setEnabled(false);
        // Validation runs first and stops at the first empty required field. The form is written
        // into the LiveData's current Company object in place before the network check, so even
        // offline the edits are kept in the view model. The same object is then passed to
        // saveCompanyInfo.
        binding.saveButton.setOnClickListener(view -> {
            if (checkCorrectData() && viewModel.getCompanyInfo().getValue() != null) {
                setNewCompanyData(viewModel.getCompanyInfo().getValue());
                Commons.hideKeyboard(requireActivity());
                View v = requireActivity().getCurrentFocus();
                if (v != null) v.clearFocus();
                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                    binding.progress.setVisibility(View.VISIBLE);
                    viewModel.saveCompanyInfo(viewModel.getCompanyInfo().getValue());
                } else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                }
            }
        });

        setTextWatcher(binding.orgNameEdit, binding.orgNameLayout);
        setTextWatcher(binding.directorNameEdit, binding.directorNameLayout);
        setTextWatcher(binding.jobTitleEdit, binding.jobTitleLayout);
        setTextWatcher(binding.innEdit, binding.innLayout);
        setTextWatcher(binding.emailEdit, binding.emailLayout);
        setTextWatcher(binding.indexEdit, binding.indexLayout);
        setTextWatcher(binding.cityEdit, binding.cityLayout);
        setTextWatcher(binding.streetEdit, binding.streetLayout);
        setTextWatcher(binding.houseEdit, binding.houseLayout);
        setTextWatcher(binding.bankEdit, binding.bankLayout);
        setTextWatcher(binding.rsEdit, binding.rsLayout);
        setTextWatcher(binding.bikEdit, binding.bikLayout);
        // Result codes: -1 shows a no-internet error, 1000 is success, and any other code is
        // turned into a message by Commons.parseFinanceError. Progress is hidden after every
        // delivery, including null or already-shown results.
        viewModel.getSaveCompanyData().observe(getViewLifecycleOwner(), result -> {
            if (result != null && result != shownSaveResult) {
                shownSaveResult = result;
                if (result.result == -1) {
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
                    dialog.setTitle(R.string.error_title)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.save_company_error, getString(R.string.no_internet)))
                            .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                            .show();
                } else if (result.result == 1000) {
                    // Recovers the selected option's index by matching the dropdown text against
                    // the labels. If no label matches, the index stays 0.
                    int sendType = 0;
                    if (sendTypes != null)
                        for (int i = 0; i < sendTypes.length; i++) {
                            if (binding.sendType.getText().toString().equals(sendTypes[i])) {
                                sendType = i;
                                break;
                            }
                        }
                    // The email prompt appears only when option 1 is selected, the company's
                    // send-original status is "0" and the send flag is not yet set. In every other
                    // successful case a short toast is shown instead.
                    if (sendType == 1 && viewModel.getCompanyInfo().getValue() != null &&
                            viewModel.getCompanyInfo().getValue().getSendOriginalStatus().equals("0") &&
                            !viewModel.isSendFlag()) {
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
                        dialog.setTitle(R.string.send_eod_title)
                                .setMessage(getString(R.string.edo_hint) + "\n\n" + getString(R.string.edo_hint_dialog))
                                .setPositiveButton(R.string.begin_button, (dialogInterface, i) -> {
                                    // The sheet opens fully expanded, and skipCollapsed makes a
                                    // downward drag dismiss it instead of stopping at a collapsed
                                    // height.
                                    final BottomSheetDialog sheetDialog = new BottomSheetDialog(requireActivity());
                                    sheetDialog.setContentView(R.layout.edo_dialog_layout);

                                    BottomSheetBehavior<FrameLayout> behavior = sheetDialog.getBehavior();
                                    behavior.setSkipCollapsed(true);
                                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                                    Button sendToButton = sheetDialog.findViewById(R.id.send_button);
                                    TextInputEditText edoNameEdit = sheetDialog.findViewById(R.id.edo_name_edit);
                                    TextInputEditText edoNumberEdit = sheetDialog.findViewById(R.id.edo_edit);
                                    TextInputLayout edoNameLayout = sheetDialog.findViewById(R.id.edo_name_layout);
                                    TextInputLayout edoLayout = sheetDialog.findViewById(R.id.edo_layout);
                                    // These watchers only clear an error once the field has
                                    // non-blank text. Errors are set only by the send button.
                                    edoNameEdit.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                            if (!edoNameEdit.getText().toString().trim().isEmpty()) {
                                                edoNameLayout.setErrorEnabled(false);
                                                edoNameLayout.setError("");
                                            }
                                        }

                                        @Override
                                        public void afterTextChanged(Editable editable) {

                                        }
                                    });
                                    edoNumberEdit.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                            if (!edoNumberEdit.getText().toString().trim().isEmpty()) {
                                                edoLayout.setErrorEnabled(false);
                                                edoLayout.setError("");
                                            }
                                        }

                                        @Override
                                        public void afterTextChanged(Editable editable) {

                                        }
                                    });
                                    // Both fields are checked before returning, so both errors can
                                    // show at once. With the name empty and the number filled,
                                    // only the name layout shows the required-field error and
                                    // nothing is sent.
                                    sendToButton.setOnClickListener(view -> {
                                        boolean hasError = false;
                                        if (edoNameEdit.getText().toString().trim().isEmpty()) {
                                            hasError = true;
                                            edoNameLayout.setError(getString(R.string.field_required));
                                            edoNameLayout.setErrorEnabled(true);
                                        }
                                        if (edoNumberEdit.getText().toString().trim().isEmpty()) {
                                            hasError = true;
                                            edoLayout.setError(getString(R.string.field_required));
                                            edoLayout.setErrorEnabled(true);
                                        }
                                        if (!hasError) {
                                            sheetDialog.dismiss();
                                            // ACTION_SENDTO with a bare mailto: URI limits the
                                            // chooser to email apps. Recipient, subject and body
                                            // go in as extras, and the body is formatted from the
                                            // form's organisation name and INN plus the two sheet
                                            // fields.
                                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                                            intent.setData(Uri.parse("mailto:"));
                                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"accounts@vendor.example"});
                                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.edo_title));
                                            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.edo_mail_message,
                                                    binding.orgNameEdit.getText().toString(),
                                                    binding.innEdit.getText().toString(),
                                                    edoNumberEdit.getText().toString(),
                                                    edoNameEdit.getText().toString()));
                                            // The chooser goes through sendToLauncher, so its
                                            // callback runs when the chooser returns, whether or
                                            // not mail was actually sent.
                                            sendToLauncher.launch(Intent.createChooser(intent, ""));
                                        }
                                    });

                                    sheetDialog.show();
                                })
                                .setNegativeButton(com.lorvito.updater.R.string.cancel, null)
                                .show();
                    } else
                        CustomTools.ShowToast(requireContext(), getString(R.string.ready_button));
                } else {
                    // Any code other than -1 and 1000 lands here and is shown with the
                    // server-specific explanation.
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
                    dialog.setTitle(R.string.error)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.save_company_error,
                                    Commons.parseFinanceError(requireContext(), result.result)))
                            .setPositiveButton(com.lorvito.updater.R.string.i_agree_button, null)
                            .show();
                }
            }
            binding.progress.setVisibility(View.GONE);
        });
        // savePeriod is called before getFinancePeriod is read for the "month" argument. Mode 1
        // opens the invoice view, and the act button below passes 0. Using replace with
        // addToBackStack means Back returns to this form.
        binding.invoiceButton.setOnClickListener(view -> {
            viewModel.savePeriod();
            Fragment fragment = new DocFragment();
            Bundle bundle = new Bundle();
            bundle.putString("month", viewModel.getFinancePeriod());
            bundle.putInt("mode", 1);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });
        // Same navigation as the invoice button, differing only in mode 0.
        binding.actButton.setOnClickListener(view -> {
            viewModel.savePeriod();
            Fragment fragment = new DocFragment();
            Bundle bundle = new Bundle();
            bundle.putString("month", viewModel.getFinancePeriod());
            bundle.putInt("mode", 0);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });
        // Reads the JSON account stored under "last_req_" plus the saved login. If that account's
        // country is anything but "ru", the OKPO and OGRN fields are hidden. When no entry is
        // stored, the string is empty and both fields stay visible.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        String last_req_cont = preferences.getString("last_req_" + preferences.getString("pref_lgt_login", ""), "");
        if (!last_req_cont.isEmpty()) {
            Connection.Account account = new Gson().fromJson(last_req_cont, Connection.Account.class);
            if (account != null && !account.getCountry().equals("ru")) {
                binding.okpoLayout.setVisibility(View.GONE);
                binding.ogrnLayout.setVisibility(View.GONE);
            }
        }
        return mView;
    }

    /**
     * Because of the short-circuit &&, only the first empty field in this order gets an error and
     * focus; later fields are not checked until it is filled. Fields outside this chain, such as
     * kpp, ogrn, okpo, phone, region, office, ks and bik, are not required here.
     */
    private boolean checkCorrectData() {
        return checkFieldCorrectInput(binding.orgNameEdit, binding.orgNameLayout)
                && checkFieldCorrectInput(binding.directorNameEdit, binding.directorNameLayout)
                && checkFieldCorrectInput(binding.jobTitleEdit, binding.jobTitleLayout)
                && checkFieldCorrectInput(binding.innEdit, binding.innLayout)
                && checkFieldCorrectInput(binding.emailEdit, binding.emailLayout)
                && checkFieldCorrectInput(binding.indexEdit, binding.indexLayout)
                && checkFieldCorrectInput(binding.cityEdit, binding.cityLayout)
                && checkFieldCorrectInput(binding.streetEdit, binding.streetLayout)
                && checkFieldCorrectInput(binding.houseEdit, binding.houseLayout)
                && checkFieldCorrectInput(binding.bankEdit, binding.bankLayout)
                && checkFieldCorrectInput(binding.rsEdit, binding.rsLayout);
    }

    /**
     * Adds a watcher that turns the error state off as soon as the field holds non-blank text.
     * Clearing the field again does not bring the error back; only checkFieldCorrectInput sets it.
     */
    private void setTextWatcher(TextInputEditText editText, TextInputLayout layout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!editText.getText().toString().trim().isEmpty()) {
                    layout.setErrorEnabled(false);
                    layout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The text is trimmed, so a field holding only spaces counts as empty. On failure, the error
     * is shown on the layout and focus moves to the field so the user lands on it.
     */
    private boolean checkFieldCorrectInput(TextInputEditText editText, TextInputLayout inputLayout) {
        if (editText.getText().toString().trim().isEmpty()) {
            inputLayout.setError(getString(R.string.field_required));
            inputLayout.setErrorEnabled(true);
            editText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Copies every form field onto the given Company in place, including optional ones, so blank
     * optional fields are saved as empty strings. The send type is stored as its index in text
     * form; choosing the second label gives "1". A null company leaves everything unchanged.
     */
    private void setNewCompanyData(Company company) {
        if (company != null) {
            company.setCompanyName(binding.orgNameEdit.getText().toString());
            company.setDirectorName(binding.directorNameEdit.getText().toString());
            company.setJobTitle(binding.jobTitleEdit.getText().toString());
            company.setInn(binding.innEdit.getText().toString());
            company.setKpp(binding.kppEdit.getText().toString());
            company.setOgrn(binding.ogrnEdit.getText().toString());
            company.setOkpo(binding.okpoEdit.getText().toString());
            company.setPhone(binding.phoneEdit.getText().toString());
            company.setEmail(binding.emailEdit.getText().toString());
            company.setZip(binding.indexEdit.getText().toString());
            company.setRegion(binding.regionEdit.getText().toString());
            company.setCity(binding.cityEdit.getText().toString());
            company.setStreet(binding.streetEdit.getText().toString());
            company.setHouse(binding.houseEdit.getText().toString());
            company.setOffice(binding.officeEdit.getText().toString());
            company.setBank(binding.bankEdit.getText().toString());
            company.setBankAccount(binding.rsEdit.getText().toString());
            company.setCorrAccount(binding.ksEdit.getText().toString());
            company.setBik(binding.bikEdit.getText().toString());
            int sendType = 0;
            if (sendTypes != null)
                for (int i = 0; i < sendTypes.length; i++) {
                    if (binding.sendType.getText().toString().equals(sendTypes[i])) {
                        sendType = i;
                        break;
                    }
                }
            company.setSendOriginal(String.valueOf(sendType));
        }
    }

    /**
     * Fills the form from a loaded Company. The stored send-original value is parsed as an index:
     * empty or non-numeric text falls back to 0, and the parse error is only printed. For index 1,
     * the extra section is shown with the status text: "1" gives the sent message, "0" the hint,
     * and any other status leaves the text as it was. For other indexes, this method does not
     * change the section's visibility.
     */
    private void setCompanyData(Company company) {
        if (company != null) {
            binding.orgNameEdit.setText(company.getCompanyName());
            binding.directorNameEdit.setText(company.getDirectorName());
            binding.jobTitleEdit.setText(company.getJobTitle());
            binding.innEdit.setText(company.getInn());
            binding.kppEdit.setText(company.getKpp());
            binding.ogrnEdit.setText(company.getOgrn());
            binding.okpoEdit.setText(company.getOkpo());
            binding.phoneEdit.setText(company.getPhone());
            binding.emailEdit.setText(company.getEmail());
            binding.indexEdit.setText(company.getZip());
            binding.regionEdit.setText(company.getRegion());
            binding.cityEdit.setText(company.getCity());
            binding.streetEdit.setText(company.getStreet());
            binding.houseEdit.setText(company.getHouse());
            binding.officeEdit.setText(company.getOffice());
            binding.bankEdit.setText(company.getBank());
            binding.rsEdit.setText(company.getBankAccount());
            binding.ksEdit.setText(company.getCorrAccount());
            binding.bikEdit.setText(company.getBik());
            if (sendTypes != null) {
                int sendType = 0;
                try {
                    if (!company.getSendOriginal().isEmpty())
                        sendType = Integer.parseInt(company.getSendOriginal());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                binding.sendType.setText(sendTypes[sendType], false);
                if (sendType == 1) {
                    binding.edfLayout.setVisibility(View.VISIBLE);
                    if (company.getSendOriginalStatus().equals("1"))
                        binding.statusEdoText.setText(getString(R.string.edo_sended));
                    else if (company.getSendOriginalStatus().equals("0"))
                        binding.statusEdoText.setText(getString(R.string.edo_hint));
                }
            }
        }
    }

    /**
     * The company info observer above uses the fragment itself as owner, so it is removed here.
     * Otherwise a later onCreateView would add duplicates to the activity-scoped LiveData.
     */
    @Override
    public void onDetach() {
        // Runs after the superclass detach; both observers are removed from the shared,
        // activity-scoped LiveData objects.
        super.onDetach();
        viewModel.getCompanyInfo().removeObservers(this);
        viewModel.getSaveCompanyData().removeObservers(this);
    }
}
