/*
 * Defines the POST_FLAG table as three integer columns, POST_ID, FLAG and VALUE, in the order that
 * PostDao reads them through flagColumns.
 */
package com.telrarex.vkapp.database;

import com.telrarex.db.ColumnDefinition;
import com.telrarex.db.Table;

import java.util.LinkedList;
import java.util.List;

public class PostFlagTable extends Table {

    public PostFlagTable() {
        super("POST_FLAG", true);
        List<ColumnDefinition> columns = new LinkedList<ColumnDefinition>();
        columns.add(new ColumnDefinition("POST_ID", "INTEGER"));
        columns.add(new ColumnDefinition("FLAG", "INTEGER"));
        columns.add(new ColumnDefinition("VALUE", "INTEGER"));
        setColumns(columns);
    }

}
