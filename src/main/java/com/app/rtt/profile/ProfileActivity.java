/*
 * Hosts the user's profile settings as swipeable tabs under a collapsing toolbar and keeps them in
 * step with the login stored in default shared preferences. onCreate decides from the monitoring
 * platform and the login whether the hosting page set applies. It installs a ProfilePagerAdapter
 * for that page set and shows either the pager or a no-login message. The login button opens the
 * login form through LoginBackCodeLauncher; on return the callback compares the stored login with
 * oldUsername, rebuilds the adapter only if the hosting flag flipped, clears cached country data
 * and then either blocks the screen or asks ProfileViewModel to reload. Back presses and
 * touch-downs are first offered to a FriendManageFragment when one is attached.
 */
package com.app.rtt.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

/**
 * Начальная страница редактирования настроек профайла пользователя
 */
public class ProfileActivity extends AppCompatActivity {
    private final String Tag = "ProfileActivity";
    /**
     * Page count of the non-hosting adapter; also the base of the off-screen limit set in
     * onCreate.
     */
    private final int COUNT_PAGER_FRAGMENT = 4;

    private SharedPreferences preferences;

    private TextView loginName, noLoginText;

    private Button loginButton;

    /**
     * Login captured just before the login form launches; the result callback compares it
     * case-insensitively with the stored login to detect an account change.
     */
    private String oldUsername = "";

    private ProfileViewModel viewModel;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProfilePagerAdapter adapter;

    /**
     * Records which page set the installed adapter was built for; the result callback checks it so
     * the adapter is replaced only when the hosting state actually changes.
     */
    private boolean isHosting = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app locale before the framework stores it, so resource
        // lookups in this activity use that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        // Lets this activity load code and resources from on-demand feature modules installed
        // through Play Core.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        setContentView(R.layout.activity_profile);

