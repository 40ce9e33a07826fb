/*
 * Shows a list of reports and a form that builds a file from the chosen one. In MODE_TYPES the
 * list holds ReportViewModel.getDefaultReports, built once. In MODE_SAVED it observes getReports
 * and reloads on every resume, shows the create button and allows long-tap selection for deletion.
 * A tap opens the form: trackers as checkboxes kept parallel to the devices list, a period in two
 * "dd.MM.yyyy" edits and a format spinner. Build checks trackers and dates and passes a Gson copy
 * of the report with the chosen format to ReportViewModel.buildReport. It then hides the form and,
 * under MainReportActivity, shows the toolbar progress.
 */
package com.app.rtt.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.journal.JournalViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A list of reports (the built-in types, MODE_TYPES, or the ones the user set up, MODE_SAVED) and
 * the form to build the chosen one: trackers, period (days "dd.MM.yyyy", typed or picked) and
 * file format. Build hands it to ReportViewModel.buildReport; the files tab lists the result. In
 * MODE_SAVED a long tap selects reports for deletion.
 */
public class ReportFragment extends Fragment {
    /**
     * Passed in the "mode" argument by newInstance; onCreateView falls back to MODE_TYPES when
     * there are no arguments.
     */
    public static final int MODE_TYPES = 0, MODE_SAVED = 1;
    /**
     * One pattern for the prefilled day, the picker output and parse, so every text the form
     * writes can be read back.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    private int mode;
    private ReportViewModel viewModel;
    private RecyclerView listView;
    private View formCard, deleteButton;
    private TextView formTitle;
    private LinearLayout trackersLayout;
    private EditText startEdit, stopEdit;
    private Spinner formatSpinner;
    private final List<Report> items = new ArrayList<>();
    /**
     * A HashSet of Report objects, which compare by identity; a reload of saved reports brings new
     * objects that this set does not hold.
     */
    private final Set<Report> selected = new HashSet<>();
    /**
     * Kept index-parallel to devices: box i belongs to devices.get(i), as build relies on.
     */
    private final List<CheckBox> trackerBoxes = new ArrayList<>();
    private List<Commons.DeviceInfo> devices = new ArrayList<>();
    /**
     * The report whose form is open; build copies it, so the list entry itself is not changed.
     */
    private Report current;

