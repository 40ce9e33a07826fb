/*
 * Shows the tables stored for one device, identified by the imei argument, and lets the user add,
 * open or delete them. onCreateView binds the views, reads the tariff from preferences and chooses
 * between the deny layout and the data layout. onActivityCreated then builds the TarrViewModel
 * and, only when access is granted, observes its table list and result code to fill tablesList for
 * TarAdapter. Adding or editing goes through CreateTableActivity via AddRequestLauncher, and
 * deleting goes through the view model's send-data LiveData. The view model exists only after
 * onActivityCreated, so every click handler that calls it relies on that having run first.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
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
import androidx.annotation.Nullable;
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

public class TarrFragment extends Fragment{

    private View mView;

    private String imei;
    private TarrViewModel mViewModel;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Button refreshButton;
    private TextView noparamsText;
    private RelativeLayout denyLayout;
    private RelativeLayout dataLayout;
    private Button tariffButton;
    private ImageView addButton;
    private ImageView updateButton;
    private TarAdapter adapter;
    /**
     * Backing list shared by the data observer and TarAdapter; it is cleared and refilled in
     * place, so the adapter always reads the same list object.
     */
    private ArrayList<TarrViewModel.Table> tablesList;
    private SharedPreferences preferences;
    private Tracker tracker;

    private final String Tag = "TarrFragment";
    /**
     * Tariff read from the "tarid" preference. Values of 5 or less block the table screen unless
     * isHosting is set, and the initial 4 matches the preference default.
     */
    private int userTariff=4;
    /**
     * True only when a monitoring platform is configured and equalMainDomain reports that it
     * differs from the main domain.
     */
    private boolean isHosting=false;

    private int ADD_REQUEST=1000;

    /**
     * Passes the device imei through the arguments bundle so it survives fragment recreation;
     * onCreateView reads it back.
     */
    public static TarrFragment newInstance(String imei){
        Bundle bundle = new Bundle();
        bundle.putString("imei",imei);
        TarrFragment fragment=new TarrFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView=inflater.inflate(R.layout.tarr_fragment,container,false);
        denyLayout=mView.findViewById(R.id.root_layout);
        dataLayout=mView.findViewById(R.id.data_layout);
        tariffButton=mView.findViewById(R.id.tarif_button);
        addButton=mView.findViewById(R.id.add_button);
        updateButton=mView.findViewById(R.id.update_button);
        recyclerView=mView.findViewById(R.id.rv_params);
        noparamsText=mView.findViewById(R.id.no_params_text);
        refreshButton=mView.findViewById(R.id.refresh_button);
        progressBar=mView.findViewById(R.id.progress);

        preferences= PreferenceManager.getDefaultSharedPreferences(getContext());
        tablesList=new ArrayList<>();

        // getArguments() must be non-null here, so the fragment has to be created through
        // newInstance.
        imei=getArguments().getString("imei");
        userTariff= preferences.getInt("tarid",4);

        // An empty platform string means none is set and leaves isHosting false. A non-empty
        // platform that equalMainDomain rejects sets it true.
        if(!WebApi.getMonitoringPlatform(requireContext(), "").equals("")){
            if(!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))){
                isHosting=true;
            }
        }

        // Example: tarid 4 with no hosting shows only the deny layout, while tarid 6, or any
        // tariff on a hosting platform, shows the data layout.
        if(userTariff<=5 && !isHosting){
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }
        else{
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        }

        // Shows the spinner and asks the view model to reload; the data observer hides the spinner
        // again when the new result arrives.
        refreshButton.setOnClickListener(v -> {
            if(progressBar!=null) progressBar.setVisibility(View.VISIBLE);
            mViewModel.reload();
        });


        adapter=new TarAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);


        // Opens CreateTableActivity in add mode; a RESULT_OK return shows the saved-data snackbar.
        addButton.setOnClickListener(v -> {
            Intent intent=CreateTableActivity.newInstance(getActivity(), imei);
            AddRequestLauncher.launch(intent);
        });

        // Same reload as the refresh button, but it checks connectivity first and dismisses any
        // snackbar, including the buffered-data one whose action calls this button.
        updateButton.setOnClickListener(v -> {
            if(CustomTools.haveNetworkConnection(getContext(),Tag)){
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
                Commons.hideSnackBar(mView);
            }
            else{
                CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
            }
        });
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The factory passes the imei so the view model loads tables for this device.
        // ViewModelProviders scopes it to this fragment, so it survives configuration changes.
        mViewModel= ViewModelProviders.of(this,new TarrViewModel.TarrViewModelFactory(getActivity().getApplication(),imei)).get(TarrViewModel.class);

        // The host must be a TrackerEditActivity, because the tariff button handler and the
        // tracker both come from it.
        if(getActivity()!=null){
            tariffButton.setOnClickListener(((TrackerEditActivity) getActivity()).getTarrifButtonClickListener());
            tracker=((TrackerEditActivity) getActivity()).getTracker();
        }

        // With access denied, no data is observed and the spinner is never shown.
        if(userTariff<=5 && !isHosting) return;

        progressBar.setVisibility(View.VISIBLE);
        // Observed with the view lifecycle owner, so callbacks stop when the view is destroyed.
        // The list is cleared first, so only results 0 and 4 with rows leave anything to show, and
        // a result outside 0 to 4 changes no texts at all.
        mViewModel.getData().observe(getViewLifecycleOwner(), tables -> {
            tablesList.clear();
            // Result 0 with rows shows them; with no rows it shows the load-error text and the
            // refresh button.
            if(mViewModel.getResult()==0){
                if(tables.size()!=0){
                    noparamsText.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    tablesList.addAll(tables);
                }
                else{
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.VISIBLE);
                    noparamsText.setText(getString(R.string.table_load_error)+" "+getString(R.string.no_internet));
                }
            }
            else if(mViewModel.getResult()==2){
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                noparamsText.setText(getString(R.string.table_epsent_message));
            }
            else if(mViewModel.getResult()==3 || mViewModel.getResult()==1){
                noparamsText.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                noparamsText.setText(getString(R.string.table_load_error)+" "+getString(R.string.no_internet));
            }
            else if(mViewModel.getResult()==4){
                if(tables.size()!=0){
                    noparamsText.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    tablesList.addAll(tables);
                }
                else{
                    noparamsText.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    noparamsText.setText(getString(R.string.table_epsent_message));
                }
                Commons.showSnackBar(mView, getString(R.string.data_buffer_read), getString(R.string.objs_update_text), view -> updateButton.callOnClick());
            }
            // Reached for every result, so the spinner is hidden and the adapter refreshed even
            // for unhandled codes.
            if(progressBar!=null) progressBar.setVisibility(View.GONE);
            if(adapter!=null) adapter.notifyDataSetChanged();
        });
    }

    /**
     * Registered as a field initializer, so it exists before the fragment is created, as
     * registerForActivityResult requires. It is shared by the add button and the row click, and
     * any result other than RESULT_OK is ignored.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    showSnackBar();
                }
            });

    /**
     * Posts the saved-data snackbar 300 ms later on the calling thread's looper; its action button
     * only hides it.
     */
    private void showSnackBar() {
        final Handler handler = new Handler();
        handler.postDelayed(() -> Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close), view -> Commons.hideSnackBar(mView)), 300);
    }


    private class TarAdapter extends RecyclerView.Adapter<TarAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.params_item_layout, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            viewHolder.idText.setText(tablesList.get(position).getId());
            // An empty name falls back to the no-name string.
            viewHolder.nameText.setText(tablesList.get(position).getName().length() !=0 ? tablesList.get(position).getName() : getString(R.string.signalling_without_name));
            viewHolder.icon.setImageResource(R.drawable.ic_table);
        }

        @Override
        public int getItemCount() {
            // Reads the shared tablesList, so changes to it appear only after
            // notifyDataSetChanged.
            return tablesList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            private TextView idText;
            private TextView nameText;
            private ImageView menuButton;
            private CardView cv;
            private ImageView icon;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                idText=itemView.findViewById(R.id.id);
                nameText=itemView.findViewById(R.id.name);
                menuButton=itemView.findViewById(R.id.menu_button);
                cv=itemView.findViewById(R.id.param_card);
                icon=itemView.findViewById(R.id.icon);

                cv.setOnClickListener(v -> {
                    // NO_POSITION is returned while the row is being removed or rebound, so the
                    // click is dropped instead of indexing tablesList with -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Opens CreateTableActivity with the chosen table for editing; the result
                        // goes to the same launcher used for adding.
                        AddRequestLauncher.launch(CreateTableActivity.newInstance(getActivity(), tablesList.get(position), imei));
                    }
                });

                menuButton.setOnClickListener(v -> {
                    PopupMenu menu=new PopupMenu(getActivity(),v);
                    int position=getAdapterPosition();
                    if(position!=RecyclerView.NO_POSITION){
                        // The menu has a single item with id 0, which the click listener below
                        // checks for.
                        MenuItem item0=menu.getMenu().add(0,0,0,getString(R.string.delete));
                        Commons.setPopupImage(requireContext(),item0,R.drawable.ic_delete_black_24dp,getResources().getColor(R.color.colorPrimaryGreen));

                        Commons.showPopupWithIcons(menu);
                        menu.setOnMenuItemClickListener(item -> {
                            int id=item.getItemId();
                            if(id==0){
                                MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.block_device_title));
                                builder.setMessage(getString(R.string.param_del_message));
                                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                                    if(CustomTools.haveNetworkConnection(getContext(),Tag)){
                                        // Removes the previous delete observer first, so repeated
                                        // deletes don't stack observers that would each show a
                                        // toast.
                                        mViewModel.getSendData().removeObservers(TarrFragment.this);
                                        mViewModel.getSendData().observe(TarrFragment.this, s -> {
                                            // An empty value is the reset state and is skipped.
                                            // LiveData redelivers its last value to a new
                                            // observer, which is why the value is set back to ""
                                            // after each reply.
                                            if(s.length()!=0){
                                                // "-1" and any code other than "1000" give two
                                                // different error toasts, while "1000" shows the
                                                // saved-data snackbar.
                                                if(s.equals("-1")) CustomTools.ShowToast(getContext(),getString(R.string.del_param_error));
                                                else if(!s.equals("1000")) CustomTools.ShowToast(getContext(),getString(R.string.del_param_error1));
                                                else showSnackBar();
                                                mViewModel.getSendData().setValue("");
                                            }
                                        });
                                        progressBar.setVisibility(View.VISIBLE);
                                        // Sends the table at the position captured when the menu
                                        // was opened.
                                        mViewModel.deleteTable(imei,tablesList.get(position));
                                    }
                                    else CustomTools.ShowToast(getContext(), getString(R.string.no_internet));
                                });
                                builder.setNegativeButton(R.string.no, (dialog, which) -> {

                                });
                                AlertDialog dialog=builder.create();
                                dialog.show();
                            }
                            return true;
                        });
                    }
                });
            }
        }
    }
}