        CoordinatorLayout rootLayout = findViewById(R.id.activity_profile_root);

        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), rootLayout);

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        setOnBackPressed();

        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);

        CollapsingToolbarLayout toolBarLayout = findViewById(R.id.toolbar_layout);
        toolBarLayout.setTitle(getTitle());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        loginName = findViewById(R.id.login_text);
        loginButton = findViewById(R.id.login_button);
        noLoginText = findViewById(R.id.no_login);

        // Hosting mode applies when a monitoring platform is set and differs from the main domain,
        // or when the login contains an asterisk; && binds tighter than ||, so the asterisk test
        // alone is enough. For example, an empty platform with login "a*b" still sets hosting.
        if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")) || preferences.getString("pref_lgt_login", "").contains("*"))
            isHosting = true;

        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed while the
        // other pages stop at started.
        adapter = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);

        // A limit of 6 is above the three or four pages the adapter reports, so no page is
        // destroyed when swiped away and every page fragment stays in the fragment manager, where
        // the back and touch handlers look for FriendManageFragment.
        viewPager.setOffscreenPageLimit(COUNT_PAGER_FRAGMENT + 2);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // A missing login shows "-" here, while the visibility check below treats only an empty
        // string as logged out.
        loginName.setText(preferences.getString("pref_lgt_login", "-"));

        loginButton.setOnClickListener(v -> {
            // A stored registration state of 2 opens the form for an unconfirmed registration; any
            // other value, including the -1 default, passes false.
            int regState = preferences.getInt("reg_state", -1);
            Intent loginLogoutIntent = Commons.get_login_form_params(getApplicationContext());
            if (regState == 2) {
                loginLogoutIntent.putExtra("reg_not_confirm", true);
            } else {
                loginLogoutIntent.putExtra("reg_not_confirm", false);
            }
            loginLogoutIntent.putExtra("start_from_settings", true);
            String login_caption = getString(R.string.login_form_caption_lgt);
            // This local flag shadows the field and, unlike onCreate, ignores an asterisk in the
            // login: it reflects only the platform test and picks the hosting caption.
            boolean isHosting = false;
            if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                login_caption = getString(R.string.login_form_caption_host);
                isHosting = true;
            }
            loginLogoutIntent.putExtra("reg_hosting", isHosting);
            loginLogoutIntent.putExtra("login_caption", login_caption);

            // Saved right before launch so the result callback can tell whether the login changed
            // while the form was open.
            oldUsername = preferences.getString("pref_lgt_login", "");
            LoginBackCodeLauncher.launch(loginLogoutIntent);
        });
        // Set once up front, so the caller receives LOGIN_BACK_CODE whenever this activity
        // finishes.
        setResult(Constants.LOGIN_BACK_CODE);

        // An empty stored login hides the pager (INVISIBLE keeps its layout space) and shows the
        // no-login text instead.
        if (preferences.getString("pref_lgt_login", "").equals("")) {
            viewPager.setVisibility(View.INVISIBLE);
            noLoginText.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            noLoginText.setVisibility(View.GONE);
        }
    }


    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. The result code is ignored; the callback works
     * purely from the login now stored in preferences.
     */
    private final ActivityResultLauncher<Intent> LoginBackCodeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {

                String loginName = preferences.getString("pref_lgt_login", "");
                // The block below runs only when the login changed, ignoring case; switching from
                // "User" to "user" counts as unchanged.
                if (!oldUsername.equalsIgnoreCase(loginName)) {
                    // Same hosting test as onCreate. A new adapter is built only when the outcome
                    // differs from isHosting, because an adapter's page set is fixed at
                    // construction.
                    if ((!WebApi.getMonitoringPlatform(this, "").equals("") &&
                            !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) || preferences.getString("pref_lgt_login", "").contains("*")) {

                        if (!isHosting) {
                            Logger.v(Tag, "Recreate ViewPager adapter. Change hosting settings.", false);
                            isHosting = true;

                            adapter = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);
                            viewPager.setAdapter(adapter);
                        }

                    } else if (isHosting) {
                        Logger.v(Tag, "Recreate ViewPager adapter. Change hosting settings.", false);

                        isHosting = false;
                        adapter = new ProfilePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, isHosting);
                        viewPager.setAdapter(adapter);
                    }

                    // Updates the header and button label for the new state: a filled login shows
                    // the pager, an empty one brings back the no-login text.
                    if (!loginName.isEmpty()) {
                        this.loginName.setText(preferences.getString("pref_lgt_login", "-"));
                        loginButton.setText(R.string.account_button);
                        viewPager.setVisibility(View.VISIBLE);
                        noLoginText.setVisibility(View.GONE);
                    } else {
                        this.loginName.setText("-");
                        loginButton.setText(R.string.sign_button);
                        viewPager.setVisibility(View.INVISIBLE);
                        noLoginText.setVisibility(View.VISIBLE);
                    }
                }

                //Обнуляем все таймауты и списки в любом случае
                preferences.edit().putLong("country_cache_time", 0).commit();
                // Both cache entries are reset after every return from the login form, whether the
                // login changed or not; commit writes synchronously.
                preferences.edit().putString("country_request_list", "").commit();

                // Logins containing an asterisk get a non-cancelable warning whose only button
                // closes this activity, so the pages are not reloaded for them.
                if (loginName.contains("*")) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(com.lorvito.updater.R.string.warning_title)
                            .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(R.string.option_not_available2)
                            .setCancelable(false)
                            .setPositiveButton(R.string.close, (dialogInterface, i) -> finish())
                            .show();
                } else {
                    if (viewModel != null) {

                        // Progress is raised before reloadAllData so observers show loading while
                        // the view model fetches data for the current login.
                        viewModel.getProgress().setValue(true);
                        viewModel.reloadAllData();
                    }

                }
            });

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is always delivered to the views first; the result of super is dropped and
        // true is returned for every event.
        super.dispatchTouchEvent(ev);
        FriendManageFragment fragment = null;
        switch (ev.getAction()) {

            // On each touch-down, the first attached FriendManageFragment is told to handle a back
            // press; its return value is not used here.
            case MotionEvent.ACTION_DOWN: {
                for (Fragment fragment1 : getSupportFragmentManager().getFragments()) {
                    if (fragment1 instanceof FriendManageFragment) {
                        fragment = (FriendManageFragment) fragment1;

                        break;
                    }
                }
                if (fragment != null) {
                    fragment.onBackPressed();
                }

                return true;

            }
        }

        return true;
    }

    private void setOnBackPressed() {
        // Enabled from the start, so this callback receives every back press dispatched to the
        // activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(
                true // default to enabled
        ) {
            @Override
            public void handleOnBackPressed() {

                FriendManageFragment fragment = null;

                for (Fragment fragment1 : getSupportFragmentManager().getFragments()) {
                    if (fragment1 instanceof FriendManageFragment) {
                        fragment = (FriendManageFragment) fragment1;

                        break;
                    }
                }
                // A FriendManageFragment that returns true from onBackPressed has consumed the
                // press and the activity stays open; false, or no such fragment, finishes the
                // activity.
                if (fragment != null) {
                    if (!fragment.onBackPressed())
                        finish();
                } else {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Builds the tab pages for one hosting state fixed at construction; changing the state means
     * creating a new adapter.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        private final boolean isHosting;

        public ProfilePagerAdapter(@NonNull FragmentManager fm, int behavior, boolean isHosting) {
            super(fm, behavior);
            this.isHosting = isHosting;
        }

        @NonNull
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Positions 0 to 2 are the same in both modes, and position 3 is FriendManageFragment
            // without hosting. Any position not matched falls back to an empty Fragment.
            if (position == 0) {
                return new MainProfileFragment();
            } else if (position == 1) {
                return new SecurityFragment();
            } else if (position == 2) {
                return new ChannelFragment();
            } else if (position == 3) {
                if (isHosting)
                    return new FinanceFragment();
                return new FriendManageFragment();
            } else if (position == 4) {
                if (isHosting)
                    return new Fragment();
                return new FinanceFragment();
            }
            return new Fragment();
        }

        @Override
        public int getCount() {
            // Hosting shows three pages (main, security, channel); otherwise COUNT_PAGER_FRAGMENT
            // gives four, the fourth being friend management.
            if (isHosting)
                return 3;
            return COUNT_PAGER_FRAGMENT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem; any position not listed gets an empty
            // title.
            if (position == 0) {
                return getResources().getString(R.string.profile_total);
            } else if (position == 1) {
                return getResources().getString(R.string.profile_security);
            } else if (position == 2) {
                return getResources().getString(R.string.profile_channel);
            } else if (position == 3) {
                if (isHosting)
                    return getResources().getString(R.string.profile_org);
                return getResources().getString(R.string.profile_friends);
            } else if (position == 4) {
                if (isHosting)
                    return getResources().getString(R.string.profile_referal);
                return getResources().getString(R.string.profile_org);
            } else if (position == 5) {
                return getResources().getString(R.string.profile_referal);
            } else {
                return "";
            }
        }
    }
}
