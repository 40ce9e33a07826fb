/*
 * Creates the app's SQLite tables through SQLiteOpenHelper and offers static helpers for
 * statements and queries. ExecuteQuery opens and releases the connection through
 * SQL_DataBaseManager, so that manager must be initialised first; GetRawValues and GetValues use a
 * database the caller already holds.
 */
package com.app.sqlwrapper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.rtt.viewer.Constants;

/**
 * The app's database (Constants.DBNAME) with the tables its screens read: the parameters the
 * server reports (table_params_web), the columns of the device table (table_header_params) and
 * the stationary objects (table_stat_objects).
 */
public class SQL_DataBaseWrapper extends SQLiteOpenHelper {
    /**
     * onUpgrade runs only when this number is higher than the version stored in the database file.
     */
    private static final int DB_VERSION = 1;

    public SQL_DataBaseWrapper(Context context) {
        super(context, Constants.DBNAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.TABLE_PARAMS_WEB + "( _id integer primary key autoincrement, "
                + Constants.WEB_PARAM_CODE + " text not null, " + Constants.WEB_PARAM_NAME + " text, " + Constants.WEB_PARAM_DATE + " text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.TABLE_HEADER_PARAMS + "( _id integer primary key autoincrement, header_row integer, "
                + "header_row_enable integer, header_row_show_in_hide integer, header_table_header integer, header_table_values text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.TABLE_STAT_OBJECTS + "( _id integer primary key autoincrement, stat_id text not null, "
                + "stat_type tinyint not null, stat_code text not null, stat_name text not null, stat_pic text not null, stat_lat text not null, stat_lon text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-running the CREATE TABLE IF NOT EXISTS statements adds only tables that are absent;
        // existing tables keep their columns and rows.
        onCreate(db);
    }

    public static void ExecuteQuery(String query) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            // The finally block releases the shared connection even when execSQL throws, keeping
            // the manager's open count balanced.
            db.execSQL(query);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    public static Cursor GetRawValues(SQLiteDatabase db, String query) {
        // No selection arguments are bound; the returned cursor reads from db, so db must stay
        // open until the cursor is done.
        return db.rawQuery(query, null);
    }

    /**
     * The given columns of a table; an empty selection reads every row.
     */
    public static Cursor GetValues(SQLiteDatabase db, String[] columns, String selection, String table) {
        // Both null and an empty string become a null where clause; no selection arguments,
        // grouping or ordering are applied.
        return db.query(table, columns, selection == null || selection.isEmpty() ? null : selection, null, null, null, null);
    }
}
