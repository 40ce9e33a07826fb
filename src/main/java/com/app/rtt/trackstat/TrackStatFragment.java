/*
 * Builds its own FrameLayout as the container for one TrackFragment child. The child is found
 * again by tag, so recreation never adds a second one. Whenever the main activity reports a device
 * change, it asks the child to reread its figures.
 */
package com.app.rtt.trackstat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.rtt.viewer.Activity_Main;

/**
 * The track card's statistics panel under the map (chart_layout): hosts TrackFragment with the
 * figures of the chosen track and its export button, refreshed when another track is chosen.
 */
public class TrackStatFragment extends Fragment {
    private static final String TRACK_TAG = "track_stat";
    private static final String FRAME_ID = "frame_id";
    /**
     * The container's view id. It is kept across recreation so the restored child fragment finds a
     * container with the id it was added to.
     */
    private int frameId = View.NO_ID;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(requireContext());
        // After recreation, reuses the saved id instead of generating a new one.
        if (frameId == View.NO_ID && savedInstanceState != null) frameId = savedInstanceState.getInt(FRAME_ID, View.NO_ID);
        if (frameId == View.NO_ID) frameId = View.generateViewId();
        frame.setId(frameId);
        return frame;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FRAME_ID, frameId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added only when the tag is absent. commitNow makes the child exist before the listener
        // below can call updateTrack.
        if (getChildFragmentManager().findFragmentByTag(TRACK_TAG) == null)
            getChildFragmentManager().beginTransaction().replace(view.getId(), new TrackFragment(), TRACK_TAG).commitNow();
        // another track chosen on the map: its figures
        if (getActivity() instanceof Activity_Main) ((Activity_Main) getActivity()).setOnDeviceChangeListener(this::updateTrack);
    }

    private void updateTrack() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TRACK_TAG);
        // Refreshes only while the child has a view; a change that arrives before the child's view
        // exists is skipped.
        if (fragment instanceof TrackFragment && fragment.getView() != null) ((TrackFragment) fragment).setAllParams();
    }
}
