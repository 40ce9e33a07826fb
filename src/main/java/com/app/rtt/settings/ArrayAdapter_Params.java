/*
 * Binds each table_header_params row to a text line and a checkbox. The text shows the row number
 * and its column names, looked up code by code in table_params_web. The checkbox writes
 * header_row_enable straight to the database, then requeries the cursor so the list redraws with
 * the stored value.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.app.rtt.viewer.Constants;
import com.app.rtt.viewer.R;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of table_header_params for Activity_Params: each row's number with the names of its
 * columns (header_table_values {"data":[{"col":code}]}, names from table_params_web), and whether
 * the row is shown (header_row_enable), stored when its box is toggled.
 */
public class ArrayAdapter_Params extends SimpleCursorAdapter {
    private static final String Tag = "MD_ArrayAdapter_Params";

    public ArrayAdapter_Params(Activity_Params context, int layout, Cursor c, String[] from, int[] to) {
        // Flag 0 means the adapter registers no content observer, so refreshes come only from the
        // explicit requery after each toggle.
        super(context, layout, c, from, to, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int row = cursor.getInt(cursor.getColumnIndexOrThrow("header_row"));
        boolean enabled = cursor.getInt(cursor.getColumnIndexOrThrow("header_row_enable")) != 0;
        String values = cursor.getString(cursor.getColumnIndexOrThrow("header_table_values"));

        TextView text = view.findViewById(R.id.text);
        text.setText(context.getString(R.string.params_row_title, row, columnNames(values)));

        CheckBox check = view.findViewById(R.id.checkbox);
        // Recycled views keep the previous row's listener, so it is cleared before setChecked;
        // otherwise setting the state would update the row this view showed before.
        check.setOnCheckedChangeListener(null);
        check.setChecked(enabled);
        check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
            try {
                // The _id is captured at each binding, so each box updates only its own row.
                db.execSQL("UPDATE " + Constants.TABLE_HEADER_PARAMS + " SET header_row_enable=? WHERE _id=?", new Object[]{isChecked ? 1 : 0, id});
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
            getCursor().requery();
            notifyDataSetChanged();
        });
    }

    private String columnNames(String values) {
        List<String> names = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(values).getJSONArray("data");
            SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
            try {
                for (int i = 0; i < data.length(); i++) {
                    String code = data.getJSONObject(i).optString("col", "");
                    String name = code;
                    try (Cursor c = db.query(Constants.TABLE_PARAMS_WEB, new String[]{Constants.WEB_PARAM_NAME},
                            Constants.WEB_PARAM_CODE + "=?", new String[]{code}, null, null, null)) {
                        // A code with no name in table_params_web, or with a null name, is shown
                        // as the code itself.
                        if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
                    }
                    // An empty name shows as a dash. For example, columns a and b where only a is
                    // named Speed give "Speed, b".
                    names.add(name.isEmpty() ? "—" : name);
                }
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
        } catch (JSONException | NullPointerException e) {
            Logger.e(Tag, "", e, false);
        }
        return String.join(", ", names);
    }
}
