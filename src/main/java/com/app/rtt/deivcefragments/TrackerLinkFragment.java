/*
 * Shows a device's shareable tracking links in a list and lets the user add, edit, delete, share,
 * copy and QR-encode them, working in one of two modes picked by the "mode" argument. In
 * tracker-link mode the list comes from a LinkViewModel observed in onActivityCreated. Deletions
 * go to the server through the LinkDeleteTask thread, and edits come back through
 * AddRequestLauncher, which re-runs the update button. In external-link mode the list is kept as
 * Gson JSON under the "ext_links" preference, and the codes of the displayed links are kept under
 * "checked_items"; both are rewritten on every change. The adapter, the fragment's linkList and
 * the selectedItems position map are shared state, and each handler keeps them in step before
 * calling notifyDataSetChanged.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackerLinkFragment extends Fragment
{
    /**
     * Root view inflated in onCreateView; it is also the anchor view handed to Commons for showing
     * and hiding snack bars.
     */
    private View mView;
    private static final int SHARE_REQUEST = 101;

    /**
     * The adapter is built around the same ArrayList object as linkList, so changing linkList and
     * then calling notifyDataSetChanged is how every handler refreshes the rows.
     */
    private LinkRecyclerAdapter linkAdapter;
    private ArrayList<Link> linkList;
    private LinearLayout noitemLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView noItemText;
    private TextView noparamsText;
    private Button refreshButton;
    private ImageButton addButton, updateButton, deleteButton;
    /**
     * Codes of external links currently marked as shown. In external mode this comes from the
     * hosting DeviceActivity, otherwise it is a fresh empty list; getSelected joins it into the
     * "checked_items" preference.
     */
    private ArrayList<String> selectedTrackers;
    private LinkViewModel mViewModel;
    private String imei;
    private String link_prefix;
    private SharedPreferences preferences;
    private static final String link_suffix = ".html";
    private final static String Tag = "TrackerLink";
    /**
     * Holds the most recently started delete thread; each delete request creates and starts a new
     * one in its place.
     */
    private LinkDeleteTask linkDeleteTask;
    /**
     * Maps adapter positions to true for cards picked in multi-select. Keys are indices into
     * linkList, not link codes, which is why every path that removes items clears this map
     * afterwards.
     */
    private SparseBooleanArray selectedItems;
    /**
     * True while at least one card is picked by a long press; while it is set, a plain tap toggles
     * a card's selection instead of opening the editor.
     */
    private boolean isSelectMode = false;

    /**
     * Values accepted for the "mode" argument: tracker links are loaded from the server, external
     * links are kept in preferences.
     */
    public static final int MODE_TRACKER_LINK = 0;
    public static final int MODE_EXTERNAL_LINK = 1;

    /**
     * Delete kinds passed to LinkDeleteTask: PACKAGE_DELETE sends every selected code at once,
     * SINGLE_DELETE sends the one code given to the constructor.
     */
    private final int PACKAGE_DELETE = 1;
    private final int SINGLE_DELETE = 0;
    private final int ADD_REQUEST = 100;
    private int fragmentType = MODE_TRACKER_LINK;
    /**
     * Content URI string of the last QR image that shareLink inserted into MediaStore;
     * ShareRequestLauncher deletes that image once the chooser returns. Empty means no image was
     * stored.
     */
    private String pathofBmp = "";

    private int ADD_REQUEST1 = 101;

    private boolean onClick = false;

    /**
     * Receives results from EditExtLinkActivity in external mode. Rather than reading a returned
     * link, it reloads linkList wholesale from the "ext_links" preference, then optionally marks a
     * returned code as shown.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher1 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Clearing first makes the stored JSON replace the rows instead of being appended
                // to them.
                linkList.clear();
                String json = preferences.getString("ext_links", "");
                // An empty string means no stored links: Gson is skipped and the empty-state
                // layout is shown instead.
                if(!(json.length() == 0)) {
                    Gson gson = new Gson();
                    Type collectionType = new TypeToken<ArrayList<Link>>(){}.getType();
                    ArrayList<Link> temp = gson.fromJson(json, collectionType);
                    linkList.addAll(temp);
                    linkAdapter.notifyDataSetChanged();
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    noitemLayout.setVisibility(View.GONE);
                }
                else
                {
                    noitemLayout.setVisibility(View.VISIBLE);
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                if (result.getData() != null)
                {
                    // A "code" extra asks for that link to be displayed; it is added to the shown
                    // set only while the display limit allows.
                    if (result.getData().getExtras().containsKey("code"))
                    {
                        String code = result.getData().getExtras().getString("code");
                        if(code.length() != 0)
                        {
                            int trackerLimit = ((DeviceActivity) getActivity()).getTrackerLimit();
                            // Counts as granted when either the login or the password preference
                            // is non-empty; demo users with both empty may show one link. Example:
                            // signed in with a tracker limit of 5 and 5 codes already selected, so
                            // the else branch runs.
                            boolean isGrant = !preferences.getString("pref_lgt_login", "").equals("") || !preferences.getString("pref_lgt_passwd", "").equals("");
                            int maxCount = (isGrant) ? trackerLimit : 1;
                            // Under the limit the code joins the shown set and is persisted; at
                            // the limit the matching link is flipped to not shown instead, so its
                            // checkbox matches the real selection.
                            if (selectedTrackers.size() < maxCount)
                            {
                                addSelected(code);
                                preferences.edit().putString("checked_items", getSelected()).commit();
                            }
                            else
                            {
                                //ищем в списке ссылок, соответствующую ссылку
                                for (Link l : linkList)
                                {
                                    // Stored codes are normalised through Commons.getLinkCode
                                    // before they are compared with the returned code.
                                    if (Commons.getLinkCode(l.getCode()).equals(code))
                                    {
                                        l.setShown(false);
                                        // The flipped shown flag is written back to "ext_links" at
                                        // once, so the next reload from preferences keeps it.
                                        preferences.edit().putString("ext_links", new Gson().toJson(linkList)).commit();
                                        linkAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    });

    /**
     * Receives results from EditLinkActivity in tracker mode. On OK it clicks the update button
     * from code, which reloads from the view model, and then shows the save confirmation.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            if(result.getResultCode() == Activity.RESULT_OK) {
                // Going through callOnClick reuses the update handler's network check: without a
                // connection the user gets the no-internet toast instead of a reload.
                updateButton.callOnClick();
                showSnackBar();
            }
        }
    });

    /**
     * Packs the device imei and the display mode into the fragment arguments, which onCreateView
     * reads back, so both survive the fragment being recreated.
     */
    public static TrackerLinkFragment newInstance(String imei, int mode) {
        Logger.i(Tag, "Create instance of fragment", false);
        Bundle arg = new Bundle();
        arg.putString("imei", imei);
        arg.putInt("mode", mode);
        TrackerLinkFragment fragment = new TrackerLinkFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Inflates the layout, reads the arguments, picks the source of selectedTrackers by mode and
     * wires every button. The view model is not created here: mViewModel stays null until
     * onActivityCreated, which is why the update handler checks it for null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tracker_link_layout, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        link_prefix = "https://" + WebApi.getMonitoringPlatform(requireContext(), "") + "/dv_";
        selectedItems = new SparseBooleanArray();
        //Получаем идентификатор устройства
        Bundle bundle = getArguments();
        // Without arguments, imei stays null and fragmentType keeps its MODE_TRACKER_LINK default.
        if(bundle != null) {
            imei = bundle.getString("imei");
            fragmentType = bundle.getInt("mode");
        }
        linkList = new ArrayList<>();
        noItemText = mView.findViewById(R.id.noitem_text);
        // External mode shares the activity's selected-tracker list and uses a different
        // empty-list message; tracker mode keeps its own empty list.
        if (fragmentType == TrackerLinkFragment.MODE_EXTERNAL_LINK) {
            selectedTrackers = ((DeviceActivity) getActivity()).getSelectedTrackers();
            noItemText.setText(getString(R.string.device_no_link1));
        }
        else {
            selectedTrackers = new ArrayList<>();
        }
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);
        deleteButton = mView.findViewById(R.id.delete_button);
        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        noitemLayout = mView.findViewById(R.id.no_item_layout);
        recyclerView = mView.findViewById(R.id.link_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Hands the adapter the linkList instance itself, not a copy, so both always see the same
        // rows.
        linkAdapter = new LinkRecyclerAdapter(getContext(), linkList);
        recyclerView.setAdapter(linkAdapter);

        // The refresh button is made visible only after a load error (results 1 or 3). It calls
        // reload directly, without the network check the update button performs.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.VISIBLE);
                }
                mViewModel.reload();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i(Tag, "Delete button click", false);
                // A package delete needs at least one selected card; otherwise the user only gets
                // a warning toast.
                if(selectedItems.size() == 0) {
                    CustomTools.ShowToast(getContext(), getString(R.string.share_link_delete_warning));
                    return;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(getString(R.string.block_device_title));
                builder.setMessage(getString(R.string.share_link_delete_package_message));
                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, id) -> {
                    // Tracker links are deleted on the server. The rows are only removed when
                    // LinkDeleteTask reports success, so a failed call leaves the list unchanged.
                    if (fragmentType == TrackerLinkFragment.MODE_TRACKER_LINK) {
                        if(CustomTools.haveNetworkConnection(getContext(), Tag)) {
                            if (progressBar != null)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            // The code is passed as null because LinkDeleteTask builds the
                            // comma-joined code list itself from selectedItems when it runs.
                            linkDeleteTask = new LinkDeleteTask(getContext(), imei, null, PACKAGE_DELETE);
                            linkDeleteTask.start();
                        }
                        else
                        {
                            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                        }
                    }
                    else
                    {
                        // Walks backwards so that removing index i does not shift indices still to
                        // be checked. Example: picks {1, 3} in a list of 5 remove row 3 first and
                        // then row 1, both still pointing at the intended links.
                        for(int i = linkList.size() - 1; i >= 0; i--) {
                            if(selectedItems.get(i)) {
                                // Only shown links have their code in selectedTrackers, so only
                                // those need removing from the shown set.
                                if(linkList.get(i).isShown())
                                    removeSelected(Commons.getLinkCode(linkList.get(i).getCode()));
                                linkList.remove(i);
                            }
                        }
                        // An empty list is stored as "" rather than "[]", which matches the length
                        // check every reader of "ext_links" uses to mean no links.
                        preferences.edit().putString("ext_links", (linkList.size() != 0)? new Gson().toJson(linkList) : "").commit();
                        // Rewrites "checked_items" as the semicolon-joined shown codes left after
                        // the removal.
                        preferences.edit().putString("checked_items", getSelected()).commit();
                        selectedItems.clear();
                        isSelectMode = false;
                        linkAdapter.notifyDataSetChanged();
                        if (linkList.size() != 0)
                        {
                            noitemLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            noitemLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, (dialog, id) -> {});
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Leaves select mode, starts a reload through the view model and hides any open snack bar,
        // including the cached-data prompt shown for result 4.
        updateButton.setOnClickListener(view -> {
            Logger.i(Tag, "Update button click", false);
            if(CustomTools.haveNetworkConnection(getContext(), Tag)) {
                if((isSelectMode)) {
                    isSelectMode = false;
                    selectedItems.clear();
                    linkAdapter.notifyDataSetChanged();
                }
                // mViewModel is null in external mode, where this button is hidden, and before
                // onActivityCreated has run.
                if(mViewModel != null)
                {
                    if(progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    mViewModel.reload();
                    Commons.hideSnackBar(mView);
                }
            }
            else {
                Logger.i(Tag,"No internet connection", false);
                CustomTools.ShowToast(getContext(),
                        getString(R.string.no_internet));
            }
        });

        // Opens the matching editor for a new link after leaving select mode, first applying the
        // add limits of the current mode.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                Logger.i(Tag, "Add button click", false);
                if (isSelectMode)
                {
                    isSelectMode = false;
                    selectedItems.clear();
                    linkAdapter.notifyDataSetChanged();
                }

                if (fragmentType == TrackerLinkFragment.MODE_TRACKER_LINK) {
                    // The "tarid" preference defaults to 4. Values 4 and 5 allow only one tracker
                    // link: with any link already listed, a warning appears instead of the editor.
                    int tarid = preferences.getInt("tarid", 4);
                    Intent intent = new Intent(getActivity(), EditLinkActivity.class);
                    // Mode 0 asks the editor for a new link; a card tap sends mode 1 together with
                    // the link as JSON.
                    intent.putExtra("mode", 0);
                    intent.putExtra("imei", imei);
                    if((tarid == 4)  || (tarid == 5))
                    {
                        //разрешаем добавить одну ссылку
                        if(linkList.size() != 0) {
                            Commons.showAlertDialog(getActivity(), getString(R.string.link_warning_message));
                        }
                        else {
                            AddRequestLauncher.launch(intent);
                        }
                    }
                    else {
                        AddRequestLauncher.launch(intent);
                    }
                }
                else
                {
                    // Demo means both login and password preferences are empty; demo users may
                    // keep only one external link and get an error dialog for a second one.
                    boolean isDemo = preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("");
                    if(isDemo) {
                        if (linkList.size() != 0) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                            builder.setTitle(getString(R.string.error));
                            builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                            builder.setMessage(getString(R.string.demo_link_add_limit));
                            builder.setPositiveButton(R.string.close, (dialog, id) -> {});
                            AlertDialog dialog = builder.create();
                            dialog.show();
                            return;
                        } else {
                            // Both branches launch the same editor intent, whose result goes to
                            // AddRequestLauncher1.
                            Intent intent = new Intent(getActivity(), EditExtLinkActivity.class);
                            intent.putExtra("mode", 0);
                            intent.putExtra("internal", true);
                            AddRequestLauncher1.launch(intent);
                        }
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), EditExtLinkActivity.class);
                        intent.putExtra("mode", 0);
                        intent.putExtra("internal", true);
                        AddRequestLauncher1.launch(intent);
                    }
                }
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Performs a tracker-link delete on a worker thread and then posts the UI update to the main
     * looper. It reads linkList and selectedItems when it runs, so a package delete uses the
     * selection as it stands at that moment.
     */
    private class LinkDeleteTask extends Thread
    {
        private Context context;
        private String imei, code;
        private int mode;

        public LinkDeleteTask(Context ctx, String imei, String code, int mode)
        {
            context = ctx;
            this.imei = imei;
            this.code = code;
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            Logger.i(Tag, "Link delete task started", true);
            String response;

            // A single delete sends the code given to the constructor; a package delete builds the
            // code list from the current selection.
            if (mode == SINGLE_DELETE)
            {
                response = Commons.deleteTrackerLink(context, imei, code);
            }
            else
            {
                // Builds a comma-separated list of the selected codes. Example: picks at positions
                // 0 and 2 with codes "a" and "c" give "a,c".
                String paramCodes = "";
                for(int i = 0; i < linkList.size(); i++) {
                    if(selectedItems.get(i)) {
                        //формируем строку значений
                        //если в строке уже есть символы, ставим запятую
                        if (paramCodes.length() > 0) paramCodes += ",";
                        //добавляем значение в конец листинга
                        paramCodes += linkList.get(i).code;
                    }
                }
                // Overwrites the null code field with the joined list; afterwards only the
                // single-delete branch reads code.
                code = paramCodes;
                response = Commons.deleteTrackerLink(context, imei, paramCodes);
            }

            // Views may only be changed on the main thread, so parsing the response and updating
            // the list run in a Runnable posted to the main looper.
            new Handler(Looper.getMainLooper()).post(()->
            {
                Logger.i(Tag, "Link delete task result: " + response, true);
                // A null or empty response is reported as a load-timeout toast; the spinner and
                // empty state are still updated below.
                if (response != null && response.length() != 0)
                {
                    try
                    {
                        // The response is read as a JSON array whose first object carries an int
                        // "result". Only 1000 removes rows; any other value is turned into a
                        // message by Commons.getTparamError.
                        JSONArray array = new JSONArray(response);
                        int result = array.getJSONObject(0).getInt("result");
                        if(result == 1000)
                        {
                            if(mode == SINGLE_DELETE) {
                                //Ищем удаляемую ссылку по коду
                                for (int i = 0; i < linkList.size(); i++) {
                                    // Removes the first row whose code equals the deleted code,
                                    // then stops.
                                    if (linkList.get(i).code.equals(code)) {
                                        linkList.remove(i);
                                        break;
                                    }
                                }
                                selectedItems.clear();
                            }
                            else
                            {
                                // Again walks backwards so that each removal leaves the lower
                                // selected indices valid.
                                for(int i = linkList.size() - 1; i >= 0; i--) {
                                    if(selectedItems.get(i))
                                        linkList.remove(i);
                                }
                                selectedItems.clear();
                            }

                            //обновляем листинг
                            linkAdapter.notifyDataSetChanged();

                            //обновляем данные для фрагмента
                            mViewModel.getLinksData().getValue().clear();
                            // Replaces the view model's cached list with the current rows, keeping
                            // it in step with linkList after the delete.
                            mViewModel.getLinksData().getValue().addAll(linkList);

                            //Показываем SnackBar уведомление об удачном удалении ссылке
                            showSnackBar();
                        }
                        else
                        {
                            // The error dialog is built only while the activity exists and is not
                            // finishing, since the dialog builder needs that activity.
                            if(getActivity() != null && !getActivity().isFinishing()) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.error));
                                builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                //получаем расшифровку ошибки
                                String errorString = Commons.getTparamError(context, result);
                                builder.setMessage(errorString);
                                builder.setPositiveButton(R.string.ok, (dialog, id) -> {});

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed response is only logged; the spinner, select mode and empty
                        // state are still reset below.
                        e.printStackTrace();
                        Logger.e(Tag, "Link delete task error: " + e.getMessage(), true);
                    }
                }
                else
                {
                    CustomTools.ShowToast(context, getString(R.string.device_load_timeout_error));
                }
                // This reset runs after every outcome: success, server error, parse error or empty
                // response.
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }

                isSelectMode = false;
                if(linkList.size() != 0)
                {
                    noitemLayout.setVisibility(View.GONE);
                }
                else
                {
                    noitemLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    /**
     * A Gson exclusion strategy that drops every Link field except pass and code, so a Link
     * serialised with it carries only those two values.
     */
    public static class LinkExclusionStrategy implements ExclusionStrategy
    {
        /**
         * Matches fields only on Link, by name; a same-named field in any other class is kept.
         */
        @Override
        public boolean shouldSkipField(FieldAttributes f)
        {
            return (f.getDeclaringClass() == Link.class && f.getName().equals("id"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("comment"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("start"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("stop"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("notrack"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("chat"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("networklink"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("shown"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("valid"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("icon"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("deviceModel"))
                    || (f.getDeclaringClass() == Link.class && f.getName().equals("deviceName"));
        }

        /**
         * Never excludes whole classes; all filtering happens per field above.
         */
        @Override
        public boolean shouldSkipClass(Class<?> arg0)
        {
            return false;
        }
    }

    /**
     * A plain data holder that Gson fills from and writes to JSON, both for the "ext_links"
     * preference and for the "link" extra passed to the editors. Fields are matched by name.
     */
    public static class Link
    {
        /**
         * The empty-string defaults let onBindViewHolder call contains and isEmpty on the fields.
         * When JSON omits a field, Gson's use of the default constructor leaves these initial
         * values in place.
         */
        private String deviceName = "";
        private String deviceModel = "";
        private String pass = "";
        private String stop = "";
        private String start = "";
        private String comment = "";
        private String code = "";
        private String id = "";
        private int notrack = 0;
        private int chat = 0;
        private int networklink = 0;
        private boolean valid = false;
        /**
         * Defaults to true, so a parsed link without a "shown" value appears checked in external
         * mode.
         */
        private boolean shown = true;
        private int icon = 1;

        public String getDeviceName() { return deviceName; }
        public void setDeviceName(String name) { this.deviceName = name; }

        public String getDeviceModel() { return deviceModel; }
        public void setDeviceModel(String model) { this.deviceModel = model; }

        public int getIcon() { return icon; }
        public void setIcon(int icon) { this.icon = icon; }
        public boolean isShown() { return shown; }

        public void setShown(boolean shown) { this.shown = shown; }
        public boolean isValid() { return valid; }
        public void setValid(boolean valid) { this.valid = valid; }
        public int getNetworklink() { return networklink; }
        public void setNetworklink(int networklink) { this.networklink = networklink; }
        public String getPass() { return pass; }
        public void setPass(String pass) { this.pass = pass; }
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getComment() { return comment; }
        public void setComment(String comment) { this.comment = comment; }
        public String getStart() { return start; }
        public void setStart(String start) { this.start = start; }
        public String getStop() { return stop; }
        public void setStop(String stop) { this.stop = stop; }
        public int getNotrack() { return notrack; }
        public void setNotrack(int notrack) { this.notrack = notrack; }
        public int getChat() { return chat; }
        public void setChat(int chat) { this.chat = chat; }
    }

    /**
     * Обновляем лист ссылок в фрагменте
     */
    public void updateLinks()
    {
        String json = preferences.getString("ext_links", "");
        if(!(json.length() == 0)) {
            linkList.clear();
            Gson gson = new Gson();
            Type collectionType = new TypeToken<ArrayList<Link>>(){}.getType();
            ArrayList<Link> temp = gson.fromJson(json, collectionType);
            linkList.addAll(temp);
        }
        else
        {
            linkList.clear();
        }
        selectedItems.clear();
        isSelectMode = false;
        linkAdapter.notifyDataSetChanged();

        if(linkList.size() == 0)
        {
            if(noitemLayout != null)
                noitemLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a code only when it is not present yet, so the shown set never holds duplicates.
     */
    private void addSelected(String code)
    {
        if (!selectedTrackers.contains(code))
            selectedTrackers.add(code);
    }

    /**
     * Walks backwards and removes every entry equal to the code, not just the first one.
     */
    private void removeSelected(String code)
    {
        for (int i = selectedTrackers.size() - 1; i >= 0; i--)
        {
            if (selectedTrackers.get(i).equals(code))
                selectedTrackers.remove(i);
        }
    }

    /**
     * Joins the shown codes with ";". Example: ["a", "b"] gives "a;b", and an empty list gives "".
     */
    private String getSelected()
    {
        String selected = "";
        for (String str : selectedTrackers)
        {
            if (selected.length() != 0) selected += ";";
            selected += str;
        }
        return selected;
    }

    /**
     * Inner, non-static class, so it reads the fragment's fields such as selectedItems,
     * fragmentType, link_prefix and preferences directly.
     */
    public class LinkRecyclerAdapter extends RecyclerView.Adapter<LinkRecyclerAdapter.ViewHolder>
    {

        /**
         * The same object as linkList, so list and linkList index the same rows and are used
         * interchangeably below.
         */
        public ArrayList<Link> list;
        private Context context;

        public  LinkRecyclerAdapter(Context context, ArrayList<Link> list)
        {
            this.list = list;
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
        {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.link_item_layout, viewGroup, false);
            return new ViewHolder(context, view);
        }

        @Override
        public void onBindViewHolder(@NonNull LinkRecyclerAdapter.ViewHolder viewHolder, int i)
        {
            if(list.get(i) != null)
            {
                // A code that already contains both "/dv_" and ".html" is shown as it is; anything
                // else is wrapped, for example "abc" becomes link_prefix + "abc.html".
                if(list.get(i).code.contains("/dv_") && list.get(i).code.contains(".html"))
                    viewHolder.addrText.setText(list.get(i).code);
                else
                    viewHolder.addrText.setText(link_prefix + list.get(i).code + link_suffix);

                // The comment line is hidden when the comment is empty.
                if(!list.get(i).comment.isEmpty())
                {
                    viewHolder.nameText.setText(list.get(i).comment);
                    viewHolder.nameText.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.nameText.setVisibility(View.GONE);
                }

                // A zero date "0000-00-00" in start or stop marks an open end. Both zero means
                // unlimited, zero start means from unlimited to stop, and zero stop means from
                // start to unlimited. Those checks come before the validity test, so an invalid
                // link with a zero date still shows a period.
                if(list.get(i).start.contains("0000-00-00") && list.get(i).stop.contains("0000-00-00"))
                {
                    viewHolder.periodText.setText(context.getString(R.string.link_unlim));
                }
                else if(list.get(i).start.contains("0000-00-00") && !list.get(i).stop.contains("0000-00-00"))
                {
                    viewHolder.periodText.setText(context.getString(R.string.link_from) + " " + context.getString(R.string.link_unlim) + " " +
                            context.getString(R.string.link_to) + " " + list.get(i).stop);
                }
                else if(!list.get(i).start.contains("0000-00-00") && list.get(i).stop.contains("0000-00-00"))
                {
                    viewHolder.periodText.setText(context.getString(R.string.link_from)  + " " + list.get(i).start + " " + context.getString(R.string.link_to)  + " " + context.getString(R.string.link_unlim));
                }
                else if(list.get(i).start.length() == 0 && list.get(i).stop.length() == 0 || !list.get(i).isValid())
                {
                    viewHolder.periodText.setText(context.getString(R.string.link_disable));
                }
                else
                {
                    viewHolder.periodText.setText(context.getString(R.string.link_from)
                            + " " + list.get(i).start +
                            " " + context.getString(R.string.link_to) + " " + list.get(i).stop);
                }
            }

            // The colour is set again on every bind because holders are recycled; without the else
            // branch a reused card would keep the selected colour.
            if(selectedItems.get(i))
            {
                viewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
            }
            else
            {
                viewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
            }

            // The shown checkbox is made visible and set only in external mode.
            if (fragmentType == TrackerLinkFragment.MODE_EXTERNAL_LINK)
            {
                viewHolder.showCheck.setVisibility(View.VISIBLE);
                viewHolder.showCheck.setChecked(list.get(i).shown);
            }
        }

        @Override
        public int getItemCount() { return list.size(); }

        /**
         * Its listeners are attached once per holder. Each one resolves its row through
         * getAdapterPosition when clicked, so it follows whichever link the recycled holder
         * currently shows.
         */
        private class ViewHolder extends RecyclerView.ViewHolder
        {
            private CardView cardView;
            private TextView addrText;
            private TextView nameText;
            private TextView periodText;
            private ImageView popupButton;
            private CheckBox showCheck;
            private Context context;

            public ViewHolder(Context ctx, View itemView)
            {
                super(itemView);
                context = ctx;
                addrText = itemView.findViewById(R.id.address_text);
                nameText = itemView.findViewById(R.id.name_text);
                periodText = itemView.findViewById(R.id.from_label);
                cardView = itemView.findViewById(R.id.link_card);
                popupButton = itemView.findViewById(R.id.popup_menu);
                showCheck = itemView.findViewById(com.lib.logger.R.id.checkbox);

                popupButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        PopupMenu popup = new PopupMenu(context, popupButton);
                        // Ignores taps on a holder that is no longer bound to a row.
                        if(getAdapterPosition() == RecyclerView.NO_POSITION) return;

                        // Item ids 0 to 3 mean share, copy, delete and QR; the click listener
                        // below dispatches on these ids.
                        MenuItem item1 = popup.getMenu().add(Menu.NONE, 0, Menu.NONE, context.getString(R.string.popup_link_share));
                        setPopupImage(item1, R.drawable.ic_share_black_24dp);
                        item1.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);

                        MenuItem item2 = popup.getMenu().add(Menu.NONE, 1, Menu.NONE,  context.getString(R.string.popup_link_copy));
                        setPopupImage(item2, R.drawable.ic_content_copy_black_24dp);
                        item2.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);

                        MenuItem item3 = popup.getMenu().add(Menu.NONE, 2, Menu.NONE, context.getString(R.string.popup_link_delete));
                        setPopupImage(item3, R.drawable.ic_delete_black_24dp);
                        item3.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);

                        // The QR entry is added only for tracker links.
                        if (fragmentType == TrackerLinkFragment.MODE_TRACKER_LINK)
                        {
                            MenuItem item4 = popup.getMenu().add(Menu.NONE, 3, Menu.NONE,  context.getString(R.string.popup_link_qr));
                            setPopupImage(item4, R.drawable.ic_qr_code);
                            item4.getIcon().setColorFilter(context.getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
                        }

                        //Force popup icons
                        try {
                            Field[] fields = popup.getClass().getDeclaredFields();
                            for (Field field : fields) {
                                if ("mPopup".equals(field.getName())) {
                                    field.setAccessible(true);
                                    Object menuPopupHelper = field.get(popup);
                                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                    setForceIcons.invoke(menuPopupHelper, true);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }



                        popup.show();

                        // The listener is set right after show, before the user can pick an item.
                        popup.setOnMenuItemClickListener(menuItem -> {
                            int position = getAdapterPosition();
                            if (menuItem.getItemId() == 0 && position != RecyclerView.NO_POSITION)
                            {
                                //отправляем ссылку
                                String period = "";
                                // Only the exact value "0000-00-00 00:00:00" in both fields counts
                                // as unlimited here; otherwise the raw start and stop are used,
                                // without the one-sided cases handled when binding.
                                if(list.get(position).start.equals("0000-00-00 00:00:00") && list.get(position).stop.equals("0000-00-00 00:00:00"))
                                    period = getString(R.string.link_unlim);
                                else
                                    period = context.getString(R.string.link_from) + " " + list.get(position).start + " " +
                                            context.getString(R.string.link_to) + " " + list.get(position).stop;

                                String appVersion = "";
                                try
                                {
                                    // The app's version name goes into the share text; it stays
                                    // empty if the package lookup fails.
                                    appVersion = context.getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    e.printStackTrace();
                                }

                                String server;
                                // When WebApi.equalMainDomain accepts the monitoring platform, the
                                // share text names WebApi.getDomain; otherwise it names the
                                // platform itself.
                                if(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                    server = WebApi.getDomain(requireContext());
                                }
                                else {
                                    server = WebApi.getMonitoringPlatform(requireContext(), "");
                                }

                                String pass = list.get(position).pass;
                                // An empty password is replaced by a placeholder string so the
                                // share message never leaves that slot blank.
                                if(pass.length() == 0) pass = getString(R.string.share_link_passempty);
                                // The shared URL is always built as prefix + code + suffix, unlike
                                // the address shown on the card.
                                shareLink(context, link_prefix + list.get(position).code + link_suffix, period, pass, appVersion, server);
                            }
                            if (menuItem.getItemId() == 1) {
                                CustomTools.ShowToast(getActivity(), getString(R.string.link_copy_text));
                                if (getActivity() != null) {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copies the code as it is when it already contains "/dv_";
                                    // otherwise it copies the wrapped URL. This check is looser
                                    // than the one used for the card and the QR code.
                                    String prefix = (list.get(position).code.contains("/dv_")) ? list.get(position).code : link_prefix + list.get(position).code + link_suffix;
                                    ClipData clip = ClipData.newPlainText("link: ", prefix);
                                    clipboard.setPrimaryClip(clip);
                                }
                            }
                            // Asks for confirmation and then deletes one link, on the server in
                            // tracker mode or locally in external mode.
                            if (menuItem.getItemId() == 2 && position != RecyclerView.NO_POSITION)
                            {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
                                builder.setTitle(getString(R.string.block_device_title));
                                builder.setMessage(getString(R.string.share_link_delete_message));
                                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, id) -> {
                                    if (fragmentType == TrackerLinkFragment.MODE_TRACKER_LINK) {
                                        if(CustomTools.haveNetworkConnection(getContext(), Tag)) {
                                            if (progressBar != null)
                                            {
                                                progressBar.setVisibility(View.VISIBLE);
                                            }
                                            // The code is read when the user confirms, at the
                                            // position captured when the menu item was picked.
                                            linkDeleteTask = new LinkDeleteTask(getContext(), imei, list.get(position).code, SINGLE_DELETE);
                                            linkDeleteTask.start();
                                        }
                                        else
                                        {
                                            CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                        }
                                    } else {
                                        // External links are removed locally: the code leaves the
                                        // shown set if it was shown, and both preferences are
                                        // rewritten before the selection is cleared.
                                        if (linkList.get(position).isShown())
                                            removeSelected(Commons.getLinkCode(linkList.get(position).getCode()));
                                        linkList.remove(position);
                                        preferences.edit().putString("ext_links", (linkList.size() != 0) ? new Gson().toJson(linkList) : "").commit();
                                        preferences.edit().putString("checked_items", getSelected()).commit();
                                        selectedItems.clear();
                                        isSelectMode = false;
                                        linkAdapter.notifyDataSetChanged();
                                        if(linkList.size() != 0)
                                        {
                                            noitemLayout.setVisibility(View.GONE);
                                        }
                                        else
                                        {
                                            noitemLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.no, (dialog, id) -> {
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }

                            if(menuItem.getItemId() == 3)
                            {
                                Intent intent = new Intent(getActivity(), QrActivity.class);
                                // Uses the same "/dv_" plus ".html" rule as the card to decide
                                // whether to wrap the code before QrActivity receives it.
                                String prefix = (list.get(position).code.contains("/dv_") && list.get(position).code.contains(".html"))? list.get(position).code : link_prefix + list.get(position).code + link_suffix;
                                intent.putExtra("link", prefix);
                                startActivity(intent);
                            }
                            return true;
                        });
                    }
                });

                // In select mode a tap toggles the card's pick and colour; otherwise it opens the
                // editor for the mode, passing the link as Gson JSON.
                cardView.setOnClickListener(view ->
                {
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION)
                    {
                        //если находимся в режиме выбора элементов
                        if(isSelectMode) {
                            if(selectedItems.get(position)) {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
                                selectedItems.delete(position);
                            }
                            else {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
                                selectedItems.append(position, true);
                            }
                            // Deselecting the last card leaves select mode, so the next tap opens
                            // the editor again.
                            if (selectedItems.size() == 0) isSelectMode = false;
                        }
                        else
                        {
                            if (fragmentType == TrackerLinkFragment.MODE_TRACKER_LINK) {
                                Intent intent = new Intent(getActivity(), EditLinkActivity.class);
                                intent.putExtra("mode", 1);
                                intent.putExtra("imei", imei);
                                intent.putExtra("link", new Gson().toJson(list.get(position)));
                                AddRequestLauncher.launch(intent);
                            } else {
                                Intent intent = new Intent(getActivity(), EditExtLinkActivity.class);
                                intent.putExtra("mode", 1);
                                intent.putExtra("link", new Gson().toJson(list.get(position)));
                                // The row position goes to the external editor along with the
                                // JSON.
                                intent.putExtra("position", position);
                                intent.putExtra("internal", true);
                                if (getActivity() != null)
                                {
                                    int maxLimit = ((DeviceActivity)getActivity()).getTrackerLimit();
                                    int alreadySelectedItems = ((DeviceActivity)getActivity()).getSelectedTracker();
                                    // The "limit" extra is true while more links may still be
                                    // shown. Example: limit 3 with 3 selected gives false.
                                    intent.putExtra("limit", (alreadySelectedItems < maxLimit));
                                }
                                AddRequestLauncher1.launch(intent);
                            }
                        }
                    }
                });

                //установка обработчика долгого нажатия
                cardView.setOnLongClickListener(view ->
                {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                    {
                        if (!isSelectMode) {
                            isSelectMode = true;
                            cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
                            selectedItems.append(position, true);
                        } else {
                            if (selectedItems.get(position)) {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.colorNavCards));
                                selectedItems.delete(position);
                            } else {
                                cardView.setCardBackgroundColor(getResources().getColor(R.color.md_theme_primaryContainer));
                                selectedItems.append(position, true);
                            }
                        }
                        if (selectedItems.size() == 0) isSelectMode = false;

                    }
                    return true;
                });

                // Toggles whether an external link is displayed. Demo users are limited to a
                // single shown link, while signed-in users are held between one shown link and the
                // activity's limit.
                showCheck.setOnClickListener(view -> {
                    // In demo mode only switching a link on is acted on: after confirmation every
                    // other link is hidden and this code becomes the only entry in the shown set.
                    if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                        final int position = getAdapterPosition();
                        if(position != RecyclerView.NO_POSITION)
                        {
                            boolean currentShown = linkList.get(position).isShown();
                            boolean newShown = !currentShown;
                            if(newShown)
                            {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                                builder.setTitle(context.getString(R.string.block_device_title));
                                builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                builder.setMessage(getString(R.string.demo_warning_message));
                                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, id) -> {
                                    for(Link link : linkList) {
                                        link.setShown(false);
                                    }
                                    linkList.get(position).setShown(newShown);
                                    // The shown set is emptied and refilled with this one code,
                                    // matching the one-link demo rule applied to the rows just
                                    // above.
                                    selectedTrackers.clear();
                                    addSelected(Commons.getLinkCode(linkList.get(position).getCode()));
                                    preferences.edit().putString("checked_items", getSelected()).commit();
                                    preferences.edit().putString("ext_links", (linkList.size() != 0)? new Gson().toJson(linkList) : "").commit();
                                    if (fragmentType == TrackerLinkFragment.MODE_EXTERNAL_LINK) {
                                        ((DeviceActivity) getActivity()).updateFriendFragment();
                                    }
                                    notifyDataSetChanged();
                                });
                                builder.setNegativeButton(R.string.no, (dialog, id) -> {
                                    // Declining unchecks the box again, because the tap had
                                    // already ticked it before the dialog appeared.
                                    showCheck.setChecked(false);
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    } else {
                        final int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            //берем текущее состояние отображения ссылки
                            boolean currentShown = linkList.get(position).isShown();
                            boolean newShown = !currentShown;
                            //проверяем, на ограничения по кол-ву отображаемых устройств
                            if (getActivity() != null) {
                                // Example: a limit of 3 with 3 already shown rejects switching on
                                // a hidden link, and with 1 shown it rejects hiding that last one.
                                // In both cases the box is reverted and the handler returns. The
                                // local selectedItems here is a count from the activity, not the
                                // fragment's map.
                                int maxValue = ((DeviceActivity) getActivity()).getTrackerLimit();
                                int selectedItems = ((DeviceActivity) getActivity()).getSelectedTracker();
                                if (!currentShown && selectedItems == maxValue) {
                                    CustomTools.ShowToast(getContext(), getString(R.string.viewer_no_more_devices));
                                    showCheck.setChecked(false);
                                    return;
                                }
                                //нельзя убрать отображение единственного оставшегося
                                else if (currentShown && selectedItems == 1) {
                                    CustomTools.ShowToast(getContext(), getString(R.string.no_tracker_selected1));
                                    showCheck.setChecked(true);
                                    return;
                                }
                            }

                            linkList.get(position).setShown(newShown);
                            // A link that was not shown is being switched on, so its code joins
                            // the shown set; otherwise it is removed. Both preferences are then
                            // rewritten.
                            if (!currentShown) {
                                addSelected(Commons.getLinkCode(linkList.get(position).getCode()));
                            } else {
                                removeSelected(Commons.getLinkCode(linkList.get(position).getCode()));
                            }
                            preferences.edit().putString("checked_items", getSelected()).commit();
                            preferences.edit().putString("ext_links", (linkList.size() != 0) ? new Gson().toJson(linkList) : "").commit();
                        }
                    }
                });
            }
        }

        /**
         * Tints the icon black and asks for it to be shown with its text; the force-icons
         * reflection above is what makes the popup draw it.
         */
        private void setPopupImage(MenuItem item, int id)
        {
            int darkColor = Color.parseColor("#000000");
            Drawable drawable = getResources().getDrawable(id);
            drawable.setTint(darkColor);
            item.setIcon(drawable);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Shows the save confirmation after 300 ms, with a close action that hides it. The no-argument
     * Handler posts to the calling thread's looper; every caller here runs on the main thread.
     */
    private void showSnackBar()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close),v ->
                {
                    //Закрываем уведомление по нажатию кнопки
                    Commons.hideSnackBar(mView);
                });
            }
        }, 300);

    }

    /**
     * Tracker mode builds a LinkViewModel keyed by the imei and observes its links for the view's
     * lifetime; external mode reads the stored list once and hides the update button.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (fragmentType == TrackerLinkFragment.MODE_TRACKER_LINK) {
            Logger.i(Tag, "Open for internal links", false);
            //Загружаем данные о ссылках
            progressBar.setVisibility(View.VISIBLE);
            // The factory hands the application and the imei to the view model. Scoping it to this
            // fragment keeps it across configuration changes.
            mViewModel = ViewModelProviders.of(TrackerLinkFragment.this, new LinkViewModel.LinkViewModelFactory(getActivity().getApplication(), imei)).get(LinkViewModel.class);
            mViewModel.getLinksData().observe(getViewLifecycleOwner(), link ->
            {
                // Results 0 and 4 both fill the list from the emitted data. Result 4 also shows a
                // snack bar whose action clicks the update button. Result 2 shows the empty state,
                // and 1 or 3 show the refresh button with an error text.
                if(mViewModel.getResult() == 0) {//загружены удачно
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setVisibility(View.GONE);
                    linkList.clear();
                    // A null emission still counts as a successful load and leaves the list empty.
                    if(link != null)
                        linkList.addAll(link);
                    linkAdapter.notifyDataSetChanged();
                    if (linkList.size() != 0) {

                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.GONE);
                    } else {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.VISIBLE);
                    }
                }
                else if(mViewModel.getResult() == 2){
                    noItemText.setText(getString(R.string.device_no_link));
                    noitemLayout.setVisibility(View.VISIBLE);
                }
                else if(mViewModel.getResult() == 3 ||
                        mViewModel.getResult() == 1) { //ошибка загрузки
                    refreshButton.setVisibility(View.VISIBLE);
                    noparamsText.setVisibility(View.VISIBLE);
                    noparamsText.setText(getString(R.string.model_list_load_error) + " " + getString(R.string.no_internet));
                }
                else if (mViewModel.getResult() == 4)
                {
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setVisibility(View.GONE);
                    linkList.clear();
                    if(link != null)
                    {
                        linkList.addAll(link);
                    }

                    linkAdapter.notifyDataSetChanged();
                    if (linkList.size() != 0)
                    {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.GONE);
                    } else
                    {
                        noItemText.setText(getString(R.string.device_no_link));
                        noitemLayout.setVisibility(View.VISIBLE);
                    }
                    Commons.showSnackBar(mView, getString(R.string.data_buffer_read), getString(R.string.objs_update_text), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            updateButton.callOnClick();
                        }
                    });
                }
                // The spinner is hidden after every emission, including result values not handled
                // above.
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            Logger.i(Tag, "Open for external links", false);
            // External links are read once from the "ext_links" preference; later changes arrive
            // through AddRequestLauncher1 or updateLinks.
            String json = preferences.getString("ext_links", "");
            if(!(json.length() == 0)) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<ArrayList<Link>>(){}.getType();
                ArrayList<Link> temp = gson.fromJson(json, collectionType);
                linkList.addAll(temp);
                linkAdapter.notifyDataSetChanged();
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
            else
            {
                noitemLayout.setVisibility(View.VISIBLE);
                if (progressBar != null)
                {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // External links have no server reload, so the update button is hidden.
            updateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Encodes the text as a QR code with the highest error-correction level at a requested 256 by
     * 256 pixels, copying each module bit into a black or white pixel.
     */
    public static Bitmap generateQrCode(String myCodeText) throws WriterException
    {
        Logger.i(Tag, "Qr generating", false);
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);// H = 30% damage

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText, BarcodeFormat.QR_CODE, 256, 256, hintMap);
        // The matrix width is used for both sides, since the requested area is square.
        int CodeWidth = bitMatrix.getWidth();

        Bitmap bmp = Bitmap.createBitmap(CodeWidth, CodeWidth, Bitmap.Config.RGB_565);
        for (int x = 0; x < CodeWidth; x++)
        {
            for (int y = 0; y < CodeWidth; y++)
            {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * Same as the fixed-size version, but with the side length chosen by the caller.
     */
    public static Bitmap generateQrCode(String myCodeText, int size) throws WriterException
    {
        Logger.i(Tag, "Qr generating", false);
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);// H = 30% damage

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(myCodeText, BarcodeFormat.QR_CODE, size, size, hintMap);
        int CodeWidth = bitMatrix.getWidth();

        Bitmap bmp = Bitmap.createBitmap(CodeWidth, CodeWidth, Bitmap.Config.RGB_565);
        for (int x = 0; x < CodeWidth; x++)
        {
            for (int y = 0; y < CodeWidth; y++)
            {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * When the share chooser returns, whatever the result, it deletes the temporary QR image one
     * second later, but only if shareLink stored one.
     */
    private final ActivityResultLauncher<Intent> ShareRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            if (pathofBmp.length() != 0)
            {
                //удаляем временное изображение QR кода
                new Handler().postDelayed(() -> {
                    getActivity().getContentResolver().delete(Uri.parse(pathofBmp), null, null);
                }, 1000);
            }
        }
    });

    /**
     * Sends the link text together with a QR image through the system chooser. The message
     * template gets link, period, password, app version and server in that order. If QR generation
     * fails, the intent carries only the text.
     */
    private void shareLink(Context context, String link, String from, String pass, String appVersion, String server)
    {
        Logger.i(Tag, "Share link", false);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_link_subject));

        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_link_message, link, from, pass, appVersion, server));

        //генерируем QR код
        Bitmap bmp = null;
        try
        {
            bmp = generateQrCode(link);
        }
        catch (WriterException e)
        {
            e.printStackTrace();
            Logger.e(Tag, "Share link error" + e.getMessage(), true);
        }
        if(bmp != null) {
            // The bitmap is written to MediaStore so it can be attached as a content URI; its path
            // is kept so the result callback can delete it.
            pathofBmp = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp,"QR code", null);
            Uri uri = Uri.parse(pathofBmp);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        ShareRequestLauncher.launch(Intent.createChooser(shareIntent, context.getString(R.string.share_link_title)));
    }
}
