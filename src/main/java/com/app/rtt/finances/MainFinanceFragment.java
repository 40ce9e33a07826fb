/*
 * Builds the finance start page. It puts an OrgFragment into the org container and makes the
 * certificate button open a DocFragment in certificate mode for the current period, on the back
 * stack.
 */
package com.app.rtt.finances;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

/**
 * The finance screen's first page: the company details (OrgFragment, which opens the invoices and
 * acts) and the way to the certificates.
 */
public class MainFinanceFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set before inflating so the page's strings come out in the app's chosen language.
        Commons.initLocale(requireContext());
        View mView = inflater.inflate(R.layout.main_finance_fragment_layout, container, false);
        // Scoped to the activity, so this page, OrgFragment and DocFragment all share one period
        // and one set of lists.
        FinanceViewModel viewModel = new ViewModelProvider(requireActivity()).get(FinanceViewModel.class);
        // After recreation the child manager restores the old OrgFragment. The check stops a
        // second one replacing it.
        if (getChildFragmentManager().findFragmentById(R.id.org_container) == null)
            getChildFragmentManager().beginTransaction().replace(R.id.org_container, new OrgFragment()).commit();

        mView.findViewById(R.id.cert_button).setOnClickListener(v -> {
            // As OrgFragment opens the invoices and acts, with the certificate mode.
            viewModel.savePeriod();
            Fragment fragment = new DocFragment();
            Bundle bundle = new Bundle();
            bundle.putString("month", viewModel.getFinancePeriod());
            bundle.putInt("mode", DocFragment.CERTIFICATE_MODE);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            // Replaces the whole activity frame, not the child container. The back stack entry
            // brings this page back on Back.
            transaction.replace(R.id.frame_layout, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        });
        return mView;
    }
}
