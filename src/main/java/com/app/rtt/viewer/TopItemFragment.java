/*
 * Fragment that shows one top-panel entry: a caption and a value looked up by the code passed in
 * its arguments. Values come from the activity-scoped TrackerPathViewModel, so all such fragments
 * in one activity share the same list and each picks out its own entry. Taps on the card are
 * forwarded to the host activity when it implements OnTopItemClickListener.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.viewer.databinding.TopItemFragmentLayoutBinding;

import java.util.List;

public class TopItemFragment extends Fragment {
    private final String Tag = getClass().getName();

    private TrackerPathViewModel viewModel = null;
    private TopItemFragmentLayoutBinding binding = null;
    private OnTopItemClickListener listener = null;
    /**
     * Code from the arguments, used to match items; it stays empty when no arguments are given.
     */
    private String code = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = TopItemFragmentLayoutBinding.inflate(inflater, container, false);
        final ConstraintLayout root = binding.getRoot();

        viewModel = new ViewModelProvider(requireActivity()).get(TrackerPathViewModel.class);

        // The caption falls back to - when there are no arguments.
        String caption = "-";
        if(getArguments() != null) {
            caption = getArguments().getString("name");
            code = getArguments().getString("code");
        }
        binding.caption.setText(caption);
        binding.value.setText("-");
        // Observed with the fragment view as lifecycle owner, so updates stop when the view is
        // destroyed.
        viewModel.getTopPanelItemValue().observe(getViewLifecycleOwner(), items -> {
            setItem(items);
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the list held right now instead of waiting for the observer.
        List<TrackerPathViewModel.TopItem> items = viewModel.getTopPanelItemValue().getValue();
        setItem(items);
    }

    private void setItem(List<TrackerPathViewModel.TopItem> items) {
        // A null list or an unmatched code leaves the text unchanged; if several items share the
        // code, the last one wins.
        if(items != null) {
            for(TrackerPathViewModel.TopItem item: items) {
                if(item.getCode().equals(code))
                    binding.value.setText(item.getValue());
            }
        }
    }

    public interface OnTopItemClickListener {
        void onTopItemClick(String code, String caption);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the interface for clicks to be forwarded; otherwise listener
        // stays null and taps do nothing.
        if (context instanceof OnTopItemClickListener) {
            listener = (OnTopItemClickListener) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View card = view.findViewById(R.id.top_item_card);
        card.setOnClickListener(v -> {
            if (listener != null) {
                // Arguments are read again at click time, so they must be set whenever the host is
                // a listener.
                String code = getArguments().getString("code");
                String name = getArguments().getString("name");
                listener.onTopItemClick(code, name);
            }
        });
    }
}
