/*
 * Shows the rows of the table_header_params SQLite table in a list, and adds a default row when
 * the empty placeholder is tapped. A launched activity can return a column code, which is written
 * back into the JSON stored for a row. onCreate opens the database through the shared
 * SQL_DataBaseManager and queries every row, ordered by header_row, into a cursor managed by the
 * activity. That cursor is bound to an ArrayAdapter_Params, and onDestroy closes the database to
 * balance the open. The result callback opens and closes the database on its own around a single
 * read and update.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Params extends AppCompatActivity {
    private static final String Tag = "MD_Activity_Params";
    private boolean is_oncreate = false;
    //activity result
    private final ActivityResultLauncher<Intent> ParamsListBackCodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        result.getData().getStringExtra("name");
        SQLiteDatabase sql_db = SQL_DataBaseManager.getInstance().openDatabase();
        Cursor pref_temp_cursor;
        JSONObject jsonObjectmain = null;
        JSONArray jsonArray = null;
        // The row is picked by the int extra "id", which becomes 0 when absent, so only digits are
        // ever put into the concatenated query.
        pref_temp_cursor = SQL_DataBaseWrapper.GetRawValues(sql_db, "SELECT header_table_values FROM table_header_params WHERE _id="+ result.getData().getIntExtra("id",0));
        pref_temp_cursor.moveToFirst();
        String jsonstr = pref_temp_cursor.getString(pref_temp_cursor.getColumnIndex("header_table_values"));
        try {
            jsonObjectmain = new JSONObject(jsonstr);
            jsonArray = jsonObjectmain.getJSONArray("data");
        } catch (JSONException e) {
            Logger.e("","",e,false);
        }

        // The update runs only if the stored text parsed as an object holding a "data" array, and
        // a JSON error leaves the row untouched.
        if ((jsonObjectmain !=null) && (jsonArray != null)) {
            JSONObject jsonObject = null;
            try {
                // "col" arrives as a string and is parsed with Integer.valueOf. For example, "2"
                // selects the third element. A non-numeric value throws NumberFormatException,
                // which is caught below, so nothing is written.
                jsonObject = jsonArray.getJSONObject(Integer.valueOf(result.getData().getStringExtra("col")));

                jsonObject.put("col", result.getData().getStringExtra("code"));
                // JSONArray.put with an index replaces the element at that position rather than
                // appending.
                jsonArray.put(Integer.valueOf(result.getData().getStringExtra("col")), jsonObject);
            // Rebuilds the stored object with the "data" key only, so any other key of the parsed
            // object is not written back.
            String data_ = "{\"data\":" + jsonArray.toString() + "}";
                // sqlEscapeString wraps the JSON in single quotes and doubles any quote inside, so
                // the JSON can sit in the SQL literal.
                SQL_DataBaseWrapper.ExecuteQuery("UPDATE table_header_params SET header_table_values=" + DatabaseUtils.sqlEscapeString(data_) + " WHERE _id=" + result.getData().getIntExtra("id", 0));
            } catch (NumberFormatException e) {
                Logger.e("","",e,false);
            } catch (JSONException e) {
                Logger.e("","",e,false);
            }
        }
        // Releases the open made at the start of this callback, whether or not the update ran.
        SQL_DataBaseManager.getInstance().closeDatabase();
    }
    );


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Commons.initLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setTitle(getString(com.lib.logger.R.string.app_name));
        setContentView(com.app.rtt.viewer.R.layout.custom_list_params);
        //custom ActionBAR
        getLayoutInflater().inflate(com.lorvito.updater.R.layout.app_bar,(ViewGroup) findViewById(android.R.id.content));
        // The toolbar comes from the app_bar layout, which was just inflated over the content
        // root, so it overlays the list rather than pushing it down.
        Toolbar toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView listView = findViewById(com.app.rtt.viewer.R.id.customlistparams);
        toolbar.setTitle(getString(com.lib.logger.R.string.app_name));
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int padding_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
        int padding_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,2,getResources().getDisplayMetrics());
        // Fallback top padding, used only when the theme lacks actionBarSize.
        int padding_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(int)(getResources().getDimension(com.app.rtt.viewer.R.dimen.app_toolbar_dimen)),getResources().getDisplayMetrics());

        //getting action bar height for calc toolbar height dynamically
        TypedValue tv = new TypedValue();
        // When the theme defines actionBarSize, its pixel size replaces the top padding, so the
        // first row starts below the overlaid toolbar.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            padding_top=actionBarHeight;
        }
        // The bottom inset reuses the 2dp right value.
        listView.setPadding(padding_left,padding_top,padding_right,padding_right);

        //костыль
        is_oncreate=true;

        // This open stays in effect for the life of the managed cursor and is balanced in
        // onDestroy.
        SQLiteDatabase sql_db = SQL_DataBaseManager.getInstance().openDatabase();
        String[] from = new String[] {"_id","header_row","header_row_enable","header_table_header","header_table_values"};
        // The empty target array maps no column to any view id.
        int[] to = new int[] {};
        String query = "SELECT * FROM table_header_params ORDER BY header_row";
        final Cursor cursor = SQL_DataBaseWrapper.GetRawValues(sql_db, query);
        // The activity now closes and requeries this cursor with its own lifecycle, so it is not
        // closed here.
        startManagingCursor(cursor); // Attach the cursor to the lifecycle

        final ArrayAdapter_Params adapter = new ArrayAdapter_Params(this, com.app.rtt.viewer.R.layout.params_view_row, cursor, from, to);


        TextView t = findViewById(android.R.id.empty);
        t.setText(getString(com.app.rtt.viewer.R.string.row_add_new));
        t.setTextSize(22);
        t.setClickable(true);

        //the empty view adds a new row on click
        t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inserts a row with header_row 1, enabled flags set, and a values object whose
                // "data" array holds one element with an empty "col".
                SQL_DataBaseWrapper.ExecuteQuery("INSERT INTO table_header_params (header_row, header_row_enable, header_row_show_in_hide, header_table_header, header_table_values) VALUES (1, 1, 1, 0, '{\"data\":[{\"col\"=\"\"}]}');");
                // Requery reloads the cursor so the new row is counted, and notifyDataSetChanged
                // then redraws the list, which hides the empty placeholder.
                cursor.requery();
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        Logger.i(Tag,"resume",false);
        // is_oncreate is true only on the first resume after onCreate; that resume clears it, and
        // every later resume returns at once.
        if (is_oncreate==false) {
            return;
        } else {
            is_oncreate=false;
        }
    }

    @Override
    public void onPause() {
        // Always call the superclass method first
        super.onPause();
        Logger.i(Tag,"pause",false);
    }

    @Override
    protected void onDestroy() {
        // Runs after the superclass has closed the managed cursor.
        super.onDestroy();
        // Balances the openDatabase made in onCreate, after the managed cursor is closed.
        SQL_DataBaseManager.getInstance().closeDatabase();
    }

}