    public static ReportFragment newInstance(int mode) {
        ReportFragment fragment = new ReportFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.report_fragment_layout, container, false);
        // getInt gives 0, which is MODE_TYPES, when the key is missing as well.
        mode = getArguments() != null ? getArguments().getInt("mode") : MODE_TYPES;
        viewModel = new ViewModelProvider(requireActivity()).get(ReportViewModel.class);
        listView = view.findViewById(R.id.report_list);
        listView.setLayoutManager(new LinearLayoutManager(requireContext()));
        listView.setAdapter(new ReportsAdapter());
        formCard = view.findViewById(R.id.report_form_card);
        formTitle = view.findViewById(R.id.report_form_title);
        trackersLayout = view.findViewById(R.id.report_trackers_layout);
        startEdit = view.findViewById(R.id.report_start_edit);
        stopEdit = view.findViewById(R.id.report_stop_edit);
        formatSpinner = view.findViewById(R.id.report_format_spinner);
        formatSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.report_format_names)));
        // Both ends default to today, a one-day period; Locale.US keeps the digits ASCII so parse
        // reads them back.
        String today = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(Calendar.getInstance().getTime());
        startEdit.setText(today);
        stopEdit.setText(today);

        Button createButton = view.findViewById(R.id.report_create_button);
        // Creating reports is only offered in the saved-reports list.
        createButton.setVisibility(mode == MODE_SAVED ? View.VISIBLE : View.GONE);
        createButton.setOnClickListener(v -> startActivity(CreateReportActivity.getActivivtyIntent(requireContext())));
        deleteButton = view.findViewById(R.id.report_delete_button);
        deleteButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.warning_title)
                .setMessage(R.string.report_delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // A copy of the selection, since clearSelectMode empties it while deletion
                    // runs on the executor.
                    viewModel.deleteReports(new ArrayList<>(selected));
                    clearSelectMode();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
        view.findViewById(R.id.report_period_button).setOnClickListener(v ->
                Commons.setCalendar(requireContext(), null, getChildFragmentManager(), span -> {
                    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                    // The picked span's two ends are formatted in UTC rather than the device zone
                    // before they land in the edits.
                    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    startEdit.setText(format.format(span.first));
                    stopEdit.setText(format.format(span.second));
                }));
        view.findViewById(R.id.report_build_button).setOnClickListener(v -> build());

        if (mode == MODE_TYPES) {
            items.clear();
            // The built-in types are fixed, so they are loaded once and never observed.
            items.addAll(ReportViewModel.getDefaultReports(requireContext()));
        } else {
            viewModel.getReports().observe(getViewLifecycleOwner(), reports -> {
                items.clear();
                if (reports != null) items.addAll(reports);
                listView.getAdapter().notifyDataSetChanged();
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume makes a report saved in CreateReportActivity appear when the user
        // comes back.
        if (mode == MODE_SAVED) viewModel.loadReports();
    }

    private void openForm(Report report) {
        current = report;
        formTitle.setText(report.getReportName());
        formatSpinner.setSelection(report.getFileFormat());
        // The device list is read again on every open, and a box is checked when the report's
        // assigned trackers hold the device's hide code.
        devices = JournalViewModel.getDevices(requireContext());
        trackersLayout.removeAllViews();
        trackerBoxes.clear();
        for (Commons.DeviceInfo device : devices) {
            CheckBox box = new CheckBox(requireContext());
            box.setText(device.GetDeviceName());
            box.setChecked(report.getAssignedTrackers().contains(device.GetHideCode()));
            trackersLayout.addView(box);
            trackerBoxes.add(box);
        }
        formCard.setVisibility(View.VISIBLE);
    }

    private void build() {
        List<Commons.DeviceInfo> trackers = new ArrayList<>();
        for (int i = 0; i < trackerBoxes.size(); i++)
            if (trackerBoxes.get(i).isChecked()) trackers.add(devices.get(i));
        if (trackers.isEmpty()) {
            Commons.showAlertDialog(requireActivity(), getString(R.string.no_tracker_selected));
            return;
        }
        // Each gives null when the text is not a valid "dd.MM.yyyy" day.
        Calendar start = parse(startEdit.getText().toString()), stop = parse(stopEdit.getText().toString());
        // An unparseable end or a start later than the stop shows both texts in the alert; an
        // equal start and stop is one whole day.
        if (start == null || stop == null || start.after(stop)) {
            Commons.showAlertDialog(requireActivity(), getString(R.string.invalid_date_period, startEdit.getText(), stopEdit.getText()));
            return;
        }
        // a copy, so the list's report keeps its own format and trackers
        Report report = new Gson().fromJson(new Gson().toJson(current), Report.class);
        // Spinner positions equal the Report.FORMAT_* values, so the position is the format.
        report.setFileFormat(formatSpinner.getSelectedItemPosition());
        // buildReport replaces the copy's assigned trackers with the ones checked here.
        viewModel.buildReport(report, trackers, start, stop);
        formCard.setVisibility(View.GONE);
        // The progress is shown only when the host is MainReportActivity; another host gets no
        // progress indicator.
        if (getActivity() instanceof MainReportActivity) ((MainReportActivity) getActivity()).setToolbarProgressVisibilty(true);
    }

    private static Calendar parse(String text) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            // Strict parsing rejects a day past its month's end instead of rolling it into the
            // next month.
            format.setLenient(false);
            // Surrounding spaces are trimmed; the result is midnight of that day in the device's
            // time zone.
            calendar.setTime(format.parse(text.trim()));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** Hides the build form; true when it was shown. */
    public boolean hideFormCard() {
        // formCard is null before the view exists, and then there is nothing to hide.
        if (formCard == null || formCard.getVisibility() != View.VISIBLE) return false;
        formCard.setVisibility(View.GONE);
        return true;
    }

    /** Leaves select mode; true when it was on. */
    public boolean clearSelectMode() {
        if (selected.isEmpty()) return false;
        selected.clear();
        deleteButton.setVisibility(View.GONE);
        listView.getAdapter().notifyDataSetChanged();
        return true;
    }

    private class ReportsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Report report = items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(report.getReportName());
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(report.getReportTypeToString(requireContext()));
            holder.itemView.setActivated(selected.contains(report));
            holder.itemView.setOnClickListener(v -> {
                // In select mode a tap toggles the row; otherwise it opens the build form for that
                // report.
                if (!selected.isEmpty()) toggle(report);
                else openForm(report);
            });
            holder.itemView.setOnLongClickListener(v -> {
                // Built-in types cannot be deleted, so the long tap goes unconsumed there.
                if (mode != MODE_SAVED) return false;
                toggle(report);
                return true;
            });
        }

        private void toggle(Report report) {
            // remove gives false when absent, so one call flips the selection, and the delete
            // button follows whether anything stays selected.
            if (!selected.remove(report)) selected.add(report);
            deleteButton.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
