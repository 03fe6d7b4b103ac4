/*
 * Opens the posts.db file and, on first open or a version change, runs each table's create or
 * upgrade step in list order.
 */
package com.telrarex.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telrarex.db.Table;

import java.util.List;

/**
 * Creates the given tables in the app's database and hands a version upgrade to each of them.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    private final List<Table> tables;

    public SqliteHelper(Context context, List<Table> tables, int version) {
        // null selects the default cursor factory; version must be 1 or more.
        super(context, "posts.db", null, version);
        this.tables = tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table table : tables) {
            // Runs only when posts.db does not yet exist; for an existing file, changes come only
            // through onUpgrade.
            db.execSQL(table.getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Table table : tables) {
            table.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
