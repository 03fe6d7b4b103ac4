/*
 * Defines the POST table's text and integer columns and upgrades an older schema by adding the
 * COMMENT column. PostDao writes and reads these columns together with ID.
 */
package com.telrarex.vkapp.database;

import android.database.sqlite.SQLiteDatabase;

import com.telrarex.db.ColumnDefinition;
import com.telrarex.db.Table;

import java.util.LinkedList;
import java.util.List;

public class PostTable extends Table {

    public PostTable() {
        super("POST");
        List<ColumnDefinition> columns = new LinkedList<ColumnDefinition>();
        columns.add(new ColumnDefinition("TEXT", "TEXT"));
        columns.add(new ColumnDefinition("IMG_URL", "TEXT"));
        columns.add(new ColumnDefinition("LIKE", "INTEGER"));
        columns.add(new ColumnDefinition("COMMENT", "INTEGER"));
        columns.add(new ColumnDefinition("DATE", "INTEGER"));
        columns.add(new ColumnDefinition("SERVER_STATUS", "INTEGER"));
        setColumns(columns);
    }

    /**
     * Only the step from version 1 to version 2 changes anything; any other version pair leaves
     * the table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        if (newVersion > oldVersion) {
            switch (oldVersion) {
                case 1:
                    switch (newVersion) {
                        case 2:
                            // Adding COMMENT column
                            db.execSQL("ALTER TABLE POST ADD COLUMN COMMENT INTEGER DEFAULT 0");
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
