/*
 * Builds the CREATE TABLE statement that SqliteHelper runs for each table, and lets a subclass
 * change the table on upgrade.
 */
package com.telrarex.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

/**
 * A table's schema. Unless built without one, it starts with the key column "ID INTEGER PRIMARY KEY"
 * before the columns it is given.
 */
public class Table {

    private final String name;
    private final boolean withoutId;
    /**
     * Empty by default, so a table with no columns set has only the ID column.
     */
    private List<ColumnDefinition> columns = new LinkedList<ColumnDefinition>();

    public Table(String name) {
        this(name, false);
    }

    public Table(String name, boolean withoutId) {
        this.name = name;
        this.withoutId = withoutId;
    }

    public void setColumns(List<ColumnDefinition> columns) {
        // Keeps the caller's list, so later changes to that list show up in the SQL.
        this.columns = columns;
    }

    public String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (");
        if (!withoutId) {
            sql.append("ID INTEGER PRIMARY KEY");
        }
        for (ColumnDefinition column : columns) {
            // A comma goes before a column unless it is the first thing after the paren. With ID
            // and a column TITLE TEXT, the result is CREATE TABLE t (ID INTEGER PRIMARY KEY, TITLE
            // TEXT).
            if (sql.charAt(sql.length() - 1) != '(') {
                sql.append(", ");
            }
            sql.append(column.getName()).append(' ').append(column.getType());
        }
        return sql.append(")").toString();
    }

    /**
     * Called for each table when the database is opened with a newer version; the default keeps the
     * table as it is.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
