/*
 * Lets the user create a device group or edit an existing one, then sends the group's name and
 * checked devices to a server. onCreate reads the mode, group id and name from the starting intent
 * and builds Tracker rows from the device list stored in shared preferences. The group list holds
 * the group's current members; in edit mode a bottom sheet also lists ungrouped devices that can
 * be moved in. The Save button starts GroupUpdateTask, which calls the server off the main thread
 * and, on success, finishes with RESULT_OK and the new group data.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupEditActivity extends AppCompatActivity {
    /**
     * Values for the "mode" intent extra; only EDIT_MODE shows the add button and the bottom sheet
     * of ungrouped devices.
     */
    public final static int CREATE_MODE = 0;
    public final static int EDIT_MODE = 1;
	private static final String Tag = "GroupEdit";
	private int editMode = CREATE_MODE;
	/**
	 * Group id from the intent, 0 when no extras are given; it selects which stored devices fill
	 * the group list.
	 */
	private int groupId = 0;
	private String groupName = "";
	private TextInputEditText nameEdit;
	private RecyclerView recyclerView, freeRV;
	private GroupUpdateTask groupUpdateTask;
	private TrackerListAdapter adapter, freeAdapter;
	/**
	 * Every device parsed from preferences; falls back to an empty list so the loops in
	 * addGroupItems never see null.
	 */
	private ArrayList<Commons.DeviceInfo> devices;
	/**
	 * Row models shared with the two adapters; edits here must be followed by a notify call on the
	 * matching adapter.
	 */
	private ArrayList<Tracker> trackerList, freeTrackerList;
	private Button saveButton, addTrackerButton;
	private SharedPreferences preferences;
	private MarkerFactory markerFactory;
	private TextView nofreeText;
	private ImageView addButton;
	private CardView trackersSheet;
	private BottomSheetBehavior<CardView> trackersSheetBehavior;
	private Toolbar toolbar;
	private ProgressBar progressBar;
	private BlurView blurView;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The locale-wrapped context has to reach super before the activity uses resources, so
		// strings load in the chosen language.
		Context context = Commons.ContextUtils.setLocale(newBase);
		super.attachBaseContext(context);
		SplitCompat.installActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		setContentView(R.layout.edit_group_tracker_layout);
		CoordinatorLayout coordinatorLayout = findViewById(R.id.edit_group_tracker_layout_root);
		Commons.EnableEgdeToEdgeforActivity(this, getWindow(), coordinatorLayout);
		setOnBackPressed();

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(view -> finish());

		markerFactory = new MarkerFactory(getApplicationContext());
		nameEdit = findViewById(R.id.group_name_edit);
		recyclerView = findViewById(R.id.group_recycler);
		freeRV = findViewById(R.id.free_tracker_recycler);
		saveButton = findViewById(R.id.save_button);
		addTrackerButton = findViewById(R.id.add_tracker_button);
		addButton = findViewById(R.id.add_button);
		nofreeText = findViewById(R.id.no_free_text);
		progressBar = findViewById(com.lorvito.updater.R.id.progress);

		trackersSheet = findViewById(R.id.trackers_bottom_sheet);
		trackersSheetBehavior = BottomSheetBehavior.from(trackersSheet);
		// The sheet starts hidden and only opens from the add button or a restored state.
		trackersSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		blurView = findViewById(R.id.blurView);
		ViewGroup rootView = findViewById(R.id.main_layout);
		Drawable windowBackground = getWindow().getDecorView().getBackground();
		blurView.setupWith(rootView)
				.setFrameClearDrawable(windowBackground)
				.setBlurAlgorithm(new RenderScriptBlur(this))
				.setBlurRadius(1f)
				.setHasFixedTransformationMatrix(true);
		// Tapping the blurred backdrop closes the sheet, matching the add-button toggle and the
		// back handler.
		blurView.setOnClickListener(view -> {
			blurView.setVisibility(View.GONE);
			trackersSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		});

        trackersSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				// Covers a sheet hidden by a swipe, which does not pass through the blur or button
				// handlers.
				if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
					blurView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });

		// Missing extras leave CREATE_MODE and group id 0 in place.
		if (getIntent() != null && getIntent().getExtras() != null) {
			editMode = getIntent().getExtras().getInt("mode");
			groupId = getIntent().getExtras().getInt("id");
			if (editMode == EDIT_MODE) {
				groupName = getIntent().getExtras().getString("name");
			}
		}

		// A parse error only prints the stack trace, and the null check that follows then leaves
		// the screen with no devices.
		try {
			devices = Commons.ParseDevices(getApplicationContext(),
					preferences.getString("pref_devices_list", ""), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (devices == null) {
			devices = new ArrayList<>();
		}
		trackerList = new ArrayList<>();
		// After recreation the lists come back from the Gson JSON written in onSaveInstanceState,
		// instead of being rebuilt from preferences, so the user's checkbox changes survive
		// rotation.
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("filter") == 1) {
				trackersSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			} else {
				trackersSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			}
			Type trackerListType = new TypeToken<ArrayList<Tracker>>() {}.getType();
			trackerList = new Gson().fromJson(savedInstanceState.getString("tracker"), trackerListType);

			nameEdit.setText(savedInstanceState.getString("name"));
		} else {
			// isCheck true pre-ticks each member in edit mode, so existing members are kept unless
			// the user unticks them.
			addGroupItems(groupId, trackerList, true);
		}

		// This runs after the restore branch, so in edit mode the name field shows the intent's
		// name.
		if (editMode == EDIT_MODE) {
			nameEdit.setText(groupName);
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}

		recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		adapter = new TrackerListAdapter(trackerList);
		recyclerView.setAdapter(adapter);

		freeRV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
		freeTrackerList = new ArrayList<>();
		// Group id 0 selects devices that belong to no group, and isCheck false leaves their
		// checkbox state as Tracker sets it.
		if (editMode == EDIT_MODE) {
			if (savedInstanceState != null) {
				Type freeTrackerListType = new TypeToken<ArrayList<Tracker>>() {}.getType();
				freeTrackerList = new Gson().fromJson(savedInstanceState.getString("freetracker"),
						freeTrackerListType);
			} else {
				addGroupItems(0, freeTrackerList, false);
			}
			freeAdapter = new TrackerListAdapter(freeTrackerList);
			freeRV.setAdapter(freeAdapter);
			if (freeTrackerList.size() != 0) {
				nofreeText.setVisibility(View.GONE);
			} else {
				nofreeText.setVisibility(View.VISIBLE);
			}
		}

		// Save checks in order: name not empty, then at least one ticked tracker (with a dialog
		// otherwise), then network, before starting the server task.
		saveButton.setOnClickListener(view -> {
			if (nameEdit.getText().length() == 0) {
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_group_name_error));
				return;
			}
			boolean selected = false;
			for (Tracker tracker : trackerList) {
				if (tracker.isShown()) {
					selected = true;
				}
			}
			if (!selected) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(GroupEditActivity.this);
				builder.setTitle(getString(R.string.block_device_title));
				builder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
				// In edit mode the user may confirm saving a group with no devices; in create mode
				// the dialog only informs.
				if (editMode == EDIT_MODE) {
					builder.setMessage(getString(R.string.device_group_no_trackers));
					builder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
						if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
							groupUpdateTask = new GroupUpdateTask(groupId, nameEdit.getText().toString(),
									getImeiList());
							groupUpdateTask.start();
						} else {
							CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_group_no_internet));
						}
					});
					builder.setNegativeButton(R.string.no, (dialog, which) -> { });
				} else {
					builder.setMessage(getString(R.string.device_group_no_trackers1));
					builder.setPositiveButton(R.string.ok, (dialog, which) -> { });
				}
				builder.show();
			} else {
				if (CustomTools.haveNetworkConnection(getApplicationContext(), Tag)) {
					groupUpdateTask = new GroupUpdateTask(groupId, nameEdit.getText().toString(),
							getImeiList());
					groupUpdateTask.start();
				} else {
					CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_group_no_internet));
				}
			}
		});

		// Toggles the sheet and the blurred backdrop together so their visibility stays in step.
		addButton.setOnClickListener(view -> {
			if (trackersSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
				blurView.setVisibility(View.GONE);
				trackersSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			} else {
				blurView.setVisibility(View.VISIBLE);
				trackersSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		// Ticked free trackers go to the top of the group list in their sheet order; for example,
		// free [A ticked, B, C ticked] puts A at 0 and C at 1. They stay ticked, so Save counts
		// them as selected.
		addTrackerButton.setOnClickListener(view -> {
			int newPosition = 0;
			for (Tracker tracker : freeTrackerList) {
				if (tracker.isShown()) {
					tracker.setParentId(groupId);
					trackerList.add(newPosition, tracker);
					adapter.notifyItemInserted(newPosition);
					newPosition++;
				}
			}
			blurView.setVisibility(View.GONE);
			trackersSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			// Removing from the end keeps the remaining indices valid; for the example above, i=2
			// removes C, then i=0 removes A, leaving [B].
			for (int i = freeTrackerList.size() - 1; i >= 0; i--) {
				if (freeTrackerList.get(i).isShown()) {
					freeTrackerList.remove(i);
				}
			}
			freeAdapter.notifyDataSetChanged();
			if (freeTrackerList.size() != 0) {
				nofreeText.setVisibility(View.GONE);
			} else {
				nofreeText.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The name is saved as well, since onCreate sets the field from this bundle.
		outState.putString("tracker", new Gson().toJson(trackerList));
		outState.putString("freetracker", new Gson().toJson(freeTrackerList));
		outState.putString("name", nameEdit.getText().toString());
	}

	/**
	 * Joins the IMEIs of ticked trackers with commas, for example "111,222"; returns an empty
	 * string when none are ticked, which is what an emptied group sends.
	 */
	private String getImeiList() {
		String ret = "";
		for (Tracker tracker : trackerList) {
			if (tracker.isShown()) {
				if (ret.length() != 0) {
					ret += ",";
				}
				ret += tracker.getImei();
			}
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		toolbar.setTitle(getString(R.string.device_group_edit));
	}

	/*
	Set onBackPressed handler
	 */
	private void setOnBackPressed() {
		// Back first closes an open sheet; only a second press leaves with RESULT_CANCELED.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (trackersSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
					blurView.setVisibility(View.GONE);
					trackersSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
				} else {
					setResult(AppCompatActivity.RESULT_CANCELED);
					finish();
				}
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen asks a running server task to stop by interrupting its thread.
		if(groupUpdateTask != null ) {
			if ( groupUpdateTask.isAlive() ) {
				groupUpdateTask.interrupt();
			}
		}
	}

	/**
	 * Adds a Tracker for each device in the given group whose username equals the
	 * R.string.mydevice text; returns true when any matched device reports isChecked.
	 */
	private boolean addGroupItems(int groupId, ArrayList<Tracker> trackers, boolean isCheck) {
		boolean hasItem = false;
		for (Commons.DeviceInfo deviceInfo : devices) {
			if (deviceInfo.getGroupId() == groupId &&
					deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {
				setItem(groupId, deviceInfo, trackers, isCheck);
				if (deviceInfo.isChecked()) {
					hasItem = true;
				}
			}
		}
		return hasItem;
	}

	/**
	 * Copies the device fields into a new row with id 0, typed as an ITEM under the given parent
	 * group.
	 */
	private void setItem(int groupId, Commons.DeviceInfo deviceInfo, ArrayList<Tracker> trackers, boolean isCheck) {
		Tracker tracker = new Tracker();
		tracker.setId(0);
		tracker.setTrackName(deviceInfo.GetDeviceName());
		tracker.setModel(deviceInfo.GetModel());
		tracker.setImei(deviceInfo.getImei());
		tracker.setCode(deviceInfo.GetHideCode());
		tracker.setItemType(Tracker.ItemType.ITEM);
		tracker.setParentId(groupId);
		tracker.setIconId( deviceInfo.getIcon());
		// When isCheck is false, setShown is not called and the row keeps Tracker's default shown
		// value.
		if (isCheck) {
			tracker.setShown(editMode == EDIT_MODE);
		}
		tracker.setEnable(deviceInfo.isEnable());
		tracker.setDate(deviceInfo.getDate());
		tracker.setVisible(deviceInfo.isVisible());
		tracker.setPhone(deviceInfo.getPhone());
		tracker.setFriends(deviceInfo.getFriends());
		trackers.add(tracker);
	}

	/**
	 * Holds its own copies of the id, name and IMEI list taken when Save is pressed, so later
	 * edits on screen don't change a request already sent.
	 */
	private class GroupUpdateTask extends Thread {
		private int groupId;
		private String groupName;
		private String imeiList;

		public GroupUpdateTask( int groupId, String groupName, String imeiList) {
			this.groupId = groupId;
			this.groupName = groupName;
			this.imeiList = imeiList;
		}

		@Override
		public void run() {
			super.run();
			// UI changes are posted to the main looper because run executes on this worker thread.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			});

			Logger.i(Tag, "Update group task started id: " + groupId +
					" name: " + groupName + "imei's: " + imeiList, true);
			// The blocking server call happens here, between the two main-thread posts that show
			// and then hide the progress bar.
			String result = Commons.updateGroupDevices(getApplicationContext(), groupId, groupName, imeiList);

			new Handler(Looper.getMainLooper()).post(() -> {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}

				Logger.i(Tag, "Update group task result: " + result, true);
				// A null or empty reply is treated as a server error and the screen stays open.
				if (result == null || result.length() == 0) {
					CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_group_server_error));
					return;
				}
				try {
					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject = jsonArray.getJSONObject(0);

					// Only the first object of the reply array is read, and result 1000 means
					// success; a non-null group_id replaces the id, for example oldid 0 and newid
					// 57 after a create.
					if (jsonObject.getInt("result") == 1000) {
						int id = groupId;
						if (!jsonObject.isNull("group_id"))
							id = jsonObject.getInt("group_id");

						Intent res = new Intent();
						res.putExtra("oldid", groupId);
						res.putExtra("newid", id);
						res.putExtra("name", groupName);
						res.putExtra("imei", imeiList);
						setResult(AppCompatActivity.RESULT_OK, res);
						finish();
					} else {
						CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_group_server_error));
					}
				} catch (JSONException e) {
					Logger.e(Tag, "Json error: " + e.getMessage(), true);
					e.printStackTrace();
				}

			});

		}
	}

	/**
	 * Binds one list of Tracker rows; the same class serves the group list and the free list, each
	 * with its own backing list.
	 */
	private class TrackerListAdapter extends RecyclerView.Adapter<TrackerListAdapter.TrackerListViewHolder> {
		private ArrayList<Tracker> list;

		public TrackerListAdapter(ArrayList<Tracker> list) {
			this.list = list;
		}

		@NonNull
		@Override
		public TrackerListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_tracker_item, parent, false);
			return new TrackerListViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull TrackerListViewHolder holder, int position) {
			holder.nameText.setText(list.get(position).getTrackName());
			holder.modelText.setText(list.get(position).getModel());
			holder.imeiText.setText(list.get(position).getImei());
			holder.statusText.setText(list.get(position).getTrackName());
			// The icon is chosen from the tracker's code, always in the green variant.
			holder.icon.setImageResource(markerFactory.getIcon(list.get(position).getCode(), MarkerFactory.TYPE_ICON_GREEN));
			holder.showCheck.setChecked(list.get(position).isShown());
			// The status view is given the name but is then hidden, so it never shows.
			holder.statusText.setVisibility(View.GONE);
		}

		@Override
		public int getItemCount() {
			return list.size();
		}

		private class TrackerListViewHolder extends RecyclerView.ViewHolder {
			private TextView nameText, modelText, imeiText, statusText;
			private ImageView icon;
			private CheckBox showCheck;
			private CardView cardView;

			public TrackerListViewHolder(@NonNull View itemView) {
				super(itemView);
				nameText = itemView.findViewById(R.id.name_text);
				modelText = itemView.findViewById(R.id.model_text);
				imeiText = itemView.findViewById(R.id.imei_text);
				statusText = itemView.findViewById(R.id.status_text);
				icon = itemView.findViewById(R.id.icon_image);
				showCheck = itemView.findViewById(R.id.show_item_checkbox);
				cardView = itemView.findViewById(R.id.tracker_recycle);
				if (cardView != null) {
					// A card tap only flips the checkbox; the checkbox listener below updates the
					// model.
					cardView.setOnClickListener(view -> {
						if (getAdapterPosition() != -1) {
							showCheck.setChecked(!showCheck.isChecked());
						}
					});
				}
				if (showCheck != null) {
					// The only place a row's shown flag changes from the UI; it also hides the
					// keyboard and clears focus from the name field. NO_POSITION guards against a
					// holder that is not currently bound to a row.
					showCheck.setOnCheckedChangeListener((compoundButton, checked) -> {
						Commons.hideKeyboard(GroupEditActivity.this);
						nameEdit.clearFocus();
						int pos = getAdapterPosition();
						if (pos != RecyclerView.NO_POSITION) {
							list.get(pos).setShown(checked);
						}
					});
				}
			}
		}
	}

}
