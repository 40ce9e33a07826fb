/*
 * Edits a table that has an id, a name and a list of rows, where each row pairs a real value with
 * a visible value, and sends it through TarrViewModel for the device given by imei. The static
 * newInstance methods put the starting data into the intent as extras, and onCreate rebuilds the
 * shared parameter table from them. TableAdapter and its view holders then read and write that
 * table's row list in place. Importing a file merges rows from the view model's import LiveData
 * into the same list. Saving checks the input, drops incomplete rows and sends the table, and the
 * reply in the send LiveData closes the screen, setting RESULT_OK only for the code "1000".
 */
package com.app.rtt.deivcefragments;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.aditya.filebrowser.fileoperations.Operations;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

public class CreateTableActivity extends AppCompatActivity {

    /**
     * Either the shared TarrViewModel instance or one created in onCreate; it does the importing
     * and sending, and both results come back through LiveData.
     */
    private TarrViewModel mViewModel;

    /**
     * Log tag, also passed to the network check.
     */
    private final String Tag = "CreateNotifyActivity";

    private Toolbar toolbar;

    private Button saveButton;
    private Button cancelButton;
    private Button addItemButton;
    private Button importButton;

    private TextInputLayout idLayout;
    private TextInputLayout nameLayout;

    private TextInputEditText idText;
    private TextInputEditText nameText;

    private ProgressBar progressBar;

    /**
     * Working copy of the table. onCreate fills it, the adapter shows it, row edits write into it,
     * and save sends it.
     */
    private TarrViewModel.Table parameter;
    private String imei;

    private RecyclerView recyclerView;
    private TableAdapter adapter;

    /**
     * Id the table had when it was opened, passed on to sendTableToServer next to the current id;
     * it stays empty for a new table.
     */
    private String oldId = "";

    /**
     * Latest vertical offset of the app bar: 0 when fully expanded and negative as it collapses.
     * expandToolbar animates from it.
     */
    private int expanded = 0;

    /**
     * Makes the import observer ignore values delivered before the current import has started.
     */
    private boolean importRequested = false;

    private int WRITE_REQUEST = 1000;
    private int APP_FOLDER_REQUEST = 1001;

