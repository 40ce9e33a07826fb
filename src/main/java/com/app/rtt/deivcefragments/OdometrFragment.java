/*
 * Shows the three odometers of one tracker, picked by the "imei" argument, lets the user edit each
 * current value inline, and lists, adds, edits and deletes each odometer's events. onCreateView
 * binds the views, seeds odmList with three zero placeholders and uses the stored tariff and the
 * platform check to show either the deny layout or the data area. onActivityCreated then builds
 * the view model and, only when access is allowed, observes its load results and its set-value
 * results. Each edit field shares a before-text snapshot with its focus listener, text watcher,
 * Done handler, cancel and save buttons and the set-value observer, which together show, hide and
 * roll back its save/cancel buttons. Event screens open through one launcher, and an OK result
 * shows a delayed snackbar.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * Create it through newInstance, because onCreateView reads "imei" from the arguments with no null
 * check, and the host activity must be a TrackerEditActivity for the casts in onActivityCreated.
 */
public class OdometrFragment extends Fragment {
    private final String Tag="OdometerFragment";
    public static final int ODM_EVENT=1;
    public static final int ODM_NOTIFY=2;
    private TextView noparamsText;
    private ProgressBar progressBar;
    private LinearLayout odo1Layout,odo2Layout,odo3Layout;
    private ImageView addButton, updateButton;
    private Button refreshButton;
    private TextView odo1Text, odo2Text, odo3Text;
    private RecyclerView recyclerView;
    private RecyclerView odmRv1, odmRv2, odmRv3;
    private TextInputEditText odm1Edit, odm2Edit, odm3Edit;
    private RelativeLayout odm1BtnLayout,odm2BtnLayout, odm3BtnLayout;
    private Button a1Btn, c1Btn, a2Btn, c2Btn, a3Btn, c3Btn;
    private RelativeLayout denyLayout;
    private RelativeLayout dataLayout;
    private Button tariffButton;
    /**
     * Replaced in onCreateView by the "tarid" preference, which also falls back to 4. Any value of
     * 5 or less hides the data unless isHosting is set.
     */
    private int userTariff=4;
    private SharedPreferences preferences;
    private OdometrViewModel mViewModel;
    private String imei;
    private View mView;
    /**
     * The adapters, the add button and the save handlers read indices 0 to 2, for odometers 1 to
     * 3. For that reason the list is seeded with three placeholders and reseeded whenever a load
     * result leaves it empty.
     */
    private ArrayList<OdometrViewModel.Odometer> odmList;
    private OdmAdapter adapter1, adapter2, adapter3;
    /**
     * Set only in onCreateView. It lets a non-main monitoring platform bypass the tariff check in
     * both onCreateView and onActivityCreated.
     */
    private boolean isHosting=false;
    private Tracker tracker;
    /**
     * One snapshot per edit field, numbered to match the odometer. Besides the focus listener, it
     * is cleared by cancel and by a successful save.
     */
    private String odmBeforeText1="";
    private String odmBeforeText2="";
    private String odmBeforeText3="";



    public OdometrFragment() {
    }

