/*
 * Shows the SMS command collections stored for the current login as a selectable list, and lets
 * the user add, edit, delete, export and import them. The list is one ArrayList that the adapter
 * holds by reference, so every reload empties and refills it in place and then notifies the
 * adapter. Changes that must last are written back as JSON to the default shared preferences,
 * under a key built from the login. Editing happens in SmsCommandActivity; after it returns with
 * RESULT_OK, the list is read back from preferences and not from the returned intent. Import and
 * export follow one of two storage paths, chosen by FileUtils.isNewApiRequired(): document pickers
 * and a saved folder tree on one, a runtime write permission and a file chooser on the other.
 */
package com.app.rtt.deivcefragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * The launchers below are created in field initializers, which run when the fragment is
 * constructed and so register before it is created, as registerForActivityResult requires. Most
 * handlers use preferences, selected, adapter and noDataText, which are only set in onCreateView,
 * so none of them may run before the view exists.
 */
public class SmsManagerFragment extends Fragment{

    private static final int APP_FOLDER_REQUEST=1001;
    private static final int TARIF_REQUEST=1002;
    private static final int SMS_MANAGE_REQUEST=1000;
    private static final int SMS_EXPORT_REQUEST=1003;
    private static final int SMS_IMPORT_REQUEST=1004;

    private RecyclerView recycleView;
    /**
     * The only list shown on screen. The adapter is built with this same reference, so reload
     * paths clear and refill it rather than assigning a new list, which the adapter would not see.
     */
    private ArrayList<SmsCollection> smsCollections;
    private SmsAdapter adapter;
    private ImageButton addButton,delButton,exportButton,importButton;
    private SharedPreferences preferences;
    private TextView noDataText;
    /**
     * Holds adapter positions of the picked rows, not collection ids. Positions shift when rows
     * are removed, so every removal path clears this set afterwards.
     */
    private Set<Integer> selected;
    private TarifParams tarifParams;
    private View mView;
    private ProgressBar progressBar;

    /**
     * True while rows are being picked. A plain click then toggles a row instead of opening it,
     * the delete button acts on the picked rows, and export writes only those rows.
     */
    private boolean selectMode=false;
    private String Tag="SmsManagerFragment";

