/*
 * Lists the signed-in user's friends, received invites or sent invites, and lets the user switch
 * lists, select entries, delete them, answer or cancel invites, search for people and exchange
 * invite QR codes. Every action goes through the activity-scoped ProfileViewModel. Results come
 * back through the LiveData observers set up in onActivityCreated, which refill friendArrayList
 * (the list handed to FriendManageAdapter) and hide the progress bar. Selection lives in the view
 * model's SparseBooleanArray, keyed by adapter position. The kind of list shown is the view
 * model's friend status: 0 friends, 1 received, 2 sent. The observers rely on the view model,
 * views and preferences assigned in onCreateView, which the fragment lifecycle runs first.
 */
package com.app.rtt.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.deivcefragments.QrActivity;
import com.app.rtt.deivcefragments.QrCodeScannerActivity;
import com.app.rtt.deivcefragments.TrackerFriendFragment;
import com.app.rtt.deivcefragments.TrackerFriendViewModel;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class FriendManageFragment extends Fragment {
    private final static int REQUEST_SEARCH_FRIEND = 1000;
    private ProfileViewModel viewModel;
    private View mView;
    private FriendManageAdapter adapter;
    private ArrayList<TrackerFriendFragment.Friend> friendArrayList;
    private ImageButton addButton, delButton;
    private RelativeLayout groupButton;
    private TextView noDataText, myFriendText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private CardView searchCard;
    private RelativeLayout searchButton, scanButton, qrButton;
    private TrackerFriendViewModel trackerFriendViewModel;
    private static final int QR_SCANNER_REQUEST = 1010;
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is started; it handles the return from SearchFriendsActivity.
     */
    private final ActivityResultLauncher<Intent> RequestSearchFriendLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only a RESULT_OK return triggers a reload; with no connection the list is left
                // as it was and the progress bar is not shown.
                if(result.getResultCode() == Activity.RESULT_OK){
                    if(CustomTools.haveNetworkConnection(requireContext(), "TileUpdater")){
                        progressBar.setVisibility(View.VISIBLE);
                        // The no-argument getFriends reloads; the observer on getFriendsList then
                        // rebuilds the list and hides the progress bar.
                        viewModel.getFriends();
                    }
                }
            }
    );

    // Scanned payload format: invite_md_<login>_<code>
    private final ActivityResultLauncher<Intent> QRScannerRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled scan does nothing. An empty result, or one without the invite
                // prefix, shows a toast. A prefixed result that does not split into exactly two
                // non-empty parts is dropped with no message.
                if(result.getResultCode() == Activity.RESULT_OK){
                    String res = result.getData().getStringExtra("result");
                    if(res.length()>0){
                        if(res.contains("invite_md_")){
                            // replace strips every occurrence of the prefix, then the rest is
                            // split on underscores; for example "invite_md_demo_77" becomes
                            // "demo_77" and then ["demo", "77"], giving login "demo" and code
                            // "77".
                            res = res.replace("invite_md_","");
                            String[] args = res.split("_");
                            if(args != null){
                                if (args.length == 2) {
                                    if(args[0].length() != 0 && args[1].length() != 0){
                                        // Scanning one's own invite code is refused with an error
                                        // dialog, found by comparing the scanned login with the
                                        // stored login preference.
                                        if(!args[0].equals(preferences.getString("pref_lgt_login",""))){
                                            new MaterialAlertDialogBuilder(requireActivity())
                                                    .setTitle(R.string.add_friend_title)
                                                    .setMessage(getString(R.string.add_qr_friend_message,args[0]))
                                                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                                        // The network is checked only when the user
                                                        // confirms, not when the scan returns; the outcome
                                                        // arrives through getQrInviteResult, observed in
                                                        // onActivityCreated.
                                                        if(CustomTools.haveNetworkConnection(requireContext(), "TileUpdater")){
                                                            viewModel.sendQrInvite(args[0], args[1]);
                                                        } else {
                                                            CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.no,null)
                                                    .show();
                                        } else {
                                            new MaterialAlertDialogBuilder(requireActivity())
                                                    .setTitle(R.string.error)
                                                    .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                                    .setMessage(R.string.equal_friend_error)
                                                    .setPositiveButton(R.string.close,null)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        } else {
                            CustomTools.ShowToast(requireContext(), getString(R.string.add_link_qr_error));
                        }
                    } else {
                        CustomTools.ShowToast(requireContext(), getString(R.string.add_link_qr_error));
                    }
                }
            }
    );
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        mView = inflater.inflate(R.layout.friend_manage_fragment_layout,container,false);
        // The view model is scoped to the host activity, so the friend list, selection and status
        // outlive this view and are shared with other fragments of that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        addButton = mView.findViewById(R.id.add_button);
        delButton = mView.findViewById(R.id.del_button);
        groupButton = mView.findViewById(R.id.group_layout);
        noDataText = mView.findViewById(R.id.nodata_text);
        recyclerView = mView.findViewById(R.id.friend_recycle);
        myFriendText = mView.findViewById(R.id.my_friend);
        progressBar = mView.findViewById(com.lorvito.updater.R.id.progress);
        searchCard = mView.findViewById(R.id.search_card);
        searchButton = mView.findViewById(com.lib.logger.R.id.search_button);
        scanButton = mView.findViewById(R.id.scan_button);
        qrButton = mView.findViewById(R.id.qr_button);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // This list object is created once per view and afterwards only cleared and refilled,
        // never replaced, so the adapter built on it stays in step.
        friendArrayList = new ArrayList<>();
        // The adapter is also given the selection array that the click handlers below toggle
        // before calling notifyItemChanged.
        adapter = new FriendManageAdapter(requireActivity(),friendArrayList,
                 viewModel.getSelectedFriends().getValue());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((v, position) -> {
            // -1 means the row no longer has a valid adapter position, so the click is ignored.
            if(position != -1){
                SparseBooleanArray sparseBooleanArray =  viewModel.getSelectedFriends().getValue();
                // A non-empty selection means selection mode, where a tap toggles the row instead
                // of opening a dialog; for example, with position 2 selected, tapping 2 removes it
                // and tapping 4 adds it.
                if(sparseBooleanArray.size() != 0 ){
                    if(sparseBooleanArray.get(position)){
                        sparseBooleanArray.delete(position);
                    } else sparseBooleanArray.append(position,true);
                    adapter.notifyItemChanged(position);
                } else {
                    // Outside selection mode a tap acts only on invite lists. On sent invites (2)
                    // it offers to cancel, on received invites (1) it offers accept or decline,
                    // and on the friends list (0) it does nothing.
                    if(viewModel.getFriendStatus() != 0){
                        if(viewModel.getFriendStatus() == 2){
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setMessage(R.string.cancel_friend_invite_message)
                                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                        if(CustomTools.haveNetworkConnection(requireActivity(),"TileUpdater")){
                                            progressBar.setVisibility(View.VISIBLE);
                                            viewModel.cancelFriendInvite(friendArrayList.get(position).getName());
                                        } else {
                                            CustomTools.ShowToast(requireContext(),getString(R.string.cancel_invite_not_valid));
                                        }
                                    })
                                    .setNegativeButton(R.string.no,null)
                                    .show();
                        } else if(viewModel.getFriendStatus() == 1){
                            // Yes calls confirmFriend with 0 (accept), No calls it with 1
                            // (decline), and the neutral button closes the dialog without a
                            // request.
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setMessage(getString(R.string.add_friend_invite_message,friendArrayList.get(position).getName()))
                                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                        if(CustomTools.haveNetworkConnection(requireActivity(),"TileUpdater")){
                                            progressBar.setVisibility(View.VISIBLE);
                                            viewModel.confirmFriend(friendArrayList.get(position).getName(),0);
                                        } else {
                                            CustomTools.ShowToast(requireContext(),getString(R.string.cancel_invite_not_valid));
                                        }
                                    })
                                    .setNegativeButton(R.string.no,(dialog, which) -> {
                                        if(CustomTools.haveNetworkConnection(requireActivity(),"TileUpdater")){
                                            progressBar.setVisibility(View.VISIBLE);
                                            viewModel.confirmFriend(friendArrayList.get(position).getName(),1);
                                        } else {
                                            CustomTools.ShowToast(requireContext(), getString(R.string.cancel_invite_not_valid));
                                        }
                                    })
                                    .setNeutralButton(com.lorvito.updater.R.string.cancel,null)
                                    .show();
                        }
                    }
                }
            }
        });

        // A long press toggles selection no matter what is already selected, which is how
        // selection mode is entered, since a plain tap toggles only when something is already
        // selected.
        adapter.setOnItemLongClickListener((v, position) -> {
            if(position != -1){
                SparseBooleanArray sparseBooleanArray =  viewModel.getSelectedFriends().getValue();
                if(sparseBooleanArray.get(position)){
                    sparseBooleanArray.delete(position);
                } else sparseBooleanArray.append(position,true);
                adapter.notifyItemChanged(position);
            }
        });
        // The row overflow button opens a one-item popup whose Delete entry (id 0) asks for
        // confirmation and then deletes just that row's friend by name.
        adapter.setOnMoreButtonClickListener((v, position) -> {
           if(position != -1){
               PopupMenu popup = new PopupMenu(requireContext(),v);
               MenuItem item1 = popup.getMenu().add(0,0,0,
                       getString(R.string.delete));
               Commons.setPopupImage(requireContext(),item1,R.drawable.ic_delete_black_24dp,
                       getResources().getColor(R.color.colorPrimaryGreen));
               Commons.showPopupWithIcons(popup);
               popup.setOnMenuItemClickListener(item -> {
                   if(item.getItemId() == 0){
                       new MaterialAlertDialogBuilder(requireActivity())
                               .setTitle(com.lorvito.updater.R.string.warning_title)
                               .setMessage(getString(R.string.del_friend_invite_message,
                                       friendArrayList.get(position).getName()))
                               .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                   if(CustomTools.haveNetworkConnection(requireActivity(),"TileUpdater")){
                                       progressBar.setVisibility(View.VISIBLE);
                                       viewModel.deleteFriend(friendArrayList.get(position).getName());
                                   } else {
                                       CustomTools.ShowToast(requireContext(),getString(R.string.del_friend_not_valid));
                                   }
                               })
                               .setNegativeButton(R.string.no,null)
                               .show();
                   }
                   // Returning true marks the menu click as handled for every item.
                   return true;
               });
           }
        });

        // The header popup switches the list kind. Menu ids map to view-model statuses as 0 to 0
        // (friends), 1 to 2 (sent) and 2 to 1 (received). Each choice is skipped if the header
        // label already names that list, so the label text doubles as the record of what is shown.
        groupButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(requireContext(),v);
            popup.getMenu().add(0,0,0,getString(R.string.friend_popup));
            popup.getMenu().add(0,1,0,getString(R.string.send_friend_popup));
            popup.getMenu().add(0,2,0,getString(R.string.get_friend_popup));
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                // An empty login and an empty password together mean demo mode, where friend
                // actions are blocked with a toast; the same test guards the delete and add
                // buttons.
                if(preferences.getString("pref_lgt_login","").equals("") &&
                        preferences.getString("pref_lgt_passwd","").equals("")){
                    CustomTools.ShowToast(requireContext(), getString(R.string.demo_alert_message));
                } else {
                    if(item.getItemId() == 0){
                        if(CustomTools.haveNetworkConnection(requireContext(),"TileUpdater")){
                            if(!myFriendText.getText().toString().equals(getString(R.string.friend_popup))){
                                // The old entries and the selection are cleared before the new
                                // list is requested, so stale positions cannot be applied to the
                                // new rows.
                                friendArrayList.clear();
                                if(viewModel.getSelectedFriends().getValue() != null){
                                    viewModel.getSelectedFriends().getValue().clear();
                                }
                                progressBar.setVisibility(View.VISIBLE);
                                viewModel.getFriends(0);
                                myFriendText.setText(R.string.friend_popup);
                            }
                        } else {
                            CustomTools.ShowToast(requireContext(),getString(R.string.friend_laod_no_connection));
                        }
                    }
                    if(item.getItemId() == 1){
                        if(CustomTools.haveNetworkConnection(requireContext(),"TileUpdater")){
                            if(!myFriendText.getText().toString().equals(getString(R.string.send_friend_popup))){
                                friendArrayList.clear();
                                if(viewModel.getSelectedFriends().getValue() != null){
                                    viewModel.getSelectedFriends().getValue().clear();
                                }
                                progressBar.setVisibility(View.VISIBLE);
                                viewModel.getFriends(2);
                                myFriendText.setText(R.string.send_friend_popup);
                            }
                        } else {
                            CustomTools.ShowToast(requireContext(),getString(R.string.friend_laod_no_connection));
                        }
                    }
                    if(item.getItemId() == 2){
                        if(CustomTools.haveNetworkConnection(requireContext(),"TileUpdater")){
                            if(!myFriendText.getText().toString().equals(getString(R.string.get_friend_popup))){
                                friendArrayList.clear();
                                if(viewModel.getSelectedFriends().getValue() != null){
                                    viewModel.getSelectedFriends().getValue().clear();
                                }
                                progressBar.setVisibility(View.VISIBLE);
                                viewModel.getFriends(1);
                                myFriendText.setText(R.string.get_friend_popup);
                            }
                        } else {
                            CustomTools.ShowToast(requireContext(),getString(R.string.friend_laod_no_connection));
                        }
                    }
                    // The status is read back from the view model after the request call and
                    // passed to the adapter, and the full redraw shows the cleared list while the
                    // new one loads.
                    adapter.setFriendStatus(viewModel.getFriendStatus());
                    adapter.notifyDataSetChanged();
                }
                return true;
            });
         });
        // Restores the header label and adapter mode from the status held in the view model, so a
        // recreated view shows the same list kind; a status outside 0 to 2 leaves the label as
        // inflated.
        adapter.setFriendStatus(viewModel.getFriendStatus());
        // 0 - friends, 1 - received invites, 2 - sent invites
        switch (viewModel.getFriendStatus()){
            case 0: {
                myFriendText.setText(R.string.friend_popup);
                break;
            }
            case 1: {
                myFriendText.setText(R.string.get_friend_popup);
                break;
            }
            case 2: {
                myFriendText.setText(R.string.send_friend_popup);
                break;
            }
        }
        // Deletes the selected rows in bulk. With nothing selected a snackbar says so; otherwise a
        // confirmation dialog is shown.
        delButton.setOnClickListener(v -> {
            if(preferences.getString("pref_lgt_login","").equals("") &&
                    preferences.getString("pref_lgt_passwd","").equals("")){
                CustomTools.ShowToast(requireContext(), getString(R.string.demo_alert_message));
            } else {
                SparseBooleanArray array = viewModel.getSelectedFriends().getValue();
                if(array != null && array.size() == 0){
                    Snackbar.make(mView.findViewById(R.id.tools),
                            getString(R.string.delete_no_select),Snackbar.LENGTH_LONG).show();
                } else {
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(com.lorvito.updater.R.string.warning_title)
                            .setMessage(R.string.delete_all_friends)
                            .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                                if(CustomTools.haveNetworkConnection(requireActivity(),"TileUpdater")){
                                    if(array != null){
                                        ArrayList<String> chechArry = new ArrayList<>();
                                        // Names are collected by matching selection keys to list
                                        // indices; for example, with five friends and positions 1
                                        // and 3 selected, two names go to deleteFriends.
                                        for(int i=0; i<friendArrayList.size();i++){
                                            TrackerFriendFragment.Friend who = friendArrayList.get(i);
                                            if(array.get(i)){
                                                chechArry.add(who.getName());
                                            }
                                        }
                                        progressBar.setVisibility(View.VISIBLE);
                                        viewModel.deleteFriends(chechArry);
                                        // The selection is cleared as soon as the request is sent,
                                        // before the refreshed list arrives.
                                        array.clear();
                                    }
                                } else {
                                    CustomTools.ShowToast(requireActivity(),getString(R.string.del_friend_not_valid));
                                }
                            })
                            .setNegativeButton(R.string.no,(dialog, which) -> {
                                // Declining also drops the selection and redraws every row, so the
                                // user leaves selection mode either way.
                                if(array != null) array.clear();
                                adapter.setFriendStatus(viewModel.getFriendStatus());
                                adapter.notifyDataSetChanged();
                            })
                            .show();
                }
            }
        });
        addButton.setOnClickListener(v -> {
            if(preferences.getString("pref_lgt_login", "").equals("") &&
                    preferences.getString("pref_lgt_passwd", "").equals("")){
                CustomTools.ShowToast(requireContext(), requireContext().getString(R.string.demo_alert_message));
            } else {
                // Shows the search card with a reveal animation only when it is hidden;
                // onBackPressed hides it again.
                if (searchCard.getVisibility() != View.VISIBLE) {
                    Commons.enterReveal(searchCard,0,0);
                }
            }
        });
        // Results from SearchFriendsActivity come back to RequestSearchFriendLauncher, which
        // reloads the list on success.
        searchButton.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), SearchFriendsActivity.class);
            RequestSearchFriendLauncher.launch(intent);
        });

        // Asks the view model for an invite code; the getQrCode observer opens QrActivity once the
        // code arrives and hides the progress bar.
        qrButton.setOnClickListener(v -> {
            if(CustomTools.haveNetworkConnection(requireContext(),"TileUpdater")){
                progressBar.setVisibility(View.VISIBLE);
                viewModel.getInviteQr();
            } else {
                CustomTools.ShowToast(requireContext(),getString(R.string.no_internet));
            }
        });
        // The scanner's "result" extra is parsed by QRScannerRequestLauncher.
        scanButton.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), QrCodeScannerActivity.class);
            QRScannerRequestLauncher.launch(intent);
        });
        return mView;
    }

    /**
     * Returns true when back was consumed by closing the open search card, and false when the
     * caller should handle back itself.
     */
    public boolean onBackPressed(){
        if (searchCard.getVisibility() == View.VISIBLE) {
            Commons.exitReveal(searchCard,0,0);
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Result 1000 with a non-empty code opens QrActivity with a link in the same form the
        // scanner parses, built from the stored login and the code. The value is then reset to
        // null, because LiveData replays its last value to a new observer, which would otherwise
        // reopen QrActivity when the view is recreated.
        viewModel.getQrCode().observe(getViewLifecycleOwner(), res -> {
            if (res != null) {
                if (res.getResult() == 1000) {
                    if (res.getCode().length() != 0) {
                        Intent intent = new Intent(getActivity(), QrActivity.class);
                        intent.putExtra("link", "invite_md_" + preferences.getString("pref_lgt_login", "") + "_" + res.getCode());
                        startActivity(intent);
                        viewModel.getQrCode().setValue(null);
                    }
                }
            }
            // Runs for every emission, including the null reset, so the progress bar started by
            // the QR button is hidden in every case.
            if(progressBar != null) progressBar.setVisibility(View.GONE);
        });
        viewModel.getQrInviteResult().observe(getViewLifecycleOwner(), integer -> {
                if(integer != null){
                    // Only codes other than 1000 are reported, as an error dialog; the value is
                    // then reset to null so the dialog is not shown again when the view is
                    // observed anew.
                    if(integer != 1000){
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(R.string.error)
                                .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                                .setMessage(R.string.qr_invite_error)
                                .setPositiveButton(R.string.close,null)
                                .show();
                        viewModel.getQrInviteResult().setValue(null);
                    }
                }
        });
        viewModel.getProgress().observe(getViewLifecycleOwner(), aBoolean -> {
            // This observer only ever shows the bar; hiding it is left to the list and QR
            // observers.
            if(aBoolean) progressBar.setVisibility(View.VISIBLE);
        });
        viewModel.getFriendsList().observe(getViewLifecycleOwner(), s -> {
            // A request result of -1 shows a retry dialog instead of touching the list; Retry
            // reloads with the no-argument getFriends when a connection exists.
            if (viewModel.getFriendRequestResult() == -1) {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.error)
                        .setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.friend_laod_no_connection)
                        .setPositiveButton(R.string.retry, (dialog, which) -> {
                            if(CustomTools.haveNetworkConnection(requireActivity(),"TileUpdater")){
                                viewModel.getFriends();
                            }
                        })
                        .setNegativeButton(com.lorvito.updater.R.string.cancel,null)
                        .show();
            } else {
                if(s != null){
                    // Rebuilds the shared list in place, each name becoming an unselected Friend,
                    // then tells the adapter the current status.
                    friendArrayList.clear();
                    for(String name : s){
                        friendArrayList.add(new TrackerFriendFragment.Friend(name,false));
                    }
                    adapter.setFriendStatus(viewModel.getFriendStatus());
                    adapter.notifyDataSetChanged();
                }
                // When the emitted list is null, the previous (possibly just cleared) entries
                // decide whether the empty-state text shows.
                if (friendArrayList.size() != 0) {
                    noDataText.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
            // The progress bar is hidden after either branch, so a failed load also stops the
            // spinner.
            if(progressBar != null) progressBar.setVisibility(View.GONE);
        });
    }
}
