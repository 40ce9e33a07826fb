package com.app.rtt.settings.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.rtt.viewer.Constants;
import com.app.sqlwrapper.SQL_DataBaseManager;

/**
 * A parameter shown in the top panel: its position reply key and whether its caption is shown.
 */
public class TopSheetParam {
    private String itemCode;
    private boolean headerShow = true;

    public TopSheetParam(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemCode() { return itemCode; }
    public boolean isHeaderShow() { return headerShow; }
    public void setHeaderShow(boolean headerShow) { this.headerShow = headerShow; }

    /**
     * The parameter's name in the app's language (table_params_web), else its key.
     */
    public String getParamString(Context context) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try (Cursor cursor = db.query(Constants.TABLE_PARAMS_WEB, new String[]{Constants.WEB_PARAM_NAME},
                Constants.WEB_PARAM_CODE + "=?", new String[]{itemCode}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : itemCode;
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }
}
