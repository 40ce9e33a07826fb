/*
 * Edits the list of user map tile sources stored as JSON under the "user_tiles" preference.
 * onCreate builds the views and loads the list with Gson. In mode 1 it fills the form from the
 * entry at the passed position; any other mode adds a new entry. The save button checks the form,
 * builds a Tile from it, replaces or appends that tile, writes the whole list back and finishes
 * with RESULT_OK. The placeholder order comes from a draggable horizontal list and the file type
 * from a fixed dropdown, and both are set up before any stored values are applied.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.adapters.MapXYZOrderAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTileActivity extends AppCompatActivity {
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the app locale before attaching; SplitCompat then installs
		// on this activity so resources from dynamically delivered modules can be reached.
		super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
		SplitCompat.installActivity(this);
	}

	private Toolbar toolbar;
	private TextInputEditText nameEdit, descEdit, additionalParams, addr1Edit, addr2Edit, addr3Edit;
	private TextInputLayout addr2, addr3;
	private FloatingActionButton fab;
	private Button saveButton, cancelButton;
	MaterialAutoCompleteTextView spinnerFileType;
	private MapXYZOrderAdapter mapXYZAdapter;
	private ArrayAdapter<String> fileTypeadapter;
	private ArrayList<Tile> tileList;
	private SharedPreferences preferences;
	/**
	 * mode 1 means edit the tile at position; 0, the default and also the value when the intent
	 * has no extras, means add a new tile.
	 */
	private int mode = 0, position = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Commons.initLocale(this);
		setContentView(R.layout.add_tile_layout);
		RelativeLayout layout = findViewById(R.id.add_tile_layout_root);
		Commons.EnableEgdeToEdgeforActivity(this, getWindow(), layout);
		// The toolbar and cancel button ids come from the updater library's R class, not this
		// module's.
		toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
		toolbar.setNavigationOnClickListener(view -> finish());
		nameEdit = findViewById(R.id.tile_edit);
		descEdit = findViewById(R.id.desc_edit);
		addr1Edit = findViewById(R.id.address_edit);
		addr2Edit = findViewById(R.id.address1_edit);
		addr3Edit = findViewById(R.id.address2_edit);
		addr2 = findViewById(R.id.address1_layout);
		addr3 = findViewById(R.id.address2_layout);
		fab = findViewById(R.id.fab);
		saveButton = findViewById(R.id.save_button);
		cancelButton = findViewById(com.lorvito.updater.R.id.cancel_button);
		// These two must run before the edit-mode block below, which uses mapXYZAdapter,
		// fileTypeadapter and spinnerFileType.
		setXYZOrder();
		setFileTypeSpinner();
		additionalParams = findViewById(R.id.aditional_params);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tiles = preferences.getString("user_tiles", "");
		// An empty stored string means no tiles yet; otherwise the JSON array is read back as Tile
		// objects.
		if (tiles.length() == 0) tileList = new ArrayList<>();
		else {
			Type type = new TypeToken<ArrayList<Tile>>(){}.getType();
			tileList = new Gson().fromJson(tiles, type);
		}
		if ((getIntent() != null) && (getIntent().getExtras() != null)) {
			if (getIntent().getExtras().containsKey("mode"))
				mode = getIntent().getExtras().getInt("mode");
			if (getIntent().getExtras().containsKey("position"))
				position = getIntent().getExtras().getInt("position");
		}
		// Edit mode assumes position is a valid index into tileList. Servers beyond the first
		// reveal the second and third address fields, and with three the add button is hidden
		// because no further field exists.
		if (mode == 1) {
			nameEdit.setText(tileList.get(position).getName());
			descEdit.setText(tileList.get(position).getDescription());
			if (tileList.get(position).getServers().size() > 0)
				addr1Edit.setText(tileList.get(position).getServers().get(0));
			if (tileList.get(position).getServers().size() > 1) {
				addr2Edit.setText(tileList.get(position).getServers().get(1));
				addr2.setVisibility(View.VISIBLE);
			}
			if (tileList.get(position).getServers().size() > 2) {
				addr3Edit.setText(tileList.get(position).getServers().get(2));
				addr3.setVisibility(View.VISIBLE);
				fab.setVisibility(View.GONE);
			}
			additionalParams.setText(tileList.get(position).getAdditionalParams());
			// A stored file type that is not one of the four choices gives -1, which leaves the
			// default png selection.
			int index = fileTypeadapter.getPosition(tileList.get(position).getFileType());
			if (index >= 0)
				spinnerFileType.setText(fileTypeadapter.getItem(index).toString(), false);
			// Splits the stored order into its brace-delimited tokens, e.g. "{z}/{x}/{y}" gives
			// [{z}, {x}, {y}]; text outside braces is dropped.
			List<String> allMatches = new ArrayList<>();
			Matcher m = Pattern.compile("\\{[^}]*\\}")
					.matcher(tileList.get(position).getXyzOrder());
			while (m.find()) {
				allMatches.add(m.group());
			}
			mapXYZAdapter.setItems(allMatches);
		}
		// Each tap reveals the next hidden address field, and once the third is shown the button
		// hides itself.
		fab.setOnClickListener(view -> {
			if (addr2.getVisibility() == View.GONE)
				addr2.setVisibility(View.VISIBLE);
			else if (addr3.getVisibility() == View.GONE) {
				addr3.setVisibility(View.VISIBLE);
				fab.setVisibility(View.GONE);
			}
		});
		cancelButton.setOnClickListener(view -> {
			setResult(RESULT_CANCELED);
			finish();
		});
		saveButton.setOnClickListener(view -> {
			// The name and the first address are required; either failure shows the same message
			// and keeps the screen open.
			if (nameEdit.getText().toString().length() == 0) {
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.tile_field_empty));
				return;
			}
			if (addr1Edit.getText().toString().length() == 0) {
				CustomTools.ShowToast(getApplicationContext(), getString(R.string.tile_field_empty));
				return;
			}
			// The order is stored as the adapter order's toString and is parsed again with the
			// brace pattern when the tile is edited.
			String order = mapXYZAdapter.getOrder().toString();
			String fileType = spinnerFileType.getText().toString();
			String additionalParams = this.additionalParams.getText().toString();
			// Editing keeps the existing id; adding picks a free one from the reserved range.
			Tile tile = new Tile(mode == 0 ? getAvailableId() : tileList.get(position).getId(),
					nameEdit.getText().toString(),
					descEdit.getText().toString(),
					order, fileType, additionalParams);
			// Servers are rebuilt from the fields: the first address is always added, the second
			// and third only when non-empty, so an empty second with a filled third stores two
			// servers.
			tile.getServers().clear();
			tile.getServers().add(addr1Edit.getText().toString());
			if (addr2Edit.getText().toString().length() != 0)
				tile.getServers().add(addr2Edit.getText().toString());
			if (addr3Edit.getText().toString().length() != 0)
				tile.getServers().add(addr3Edit.getText().toString());
			if (mode == 1)
				tileList.set(position, tile);
			else
				tileList.add(tile);
			// commit() writes synchronously, before the result is set and the activity finishes.
			preferences.edit().putString("user_tiles", new Gson().toJson(tileList)).commit();
			setResult(RESULT_OK);
			finish();
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		toolbar.setTitle(getString(R.string.tile_user_add));
	}

	// User tiles take the first free id from 14 to 18
	private int getAvailableId() {
		List<Integer> ids = new ArrayList<>();
		for (Tile t : tileList)
			ids.add(t.getId());
		// Checks the ids in ascending order, e.g. with 14 and 16 in use it returns 15; when all
		// five are taken it falls back to 14.
		if (!ids.contains(14))
			return 14;
		if (!ids.contains(15))
			return 15;
		if (!ids.contains(16))
			return 16;
		if (!ids.contains(17))
			return 17;
		if (!ids.contains(18))
			return 18;
		return 14;
	}

	private void setXYZOrder() {
		RecyclerView r = findViewById(R.id.zxy_order);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		r.setLayoutManager(llm);
		mapXYZAdapter = new MapXYZOrderAdapter();
		r.setAdapter(mapXYZAdapter);
		// Drag is allowed in all four directions and swipe flags are 0, so items can only be
		// reordered; each move is forwarded to the adapter and reported as accepted.
		ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
				ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
				0) {

			@Override
			public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

				mapXYZAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
				return true;
			}

			@Override
			public boolean isLongPressDragEnabled() {
				return true;
			}

			@Override
			public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
			}
			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

				super.onSelectedChanged(viewHolder, actionState);
				// While dragging, the held item is enlarged by 10% and raised; clearView restores
				// scale 1 and elevation 0 when the drag ends.
				if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
					if (viewHolder != null) {
						View itemView = viewHolder.itemView;
						itemView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start();
						itemView.setElevation(16f);
					}
				}
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

				super.clearView(recyclerView, viewHolder);
				View itemView = viewHolder.itemView;
				itemView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
				itemView.setElevation(0f);
			}
		};
		ItemTouchHelper ith = new ItemTouchHelper(callback);
		ith.attachToRecyclerView(r);
	}

	private void setFileTypeSpinner() {
		spinnerFileType = findViewById(R.id.spinner_filetypw);
		// The first entry, png, is shown by default; passing false to setText keeps the dropdown
		// from filtering on that text.
		String[] items = new String[]{"png", "jpg", "pbf", "webp"};
		fileTypeadapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
		spinnerFileType.setAdapter(fileTypeadapter);
		spinnerFileType.setText(fileTypeadapter.getItem(0).toString(), false);
	}
}
