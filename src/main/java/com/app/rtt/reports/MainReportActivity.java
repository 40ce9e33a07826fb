/*
 * Runs the reports screen: a toolbar and a tab strip bound to a ViewPager2 whose pages come from
 * ReportViewPagerAdapter, plus a ReportViewModel scoped to this activity. onCreate wires the
 * views, then reads launch extras to choose a starting tab or to open CreateReportActivity in form
 * mode. The view model's worker result triggers reloading of files and reports and updates the
 * toolbar spinner, which onResume also refreshes. A back-press callback lets the report or files
 * page close its own form card or selection mode first, then returns to the first tab or finishes.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.MainReportActivityLayoutBinding;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.splitcompat.SplitCompat;

import java.util.ArrayList;

public class MainReportActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private Toolbar toolBar;
    private ReportViewPagerAdapter reportViewPagerAdapter;
    private MainReportActivityLayoutBinding binding;
    private ReportViewModel reportViewModel;
    private ProgressBar toolbarProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = MainReportActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.getRoot());
        viewPager = binding.reportViewpager;
        // Setup Toolbar
        toolBar = findViewById(com.lorvito.updater.R.id.toolbar);
        toolBar.setTitle(getString(R.string.nav_report));
        toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(v -> finish());
        // The adapter must be set on the pager before TabLayoutMediator.attach runs, because
        // attach throws when the pager has no adapter; tab titles come from the adapter's getName.
        reportViewPagerAdapter = new ReportViewPagerAdapter(this);
        viewPager.setAdapter(reportViewPagerAdapter);
        toolbarProgress = findViewById(R.id.toolbar_progress);

        tabLayout = binding.tabLayout;
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(reportViewPagerAdapter.getName(position))
        ).attach();

        reportViewModel = new ViewModelProvider(this).get(ReportViewModel.class);

        // Only the codes -1, 2, 3 and 4 leave the pager on its default first page; for example, a
        // result of 0 or 1 jumps to page index 2.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("result")) {
                int result = getIntent().getExtras().getInt("result");
                // Switch to the files tab for any result other than these codes
                if (result != -1 && result != 3
                        && result != 4 && result != 2)
                    viewPager.setCurrentItem(2);
            }
        }

        // With action 1, CreateReportActivity is started on top with form_report_mode set, and
        // this activity stays beneath it in the back stack.
        if (getIntent() != null && getIntent().getExtras() != null) {
            //Open creat report mode
            if (getIntent().getExtras().containsKey("action") && getIntent().getExtras().getInt("action") == 1) {
                Intent activivtyIntent = CreateReportActivity.getActivivtyIntent(this);
                activivtyIntent.putExtra("form_report_mode", true);
                startActivity(activivtyIntent);
            }
        }

        // A missing "result" key reads as 0, so such data also reloads both lists; the spinner is
        // refreshed for any non-null data, whatever the result.
        reportViewModel.getWorkerResult().observe(this, data -> {
            if (data != null) {
                int workerResult = data.getInt("result", 0);
                if (workerResult == 0) {
                    reportViewModel.loadFiles();
                    reportViewModel.loadReports();
                }
                setToolbarProgressVisibilty();
            }
        });
        setOnBackPressed();

    }

    /**
     * Selects the last page by index, so if the adapter reports three pages this moves to index 2.
     */
    public void setArchiveTab() {
        if (viewPager != null) {
            if (reportViewPagerAdapter != null)
                viewPager.setCurrentItem(reportViewPagerAdapter.getItemCount() - 1);
        }
    }

    /**
     * The base context is wrapped with the locale first; SplitCompat.installActivity then lets
     * this activity reach code and resources from split modules installed on demand.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    /**
     * Explicit intent, further limited to this app's package.
     */
    public static void start(Context context) {
        Intent in = new Intent(context, MainReportActivity.class);
        in.setPackage(context.getPackageName());
        context.startActivity(in);
    }

    private void setOnBackPressed() {
        // Enabled from creation and tied to this activity's lifecycle, so every back press comes
        // here instead of the default finish.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void onBackCallBack() {
        int position = viewPager.getCurrentItem();
        FragmentManager fm = getSupportFragmentManager();
        // Each loop below keeps the last matching fragment it finds in the manager's list.
        ArrayList<Fragment> allFragments = new ArrayList<>(fm.getFragments());
        if (position == 1) {
            ReportFragment reportFragment = null;
            for (Fragment f : allFragments) {
                if (f instanceof ReportFragment)
                    reportFragment = (ReportFragment) f;
            }
            try {
                // hideFormCard is tried first and clearSelectMode only if it returns false; a true
                // from either consumes the back press. A missing ReportFragment raises
                // NullPointerException here, which the catch turns into finishing.
                if (!reportFragment.hideFormCard() && !reportFragment.clearSelectMode()) {
                    if (viewPager.getCurrentItem() != 0) {
                        //So back go to first fragment
                        viewPager.setCurrentItem(0);
                    } else {
                        //Already on the first tab, so finish activity
                        finishActivityOnBack();
                    }
                    return;
                }
            } catch (NullPointerException e) {
                finishActivityOnBack();
            }
        } else if (position == 2) {
            FilesFragment filesFragment = null;
            for (Fragment f : allFragments) {
                if (f instanceof FilesFragment)
                    filesFragment = (FilesFragment) f;
            }
            try {
                // A missing FilesFragment finishes the activity straight away.
                if (filesFragment == null) {
                    finishActivityOnBack();
                    return;
                }
                // A true result means selection mode was cleared, and that alone consumes the back
                // press.
                if (!filesFragment.clearSelectMode()) {
                    if (viewPager.getCurrentItem() != 0) {
                        //So back go to first fragment
                        viewPager.setCurrentItem(0);
                    } else {
                        //Already on the first tab, so finish activity
                        finishActivityOnBack();
                    }
                    return;
                }
            } catch (NullPointerException e) {
                finishActivityOnBack();
            }
        } else
            finishActivityOnBack();

    }

    private void finishActivityOnBack() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setToolbarProgressVisibilty();
    }

    /**
     * Reads the worker state from the view model each time, so onResume and the worker observer
     * both bring the spinner in line with it.
     */
    public void setToolbarProgressVisibilty() {
        if (reportViewModel.isReportWorkerRunning())
            toolbarProgress.setVisibility(View.VISIBLE);
        else
            toolbarProgress.setVisibility(View.GONE);
    }
    /**
     * Sets the spinner from the caller's flag, without asking the view model.
     */
    public void setToolbarProgressVisibilty(boolean visible) {
        if (visible)
            toolbarProgress.setVisibility(View.VISIBLE);
        else
            toolbarProgress.setVisibility(View.GONE);
    }

}
