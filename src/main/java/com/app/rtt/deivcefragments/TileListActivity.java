/*
 * Lists the user's tiles, kept as a Gson JSON array under the "user_tiles" preference, and lets
 * the user add, edit and bulk-delete them. onCreate loads the list, hands it to TileRecycleAdapter
 * and wires the buttons. Adding and editing open AddTileActivity through AddTileRequestLauncher,
 * and on return the list is re-read from preferences. Deletion removes the items the adapter marks
 * as selected and writes the list back at once. After each load or change, the no-items layout is
 * toggled according to the list's size.
 */
package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;

public class TileListActivity extends AppCompatActivity {

    private int ADD_TILE_REQUEST=100;

    private RecyclerView recyclerView;
    private ImageButton addButton;
    private ImageButton deleteButton;
    private Toolbar toolbar;
    private TextView noItemText;
    private LinearLayout noitemLayout;

    private TileRecycleAdapter adapter;
    /**
     * The same instance the adapter holds. After onCreate it is only cleared and refilled, never
     * replaced, so the adapter keeps seeing current data.
     */
    private ArrayList<Tile> tileList;
    private SharedPreferences preferences;

    /**
     * Wraps the base context with the app locale before the activity uses it, and installs
     * split-install support so resources from split modules can be loaded.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.tile_list_layout);
        RelativeLayout rootView=findViewById(R.id.tile_list_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), rootView);
        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener((v)-> finish());

        recyclerView=findViewById(R.id.link_recycleview);
        addButton=findViewById(R.id.add_button);
        deleteButton=findViewById(R.id.delete_button);
        noitemLayout=findViewById(R.id.no_item_layout);
        noItemText=findViewById(R.id.noitem_text);

        preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String listStr=preferences.getString("user_tiles","");

        // A missing preference reads as "" and starts an empty list.
        if(listStr.length()!=0) tileList=new Gson().fromJson(listStr,new TypeToken<ArrayList<Tile>>(){}.getType());
        else tileList=new ArrayList<>();

        adapter=new TileRecycleAdapter(getApplicationContext(),tileList, recyclerView, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);

        addButton.setOnClickListener(v -> {
           // Example: with exactly 5 tiles the alert is shown and nothing opens, while with 4 a
           // fifth tile can still be added.
           if(tileList.size()==5) {
               Commons.showAlertDialog(this,getString(R.string.tile_user_limit));
               return;
           }
           Intent intent=new Intent(this,AddTileActivity.class);
           // Mode 0 opens AddTileActivity to create a new tile.
           intent.putExtra("mode",0);
           AddTileRequestLauncher.launch(intent);
        });

        adapter.setOnItemClickListener((item, position) -> {
            Intent intent=new Intent(this,AddTileActivity.class);
            // Mode 1 edits an existing tile and passes its list index rather than the tile itself.
            intent.putExtra("mode",1);
            intent.putExtra("position",position);
            AddTileRequestLauncher.launch(intent);
        });

        deleteButton.setOnClickListener(v -> {
           if(adapter.getSelectedItems().size()==0){
               CustomTools.ShowToast(getApplicationContext(),getString(R.string.tile_delete_warning));
           }
           else{
               MaterialAlertDialogBuilder builder=new MaterialAlertDialogBuilder(this);
               builder.setTitle(getString(R.string.block_device_title));
               builder.setMessage(getString(R.string.tile_delete_package_message));
               builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                   // Walks from the end so that removing index i doesn't shift the indexes still
                   // to be checked. For example, with items 1 and 3 selected, 3 is removed first
                   // and 1 still points at the right tile. selectedItems is read by the same index
                   // as tileList.
                   for(int i=tileList.size()-1; i>=0; i--){
                       if(adapter.getSelectedItems().get(i)) tileList.remove(i);
                   }

                   // commit() writes synchronously, so the stored list is up to date before the
                   // adapter is reset.
                   preferences.edit().putString("user_tiles",new Gson().toJson(tileList)).commit();
                   // Leaves selection mode and clears the flags, so the next deletion starts with
                   // nothing selected.
                   adapter.setSelectMode(false);
                   adapter.getSelectedItems().clear();
                   adapter.notifyDataSetChanged();
                   if(tileList.size()==0) noitemLayout.setVisibility(View.VISIBLE);
                   else noitemLayout.setVisibility(View.GONE);
               });
               builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {

               });
               AlertDialog dialog=builder.create();
               dialog.show();
           }
        });

        if(tileList.size()==0) noitemLayout.setVisibility(View.VISIBLE);
        else noitemLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle(getString(R.string.tile_user_group));
    }

    /**
     * Registered as a field so it exists before onCreate, as registerForActivityResult requires.
     * The result code is ignored: on every return the list is reloaded from "user_tiles", so
     * whatever is stored there is shown.
     */
    private final ActivityResultLauncher<Intent> AddTileRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
               // Cleared and refilled in place so the adapter, which holds this list, sees the new
               // contents.
               tileList.clear();
               String listStr=preferences.getString("user_tiles","");
               if(listStr.length()!=0) tileList.addAll(new Gson().fromJson(listStr,new TypeToken<ArrayList<Tile>>(){}.getType()));
               adapter.notifyDataSetChanged();
               if(tileList.size()==0) noitemLayout.setVisibility(View.VISIBLE);
               else noitemLayout.setVisibility(View.GONE);
    });
}
