/*
 * Shows the statistics of the currently loaded track and lets the user jump the map to its extreme
 * points or export it. onCreateView binds the views, fills them through setAllParams and wires the
 * buttons. The export button checks write access first. When access is missing, it goes through
 * one of two result launchers: a permission screen on older storage APIs, or a folder-picker
 * dialog on the newer one. Each launcher ends in startExport once access is confirmed. trackInfo
 * is shared state: setAllParams fills it from Activity_Main, and the click handler and startExport
 * read it.
 */
package com.app.rtt.trackstat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Activity_Main;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TrackPath;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;

import org.osmdroid.util.GeoPoint;

public class TrackFragment extends Fragment {
    private static final int WRITE_EXPORT_REQUEST = 5000;
    private static final int APP_FOLDER_TREE_DIALOG_REQUEST = 5001;
    private View mView;
    /**
     * Never null after setAllParams runs, because an empty TrackInfo is substituted when the
     * activity has none.
     */
    private TrackPath.TrackInfo trackInfo;
    private TextView distText, maxSpeedText, minSpeedText, avgSpeedText, maxAltText, minAltText, avgAltText, pointText;
    private TextView maxSpeedButton, minSpeedButton, maxAltButton, minAltButton;
    private Button exportButton;

    /**
     * Launchers are created as field initialisers so they are registered before the fragment is
     * created, which AndroidX requires. The result code of the permission screen is ignored; write
     * permission is checked again, and export starts only if it is now granted.
     */
    private final ActivityResultLauncher<Intent> WrightExportRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if(Commons.checkWritePermission(requireContext()))
                    startExport();
            });

    private final ActivityResultLauncher<Intent> AppFolderTreeDialogRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Acts only on the new-API path, a RESULT_OK result and a non-null tree URI; any
                // other outcome leaves the fragment idle with no message.
                if(FileUtils.isNewApiRequired()) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Uri sdcardUri = null;
                        if(result.getData() != null)
                            sdcardUri = result.getData().getData();
                        if(sdcardUri != null) {
                            // If the chosen folder cannot be stored for the app folder key, a
                            // toast is shown and the URI is neither saved nor used.
                            if (!FileUtils.writeStorageFolder(requireContext(), sdcardUri, Constants.APP_FOLDER_TREE)) {
                                CustomTools.ShowToast(requireContext(), getString(R.string.param_save_error));
                                return;
                            }
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
                            SharedPreferences.Editor  editor = preferences.edit();
                            // commit writes synchronously, so the folder preference is in place
                            // before startExport runs.
                            editor.putString(Constants.APP_FOLDER_TREE, sdcardUri.toString()).commit();
                            startExport();
                        }
                    }
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.track_pager_layout, container, false );
        distText = mView.findViewById(R.id.distance_text);
        maxSpeedText = mView.findViewById(R.id.max_speed_text);
        minSpeedText = mView.findViewById(R.id.min_speed_text);
        avgSpeedText = mView.findViewById(R.id.avg_speed_text);
        maxAltText = mView.findViewById(R.id.max_alt_text);
        minAltText = mView.findViewById(R.id.min_alt_text);
        avgAltText = mView.findViewById(R.id.avg_alt_text);

        pointText = mView.findViewById(R.id.point_label);
        maxSpeedButton = mView.findViewById(R.id.max_speed_button);
        minSpeedButton = mView.findViewById(R.id.min_speed_button);
        maxAltButton = mView.findViewById(R.id.max_alt_button);
        minAltButton = mView.findViewById(R.id.min_alt_button);
        exportButton = mView.findViewById(R.id.export_button);

        maxSpeedButton.setOnClickListener(clickListener);
        minSpeedButton.setOnClickListener(clickListener);
        maxAltButton.setOnClickListener(clickListener);
        minAltButton.setOnClickListener(clickListener);

        // Must run after all text views are bound above, since setAllParams writes into them.
        setAllParams();

        exportButton.setOnClickListener(view -> {
            // The callback reports whether write access is already available. Only when it is not
            // does the flow branch into the folder dialog or the permission screen, and export
            // resumes from the matching launcher.
            Commons.checkWritePermission(requireContext(), (status, granted) -> {
                if (FileUtils.isNewApiRequired()) {
                    if (!granted) {
                        CustomTools.setAppFoldersDialog(this, Constants.APP_FOLDER_TREE,
                                getString(R.string.api31_app_folder_message),
                                com.lib.logger.R.style.Theme_AppCompat_Dialog,
                                R.drawable.dlg_background,
                                com.lorvito.updater.R.drawable.ic_warning_dialog, AppFolderTreeDialogRequestLauncher,
                                new CustomTools.OnFolderSelectListener() {
                                    // The listener methods are empty because the folder choice is
                                    // handled in AppFolderTreeDialogRequestLauncher, not here.
                                    @Override
                                    public void onCancelDialog() {
                                    }

                                    @Override
                                    public void onNegativeButtonClick() {
                                    }

                                    @Override
                                    public void onPositivButtonClick() {
                                    }
                                });
                    } else {
                        startExport();
                    }
                } else {
                    if (!granted) {
                        PermissionActivity.startForResult(this, new String[]{
                                "android.permission.WRITE_EXTERNAL_STORAGE"}, WrightExportRequestLauncher);
                    } else {
                        startExport();
                    }
                }
            });
        });

        return mView;
    }

    /**
     * Passes the track code and the activity's current load parameters as JSON to ExportActivity.
     * If the activity has no parameters, "params" is an empty string rather than absent.
     */
    private void startExport() {
        Intent intent = new Intent(getContext(), ExportActivity.class);
        intent.putExtra("code", trackInfo.getCode());
        String loadParamsData = "";
        TrackPath.TrackParams loadParams;
        if(getActivity() != null && (loadParams = ((Activity_Main)getActivity()).getLoadTraksParams()) != null)
            loadParamsData = new Gson().toJson(loadParams);
        intent.putExtra("params", loadParamsData);
        getActivity().startActivity(intent);
    }

    /**
     * Public so the hosting activity can refresh the panel after loading a new track; it re-reads
     * trackInfo on every call. The distance is formatted with the default locale to two decimals,
     * so 12.345 shows as 12.35, or 12,35 in comma-decimal locales. The point label receives the
     * viewed and total point counts as strings.
     */
    public void setAllParams(){
        if(getActivity() != null)
            trackInfo = ((Activity_Main)getActivity()).getTrackParams();
        if(trackInfo == null)
            trackInfo = new TrackPath.TrackInfo();
        distText.setText(getString(R.string.track_info_dist, String.format("%.2f", trackInfo.getAllDistance())));
        maxSpeedText.setText(trackInfo.getMaxSpeed() + " " + getString(R.string.device_info_spd));
        minSpeedText.setText(trackInfo.getMinSpeed() + " " + getString(R.string.device_info_spd));
        avgSpeedText.setText(trackInfo.getAvgSpeed() + " " + getString(R.string.device_info_spd));
        maxAltText.setText(String.valueOf(trackInfo.getMaxAlt()));
        minAltText.setText(String.valueOf(trackInfo.getMinAlt()));
        avgAltText.setText(String.valueOf(trackInfo.getAvgAlt()));
        pointText.setText(getString(R.string.track_info_point, String.valueOf(trackInfo.getViewPoint()), String.valueOf(trackInfo.getAllPoint())));

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stays empty for any view id not listed, which makes the click a no-op.
            String point = "";
            switch (view.getId()){
                case R.id.max_speed_button:
                    point = trackInfo.getMaxSpeedPoint();
                    break;
                case R.id.min_speed_button:
                    point = trackInfo.getMinSpeedPoint();
                    break;
                case R.id.max_alt_button:
                    point = trackInfo.getMaxAltPoint();
                    break;
                case R.id.min_alt_button:
                    point = trackInfo.getMinAltPoint();
            }
            // Points are "lat,lon" text; for example, "55.75,37.61" moves the map to latitude
            // 55.75 and longitude 37.61.
            if(point.length() == 0) return;
            try {
                String[] coords = point.split(",");
                // A lone comma splits into an empty array and returns here. A string with no comma
                // at all makes coords[1] throw, which the catch below logs, so the map stays put.
                if(coords.length == 0 || coords[0].length() == 0 || coords[1].length() == 0) return;
                double lat = Double.parseDouble(coords[0]);
                double lon = Double.parseDouble(coords[1]);
                // A point with either coordinate exactly zero is treated as unset and ignored.
                if((lat == 0) || (lon == 0)) return;
                GeoPoint moveMap = new GeoPoint(lat, lon);
                if(getActivity() != null)
                    ((Activity_Main)getActivity()).moveToMapPosition(moveMap, new DeviceModel());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };


}
