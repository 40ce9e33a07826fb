/*
 * Lists the recorded report files and lets the user open, share or delete them. The list comes
 * from the activity-scoped ReportViewModel: loadFiles fills getFiles, and the observer copies it
 * into items for the adapter. A tap opens a file through a FileProvider content URI with the MIME
 * type taken from its extension. A long tap adds a file to the selection, and while anything is
 * selected taps toggle rows, with an actions bar offering share (ACTION_SEND_MULTIPLE) or delete
 * after a confirmation dialog. Deleting hands the selection to ReportViewModel.deleteFiles, which
 * removes the files and records and reloads the list.
 */
package com.app.rtt.reports;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The report files built (ReportViewModel.loadFiles): a tap opens one in an app for its type; a
 * long tap starts select mode, in which the files can be shared or deleted.
 */
public class FilesFragment extends Fragment {
    private ReportViewModel viewModel;
    private RecyclerView listView;
    private TextView emptyText;
    private View actionsLayout;
    private final List<ReportFile> items = new ArrayList<>();
    /**
     * The selection in tap order, so shared streams follow the order the files were picked; a
     * non-empty set means select mode is on.
     */
    private final Set<ReportFile> selected = new LinkedHashSet<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files_fragment_layout, container, false);
        // Scoped to the activity, so this fragment shares one view model with the other report
        // screens of the activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        listView = view.findViewById(R.id.files_list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(new FilesAdapter());
        emptyText = view.findViewById(R.id.files_empty_text);
        actionsLayout = view.findViewById(R.id.files_actions_layout);
        view.findViewById(R.id.files_share_button).setOnClickListener(v -> share());
        view.findViewById(R.id.files_delete_button).setOnClickListener(v -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.warning_title)
                .setMessage(R.string.report_files_delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // A copy, because clearSelectMode empties the set right after while the delete
                    // still runs on the executor.
                    viewModel.deleteFiles(new ArrayList<>(selected));
                    clearSelectMode();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
        viewModel.getFiles().observe(getViewLifecycleOwner(), files -> {
            items.clear();
            if (files != null) items.addAll(files);
            // ReportFile has no equals of its own and every load builds new objects, so after a
            // reload no old selection survives this step.
            selected.retainAll(items);
            emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            listView.getAdapter().notifyDataSetChanged();
        });
        // Reloads on every view creation; files built since the last visit appear this way.
        viewModel.loadFiles();
        return view;
    }

    static Uri getUri(android.content.Context context, File file) {
        // The authority is the package name plus ".reports", and the file must lie under a path
        // that FileProvider serves for it or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".reports", file);
    }

    static String getMimeType(File file) {
        String name = file.getName();
        // Takes the text after the last dot, lower-cased: "trip.XLSX" gives "xlsx". A name without
        // a dot gives lastIndexOf -1, so the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension the platform map doesn't know falls back to the generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    private void open(ReportFile reportFile) {
        File file = new File(reportFile.getFilePath());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(getUri(requireContext(), file), getMimeType(file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CustomTools.ShowToast(requireContext(), getString(R.string.app_open_error));
        }
    }

    private void share() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ReportFile file : selected) uris.add(getUri(requireContext(), new File(file.getFilePath())));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.nav_report)));
        // The selection ends once the chooser is started, whether or not the user completes the
        // share.
        clearSelectMode();
    }

    /** Leaves select mode; true when it was on. */
    public boolean clearSelectMode() {
        // Nothing selected: nothing changes and false is returned.
        if (selected.isEmpty()) return false;
        selected.clear();
        actionsLayout.setVisibility(View.GONE);
        listView.getAdapter().notifyDataSetChanged();
        return true;
    }

    private class FilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The anonymous subclass exists because RecyclerView.ViewHolder is abstract; the rows
            // use the platform's two-line item layout.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ReportFile file = items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(new File(file.getFilePath()).getName());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(file.getReportName() + ", " + file.getBeginDate() + " - " + file.getEndDate());
            // The activated state marks selected rows; every row is rebound after each change
            // through notifyDataSetChanged.
            holder.itemView.setActivated(selected.contains(file));
            holder.itemView.setOnClickListener(v -> {
                // Outside select mode a tap opens the file; inside it a tap only toggles the row.
                if (selected.isEmpty()) open(file);
                else toggle(file);
            });
            holder.itemView.setOnLongClickListener(v -> {
                toggle(file);
                return true;
            });
        }

        private void toggle(ReportFile file) {
            // remove gives false when the file wasn't selected, and then it is added, so one call
            // flips the row either way.
            if (!selected.remove(file)) selected.add(file);
            // The share/delete bar is visible exactly while at least one file is selected.
            actionsLayout.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