    /**
     * Stores the imei in the fragment arguments, so the framework restores it when it recreates
     * the fragment.
     */
    public static OdometrFragment newInstance(String imei) {
        Bundle bundle=new Bundle();
        bundle.putString("imei",imei);
        OdometrFragment odometrFragment=new OdometrFragment();
        odometrFragment.setArguments(bundle);
        return odometrFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView=inflater.inflate(R.layout.odometr_fragment, container, false);
        denyLayout=mView.findViewById(R.id.root_layout);
        dataLayout=mView.findViewById(R.id.data_layout);
        tariffButton=mView.findViewById(R.id.tarif_button);
        addButton=mView.findViewById(R.id.add_button);
        updateButton=mView.findViewById(com.lorvito.updater.R.id.update_button);
        recyclerView=mView.findViewById(R.id.rv_params);
        noparamsText=mView.findViewById(R.id.no_params_text);
        refreshButton=mView.findViewById(R.id.refresh_button);
        progressBar=mView.findViewById(com.lorvito.updater.R.id.progress);
        odo1Text=mView.findViewById(R.id.odo1_text);
        odo2Text=mView.findViewById(R.id.odo2_text);
        odo3Text=mView.findViewById(R.id.odo3_text);
        odo1Layout=mView.findViewById(R.id.odo1_data_layout);
        odo2Layout=mView.findViewById(R.id.odo2_data_layout);
        odo3Layout=mView.findViewById(R.id.odo3_data_layout);
        odmRv1=mView.findViewById(R.id.rv_odometr1);
        odmRv2=mView.findViewById(R.id.rv_odometr2);
        odmRv3=mView.findViewById(R.id.rv_odometr3);
        odm1Edit=mView.findViewById(R.id.current1_edit);
        odm2Edit=mView.findViewById(R.id.current2_edit);
        odm3Edit=mView.findViewById(R.id.current3_edit);
        odm1BtnLayout=mView.findViewById(R.id.odo1_curernt_buttons_layout);
        odm2BtnLayout=mView.findViewById(R.id.odo2_curernt_buttons_layout);
        odm3BtnLayout=mView.findViewById(R.id.odo3_curernt_buttons_layout);
        a1Btn=mView.findViewById(R.id.save1_current_button);
        c1Btn=mView.findViewById(R.id.cancel1_current_button);
        a2Btn=mView.findViewById(R.id.save2_current_button);
        c2Btn=mView.findViewById(R.id.cancel2_current_button);
        a3Btn=mView.findViewById(R.id.save3_current_button);
        c3Btn=mView.findViewById(R.id.cancel3_current_button);
        preferences= PreferenceManager.getDefaultSharedPreferences(getContext());
        imei=getArguments().getString("imei");
        userTariff=preferences.getInt("tarid",4);
        // Placeholders give the adapters real event lists and give the add button a value to read
        // before the first load result arrives.
        odmList=new ArrayList<>();
        odmList.add(new OdometrViewModel.Odometer(1,0));
        odmList.add(new OdometrViewModel.Odometer(2,0));
        odmList.add(new OdometrViewModel.Odometer(3,0));
        //Проверка на хостинг
        if(!WebApi.getMonitoringPlatform(requireContext(),"").equals("")){
            // isHosting becomes true only when a platform is configured and WebApi does not match
            // it to the main domain. With no platform set, the tariff alone decides.
            if(!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(),""))){
                isHosting=true;
            }
        }

        // Example: tariff 4 on the main domain shows the deny layout, while tariff 6, or any
        // tariff on another platform, shows the data. onActivityCreated tests the exact negation,
        // so observers exist only when the data area is visible.
        if(userTariff<=5 && !isHosting){
            denyLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        }
        else{
            denyLayout.setVisibility(View.GONE);
            dataLayout.setVisibility(View.VISIBLE);
        }
        // Shows the spinner and reloads without a network check. The getData observer hides the
        // spinner again for every result code.
        refreshButton.setOnClickListener(v -> {
                if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
        });
        // Opens the event screen with the imei and odometer 1's current value. AddRequestLauncher
        // handles the result.
        addButton.setOnClickListener(v -> {
                Intent intent = CreateOdmEventActivity.newInstance(getActivity(), imei, odmList.get(0).getValue());
                AddRequestLauncher.launch(intent);
        });
        // Also triggered by the snackbar action shown for result code 4. Unlike refresh, it checks
        // the network first and hides that snackbar.
        updateButton.setOnClickListener(v -> {
            if(CustomTools.haveNetworkConnection(getContext(),Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                mViewModel.reload();
                Commons.hideSnackBar(mView);
            }
            else{
                CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
            }
        });
        // One shared listener tells the three headers apart by view id.
        odo1Text.setOnClickListener(listener);
        odo2Text.setOnClickListener(listener);
        odo3Text.setOnClickListener(listener);
        // Each adapter starts with a placeholder's event list. The getData observer later swaps in
        // the loaded lists through setList.
        adapter1=new OdmAdapter(odmList.get(0).getEvents());
        adapter2=new OdmAdapter(odmList.get(1).getEvents());
        adapter3=new OdmAdapter(odmList.get(2).getEvents());
        odmRv1.setLayoutManager(new LinearLayoutManager(getContext()));
        odmRv1.setAdapter(adapter1);
        odmRv2.setLayoutManager(new LinearLayoutManager(getContext()));
        odmRv2.setAdapter(adapter2);
        odmRv3.setLayoutManager(new LinearLayoutManager(getContext()));
        odmRv3.setAdapter(adapter3);
        // Snapshot of the text taken when the field gains focus. Cancel and a failed save restore
        // it, and the text watcher compares against it. Losing focus, including through
        // clearFocus(), resets it to an empty string. While an edit is pending (its buttons shown,
        // e.g. after Done), focus changes leave the snapshot alone, so it keeps the value from
        // before the edit.
        odm1Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(odm1BtnLayout.getVisibility()==View.VISIBLE){
                    return;
                }
                if(hasFocus){
                    odmBeforeText1=odm1Edit.getText().toString();
                }
                else{
                    odmBeforeText1="";
                }
            }
        });
        odm2Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(odm2BtnLayout.getVisibility()==View.VISIBLE){
                    return;
                }
                if(hasFocus){
                    odmBeforeText2=odm2Edit.getText().toString();
                }
                else{
                    odmBeforeText2="";
                }
            }
        });
        odm3Edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(odm3BtnLayout.getVisibility()==View.VISIBLE){
                    return;
                }
                if(hasFocus){
                    odmBeforeText3=odm3Edit.getText().toString();
                }
                else{
                    odmBeforeText3="";
                }
            }
        });
        // Any change, programmatic ones included, first shows the buttons. afterTextChanged then
        // hides them again when the text equals the snapshot. Example: the snapshot is "120".
        // Typing "1205" shows the buttons, and deleting back to "120" hides them.
        odm1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                odm1BtnLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals(odmBeforeText1)){
                    odm1BtnLayout.setVisibility(View.GONE);
                }
            }
        });
        // On Done an unchanged field drops its buttons. It then loses focus, and because a changed
        // field keeps its buttons visible, the focus listener leaves that field's snapshot intact
        // for a later cancel. Returning false lets the keyboard's default Done handling run as
        // well.
        odm1Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_DONE){
                    if(odm1Edit.getText().toString().equals(odmBeforeText1)){
                        odm1BtnLayout.setVisibility(View.GONE);
                    }
                    odm1Edit.clearFocus();
                }
                return false;
            }
        });
        // Same show/hide rule as odometer 1, against odmBeforeText2.
        odm2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                odm2BtnLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals(odmBeforeText2)){
                    odm2BtnLayout.setVisibility(View.GONE);
                }
            }
        });
        odm2Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_DONE){
                    if(odm2Edit.getText().toString().equals(odmBeforeText2)){
                        odm2BtnLayout.setVisibility(View.GONE);
                    }
                    odm2Edit.clearFocus();
                }
                return false;
            }
        });
        // Same show/hide rule as odometer 1, against odmBeforeText3.
        odm3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                odm3BtnLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString().equals(odmBeforeText3)){
                    odm3BtnLayout.setVisibility(View.GONE);
                }
            }
        });
        odm3Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_DONE){
                    if(odm3Edit.getText().toString().equals(odmBeforeText3)){
                        odm3BtnLayout.setVisibility(View.GONE);
                    }
                    odm3Edit.clearFocus();
                }
                return false;
            }
        });
        // A single listener handles all six save and cancel buttons and picks the action by view
        // id.
        c1Btn.setOnClickListener(valueListener);
        c2Btn.setOnClickListener(valueListener);
        c3Btn.setOnClickListener(valueListener);
        a1Btn.setOnClickListener(valueListener);
        a2Btn.setOnClickListener(valueListener);
        a3Btn.setOnClickListener(valueListener);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The factory carries the imei into the view model. Because ViewModelProviders.of is
        // scoped to this fragment, the same instance survives configuration changes.
        OdometrViewModel.OdometrViewModelFactory factory=new OdometrViewModel.OdometrViewModelFactory(getActivity().getApplication(),imei);
        mViewModel= ViewModelProviders.of(this,factory).get(OdometrViewModel.class);
        if(getActivity()!=null){
            // Both the tariff button's click handler and the tracker come from the host activity.
            tariffButton.setOnClickListener(((TrackerEditActivity)getActivity()).getTarrifButtonClickListener());
            tracker=((TrackerEditActivity)getActivity()).getTracker();
        }
        // When access is denied, nothing is observed, so load and save results never reach this
        // fragment.
        if(userTariff>5 || isHosting) {
            progressBar.setVisibility(View.VISIBLE);
            // Observed with the view lifecycle owner, so the observer goes away with the view and
            // is not stacked when the view is recreated.
            mViewModel.getData().observe(getViewLifecycleOwner(), new Observer<ArrayList<OdometrViewModel.Odometer>>() {
                @Override
                public void onChanged(ArrayList<OdometrViewModel.Odometer> pars) {
                    // The list is cleared before the result code is checked. Each branch either
                    // refills it from pars or leaves it empty for the placeholder reseed below.
                    odmList.clear();
                    // Result codes 0 and 4 with non-empty data fill the fields. Codes 0 with empty
                    // data and 3 show the same load-error text, 1 shows its own error, and 2 shows
                    // the absent message. Any other code changes no visibility but still reseeds
                    // and refreshes the adapters.
                    if (mViewModel.getResult() == 0) {
                        if (pars.size() != 0) {
                            noparamsText.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.GONE);
                            odmList.addAll(pars);
                            dataLayout.setVisibility(View.VISIBLE);
                            // These three lines assume pars holds at least three odometers, in the
                            // order odometer 1, 2, 3.
                            odm1Edit.setText(String.valueOf(odmList.get(0).getValue()));
                            odm2Edit.setText(String.valueOf(odmList.get(1).getValue()));
                            odm3Edit.setText(String.valueOf(odmList.get(2).getValue()));
                            // setText just fired the text watcher, which showed the buttons. The
                            // snapshot usually differs from the loaded text, so they are hidden
                            // explicitly here.
                            odm1BtnLayout.setVisibility(View.GONE);
                            odm2BtnLayout.setVisibility(View.GONE);
                            odm3BtnLayout.setVisibility(View.GONE);
                        } else {
                            noparamsText.setVisibility(View.VISIBLE);
                            refreshButton.setVisibility(View.VISIBLE);
                            dataLayout.setVisibility(View.GONE);
                            noparamsText.setText(getString(R.string.odo_load_error)+" "+getString(R.string.no_internet));
                        }
                    } else if (mViewModel.getResult() == 2) {
                        noparamsText.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                        noparamsText.setText(getString(R.string.odm_epsent_message));
                    } else if (mViewModel.getResult() == 3) {
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        noparamsText.setText(getString(R.string.odo_load_error)+" "+getString(R.string.no_internet));
                    }  else if (mViewModel.getResult() == 1) {
                        noparamsText.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        noparamsText.setText(getString(R.string.odo_load_error1));
                    }
                    else if (mViewModel.getResult() == 4) {
                    if (pars.size() != 0) {
                        noparamsText.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                        odmList.addAll(pars);
                        dataLayout.setVisibility(View.VISIBLE);
                        odm1Edit.setText(String.valueOf(odmList.get(0).getValue()));
                        odm2Edit.setText(String.valueOf(odmList.get(1).getValue()));
                        odm3Edit.setText(String.valueOf(odmList.get(2).getValue()));
                        odm1BtnLayout.setVisibility(View.GONE);
                        odm2BtnLayout.setVisibility(View.GONE);
                        odm3BtnLayout.setVisibility(View.GONE);
                    }
                    else{
                        noparamsText.setVisibility(View.VISIBLE);
                        dataLayout.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.VISIBLE);
                        noparamsText.setText(getString(R.string.odm_epsent_message));
                    }
                    // Same filling as result 0, plus a snackbar whose action clicks updateButton
                    // to request a fresh load.
                    Commons.showSnackBar(mView, getString(R.string.data_buffer_read),
                            getString(R.string.objs_update_text), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateButton.callOnClick();
                                }
                            });

                }

                    // Runs for every result code, so the spinner from refresh, update or the first
                    // load is always cleared here.
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if(odmList.size()==0){
                        odmList.add(new OdometrViewModel.Odometer(1,0));
                        odmList.add(new OdometrViewModel.Odometer(2,0));
                        odmList.add(new OdometrViewModel.Odometer(3,0));
                    }
                    // The adapters hold list references, not copies. After clear and addAll the
                    // odometers are new objects with new event lists, so each adapter must be
                    // pointed at them and notified.
                    adapter1.setList(odmList.get(0).getEvents());
                    adapter1.notifyDataSetChanged();
                    adapter2.setList(odmList.get(1).getEvents());
                    adapter2.notifyDataSetChanged();
                    adapter3.setList(odmList.get(2).getEvents());
                    adapter3.notifyDataSetChanged();

                }
            });

            // The emitted string names the odometer whose save finished. It is compared with "1",
            // "2" and "3", the numbers that the save buttons pass to setOdometerValue.
            mViewModel.getSetOdmData().observe(getViewLifecycleOwner(), new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // On a non-zero result the field goes back to its snapshot. Example: snapshot
                    // "120", saved "130" fails. setText("120") makes the watcher show and then
                    // hide the buttons, since the text equals the snapshot. clearFocus then resets
                    // the snapshot, because the save already hid the buttons.
                    if(mViewModel.getResult()!=0){
                        CustomTools.ShowToast(getContext(),getString(R.string.odo_value_set_error));
                        if(s.equals("1")){
                            odm1Edit.setText(odmBeforeText1);
                            odm1Edit.clearFocus();
                        }
                        if(s.equals("2")){
                            odm2Edit.setText(odmBeforeText2);
                            odm2Edit.clearFocus();
                        }
                        if(s.equals("3")){
                            odm3Edit.setText(odmBeforeText3);
                            odm3Edit.clearFocus();
                        }
                    }
                    else{
                        // On success the value is parsed from the field again and stored in
                        // odmList. The snapshot is cleared so a later focus takes a fresh one. A
                        // parse failure here is only printed, and the field keeps its focus and
                        // snapshot.
                        if(s.equals("1")){
                            try {
                                odmList.get(0).setValue(Float.parseFloat(odm1Edit.getText().toString()));
                                odmBeforeText1="";
                                odm1Edit.clearFocus();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if(s.equals("2")){
                            try {
                                odmList.get(1).setValue(Float.parseFloat(odm2Edit.getText().toString()));
                                odmBeforeText2="";
                                odm2Edit.clearFocus();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if(s.equals("3")){
                            try {
                                odmList.get(2).setValue(Float.parseFloat(odm3Edit.getText().toString()));
                                odmBeforeText3="";
                                odm3Edit.clearFocus();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Clears the spinner that the save button showed before sending the request.
                    if(progressBar!=null)progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Each header toggles its own section and flips its arrow between the up and down drawables.
     * The three id checks are independent, and a click matches at most one.
     */
    View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.odo1_text){
                if(odo1Layout.getVisibility()!=View.VISIBLE){
                    odo1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up, 0);
                    odo1Layout.setVisibility(View.VISIBLE);
                }
                else{
                    odo1Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
                    odo1Layout.setVisibility(View.GONE);
                }
            }
            if(v.getId()==R.id.odo2_text){
                if(odo2Layout.getVisibility()!=View.VISIBLE){
                    odo2Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up, 0);
                    odo2Layout.setVisibility(View.VISIBLE);
                }
                else{
                    odo2Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
                    odo2Layout.setVisibility(View.GONE);
                }
            }
            if(v.getId()==R.id.odo3_text){
                if(odo3Layout.getVisibility()!=View.VISIBLE){
                    odo3Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_up, 0);
                    odo3Layout.setVisibility(View.VISIBLE);
                }
                else{
                    odo3Text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
                    odo3Layout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Hides the keyboard first, whichever button was pressed.
     */
    View.OnClickListener valueListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Commons.hideKeyboard(getActivity());
            switch (v.getId()){
                case R.id.cancel1_current_button:
                    // The buttons are hidden before the rollback. The watcher shows them on
                    // setText and then hides them again, because the restored text equals the
                    // snapshot. With an empty snapshot the field is emptied.
                    odm1BtnLayout.setVisibility(View.GONE);
                    odm1Edit.setText(odmBeforeText1);
                    odmBeforeText1="";
                    odm1Edit.clearFocus();
                    break;
                case R.id.cancel2_current_button:
                    odm2BtnLayout.setVisibility(View.GONE);
                    odm2Edit.setText(odmBeforeText2);
                    odmBeforeText2="";
                    odm2Edit.clearFocus();
                    break;
                case R.id.cancel3_current_button:
                    odm3BtnLayout.setVisibility(View.GONE);
                    odm3Edit.setText(odmBeforeText3);
                    odmBeforeText3="";
                    odm3Edit.clearFocus();
                    break;
                case R.id.save1_current_button:
                    // The buttons hide as soon as the network check passes. The spinner and the
                    // request follow only if the text parses. For example, "12,5" or an empty
                    // field throws, gets logged and sends nothing, while "1e3" parses as 1000.
                    if(CustomTools.haveNetworkConnection(getContext(),Tag)) {
                        odm1BtnLayout.setVisibility(View.GONE);
                        try {
                            odmList.get(0).setValue(Float.parseFloat(odm1Edit.getText().toString()));
                            progressBar.setVisibility(View.VISIBLE);
                            // The result arrives through getSetOdmData as "1", which either
                            // confirms the value or restores the snapshot.
                            mViewModel.setOdometerValue(1, odmList.get(0).getValue());
                        } catch (NumberFormatException e) {
                            //TODO Значение не парсится в число
                            Logger.e(Tag,"Error of odometer1 value",false);
                        }
                    }
                    else{
                        CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
                    }
                    break;
                // Same flow as odometer 1, with index 1 and odometer number 2.
                case R.id.save2_current_button:
                    if(CustomTools.haveNetworkConnection(getContext(),Tag)) {
                        odm2BtnLayout.setVisibility(View.GONE);
                        try {
                            odmList.get(1).setValue(Float.parseFloat(odm2Edit.getText().toString()));
                            progressBar.setVisibility(View.VISIBLE);
                            mViewModel.setOdometerValue(2, odmList.get(1).getValue());
                        } catch (NumberFormatException e) {
                            //TODO Значение не парсится в число
                            Logger.e(Tag,"Error of odometer2 value",false);
                        }
                    }
                    else{
                        CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
                    }
                    break;
                // Same flow as odometer 1, with index 2 and odometer number 3.
                case R.id.save3_current_button:
                    if(CustomTools.haveNetworkConnection(getContext(),Tag)) {
                        odm3BtnLayout.setVisibility(View.GONE);
                        try {
                            odmList.get(2).setValue(Float.parseFloat(odm3Edit.getText().toString()));
                            progressBar.setVisibility(View.VISIBLE);
                            mViewModel.setOdometerValue(3, odmList.get(2).getValue());
                        } catch (NumberFormatException e) {
                            //TODO Значение не парсится в число
                            Logger.e(Tag,"Error of odometer3 value",false);
                        }
                    }
                    else{
                        CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
                    }
                    break;
            }
        }
    };

    private static final int ADD_REQUEST=1000;
    /**
     * Registered in a field initializer, because registerForActivityResult must be called before
     * the fragment reaches the created state. The add button and each event card share this
     * launcher, and only RESULT_OK gives feedback.
     */
    private final ActivityResultLauncher<Intent> AddRequestLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == Activity.RESULT_OK){
                    showSnackBar();
                }
            });

    /**
     * The snackbar is posted 300 ms later on a Handler bound to the calling thread's looper. Its
     * action only dismisses it.
     */
    private void showSnackBar(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Commons.showSnackBar(mView, getString(R.string.save_data_ok), getString(R.string.close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Commons.hideSnackBar(mView);
                    }
                });
            }
        }, 300);
    }


    /**
     * Holds a reference to one odometer's event list rather than a copy. setList only swaps that
     * reference, so callers must call notifyDataSetChanged afterwards, as the getData observer
     * does.
     */
    private class OdmAdapter extends RecyclerView.Adapter<OdmAdapter.ViewHolder> {
        private ArrayList<OdometrViewModel.EventOdm> list;
        public OdmAdapter(ArrayList<OdometrViewModel.EventOdm> list){
            this.list=list;
        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.params_item_layout,
                    viewGroup,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Event type 1 gets the first label, and every other type gets the second.
            viewHolder.idText.setText(list.get(i).getEventType()==1?getString(R.string.odo_type_1):getString(R.string.odo_type_2));
            // The text is the date and the value on two lines, plus a third line for the
            // description only when it is not blank. A description of "  " therefore adds nothing.
            String text=list.get(i).getDate()+"\n"+list.get(i).getEventValue();
            if(list.get(i).getDescrition().trim().length()!=0){
                text=text+"\n"+list.get(i).getDescrition();
            }
            viewHolder.nameText.setText(text);
            viewHolder.icon.setImageResource(R.drawable.ic_event);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public void setList(ArrayList<OdometrViewModel.EventOdm> list){
            this.list=list;
        }

        /**
         * Clicking the card opens the event for editing through the shared launcher. The menu
         * button offers deletion.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            private TextView idText, nameText;
            private ImageView menuButton, icon;
            private CardView cv;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                idText=itemView.findViewById(R.id.id);
                nameText=itemView.findViewById(R.id.name);
                menuButton=itemView.findViewById(R.id.menu_button);
                cv=itemView.findViewById(R.id.param_card);
                icon=itemView.findViewById(androidx.media.R.id.icon);
                cv.setOnClickListener(v -> {
                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or rebound, and clicks in that state are ignored.
                        int position = getAdapterPosition();
                        if(position!=RecyclerView.NO_POSITION){
                            Intent intent=CreateOdmEventActivity.newInstance(getActivity(),list.get(position),imei);
                            AddRequestLauncher.launch(intent);
                        }
                });
                menuButton.setOnClickListener(v -> {
                    // A new popup with a single item, id 0, is built on each click. It is shown
                    // before its click listener is set.
                    PopupMenu menu=new PopupMenu(getActivity(), v);
                    int position=getAdapterPosition();
                    if(position!=RecyclerView.NO_POSITION){
                        MenuItem item=menu.getMenu().add(Menu.NONE,0, Menu.NONE,getString(R.string.delete));
                        Commons.setPopupImage(requireContext(),item,R.drawable.ic_delete_black_24dp,
                                getResources().getColor(R.color.colorPrimaryGreen));
                        Commons.showPopupWithIcons(menu);
                        menu.setOnMenuItemClickListener(item1 -> {
                            if(item1.getItemId()==0){
                                MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.block_device_title));
                                builder.setMessage(getString(R.string.param_del_message));
                                builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                    if(CustomTools.haveNetworkConnection(getContext(),Tag)) {
                                        // Earlier observers are removed before a new one is added,
                                        // so repeated deletes do not stack toasts.
                                        mViewModel.getEvent().removeObservers(OdometrFragment.this);
                                        mViewModel.getEvent().observe(OdometrFragment.this, s -> {
                                            // The empty string marks an already handled result.
                                            // "-1" and any value other than "1000" give the two
                                            // error toasts, and "1000" gives the success snackbar.
                                            if (s.length() != 0) {
                                                if (s.equals("-1")) {
                                                    CustomTools.ShowToast(getContext(),getString(R.string.del_param_error));
                                                }
                                                else if(!s.equals("1000")){
                                                    CustomTools.ShowToast(getContext(),getString(R.string.del_param_error1));
                                                }
                                                else{
                                                    showSnackBar();
                                                }
                                                // Resetting to empty matters because LiveData hands
                                                // its latest value to each new observer. Without it,
                                                // the next delete's observer would replay this
                                                // result at once.
                                                mViewModel.getEvent().setValue("");
                                            }
                                        });
                                        progressBar.setVisibility(View.VISIBLE);
                                        // The position is read when the menu opens, so it points
                                        // at the event the user picked. The result comes back
                                        // through getEvent.
                                        mViewModel.deleteEvent(imei, list.get(position));
                                    }
                                    else{
                                        CustomTools.ShowToast(getContext(),getString(R.string.no_internet));
                                    }

                                });
                                // The negative button does nothing extra. The dialog dismisses
                                // itself.
                                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                                });
                                AlertDialog dialog=builder.create();
                                dialog.show();
                            }
                            // Returning true marks the menu click as handled.
                            return true;
                        });
                    }
                });
            }
        }
    }
}
