/*
 * Checks the password form locally, sends it through the activity-scoped ProfileViewModel, and
 * handles the LiveData answers that come back. The password observer stores the sent password on
 * success and then resets its LiveData to null, so each answer is handled once. The two-factor
 * observer parses the server state and redraws the switch and the mode radios. setAuth2Views
 * raises the updating flag while it changes the views; without it the switch and radio listeners
 * would send a new request on every redraw.
 */
package com.app.rtt.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The security tab of the profile: changes the account's password and switches two-factor
 * authentication on or off, with the code given by a key or by e-mail. Both go through the
 * activity's ProfileViewModel (setNewPassword, enableAuth2/disableAuth2/setAuth2KeyMode/
 * setAuth2PassMode); the state comes with getAuth2Status when the profile loads.
 */
public class SecurityFragment extends Fragment {
    private final String Tag = "SecurityFragment";
    /**
     * New passwords shorter than this are refused before sending: "abc" (3) fails, "abcd" passes.
     */
    private static final int MIN_PASSWORD = 4;

    private ProfileViewModel viewModel;
    private TextInputLayout oldLayout, newLayout, repeatLayout;
    private TextInputEditText oldEdit, newEdit, repeatEdit;
    private SwitchCompat auth2Switch;
    private RadioGroup modeGroup;
    private TextView auth2Text;
    private ProgressBar progressBar;
    /** The password sent with the last change, stored once the server accepts it. */
    private String sentPassword = "";
    /** Set while the views show a server answer, so their listeners send nothing. */
    private boolean updating = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        View mView = inflater.inflate(R.layout.security_fragment_layout, container, false);
        // Scoped to the activity, so the view model and any pending result outlive this fragment's
        // view when it is recreated.
        viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        // Restored so that an answer arriving after recreation still stores the password that was
        // actually sent.
        if (savedInstanceState != null) sentPassword = savedInstanceState.getString("sentPassword", "");

        oldLayout = mView.findViewById(R.id.old_pass_layout);
        oldEdit = mView.findViewById(R.id.old_pass_edit);
        newLayout = mView.findViewById(R.id.new_pass_layout);
        newEdit = mView.findViewById(R.id.new_pass_edit);
        repeatLayout = mView.findViewById(R.id.repeat_pass_layout);
        repeatEdit = mView.findViewById(R.id.repeat_pass_edit);
        Button changeButton = mView.findViewById(R.id.change_pass_button);
        auth2Switch = mView.findViewById(R.id.auth2_switch);
        modeGroup = mView.findViewById(R.id.auth2_mode_group);
        auth2Text = mView.findViewById(R.id.auth2_status_text);
        progressBar = mView.findViewById(R.id.progress);

