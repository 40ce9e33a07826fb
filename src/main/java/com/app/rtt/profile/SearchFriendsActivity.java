/*
 * Lets a signed-in user search other users by name and send one of them a friend invite. Typing
 * schedules a SearchViewModel search one second after the last edit once the trimmed text has four
 * or more characters, while the keyboard search action runs it at once; shorter text empties the
 * list. The usersList observer copies each result into friendArrayList, which FriendManageAdapter
 * displays, and switches the empty-state message. Tapping a user who is not yet a friend asks for
 * confirmation and calls sendInvite, and the inviteResult observer reports the outcome and sets
 * RESULT_OK on success.
 */
package com.app.rtt.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFriendsActivity extends AppCompatActivity {

    private final String Tag = "SearchActivity";

    private SearchViewModel viewModel;

    private TextInputEditText searchText;
    private TextInputLayout searchLayout;

    private ProgressBar progressBar;

    private RecyclerView recyclerView;

    private TextView noDataText;

    /**
     * Backing list shared with the adapter; the usersList observer replaces its contents in place
     * so the adapter keeps the same reference.
     */
    private ArrayList<TrackerFriendFragment.Friend> friendArrayList;

    private FriendManageAdapter adapter;

    /**
     * Pending debounced search; cancelled before a new one is scheduled, on the search action and
     * in onDestroy.
     */
    private Timer searchTimer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app locale before the framework stores it; SplitCompat
        // then lets this activity use code and resources from on-demand feature modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Commons.initLocale(this);

        setContentView(R.layout.search_friends_activity_layout);
        RelativeLayout relLayout = findViewById(R.id.search_friends_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), relLayout);

        searchLayout = findViewById(R.id.address_layout);
        searchText = findViewById(R.id.address_edit);
        recyclerView = findViewById(R.id.search_recycle);
        noDataText = findViewById(R.id.nodata_text);
        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        friendArrayList = new ArrayList<>();

        // The adapter receives friendArrayList itself, so the later clear and addAll calls
        // followed by notifyDataSetChanged are what refresh the rows.
        adapter = new FriendManageAdapter(this, friendArrayList, new SparseBooleanArray());
        adapter.setFriendStatus(1);
        adapter.setGroup(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener((view, position) -> {

            // Rows named with the my_friends or new_friends captions, the same captions handed to
            // searchFriends, ignore taps.
            if (!friendArrayList.get(position).getName().equals(getString(R.string.my_friends)) && !friendArrayList.get(position).getName().equals(getString(R.string.new_friends))) {
                // A visible entry is treated as an existing friend and only produces a toast.
                if (friendArrayList.get(position).isVisible()) {
                    CustomTools.ShowToast(this, getString(R.string.user_alredy_friend, friendArrayList.get(position).getName()));
                } else {
                    Commons.hideKeyboard(this);
                    searchText.clearFocus();
                    // The name is read now so the dialog acts on the tapped user even if a later
                    // search replaces the list before Yes is pressed.
                    String friendName = friendArrayList.get(position).getName();
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.add_friend_title)
                            .setMessage(getString(R.string.add_friend_message, friendArrayList.get(position).getName()))
                            .setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                // Network is checked again at confirmation time; without it the
                                // dialog just closes and no invite is sent.
                                if (CustomTools.haveNetworkConnection(this, Tag)) {
                                    String login = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_lgt_login", "");
                                    viewModel.sendInvite(friendName, getString(R.string.user_add_desc, login));
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the under-four-characters error set by the search action as soon as the
                // text changes.
                searchLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Cancelling the previous Timer drops its pending search and ends its thread, so
                // only the last edit within one second triggers a request.
                if (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }

                // Without a connection only the no-internet text is shown; the current results
                // stay listed and nothing is scheduled.
                if (!CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                    noDataText.setVisibility(View.VISIBLE);
                    noDataText.setText(R.string.no_internet);
                    return;
                }

                // Length is measured after trimming but the untrimmed text is sent: "ab  " clears
                // the list, while "abcd " schedules a search for "abcd " after 1000 ms.
                if (s.toString().trim().length() >= 4) {
                    String query = s.toString();
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs off the main thread. Views are touched only through
                            // runOnUiThread, and the text is read when the task is scheduled.
                            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
                            viewModel.searchFriends(query, new String[]{getString(R.string.my_friends), getString(R.string.new_friends)});
                        }
                    }, 1000);
                } else {
                    // Posting an empty list runs the observer, which then picks the empty-state
                    // text for the current field contents.
                    viewModel.getUsersList().setValue(new ArrayList<>());
                }
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search key is handled; returning false leaves the event unconsumed in
                // every case.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }

                    // Runs the search at once on the main thread; one to three non-blank
                    // characters show an error instead, and blank text only hides the keyboard.
                    if (searchText.getText().toString().trim().length() >= 4) {
                        if (!CustomTools.haveNetworkConnection(SearchFriendsActivity.this, Tag)) {
                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText(R.string.no_internet);
                            return false;
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        viewModel.searchFriends(searchText.getText().toString(), new String[]{getString(R.string.my_friends), getString(R.string.new_friends)});
                    } else if (searchText.getText().toString().trim().length() != 0) {
                        searchLayout.setError(getString(R.string.more4_symbol_error));
                    }
                    Commons.hideKeyboard(SearchFriendsActivity.this);
                }
                return false;
            }
        });

        // A null response leaves the list unchanged but still refreshes the adapter and hides the
        // progress bar.
        viewModel.getUsersList().observe(this, friendResponse -> {
            if (friendResponse != null) {
                friendArrayList.clear();
                friendArrayList.addAll(friendResponse);
                if (friendResponse.size() != 0)
                    noDataText.setVisibility(View.GONE);
                else {
                    noDataText.setVisibility(View.VISIBLE);
                    // The empty message depends on the field: clearing it shows search_no_text,
                    // while "ab" (emptied by the short-text path) or a search with no matches
                    // shows search_no_user_text.
                    if (searchText.getText().toString().trim().length() == 0) {
                        noDataText.setText(R.string.search_no_text);
                    } else {
                        noDataText.setText(R.string.search_no_user_text);
                    }
                }
            }
            adapter.notifyDataSetChanged();

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        });

        viewModel.getInviteResult().observe(this, integer -> {
            // Only code 1000 counts as sent; -1 and every other value show the not-sent toast.
            if (integer != -1) {
                if (integer == 1000) {
                    CustomTools.ShowToast(this, getString(R.string.invite_sended));
                    // RESULT_OK overrides the RESULT_CANCELED set in onCreate.
                    setResult(RESULT_OK);
                } else CustomTools.ShowToast(this, getString(R.string.invite_not_sended));
            } else CustomTools.ShowToast(this, getString(R.string.invite_not_sended));
        });

        // RESULT_CANCELED until an invite succeeds.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a pending search from running after the activity is destroyed and
        // ends the timer thread.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        super.onDestroy();
    }
}
