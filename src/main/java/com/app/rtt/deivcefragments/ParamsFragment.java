/*
 * Shows a tracker's custom parameters in a list and lets the user add, edit or delete them, or
 * shows a denial layout when the access check fails. onCreateView inflates the views, reads the
 * imei argument and the stored tariff, and wires the buttons. onActivityCreated then builds the
 * ParamsViewModel and, when access is allowed, observes its data, refilling the shared paramList
 * that ParamsAdapter reads. Adding and editing both go through CreateParamActivity via one
 * launcher, and an OK result shows a delayed confirmation snack bar. Deletion is confirmed in a
 * dialog and its reply arrives through the view model's send-data LiveData.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;

public class ParamsFragment extends Fragment {
    /**
     * Log tag passed to every network connectivity check in this fragment.
     */
    private final String Tag = "ParamsFragment";
    private String imei;
    /**
     * The default 4 is replaced from the "tarid" preference in onCreateView; only values above 5
     * unlock the data layout on their own.
     */
    private int userTariff = 4;
    /**
     * Set in onCreateView when a monitoring platform is configured and equalMainDomain rejects it;
     * either this or a tariff above 5 allows the data layout.
     */
    private boolean isHosting = false;
    private ParamsViewModel mViewModel;
    private SharedPreferences preferences;
    /**
     * Shared by the data observer, which clears and refills it, and by ParamsAdapter, which binds
     * rows from it without a copy; adapter positions index straight into it.
     */
    private ArrayList<ParamsViewModel.SelfParameter> paramList;
    private RecyclerView recyclerView;
    private ParamsAdapter adapter;
    private ImageView updateButton;
    private Button refreshButton;
    private Button tariffButton;
    private ImageView addButton;
    private ProgressBar progressBar;
    private TextView noparamsText;
    private Tracker tracker;
    private RelativeLayout denyLayout;
    private RelativeLayout dataLayout;
    private View mView;
    private int ADD_REQUEST = 1000;

    /**
     * Registered as a field initializer so it exists before the fragment reaches STARTED, as the
     * activity result API requires. Both the add button and a card click launch through it; only
     * RESULT_OK shows the save snack bar, so a cancelled screen shows nothing.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if(result.getResultCode() == Activity.RESULT_OK){
                    showSnackBar();
                }
            });

    /**
     * The imei travels in the arguments bundle because onCreateView reads getArguments() without a
     * null check, so the fragment must be built through this method.
     */
    public static ParamsFragment newInstance(String imei) {
        Bundle bundle = new Bundle();
        bundle.putString("imei",imei);
        ParamsFragment packetsFragment = new ParamsFragment();
        packetsFragment.setArguments(bundle);
        return packetsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.params_fragment, container, false);
        denyLayout = mView.findViewById(R.id.root_layout);
        dataLayout = mView.findViewById(R.id.data_layout);
        tariffButton = mView.findViewById(R.id.tarif_button);
        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);
        recyclerView = mView.findViewById(R.id.rv_params);
        noparamsText = mView.findViewById(R.id.no_params_text);
        refreshButton = mView.findViewById(R.id.refresh_button);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        paramList = new ArrayList<>();
        imei = getArguments().getString("imei");
        userTariff = preferences.getInt("tarid", 4);
        // The empty check comes first, so equalMainDomain only sees a non-empty platform. Example:
        // an empty platform keeps isHosting false; a non-empty one that equalMainDomain rejects
        // sets it true.
        if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
            isHosting = true;
        }

        // Example: tariff 6 shows the data layout; tariff 5 without hosting shows the denial
        // layout. onActivityCreated repeats the same test to decide whether to load data at all.
        if (userTariff > 5 || isHosting) {
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        }else {
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }

        // mViewModel is assigned later, in onActivityCreated, so this handler relies on that
        // having run. The spinner shown here is hidden by the data observer when the next result
        // arrives.
        refreshButton.setOnClickListener((view) -> {
            if (progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
            }
            mViewModel.reload();
        });

        adapter = new ParamsAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        addButton.setOnClickListener(view -> {
            Intent i = CreateParamActivity.newInstance(getActivity(), imei);
            AddRequestLauncher.launch(i);
        });

        // Unlike the refresh button, this checks connectivity first and, on success, also hides
        // any snack bar, including the one that result 4 shows with this button as its action.
        updateButton.setOnClickListener(view -> {
            if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
                Commons.hideSnackBar(mView);
            } else {
                CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
            }
        });
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The factory receives the imei read in onCreateView, so this must run after it;
        // ViewModelProviders scopes the model to this fragment, so it survives configuration
        // changes.
        mViewModel = ViewModelProviders.of(this, new ParamsViewModel.
                ParamsViewModelFactory(getActivity().getApplication(),imei)).get(ParamsViewModel.class);

        if(getActivity() != null) {
            // The cast requires the host to be a TrackerEditActivity; any other host throws
            // ClassCastException here.
            tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
            tracker = ((TrackerEditActivity) getActivity()).getTracker();
        }

        if (userTariff > 5 || isHosting) {
            progressBar.setVisibility(View.VISIBLE);
            // Observed with the view lifecycle owner, so the observer is dropped when the view is
            // destroyed and re-added with the new view.
            mViewModel.getData().observe(getViewLifecycleOwner(), selfParameters -> {
                // Cleared on every emission, so results 1, 2 and 3 leave the list empty and the
                // adapter shows no rows.
                paramList.clear();
                // Results 0 and 4 both fill the list when data is non-empty; on an empty list, 0
                // shows the refresh button and 4 hides it, and 4 also shows a snack bar.
                if (mViewModel.getResult() == 0) {
                    if (selfParameters.size() != 0) {
                        noparamsText.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                        paramList.addAll(selfParameters);
                    } else {
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        noparamsText.setText(getString(R.string.param_epsent_message));
                    }
                } else if (mViewModel.getResult() == 2) {
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setText(getString(R.string.param_epsent_message));
                } else if (mViewModel.getResult() == 3 || mViewModel.getResult() == 1) {
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    noparamsText.setText(getString(R.string.params_load_error) + " " + getString(R.string.no_internet));
                } else if (mViewModel.getResult() == 4) {
                    if (selfParameters.size() != 0) {
                        noparamsText.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                        paramList.addAll(selfParameters);
                    } else {
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                        noparamsText.setText(getString(R.string.param_epsent_message));
                    }
                    // The snack bar action reuses updateButton's handler, so tapping it goes
                    // through the same connectivity check and reload.
                    Commons.showSnackBar(mView, getString(R.string.data_buffer_read), getString(R.string.objs_update_text), (View v) -> {
                        updateButton.callOnClick();
                    });
                }
                // Runs after every branch, including an unmatched result code, so the spinner
                // started before loading is hidden on each emission.
                if(progressBar != null){
                    progressBar.setVisibility(View.GONE);
                }
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Posts the save confirmation 300 ms later on the calling thread's looper, which is the main
     * thread because both callers are UI callbacks.
     */
    private void showSnackBar(){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Commons.showSnackBar(mView, getString(R.string.save_data_ok),getString(R.string.close) ,
                        (View v) -> {
                            Commons.hideSnackBar(mView);
                        });
            }
        }, 300);
    }


    /**
     * Holds no data of its own; every change to paramList must be followed by a notify call, as
     * the data observer does.
     */
    private class ParamsAdapter extends RecyclerView.Adapter<ParamsAdapter.ViewHolder>{
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.params_item_layout,viewGroup,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            viewHolder.idText.setText(paramList.get(i).getId());
            // An empty name shows a placeholder string instead of a blank row.
            viewHolder.nameText.setText((paramList.get(i).getName().length() != 0) ? paramList.get(i).getName() : getString(R.string.signalling_without_name));
        }

        @Override
        public int getItemCount() {
            return paramList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView idText;
            private TextView nameText;
            private ImageView menuButton;
            private CardView cv;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                idText = itemView.findViewById(R.id.id);
                nameText = itemView.findViewById(R.id.name);
                menuButton = itemView.findViewById(R.id.menu_button);
                cv = itemView.findViewById(R.id.param_card);
                cv.setOnClickListener((view) -> {
                    // The position is read at click time and is NO_POSITION while the list is
                    // being rebuilt, so such clicks are ignored instead of indexing paramList.
                    int pos = getAdapterPosition();
                    if(pos != RecyclerView.NO_POSITION){
                        // Passes the clicked parameter along with the imei, unlike the add button,
                        // which passes only the imei.
                        Intent i = CreateParamActivity.newInstance(getActivity(), paramList.get(pos), imei);
                        AddRequestLauncher.launch(i);
                    }
                });

                menuButton.setOnClickListener((view) -> {
                    // The popup is built before the position check but is shown only when the row
                    // still has a position.
                    PopupMenu menu = new PopupMenu(getActivity(), view);
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        // A single item with id 0; the click listener below matches on that id.
                        MenuItem menuItem = menu.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete));
                        Commons.setPopupImage(requireContext(), menuItem, R.drawable.ic_delete_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));
                        Commons.showPopupWithIcons(menu);

                        menu.setOnMenuItemClickListener((item) -> {
                            if (item.getItemId() == 0) {
                                MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(getActivity());
                                adb.setTitle(getString(R.string.block_device_title));
                                adb.setMessage(getString(R.string.param_del_message));
                                adb.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                    // Connectivity is checked only when the user confirms, so an
                                    // offline confirmation shows a toast and sends nothing.
                                    if (CustomTools.haveNetworkConnection(getContext(), Tag)) {
                                        // The previous observer is replaced on each confirmed
                                        // delete. An empty value means nothing pending. "-1" and
                                        // any value other than "1000" are two different errors,
                                        // and "1000" is success.
                                        mViewModel.getSendData().removeObservers(ParamsFragment.this);
                                        mViewModel.getSendData().observe(ParamsFragment.this, (s) -> {
                                            if (s.length() != 0) {
                                                if (s.equals("-1")) {
                                                    CustomTools.ShowToast(getContext(), getString(R.string.del_param_error));
                                                } else if (!s.equals("1000")) {
                                                    CustomTools.ShowToast(getContext(), getString(R.string.del_param_error1));
                                                } else {
                                                    showSnackBar();
                                                }
                                                // Resetting to empty makes the length check skip
                                                // this value, so a later observer, which LiveData
                                                // hands the current value, does not repeat the toast
                                                // or snack bar.
                                                mViewModel.getSendData().setValue("");
                                            }
                                        });

                                        // pos is the position captured when the menu button was
                                        // tapped, so it indexes paramList as it was at that
                                        // moment.
                                        progressBar.setVisibility(View.VISIBLE);
                                        mViewModel.deleteParameter(imei, paramList.get(pos));
                                    } else {
                                        CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                    }
                                });

                                adb.setNegativeButton(R.string.no, (dialog, which) -> {
                                });
                                AlertDialog alertDialog = adb.create();
                                alertDialog.show();
                            }
                            return true;
                        });
                    }
                });
            }
        }
    }

}
