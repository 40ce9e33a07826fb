package com.app.sqlwrapper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared connection to the app's database: each openDatabase is paired with a
 * closeDatabase, and the connection closes when the last user closes it. The application
 * initialises it once with its SQL_DataBaseWrapper.
 */
public class SQL_DataBaseManager {
    private static SQL_DataBaseManager instance;
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;
    private int openCount;

    private SQL_DataBaseManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) instance = new SQL_DataBaseManager(helper);
    }

    public static synchronized SQL_DataBaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SQL_DataBaseManager is not initialized, call initializeInstance first");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount == 0) database = helper.getWritableDatabase();
        openCount++;
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCount > 0 && --openCount == 0) database.close();
    }
}
