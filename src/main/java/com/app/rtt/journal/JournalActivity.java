/*
 * Shows the journal events of the user's devices for a picked date span as a filtered list.
 * onCreate wires the layout, builds the adapter around a JournalFilter, restores or defaults the
 * dates held in JournalViewModel and starts the first load. The view model answers through two
 * LiveData streams, either event rows or an error code, which this screen observes. The date
 * button, the refresh button and the return from the filter screen all reuse this path: dates are
 * stored on the view model, loadItems requests data, and the observers refresh the list, the
 * empty-state text and the toolbar count.
 */
package com.app.rtt.journal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.JournalActivityLayoutBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class JournalActivity extends AppCompatActivity {

    private final String Tag = this.getClass().getName();

    private JournalActivityLayoutBinding binding;

    private RecyclerView journalRecycleView;
    private JournalEventsAdapter eventsAdapter;
    private ImageButton filterButton;
    private ImageButton updateButton;
    private Button dateButton;
    private TextView noDataText;
    private JournalViewModel viewModel;

    private JournalFilter journalFilter;

    private Toolbar toolBar;
    /**
     * Devices known to the view model, used as the fallback device list when the filter names
     * none.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * Set once in onCreate and passed to every journal request.
     */
    private boolean isHosting = false;
    private SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before the framework attaches it, so resources
        // resolve in the chosen language; SplitCompat then makes resources from dynamically
        // delivered modules reachable by this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        binding = JournalActivityLayoutBinding.inflate(this.getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, this.getWindow(), binding.getRoot());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        toolBar = binding.include.toolbar;
        toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(v -> {
            finish();
        });
        noDataText = binding.nodataText;
        updateButton = binding.updateButton;
        dateButton = binding.dateButton;
        journalRecycleView = binding.journalRv;
        filterButton = binding.filterButton;

        // Scoped to this activity, so the chosen dates and the loaded rows outlive configuration
        // changes.
        viewModel = new ViewModelProvider(this).get(JournalViewModel.class);
        // This filter object is shared with the adapter and is replaced by a new one whenever the
        // filter screen returns.
        journalFilter = new JournalFilter(this);
        eventsAdapter = new JournalEventsAdapter(this, new ArrayList<>(), journalFilter);
        journalRecycleView.setLayoutManager(new LinearLayoutManager(this));
        journalRecycleView.setAdapter(eventsAdapter);

        // A non-main monitoring platform or a sub-account login ("*") means hosting mode
        if (!WebApi.getMonitoringPlatform(getApplication().getApplicationContext(), "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(getApplication().getApplicationContext(), ""))
                || preferences.getString("pref_lgt_login", "").contains("*"))
            isHosting = true;

        devices = JournalViewModel.getDevices(this);

        dateButton.setOnClickListener(v -> {
            // The picker reopens on the saved span only when all three values are set. On the
            // first open after setDatesRange the span pair is still null, so the picker starts on
            // today..today.
            if (viewModel.getStartDate() != null && viewModel.getStopDate() != null && viewModel.getDatesRange() != null)
                Commons.setCalendar(this,
                        viewModel.getDatesRange(),
                        getSupportFragmentManager(), pickedDateSpan -> {
                            if (pickedDateSpan != null) {
                                setDateFromCalendar(pickedDateSpan);
                                // Reuses the refresh handler, so a new date span also resets the
                                // load time before reloading.
                                updateButton.callOnClick();
                            }
                        });
            else
                Commons.setCalendar(this, new Pair<>(System.currentTimeMillis(), System.currentTimeMillis()),
                        getSupportFragmentManager(), pickedDateSpan -> {
                            if (pickedDateSpan != null) {
                                setDateFromCalendar(pickedDateSpan);
                                updateButton.callOnClick();
                            }
                        });
        });
        // Must run before the first loadItems, which does nothing while either date is null; on a
        // fresh view model this fills in today.
        setDatesRange();

        viewModel.getJournalResultData().observe(this, journalResult -> {
            // Only code 1 is treated as a load failure; any other value is ignored.
            if (journalResult != null && journalResult == 1) {
                binding.progress.setVisibility(View.GONE);
                Logger.v(Tag, "Error of loading journal.", false);
                MaterialAlertDialogBuilder loadErrorDialog = new MaterialAlertDialogBuilder(this);
                loadErrorDialog.setTitle(R.string.error)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.load_journal_error)
                        .setPositiveButton(R.string.close, null)
                        .show();
                // Clearing the value stops the dialog from reappearing, because LiveData hands its
                // last value to the new observer after the activity is recreated.
                viewModel.getJournalResultData().setValue(null);
            }
        });
        viewModel.getEventRows().observe(this, new Observer<ArrayList<JournalEventRow>>() {
            @Override
            public void onChanged(ArrayList<JournalEventRow> journalEventRows) {
                if (journalEventRows != null) {
                    Logger.v(Tag, "Update interface on journal loaded. Journal events count: " + journalEventRows.size(), false);
                    // The adapter gets the filter with the rows, and the toolbar shows the
                    // adapter's count rather than the raw size logged above.
                    eventsAdapter.setItems(journalEventRows, journalFilter);
                    eventsAdapter.notifyDataSetChanged();
                    if (eventsAdapter.getItemCount() != 0) {
                        noDataText.setVisibility(View.GONE);

                        toolBar.setTitle(getString(R.string.nav_journal) + " (" + eventsAdapter.getItemCount() + ")");
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        toolBar.setTitle(R.string.nav_journal);
                    }
                }
                // The spinner is hidden even when a null list arrives.
                binding.progress.setVisibility(View.GONE);
            }
        });

        // Initial load with the dates set just above.
        loadItems(getJournalDevices());

        updateButton.setOnClickListener(v -> {
            viewModel.resetLoadTime();
            loadItems(getJournalDevices());
        });

        filterButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, JournalFilterActivity.class);
            filterLauncher.launch(intent);
        });
    }

    /**
     * Devices chosen in the filter win. If the filter names none, the IMEIs of every known device
     * are used. An empty result means there is nothing to load.
     */
    private String getJournalDevices() {
        String str = journalFilter.devicesToString();
        if (str.isEmpty()) {
            if (devices != null && devices.size() != 0)
                str = JournalFilter.getDevicesImei(devices);
        }
        return str;
    }

    /**
     * Skips the request when no devices or no dates are known. Old rows are cleared before the
     * call, and results arrive only through the observers set in onCreate.
     */
    private void loadItems(String imeiDevices) {
        if (!imeiDevices.isEmpty() && viewModel.getStartDate() != null && viewModel.getStopDate() != null) {
            noDataText.setVisibility(View.INVISIBLE);
            binding.progress.setVisibility(View.VISIBLE);
            eventsAdapter.clearAll();
            eventsAdapter.notifyDataSetChanged();
            // The -1 and null arguments are passed unchanged on every request; the dates go as
            // strings made by Commons.dateToString.
            viewModel.getJournal(imeiDevices, -1, null,
                    Commons.dateToString(viewModel.getStartDate()),
                    Commons.dateToString(viewModel.getStopDate()),
                    isHosting);
        }
    }

    /**
     * For a picked pair (first, second) in milliseconds, first becomes the start date and second
     * the stop date. The pair is kept so the picker can reopen on it, and the button label is
     * rebuilt.
     */
    private void setDateFromCalendar(Pair<Long, Long> pickedDateSpan) {
        if (pickedDateSpan != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(pickedDateSpan.first));
            viewModel.setStartDate(calendar);
            // A fresh Calendar is used so the instance already handed over as the start date is
            // not changed by this code.
            calendar = Calendar.getInstance();
            calendar.setTime(new Date(pickedDateSpan.second));
            viewModel.setStopDate(calendar);
            viewModel.setDatesRange(pickedDateSpan);
            setDatesRange();
        }
    }

    /**
     * Registered in a field initializer, because launchers must be registered before the activity
     * starts. The result code is ignored: the filter is always rebuilt from scratch and applied to
     * the rows already loaded, with no new request.
     */
    private ActivityResultLauncher<Intent> filterLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                journalFilter = new JournalFilter(this);
                eventsAdapter.setFilter(journalFilter);
                eventsAdapter.notifyDataSetChanged();
                if (eventsAdapter.getItemCount() != 0) {
                    noDataText.setVisibility(View.GONE);
                    toolBar.setTitle(getString(R.string.nav_journal) + " (" + eventsAdapter.getItemCount() + ")");
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                    toolBar.setTitle(R.string.nav_journal);
                }
            });

    /**
     * Labels the date button with one day when both dates format the same, otherwise as
     * "start...end". When either date is missing, both are set to the same Calendar for today.
     */
    private void setDatesRange() {
        if (viewModel.getStartDate() != null && viewModel.getStopDate() != null) {
            Logger.v(Tag, "Set date range for journal loading.", false);
            String startDay = Commons.dateToString(viewModel.getStartDate());
            String endDay = Commons.dateToString(viewModel.getStopDate());
            if (endDay.equals(startDay)) {
                Logger.v(Tag, "Start and stop dates is equals.", false);
                binding.dateButton.setText(startDay);
            } else {
                binding.dateButton.setText(startDay + "..." + endDay);
            }
        } else {
            Logger.v(Tag, "Set single date for journal.", false);
            Calendar today = Calendar.getInstance();
            viewModel.setStartDate(today);
            viewModel.setStopDate(today);
            binding.dateButton.setText(Commons.dateToString(today));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers a resume before onCreate has built the adapter; the title carries
        // the item count only when the list is not empty.
        if (eventsAdapter != null && eventsAdapter.getItemCount() != 0) {
            toolBar.setTitle(getString(R.string.nav_journal) + " (" + eventsAdapter.getItemCount() + ")");
        } else {
            toolBar.setTitle(R.string.nav_journal);
        }
    }
}
