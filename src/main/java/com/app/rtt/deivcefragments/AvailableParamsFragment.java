/*
 * Turns the view model's parameter list into name/value rows for RowsFragment, whose load hook
 * triggers a reload of the view model.
 */
package com.app.rtt.deivcefragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.viewer.R;

import java.util.ArrayList;

/**
 * The parameters a tracker reports, name and last value, as AvailableParamsViewModel finds them in
 * its last position.
 */
public class AvailableParamsFragment extends RowsFragment {
    private AvailableParamsViewModel mViewModel;

    public static AvailableParamsFragment newInstance(String imei) {
        return withImei(new AvailableParamsFragment(), imei);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The factory passes the imei that withImei stored, so the view model loads that tracker's
        // parameters.
        mViewModel = new ViewModelProvider(this, new AvailableParamsViewModel.AvailableParamsViewModelFactory(requireActivity().getApplication(), imei)).get(AvailableParamsViewModel.class);
        mViewModel.getData().observe(getViewLifecycleOwner(), parameters -> {
            ArrayList<String[]> list = new ArrayList<>();
            for (Parameter parameter : parameters)
                list.add(new String[]{parameter.getName(), parameter.getValue()});
            // When the load did not end with RESULT_OK, null is passed instead of the rows,
            // together with the no-parameters message.
            showRows(mViewModel.getResult() == AvailableParamsViewModel.RESULT_OK ? list : null, R.string.param_epsent_message);
        });
    }

    /**
     * Called by RowsFragment when the rows must be fetched again; it only asks the view model to
     * reload, and the observer above redraws.
     */
    @Override
    void load() {
        mViewModel.reload();
    }

    /**
     * An immutable name/value pair as reported in the tracker's last position.
     */
    public static class Parameter {
        private final String name, value;

        public Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