        changeButton.setOnClickListener(v -> {
            // Old errors are cleared first. Each check below returns at its first failure, so only
            // one field shows an error at a time.
            oldLayout.setError("");
            newLayout.setError("");
            repeatLayout.setError("");
            String oldPass = oldEdit.getText().toString(), newPass = newEdit.getText().toString();
            if (oldPass.isEmpty()) {
                oldLayout.setError(getString(R.string.field_required));
                return;
            }
            // Blank passwords are refused, but the length check counts spaces: "    " is refused
            // here, while " ab " (length 4) passes the next check.
            if (newPass.trim().isEmpty()) {
                newLayout.setError(getString(R.string.newpass_empty));
                return;
            }
            if (newPass.length() < MIN_PASSWORD) {
                newLayout.setError(getString(R.string.newpass_short));
                return;
            }
            if (!newPass.equals(repeatEdit.getText().toString())) {
                repeatLayout.setError(getString(R.string.pass_not_equal));
                return;
            }
            if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                return;
            }
            Commons.hideKeyboard(requireActivity());
            // Kept until the answer arrives, because the observer only gets the reply and must
            // know which password to store.
            sentPassword = newPass;
            progressBar.setVisibility(View.VISIBLE);
            viewModel.setNewPassword(oldPass, newPass);
        });

        auth2Switch.setOnCheckedChangeListener((button, checked) -> {
            if (updating) return;
            if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                // With no network the switch flips back. The mode is read from the radios (pass
                // radio 4, otherwise 3), so setAuth2Views keeps the mode that is shown.
                setAuth2Views(!checked, modeGroup.getCheckedRadioButtonId() == R.id.auth2_pass_radio ? 4 : 3);
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            if (checked) viewModel.enableAuth2();
            else viewModel.disableAuth2();
        });

        // The radios are enabled only while the switch is on, so a user choice here normally
        // happens with two-factor enabled; redraws are filtered out by updating.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (updating) return;
            progressBar.setVisibility(View.VISIBLE);
            if (checkedId == R.id.auth2_pass_radio) viewModel.setAuth2PassMode();
            else viewModel.setAuth2KeyMode();
        });
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel.getPasswordResult().observe(getViewLifecycleOwner(), response -> {
            // null is the reset value written at the end of this observer, so an answer that was
            // already handled is skipped.
            if (response == null) return;
            progressBar.setVisibility(View.GONE);
            int result = resultOf(response);
            // An empty reply counts as no connection and is checked before the code, which would
            // be 0 for it.
            if (response.isEmpty()) {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
            } else if (result == 1000) {
                // Every later request signs with the stored password, so the new one replaces it.
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString("pref_lgt_passwd", sentPassword).commit();
                oldEdit.setText("");
                newEdit.setText("");
                repeatEdit.setText("");
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.profile_security)
                        .setIcon(com.lorvito.updater.R.drawable.ic_complete)
                        .setMessage(getString(R.string.new_pass_changed, PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("pref_lgt_login", "")))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else if (result == 1002) {
                // Code 1002 concerns the old password, so it is shown on that field instead of in
                // a dialog.
                oldLayout.setError(getString(R.string.login_confirm_answ_1002));
            } else {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.error)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(Commons.getTparamError(requireContext(), result))
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
            // Resetting to null keeps the same answer from being handled again when the observer
            // attaches anew, for example after rotation.
            viewModel.getPasswordResult().setValue(null);
        });

        viewModel.getAuth2Result().observe(getViewLifecycleOwner(), auth2 -> {
            if (auth2 == null) return;
            progressBar.setVisibility(View.GONE);
            JSONObject state = null;
            try {
                // auth2 carries the requested action and the raw reply; a reply that does not
                // parse leaves state null.
                state = new JSONArray(auth2.getResult()).getJSONObject(0);
            } catch (JSONException e) {
                // no answer
            }
            // Action -1 or no parsed state means the state is unknown, so the switch stays
            // disabled until a later answer.
            if (auth2.getAction() == -1 || state == null) {
                auth2Text.setText(R.string.auth2_state_unknown);
                auth2Switch.setEnabled(false);
                return;
            }
            auth2Switch.setEnabled(true);
            if (state.optInt("result") != 1000) {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.error)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(Commons.getTparamError(requireContext(), state.optInt("result")))
                        .setPositiveButton(R.string.close, null)
                        .show();
                // After a refused request the state is fetched again, so the views are redrawn
                // from the server rather than keeping the user's toggle.
                viewModel.getAuth2Status();
                return;
            }
            // Mode defaults to 3 when the reply has none; 4 selects auth2_pass_radio and any other
            // value the key radio.
            setAuth2Views(state.optInt("enabled") == 1, state.optInt("mode", 3));
            // Only answers with action 1 get the extra message dialog.
            if (auth2.getAction() == 1) {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.profile_security)
                        .setMessage(R.string.auth2_enabled_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sentPassword", sentPassword);
    }

    /** Shows the two-factor state without sending it back. */
    private void setAuth2Views(boolean enabled, int mode) {
        // setChecked calls the switch and group listeners synchronously, so the flag must be set
        // around the setters and cleared after them.
        updating = true;
        auth2Switch.setChecked(enabled);
        ((RadioButton) modeGroup.findViewById(mode == 4 ? R.id.auth2_pass_radio : R.id.auth2_key_radio)).setChecked(true);
        for (int i = 0; i < modeGroup.getChildCount(); i++) modeGroup.getChildAt(i).setEnabled(enabled);
        auth2Text.setText(enabled ? R.string.auth2_state_on : R.string.auth2_state_off);
        updating = false;
    }

    /** The result code of a reply [{"result":n}], 0 when it has none. */
    private static int resultOf(String response) {
        // Example: [{"result":1000}] gives 1000. A reply that does not parse gives 0, and so does
        // a missing key, through optInt.
        try {
            return new JSONArray(response).getJSONObject(0).optInt("result");
        } catch (JSONException e) {
            return 0;
        }
    }
}
