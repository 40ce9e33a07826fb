/*
 * Inflates the organisation tab of the profile and opens FinanceActivity from its
 * open_finance_button; the fragment keeps no state of its own.
 */
package com.app.rtt.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

/**
 * The organisation tab of the profile: leads to the finance screen (company details, invoices,
 * acts and certificates).
 */
public class FinanceFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The locale is set before inflating, so the layout's strings come out in the chosen
        // language.
        Commons.initLocale(requireContext());
        View mView = inflater.inflate(R.layout.finance_profile_fragment_layout, container, false);
        // requireContext is called at click time, while the fragment is attached.
        mView.findViewById(R.id.open_finance_button).setOnClickListener(v -> FinanceActivity.startActivity(requireContext()));
        return mView;
    }
}