    /**
     * Gets the file the user picked for import. When the new storage API is needed the picked URI
     * is wrapped in a DocumentFile; otherwise the URI string is passed on. A result other than
     * RESULT_OK does nothing.
     */
    private final ActivityResultLauncher<Intent> AppFolderRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (FileUtils.isNewApiRequired()) {
                    if (result.getResultCode() == RESULT_OK) {
                        Uri fileUri = result.getData().getData();
                        DocumentFile fi = DocumentFile.fromSingleUri(getApplicationContext(), fileUri);
                        Logger.v(Tag, "Import file " + fi.getUri(), false);
                        progressBar.setVisibility(View.VISIBLE);
                        // A new LiveData observer can receive the last stored value right away, so
                        // the flag stays false until the import starts and that stale value is
                        // skipped.
                        importRequested = false;
                        // Removing earlier observers stops repeated imports from stacking handlers
                        // that would each merge the same rows.
                        mViewModel.getImportData().removeObservers(this);
                        mViewModel.getImportData().observe(this, values -> {
                            if (!importRequested) return;
                            // Code 0 means success, 1 a file that could not be loaded, and 2 an
                            // invalid format; any other code only hides the progress bar. Success
                            // with an empty list leaves the table unchanged.
                            int code = mViewModel.getImportResult();
                            if (code == 0) {
                                if (values.size() != 0) {
                                    // Each existing row with text in either field is inserted
                                    // before the imported rows, keeping its order. For example,
                                    // rows A and B plus imported X and Y give A, B, X, Y.
                                    int insertAt = 0;
                                    for (TarrViewModel.Row row : parameter.getRows()) {
                                        if (row.getRealValue().trim().length() != 0 || row.getViewValue().trim().length() != 0) {
                                            values.add(insertAt++, row);
                                        }
                                    }
                                    parameter.getRows().clear();
                                    parameter.getRows().addAll(values);
                                    adapter.notifyDataSetChanged();
                                    // The rows were already copied into the table by addAll, so
                                    // emptying the stored import list keeps the table intact and
                                    // stops a later delivery from merging the same rows again.
                                    mViewModel.getImportData().getValue().clear();
                                    Logger.v(Tag, "Import file successfully", false);
                                }
                            } else if (code == 1) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.file_load_error));
                                mViewModel.getImportData().getValue().clear();
                                Logger.v(Tag, "Import file corrupted", false);
                            } else if (code == 2) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.file_load_error1));
                                mViewModel.getImportData().getValue().clear();
                                Logger.v(Tag, "Invalid format", false);
                            }
                            progressBar.setVisibility(View.GONE);
                        });
                        // Set only after the observer is attached, so just the value produced by
                        // this import is handled.
                        importRequested = true;
                        mViewModel.importRowsFromFile(fi);
                    }
                } else {
                    if (result.getResultCode() == RESULT_OK) {
                        Logger.v(Tag, "Import file " + result.getData().getData().toString(), false);
                        progressBar.setVisibility(View.VISIBLE);
                        importRequested = false;
                        mViewModel.getImportData().removeObservers(this);
                        mViewModel.getImportData().observe(this, values -> {
                            if (!importRequested) return;
                            int code = mViewModel.getImportResult();
                            if (code == 0) {
                                if (values.size() != 0) {
                                    int insertAt = 0;
                                    for (TarrViewModel.Row row : parameter.getRows()) {
                                        if (row.getRealValue().trim().length() != 0 || row.getViewValue().trim().length() != 0) {
                                            values.add(insertAt++, row);
                                        }
                                    }
                                    parameter.getRows().clear();
                                    parameter.getRows().addAll(values);
                                    adapter.notifyDataSetChanged();
                                    mViewModel.getImportData().getValue().clear();
                                    Logger.v(Tag, "Import file successfully", false);
                                }
                            } else if (code == 1) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.file_load_error));
                                mViewModel.getImportData().getValue().clear();
                                Logger.v(Tag, "Import file corrupted", false);
                            } else if (code == 2) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.file_load_error1));
                                mViewModel.getImportData().getValue().clear();
                                Logger.v(Tag, "Invalid format", false);
                            }
                            progressBar.setVisibility(View.GONE);
                        });
                        importRequested = true;
                        mViewModel.importRowsFromFile(result.getData().getData().toString());
                    }
                }
            });

    /**
     * Runs when the permission screen returns. It checks the write permission again instead of
     * reading the result code, and if it is granted it opens the file chooser, whose pick goes to
     * the import launcher. If it is not granted, nothing happens.
     */
    private final ActivityResultLauncher<Intent> WriteRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                boolean granted = Commons.checkWritePermission(CreateTableActivity.this);
                if (granted) {
                    SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), FileChooser.class);
                    // Single selection starting in the saved app folder, or an empty path when
                    // none is stored, with every file type shown.
                    intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                    intent.putExtra("INITIAL_DIRECTORY", defaultSharedPreference.getString("pref_app_folder", ""));
                    intent.putExtra("lang", Commons.getCurrentLocale(getApplicationContext()));
                    Operations.getInstance(getApplicationContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                    AppFolderRequestLauncher.launch(intent);
                }

            });

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before the activity uses it, and SplitCompat
        // makes split-installed code and resources available to this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.create_table_activity_layout);
        CoordinatorLayout mainLayout = findViewById(R.id.main_layout);
        Commons.EnableEgdeToEdgeforActivity(CreateTableActivity.this, getWindow(),
                mainLayout);
        saveButton = findViewById(R.id.save_button);
        cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
        idLayout = findViewById(R.id.id_layout);
        nameLayout = findViewById(R.id.name_layout);
        idText = findViewById(R.id.id_edit);
        nameText = findViewById(R.id.name_edit);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);
        recyclerView = findViewById(R.id.rv_table);
        addItemButton = findViewById(R.id.add_row_button);
        importButton = findViewById(R.id.import_button);
        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        // A "param" extra holds the whole table as JSON for editing, and "param_id" only fills in
        // the id. If both are present, the id from the table wins because it is set afterwards.
        Bundle bld = getIntent().getExtras();
        if (bld != null) {
            if (bld.containsKey("param")) {
                String param = bld.getString("param");
                Gson gson = new Gson();
                parameter = gson.fromJson(param, TarrViewModel.Table.class);
            }
            if (bld.containsKey("imei")) {
                imei = bld.getString("imei");
            }
            if (bld.containsKey("param_id")) {
                String id = bld.getString("param_id");
                idText.setText(id);
            }
        }
        if (parameter != null) {
            idText.setText(parameter.getId());
            nameText.setText(String.valueOf(parameter.getName()));
            oldId = parameter.getId();
            // At least three rows are always shown. For example, an existing table with one row
            // gets two blank rows added.
            while (parameter.getRows().size() < 3) {
                parameter.getRows().add(new TarrViewModel.Row("", ""));
            }
        } else {
            parameter = new TarrViewModel.Table();
            parameter.getRows().add(new TarrViewModel.Row("", ""));
            parameter.getRows().add(new TarrViewModel.Row("", ""));
            parameter.getRows().add(new TarrViewModel.Row("", ""));
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new TableAdapter();
        recyclerView.setAdapter(adapter);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapse_layout);
        collapsingToolbarLayout.setTitle(getString(R.string.tar_create_title));
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.colorAccent));
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        // Adds a blank row at the end. When the count reaches 4, the first three rows are bound
        // again so their delete buttons, hidden at three rows or fewer, become visible; the new
        // row shows its own button when it is bound.
        addItemButton.setOnClickListener(v -> {
            parameter.getRows().add(new TarrViewModel.Row("", ""));
            adapter.notifyItemRangeInserted(parameter.getRows().size() - 1, 1);
            if (parameter.getRows().size() == 4) {
                adapter.notifyItemRangeChanged(0, 3);
            }
        });
        cancelButton.setOnClickListener(v -> {
            finish();
        });
        saveButton.setOnClickListener(v -> {
            // Both id and name must be non-blank. Both errors use the same message, and the app
            // bar is expanded so the fields can be seen.
            if (idText.getText().toString().trim().length() == 0 || nameText.getText().toString().trim().length() == 0) {
                if (idText.getText().toString().trim().length() == 0) {
                    idLayout.setError(getString(R.string.add_param_id_error));
                    idLayout.setErrorEnabled(true);
                }
                if (nameText.getText().toString().trim().length() == 0) {
                    nameLayout.setError(getString(R.string.add_param_id_error));
                    nameLayout.setErrorEnabled(true);
                }
                expandToolbar();
                return;
            }
            // At least one row must have both values filled in; a row with only one value does not
            // count.
            boolean hasRow = false;
            for (TarrViewModel.Row row : parameter.getRows()) {
                if (row.getRealValue().trim().length() != 0 && row.getViewValue().trim().length() != 0) {
                    hasRow = true;
                }
            }
            if (!hasRow) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.tar_create_row_error));
                return;
            }
            if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
                try {
                    parameter.setId(idText.getText().toString());
                    parameter.setName(nameText.getText().toString());
                    // Walks backwards so that removing a row does not shift the rows still to be
                    // checked. For example, rows A/a, blank/b and C/c become A/a and C/c.
                    int reduce = parameter.getRows().size();
                    for (int i = reduce - 1; i >= 0; i--) {
                        TarrViewModel.Row row = parameter.getRows().get(i);
                        if (row.getViewValue().trim().length() == 0 || row.getRealValue().trim().length() == 0) {
                            parameter.getRows().remove(i);
                        }
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // The progress bar stays up until the send result arrives through getSendData.
                    mViewModel.sendTableToServer(imei, parameter, oldId);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_notify_error2));
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
        });
        AppBarLayout appBarLayout = findViewById(com.lorvito.updater.R.id.appbar);
        // Records the offset for expandToolbar.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                expanded = offset;
            }
        });
        // A TarrViewModel instance that already exists is reused; otherwise one is created for
        // this activity with the imei.
        if (TarrViewModel.getInstance() != null)
            mViewModel = TarrViewModel.getInstance();
        else mViewModel = ViewModelProviders.of(this, new TarrViewModel.TarrViewModelFactory(getApplication(), imei)).get(TarrViewModel.class);
        // An empty string means no result yet. "-1" shows one error, any other value except "1000"
        // is shown inside a second error message, and "1000" marks success. Every non-empty value
        // resets the LiveData to empty and finishes, so the next observer does not see it again.
        mViewModel.getSendData().observe(this, data -> {
            if (data.length() != 0) {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (data.equals("-1"))
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_tarr_error1));
                else if (!data.equals("1000"))
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.add_tarr_error, data));
                else {
                    setResult(RESULT_OK);
                }
                mViewModel.getSendData().setValue("");
                finish();
            }
        });
        // Typing in a field clears its error from a failed save.
        idText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                idLayout.setError("");
                idLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                nameLayout.setError("");
                nameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The permission helper reports back through the callback. With the new storage API, the
        // system picker opens at the stored app storage folder if there is one, otherwise at its
        // default location. With the older API, the file chooser opens if permission is granted;
        // if not, the permission screen opens and WriteRequestLauncher continues from there.
        importButton.setOnClickListener(v -> {
            Commons.checkWritePermission(CreateTableActivity.this,
                    (requestCode, granted) -> {
                        if (FileUtils.isNewApiRequired()) {
                            if (FileUtils.isNewApiRequired()) {
                                String uri = FileUtils.getAppStorage(CreateTableActivity.this);
                                DocumentFile folder = null;
                                if (uri.length() != 0) {
                                    Uri fileUri = Uri.parse(uri);
                                    folder = DocumentFile.fromTreeUri(CreateTableActivity.this, fileUri);
                                }
                                if (folder != null) {
                                    FileUtils.openStorageFile(CreateTableActivity.this, folder.getUri(),
                                            AppFolderRequestLauncher);
                                } else {
                                    FileUtils.openStorageFile(CreateTableActivity.this, AppFolderRequestLauncher);
                                }
                            }
                        } else {
                            if (granted) {
                                SharedPreferences defaultSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                Intent intent = new Intent(getApplicationContext(), FileChooser.class);
                                intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
                                intent.putExtra("INITIAL_DIRECTORY", defaultSharedPreference.getString("pref_app_folder", ""));
                                intent.putExtra("lang", Commons.getCurrentLocale(getApplicationContext()));
                                Operations.getInstance(getApplicationContext()).setmCurrentFilterOption(Constants.FILTER_OPTIONS.ALL);
                                AppFolderRequestLauncher.launch(intent);
                            } else {
                                PermissionActivity.startForResult(CreateTableActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WriteRequestLauncher);
                            }
                        }
                    });
        });
        // This is the default result, so leaving by back, cancel or a failed send reports
        // RESULT_CANCELED; only a "1000" reply changes it to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    /**
     * Animates the app bar from its current offset back to 0 over 400 ms, for example from -300 to
     * 0, laying it out again on each frame. If the app bar has no behavior, nothing happens.
     */
    public void expandToolbar() {
        final AppBarLayout appBarLayout = findViewById(com.lorvito.updater.R.id.appbar);
        final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        if (behavior != null) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt();
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.addUpdateListener(animation -> {
                behavior.setTopAndBottomOffset((int) animation.getAnimatedValue());
                appBarLayout.requestLayout();
            });
            valueAnimator.setIntValues(expanded, 0);
            valueAnimator.setDuration(400);
            valueAnimator.start();
        }
    }

    /**
     * Intent for editing an existing table, passed as JSON.
     */
    public static Intent newInstance(Activity activity, TarrViewModel.Table parameter, String imei) {
        Intent instance = new Intent(activity, CreateTableActivity.class);
        Gson gson = new Gson();
        instance.putExtra("param", gson.toJson(parameter));
        instance.putExtra("imei", imei);
        return instance;
    }

    /**
     * Intent for a new table with the id already filled in.
     */
    public static Intent newInstance(Activity activity, String id, String imei) {
        Intent instance = new Intent(activity, CreateTableActivity.class);
        instance.putExtra("param_id", id);
        instance.putExtra("imei", imei);
        return instance;
    }


    /**
     * Intent for a blank new table.
     */
    public static Intent newInstance(Activity activity, String imei) {
        Intent instance = new Intent(activity, CreateTableActivity.class);
        instance.putExtra("imei", imei);
        return instance;
    }

    /**
     * Shows the rows of parameter directly, so any change to that list must be followed by the
     * matching notify call.
     */
    private class TableAdapter extends RecyclerView.Adapter<TableAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_table_item_layout,
                    parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.realText.setText(parameter.getRows().get(position).getRealValue());
            holder.visibleText.setText(parameter.getRows().get(position).getViewValue());
            // Rows can be deleted only while there are more than three, which keeps the three-row
            // minimum.
            if (parameter.getRows().size() > 3) holder.delButton.setVisibility(View.VISIBLE);
            else holder.delButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return parameter.getRows().size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView realText;
            private TextView visibleText;
            private ImageView delButton;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                realText = itemView.findViewById(R.id.real_edit);
                visibleText = itemView.findViewById(R.id.visible_edit);
                delButton = itemView.findViewById(R.id.del_button);
                realText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Edits are written back to the row at the holder's current position;
                        // NO_POSITION means the holder is not tied to a row right now, so the edit
                        // is not saved.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            TarrViewModel.Row row = parameter.getRows().get(position);
                            row.setRealValue(s.toString());
                        }

                    }
                });
                // Done clears focus. Returning false lets the normal Done handling run as well.
                visibleText.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        visibleText.clearFocus();
                    }
                    return false;
                });
                visibleText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            TarrViewModel.Row row = parameter.getRows().get(position);
                            row.setViewValue(s.toString());
                        }

                    }
                });
                // Removes the row under the holder. When three or fewer rows remain, the first
                // three are bound again so their delete buttons hide; for example, deleting one of
                // four rows leaves three rows, none of them deletable.
                delButton.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        parameter.getRows().remove(position);
                        if (parameter.getRows().size() > 3) {
                            adapter.notifyItemRemoved(position);
                        } else {
                            adapter.notifyItemRemoved(position);
                            adapter.notifyItemRangeChanged(0, 3);
                        }
                    }
                });
            }
        }
    }
}