    /**
     * Receives the result of the app-folder dialog on the new storage path. The picked folder tree
     * is stored first; export then starts only if write access to that folder is confirmed, and
     * otherwise a toast is shown. When isNewApiRequired() is false this callback does nothing.
     */
    private ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(FileUtils.isNewApiRequired()) {
                    writeAppFolder(result);
                    if (Commons.checkWritePermission(requireContext())) {
                        exportSmsCommand();
                    } else {
                        CustomTools.ShowToast(requireContext(), getString(R.string.request_permission_write_map_error1));
                    }
                }
            });

    /**
     * Receives the single document picked through ACTION_OPEN_DOCUMENT on the new storage path.
     * After the user confirms, it merges, prunes and saves just as AppFolderRequestLauncher does,
     * except that the file is read through a DocumentFile instead of a plain path. A non-OK result
     * or a missing URI does nothing.
     */
    private ActivityResultLauncher<Intent> openImportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(FileUtils.isNewApiRequired()) {
                    if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                        Intent resultData = result.getData();
                        Uri FileTreeUri = null;
                        if (resultData != null) {
                            FileTreeUri = resultData.getData();
                        }
                        if (FileTreeUri != null) {
                            // Copied into its own local because FileTreeUri is assigned twice, so
                            // it is not effectively final and cannot be captured by the dialog
                            // lambda below.
                            Uri selectedFileUri = FileTreeUri;
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                            builder.setTitle(R.string.import_sms);
                            builder.setMessage(R.string.sms_command_import);
                            builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                Logger.v(Tag, "Import of sms commands from file started", true);
                                DocumentFile documentFile = DocumentFile.fromSingleUri(requireContext(), selectedFileUri);
                                // A null result means the file could not be read or parsed. The
                                // list then stays unchanged and an error dialog appears, but the
                                // refresh, the tracker pruning and the save below still run.
                                ArrayList<SmsCollection> temp = SmsCollection.importFromFile(requireContext(), documentFile);
                                if (temp != null) {
                                    // Merges by id. An imported collection replaces the stored one
                                    // with the same id, in that one's place; any other is
                                    // appended. For example, stored ids [5, 7] and file ids [7, 9]
                                    // give [5, the file's 7, 9]. Appended items join the list
                                    // being searched, so a second file entry with an id already
                                    // added replaces the first. When the stored list is empty,
                                    // addAll keeps both.
                                    if (smsCollections.size() != 0) {
                                        boolean newElement = true;
                                        for (SmsCollection item : temp) {
                                            newElement = true;
                                            for (int j = 0; j < smsCollections.size(); j++) {
                                                if (item.getId() == smsCollections.get(j).getId()) {
                                                    smsCollections.set(j, item);
                                                    newElement = false;
                                                    break;
                                                }
                                            }
                                            if (newElement) {
                                                smsCollections.add(item);
                                            }
                                        }
                                    } else {
                                        smsCollections.addAll(temp);
                                    }
                                } else {
                                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(requireActivity());
                                    builder1.setTitle(R.string.error);
                                    builder1.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                    builder1.setMessage(R.string.file_load_error2);
                                    builder1.setPositiveButton(R.string.close, null);
                                    builder1.show();
                                }
                                // Runs whether or not the import succeeded, so the empty-list text
                                // always matches the current rows.
                                adapter.notifyDataSetChanged();
                                if (smsCollections.size() != 0) {
                                    noDataText.setVisibility(View.GONE);
                                } else {
                                    noDataText.setVisibility(View.VISIBLE);
                                }
                                Logger.v(Tag, (temp!=null?temp.size():0) + " elements loaded from file", true);
                                try {
                                    // Drops tracker references that no longer match a known
                                    // device. Each assigned tracker string is compared with the
                                    // hide code of every parsed device. Misses are gathered in
                                    // notFound and removed afterwards, so the set is not changed
                                    // while its own for-each loop walks it. With a null or empty
                                    // device list every assigned tracker is removed. If parsing
                                    // throws, pruning is skipped but the list is still saved.
                                    ArrayList<Commons.DeviceInfo> mainList = Commons.ParseDevices(requireContext(), preferences.getString("pref_devices_list", ""), true);
                                    if (smsCollections != null && smsCollections.size() != 0) {
                                        for (int i = 0; i < smsCollections.size(); i++) {
                                            Set<String> assignedTrackers = smsCollections.get(i).getAssignedTrackers();
                                            ArrayList<String> notFound = new ArrayList<>();
                                            String hideCode;
                                            if (assignedTrackers.size() != 0) {
                                                for (String item : assignedTrackers) {
                                                    boolean notFoundFlag = true;
                                                    if (mainList != null && mainList.size() != 0) {
                                                        for (Commons.DeviceInfo deviceInfo : mainList) {
                                                            hideCode = deviceInfo.GetHideCode();
                                                            if (item.equals(hideCode)) {
                                                                notFoundFlag = false;
                                                            }
                                                        }
                                                    }
                                                    if (notFoundFlag) {
                                                        notFound.add(item);
                                                    }
                                                }
                                                if (notFound.size() != 0) {
                                                    for (String item : notFound) {
                                                        Logger.v(Tag, "Remove device with id: " + item + " from " + smsCollections.get(i).getName() + ". Tracker not found.", true);
                                                        smsCollections.get(i).getAssignedTrackers().remove(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Persists both the merge and the pruning; until this call the
                                // changes exist only in memory.
                                saveCollection();
                                Logger.v(Tag, "Import of sms commands completed", true);

                            });
                            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                            });
                            builder.show();
                        }
                    }
                }
            });

    /**
     * Return from the permission screen for export on the old storage path. Export starts only if
     * the write permission is now granted, whatever the result code was.
     */
    private final ActivityResultLauncher<Intent> SmsExportRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    exportSmsCommand();
                }
            });

    /**
     * Import counterpart of SmsExportRequestLauncher: once the write permission is granted, the
     * file chooser opens.
     */
    private final ActivityResultLauncher<Intent> SmsImportRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    importSmsCommand();
                }
            });

    /**
     * Reloads the tariff parameters when the tariff screen closes, on any result, so the next
     * press of the add button checks the limit against the current values.
     */
    private final ActivityResultLauncher<Intent> TarifRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                tarifParams = new TarifParams(requireContext());
            });

    /**
     * Shared return point of SmsCommandActivity for adding, editing and device assignment. Only
     * RESULT_OK reloads. The data comes from preferences under the login key, not from the
     * returned intent. An empty stored string leaves the rows as they were, but the adapter and
     * empty text are still refreshed.
     */
    private final ActivityResultLauncher<Intent> SmsManageRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode()==Activity.RESULT_OK){
                    String collectionString = preferences.getString("sms_collection_"+preferences.getString("pref_lgt_login",""), "");
                    if (collectionString != null) {
                        if(collectionString.length() != 0) {
                            // Cleared and refilled in place so the adapter, which holds this same
                            // list, shows the new rows after notifyDataSetChanged.
                            smsCollections.clear();
                            smsCollections.addAll(new Gson().fromJson(collectionString, new TypeToken<ArrayList<SmsCollection>>() {
                            }.getType()));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    if (smsCollections != null && smsCollections.size() != 0) {
                        noDataText.setVisibility(View.GONE);
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                    }
                }
            });

    /**
     * Return of the file chooser on the old storage path. The path of the chosen URI is used
     * directly as a file path. After confirmation the import merges by id, prunes unknown trackers
     * and saves, in the same steps as openImportLauncher.
     */
    private final ActivityResultLauncher<Intent> AppFolderRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode()==Activity.RESULT_OK){
                    if(result.getData()!=null) {
                        Uri selectedFileUri = result.getData().getData();
                        if(selectedFileUri!=null){
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                            builder.setTitle(R.string.import_sms);
                            builder.setMessage(R.string.sms_command_import);
                            builder.setPositiveButton(com.lorvito.updater.R.string.yes,(dialog, which) -> {
                                Logger.v(Tag, "Import of sms commands from file started", true);
                                // Reads from the URI's path string, so it depends on the chooser
                                // returning a URI whose path is a real file path.
                                ArrayList<SmsCollection> temp = SmsCollection.importFromFile(selectedFileUri.getPath());
                                if (temp != null) {
                                    if (smsCollections.size() != 0) {
                                        boolean newElement=true;
                                        for (SmsCollection item:temp) {
                                            newElement=true;
                                            for(int j=0;j<smsCollections.size();j++){
                                                if(item.getId()==smsCollections.get(j).getId()){
                                                    smsCollections.set(j,item);
                                                    newElement=false;
                                                    break;
                                                }
                                            }
                                            if(newElement) {
                                                smsCollections.add(item);
                                            }
                                        }
                                    } else {
                                        smsCollections.addAll(temp);
                                    }
                                } else {
                                    MaterialAlertDialogBuilder builder1= new MaterialAlertDialogBuilder(requireActivity());
                                    builder1.setTitle(R.string.error);
                                    builder1.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                    builder1.setMessage(R.string.file_load_error2);
                                    builder1.setPositiveButton(R.string.close,null);
                                    builder1.show();
                                }
                                adapter.notifyDataSetChanged();
                                if (smsCollections.size() != 0) {
                                    noDataText.setVisibility(View.GONE);
                                } else {
                                    noDataText.setVisibility(View.VISIBLE);
                                }
                                Logger.v(Tag, (temp!=null?temp.size():0) + " elements loaded from file", true);

                                try {
                                    ArrayList<Commons.DeviceInfo> mainList = Commons.ParseDevices(requireContext(),preferences.getString("pref_devices_list", ""), true);
                                    if (smsCollections != null && smsCollections.size() != 0) {
                                        for (int i = 0; i < smsCollections.size(); i++) {
                                            Set<String> assignedTrackers = smsCollections.get(i).getAssignedTrackers();
                                            ArrayList<String> notFound = new ArrayList<>();
                                            String hideCode;
                                            if (assignedTrackers.size() != 0) {
                                                for (String item : assignedTrackers) {
                                                    boolean notFoundFlag = true;
                                                    if (mainList != null && mainList.size() != 0) {
                                                        for (Commons.DeviceInfo deviceInfo : mainList) {
                                                            hideCode = deviceInfo.GetHideCode();
                                                            if (item.equals(hideCode)) {
                                                                notFoundFlag = false;
                                                            }
                                                        }
                                                    }
                                                    if (notFoundFlag) {
                                                        notFound.add(item);
                                                    }
                                                }
                                                if (notFound.size() != 0) {
                                                    for (String item : notFound) {
                                                        Logger.v(Tag, "Remove device with id: "+item+" from "+smsCollections.get(i).getName()+". Tracker not found.", true);
                                                        smsCollections.get(i).getAssignedTrackers().remove(item);

                                                    }
                                                }
                                            }

                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                saveCollection();
                                Logger.v(Tag, "Import of sms commands completed", true);

                            });
                            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                            });
                            builder.show();
                        }
                    }
                }
            });

    /**
     * Stores the folder tree picked in the app-folder dialog. FileUtils saves the tree URI under
     * the key app_folder_tree; its full path goes into pref_app_folder, which import uses as its
     * start folder and export as its target. A failed save or a missing URI shows a toast and
     * leaves pref_app_folder as it was. A null or empty path is not stored, and a non-OK result
     * does nothing at all.
     */
    private void writeAppFolder(ActivityResult result){
        if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
            Intent resultData = result.getData();
            Uri FileTreeUri = null;
            if (resultData != null) {
                FileTreeUri = resultData.getData();
            }
            if (FileTreeUri != null) {
                boolean saveExecuted=FileUtils.writeStorageFolder(requireContext(),
                        FileTreeUri, "app_folder_tree");
                if(!saveExecuted){
                    CustomTools.ShowToast(requireContext(),getString(R.string.param_save_error));
                    return;
                }
                String path= FileUtils.getFullPathFromTreeUri(requireContext(),FileTreeUri);
                if(path!=null){
                    if(path.length()!=0){
                        // commit writes synchronously, so exportSmsCommand, called right after
                        // this method in exportLauncher, already reads the new folder.
                        preferences.edit().putString("pref_app_folder", path).commit();
                    }
                }
            }
            else{
                CustomTools.ShowToast(requireContext(),getString(R.string.param_save_error));
                return;
            }
        }
    }

    /**
     * Builds the view, loads the stored list for the current login, attaches the adapter and wires
     * the four buttons. The locale is set before inflation so the inflated layout's strings follow
     * it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        mView = inflater.inflate(R.layout.sms_manager_layout, container, false);

        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        noDataText = mView.findViewById(R.id.nodata_text);
        recycleView = mView.findViewById(R.id.sms_recycle);
        addButton = mView.findViewById(R.id.add_button);
        delButton = mView.findViewById(R.id.delete_button);
        exportButton = mView.findViewById(R.id.export_button);
        importButton = mView.findViewById(R.id.import_button);

        preferences= PreferenceManager.getDefaultSharedPreferences(requireContext());
        selected=new HashSet<>();
        tarifParams=new TarifParams(requireContext());

        // The key is sms_collection_ followed by the login, so each login keeps its own list. With
        // no login stored the key is sms_collection_ alone. The same key is used by the reload
        // paths and by saveCollection.
        String collectionString = preferences.getString("sms_collection_"+preferences.getString("pref_lgt_login",""), "");
        if (collectionString != null) {
            if(collectionString.length() != 0) {
                smsCollections = new Gson().fromJson(collectionString, new TypeToken<ArrayList<SmsCollection>>() {
                }.getType());
            }
        }

        // Gson returns null for a stored JSON null, and on first creation the field is still null
        // when nothing is stored. An empty list keeps the adapter and every later size check
        // working.
        if(smsCollections==null){
            smsCollections=new ArrayList<>();
        }

        if(smsCollections != null && smsCollections.size() != 0){
            noDataText.setVisibility(View.GONE);
        }
        else{
            noDataText.setVisibility(View.VISIBLE);
        }

        adapter = new SmsAdapter(smsCollections);
        recycleView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycleView.setAdapter(adapter);

        // Adding depends on the tariff. With tariff type 4 and at least one collection already
        // present, a limit dialog appears instead of the editor.
        addButton.setOnClickListener(view -> {
            if(tarifParams != null) {
                if (tarifParams.getTarifType() == 4 && smsCollections.size() >= 1) {
                    MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(requireActivity());
                    adb.setTitle(com.lorvito.updater.R.string.warning_title);
                    adb.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                    adb.setMessage(R.string.sms_command_limit);
                    // Checks before the tariff screen opens, in order. If both login and password
                    // are blank, a toast is shown. A login that contains * or a nonzero apppass
                    // shows an alert. A monitoring platform outside the main domain returns with
                    // no message. Only when all checks pass does TariffChangeActivity open.
                    adb.setPositiveButton(R.string.device_deny_button,(dialog, which) -> {
                        if (preferences.getString("pref_lgt_login", "").equals("") &&
                                preferences.getString("pref_lgt_passwd", "").equals("")) {
                            CustomTools.ShowToast(requireContext(), getString(R.string.adddevice_answ_1003));
                            return;
                        }
                        if (!preferences.getString("pref_lgt_login", "").equals("") &&
                                preferences.getString("pref_lgt_login", "").contains("*")) {
                            Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available));
                            return;
                        }
                        if (preferences.getInt("apppass", 0) != 0) {
                            Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available1));
                            return;
                        }
                        if(!WebApi.getMonitoringPlatform(requireContext(), "").equals("")) {
                            if (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                return;
                            }
                        }
                        Intent createIntent =new Intent(requireContext(), TariffChangeActivity.class);
                        TarifRequestLauncher.launch(createIntent);
                    });
                    adb.setNegativeButton(R.string.close,(dialog, which) -> {
                    });
                    adb.show();
                    return;
                }
            }
            // Selection is dropped and redrawn before the editor opens; on a successful return the
            // rows are reloaded from preferences.
            selectMode=false;
            selected.clear();
            adapter.notifyDataSetChanged();
            // Unlike the edit paths, no collection or position extra is passed here.
            Intent intent=new Intent(getContext(), SmsCommandActivity.class);
            SmsManageRequestLauncher.launch(intent);
        });

        delButton.setOnClickListener(view -> {
            // At least one picked row is needed; rows are picked by long press or by a click while
            // selection mode is on.
            if(selected.size() == 0){
                CustomTools.ShowToast(requireContext(), getString(R.string.sms_delete_warning));
                return;
            }
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
            builder.setTitle(com.lorvito.updater.R.string.warning_title);
            builder.setMessage(R.string.sms_delete_dlg_warning);
            builder.setPositiveButton(com.lorvito.updater.R.string.yes,(dialog, which) -> {
                // Walks from the end so that removing an index does not move the ones still to be
                // checked. With selected {1, 3} among five rows, index 3 goes first, then 1,
                // leaving the old rows 0, 2 and 4. Walking upward, removing 1 would move the old
                // row 3 to index 2 and it would be missed. remove(i) with an int removes by index.
                for(int i=smsCollections.size()-1;i>=0;i--){
                    if(selected.contains(i)){
                        smsCollections.remove(i);
                    }
                }
                selected.clear();
                selectMode=false;
                saveCollection();
                adapter.notifyDataSetChanged();
                // Only the empty case needs handling; noDataText is already hidden whenever rows
                // exist.
                if(smsCollections.size() == 0){
                    noDataText.setVisibility(View.VISIBLE);
                }
            });
            builder.setNegativeButton(R.string.no,(dialog, which) -> {
            });
            builder.show();
        });

        exportButton.setOnClickListener(view -> {
            // On the new storage path the app-folder dialog opens and its result arrives in
            // exportLauncher, which stores the folder and starts the export. Refusing or
            // dismissing the dialog shows the export error toast.
            if(FileUtils.isNewApiRequired()) {
                Commons.showAppFolderDialog(requireActivity(), "app_folder_tree",
                        getString(R.string.api31_app_folder_message), exportLauncher,
                        new CustomTools.OnFolderSelectListener() {
                            @Override
                            public void onPositivButtonClick() {

                            }

                            @Override
                            public void onNegativeButtonClick() {
                                CustomTools.ShowToast(requireContext(), getString(R.string.export_report_error));
                                return;
                            }

                            @Override
                            public void onCancelDialog() {
                                CustomTools.ShowToast(requireContext(), getString(R.string.export_report_error));
                                return;
                            }
                        });
                return;

            }
            // On the old storage path, the permission screen opens when the permission is not
            // granted. Otherwise export starts directly.
            if (!CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] required_premissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionActivity.startForResult(this, required_premissions, SmsExportRequestLauncher);
            } else {
                exportSmsCommand();
            }
        });

        importButton.setOnClickListener(view -> {
            // On the new storage path a system picker opens for any file type. On API level R and
            // later it starts in the saved app folder when one is stored. The picked document goes
            // to openImportLauncher.
            if(FileUtils.isNewApiRequired()) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                String appFolder=preferences.getString("pref_app_folder","");
                if(!appFolder.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, CustomTools.getInitUri(requireContext(), appFolder));
                    }
                }
                openImportLauncher.launch(intent);
                return;

            }
            // Uses the same permission check as export, with SmsImportRequestLauncher opening the
            // chooser once the permission is granted.
            if (!CustomTools.check_permission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] required_premissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                PermissionActivity.startForResult(this, required_premissions, SmsImportRequestLauncher);
            } else {
                importSmsCommand();
            }
        });

        return mView;
    }

    /**
     * Opens the file chooser for one file. It starts in the saved app folder, which is empty when
     * none is stored, and uses the app's current language. The Operations instance from
     * getInstance is set to show all files before launch. The pick is handled by
     * AppFolderRequestLauncher.
     */
    private void importSmsCommand(){
        Intent intent=new Intent(getContext(), FileChooser.class);
        intent.putExtra("SELECTION_MODE",Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
        intent.putExtra("INITIAL_DIRECTORY",preferences.getString("pref_app_folder",""));
        intent.putExtra("lang",Commons.getCurrentLocale(getContext()));
        Operations operations=Operations.getInstance(getContext());
        operations.setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
        AppFolderRequestLauncher.launch(intent);
    }

    /**
     * Asks for confirmation, then for a file name, then writes. In selection mode only the picked
     * rows are written, otherwise the whole list. The file goes into pref_app_folder, or into the
     * public Downloads folder when none is saved. An empty list stops at a toast before any dialog
     * opens.
     */
    private void exportSmsCommand(){
        if(smsCollections.size()==0){
            CustomTools.ShowToast(requireContext(),getString(R.string.export_list_empty));
            return;
        }
        Logger.v(Tag, "Export of sms commands to file", true);
        int message_id;
        // The first question names either the picked rows or the whole list, matching what will be
        // written.
        if(selectMode){
            message_id=R.string.config_exportselectfile_message;
        }
        else{
            message_id=R.string.config_exportfile_message;
        }
        MaterialAlertDialogBuilder builder= new MaterialAlertDialogBuilder(requireActivity());
        builder.setTitle(R.string.export_title);
        builder.setMessage(message_id);
        builder.setPositiveButton(com.lorvito.updater.R.string.yes,(dialog, which) -> {
            TextInputLayout textInputLayout= new TextInputLayout(requireContext());
            textInputLayout.setPadding(60,0,60,0);
            EditText editText= new EditText(requireContext());
            // Default name; the cursor goes after it, so typing adds to the end.
            String filename="smscommands.conf";
            editText.setText(filename);
            editText.setSelection(editText.getText().length());
            textInputLayout.setHint(getString(R.string.file_name));
            textInputLayout.addView(editText);
            MaterialAlertDialogBuilder builder1= new MaterialAlertDialogBuilder(requireActivity());
            builder1.setTitle(R.string.export_title);
            builder1.setView(textInputLayout);
            builder1.setMessage(R.string.enter_sms_file);
            builder1.setPositiveButton(R.string.save_button,(dialog1, which1) -> {
                String savePath="";
                String appFolder=preferences.getString("pref_app_folder","");
                // For example, a saved folder /x/y with the default name gives
                // /x/y/smscommands.conf. The name is used exactly as typed.
                if(appFolder.length()==0) {
                    savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                }
                else{
                    savePath=appFolder;
                }
                String filePath=savePath+File.separator+editText.getText().toString();
                boolean result;
                ArrayList<SmsCollection> temp = new ArrayList<>();
                // Picked rows are collected in list order, not in the order they were picked.
                if(selectMode){
                    for(int i=0;i<smsCollections.size();i++) {
                        if (selected.contains(i)) {
                            temp.add(smsCollections.get(i));
                        }
                    }
                }
                else{
                    temp.addAll(smsCollections);
                }
                result=SmsCollection.exportToFile(temp,filePath);
                // Success shows the full path and ends selection mode. On failure a message
                // appears and the selection is kept.
                if(result){
                    MaterialAlertDialogBuilder builder2= new MaterialAlertDialogBuilder(requireActivity());
                    builder2.setMessage(getString(R.string.sms_export_complete,filePath));
                    builder2.setPositiveButton(R.string.close,(dialog2, which2) -> {
                    });
                    builder2.show();
                    if(selectMode){
                        selectMode=false;
                        selected.clear();
                        adapter.notifyDataSetChanged();
                    }
                    Logger.v(Tag, "Export of sms commands to file "+filePath +" completed", true);
                    return;
                }
                Logger.v(Tag, "Export of sms commands to file "+filePath +" failure", true);
                MaterialAlertDialogBuilder builder3= new MaterialAlertDialogBuilder(requireActivity());
                builder3.setMessage(getString(R.string.sms_export_failure));
                builder3.setPositiveButton(R.string.close,(dialog2, which2) -> {
                });
                builder3.show();
            });
            // Cancelling at the name step only logs, and selection mode stays on. Declining the
            // first question, just below, also ends selection mode.
            builder1.setNegativeButton(com.lorvito.updater.R.string.cancel,(dialog1, which1) -> Logger.v(Tag, "Export of sms commands to file canceled", true));
            builder1.show();
            editText.requestFocus();


        });
        builder.setNegativeButton(R.string.no,(dialog, which) -> {
            Logger.v(Tag, "Export of sms commands to file canceled", true);
            if(selectMode){
                selectMode=false;
                selected.clear();
                adapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Writes the whole list as JSON under the current login's key. commit is synchronous, so the
     * stored value is current when this returns. Delete and import both end here.
     */
    private void saveCollection(){
        preferences.edit().putString("sms_collection_"+preferences.getString("pref_lgt_login",""),
                new Gson().toJson(smsCollections)).commit();
    }

    /**
     * Public reload for the hosting activity. When a list is stored for the current login, the
     * selection is dropped and the rows are replaced in place. When nothing is stored, rows and
     * selection stay as they are, and only the adapter and empty text are refreshed. It needs
     * onCreateView to have run, since it uses preferences, selected and adapter.
     */
    public void updateFragmentData(){
        Logger.v(Tag, "Update fragment by Activity requiest", false);
        String collectionString = preferences.getString("sms_collection_"+preferences.getString("pref_lgt_login",""), "");
        if (collectionString != null) {
            if(collectionString.length() != 0) {
                selected.clear();
                selectMode=false;
                smsCollections.clear();
                smsCollections.addAll(new Gson().fromJson(collectionString, new TypeToken<ArrayList<SmsCollection>>() {
                }.getType()));
            }
        }
        adapter.notifyDataSetChanged();
        if(smsCollections != null && smsCollections.size() != 0){
            noDataText.setVisibility(View.GONE);
        }
        else{
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An inner, non-static class, so it reads the fragment's selected set and selectMode and
     * launches the fragment's launchers. It shows the list it was constructed with, which is the
     * fragment's smsCollections.
     */
    private class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.ViewHolder> {
        private ArrayList<SmsCollection> list;
        public SmsAdapter(ArrayList<SmsCollection> list){
            this.list=list;
        }

        @NonNull
        @Override
        public SmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View listItem= LayoutInflater.from(parent.getContext()).inflate(R.layout.sms_commannds_item, parent, false);
            return new SmsAdapter.ViewHolder(listItem);
        }

        /**
         * A row's look depends only on whether its position is in selected. A picked row gets a
         * check icon and an unpicked one the SMS icon, both tinted the same green.
         */
        @Override
        public void onBindViewHolder(@NonNull SmsAdapter.ViewHolder holder, int position) {
            holder.nameText.setText(list.get(position).getName());
            holder.descText.setText(list.get(position).getDescription());
            if(selected.contains(position)) {
                holder.icon.setImageResource(R.drawable.ic_checked);
                holder.icon.setColorFilter(getResources().getColor(R.color.colorPrimaryGreen));
            }
            else{
                holder.icon.setImageResource(R.drawable.ic_sms);
                holder.icon.setColorFilter(getResources().getColor(R.color.colorPrimaryGreen));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Replaces only the adapter's reference. The fragment's smsCollections field is left as
         * is, and no change is signalled to the RecyclerView.
         */
        public void setList(ArrayList<SmsCollection> list) {
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView descText;
            private TextView nameText;
            private ImageView icon;
            private ImageView menuButton;
            private CardView cv;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                descText=itemView.findViewById(R.id.desc_text);
                nameText=itemView.findViewById(R.id.name_text);
                menuButton=itemView.findViewById(R.id.more_button);
                cv=itemView.findViewById(R.id.sms_card);
                icon=itemView.findViewById(androidx.media.R.id.icon);

                // In selection mode a click toggles the row, and unpicking the last row ends
                // selection mode; only this row is redrawn. Otherwise the row opens for editing,
                // passing the collection as JSON and its position, and the result comes back
                // through SmsManageRequestLauncher.
                cv.setOnClickListener(view -> {
                    // getAdapterPosition returns NO_POSITION while the row's position is unknown,
                    // for example during pending adapter updates; such clicks are ignored.
                    int position= getAdapterPosition();
                    if(position!=RecyclerView.NO_POSITION) {
                        if(selectMode){
                            if(!selected.contains(position)) {
                                selected.add(position);
                            }
                            else{
                                selected.remove(position);
                                if(selected.size()==0){
                                    selectMode=false;
                                }
                            }
                            notifyItemChanged(position);
                        }
                        else {
                            Intent intent = new Intent(getContext(), SmsCommandActivity.class);
                            String collectionString = new Gson().toJson(smsCollections.get(position));
                            intent.putExtra("collection", collectionString);
                            intent.putExtra("position", position);
                            SmsManageRequestLauncher.launch(intent);
                        }
                    }
                });

                // A long press turns selection mode on and toggles the row, so a long press on a
                // picked row unpicks it, and unpicking the last one ends the mode. Returning true
                // consumes the press.
                cv.setOnLongClickListener(view -> {
                    int position= getAdapterPosition();
                    if(position!=RecyclerView.NO_POSITION) {
                        if(!selectMode){
                            selectMode=true;
                        }
                        if(!selected.contains(position)) {
                            selected.add(position);
                        }
                        else{
                            selected.remove(position);
                            if(selected.size()==0){
                                selectMode=false;
                            }
                        }
                        notifyItemChanged(position);
                    }
                    return true;
                });

                // The menu offers three actions, keyed by item id: 0 opens device assignment, 1
                // exports this row, and 2 deletes it.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            popupMenu.getMenu().add(0,0,0,getString(R.string.list_of_devices));
                            popupMenu.getMenu().add(0,1,0,getString(R.string.sms_export));
                            popupMenu.getMenu().add(0,2,0,getString(R.string.delete));
                            popupMenu.show();
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Item 0 uses the position read when the menu was opened;
                                    // items 1 and 2 read it again at click time. The added
                                    // device_select extra is the only difference from a row click.
                                    if(item.getItemId()==0){
                                        Intent intent = new Intent(getContext(), SmsCommandActivity.class);
                                        String collectionString = new Gson().toJson(smsCollections.get(position));
                                        intent.putExtra("collection", collectionString);
                                        intent.putExtra("position", position);
                                        intent.putExtra("device_select", true);
                                        SmsManageRequestLauncher.launch(intent);
                                    }
                                    if(item.getItemId()==1){
                                        int position= getAdapterPosition();
                                        if(position!=RecyclerView.NO_POSITION) {
                                            // Adds this row to the selection and exports. Rows
                                            // that were already picked stay in the set, so they
                                            // are exported too.
                                            selectMode=true;
                                            selected.add(position);
                                            exportSmsCommand();
                                        }
                                    }
                                    if(item.getItemId()==2){
                                        int position = getAdapterPosition();
                                        if(position!=RecyclerView.NO_POSITION) {
                                            // Deletes only this row, after confirmation; the rest
                                            // of the selection is dropped as well.
                                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                                            builder.setTitle(com.lorvito.updater.R.string.warning_title);
                                            builder.setMessage(R.string.delete_one_sms_command);
                                            builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                                // Removes by the position read when the menu item
                                                // was chosen. Selection is cleared, as positions shift.
                                                smsCollections.remove(position);
                                                selected.clear();
                                                selectMode=false;
                                                saveCollection();
                                                adapter.notifyDataSetChanged();
                                                if (smsCollections.size() == 0) {
                                                    noDataText.setVisibility(View.VISIBLE);
                                                }
                                            });
                                            builder.setNegativeButton(R.string.no, null);
                                            builder.show();
                                        }
                                    }
                                    return true;
                                }
                            });
                        }
                    }
                });
            }
        }

    }
}
