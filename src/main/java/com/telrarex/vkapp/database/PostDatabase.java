/*
 * Builds the post database by registering the POST and POST_FLAG table definitions with the helper
 * at schema version 2, then exposes one PostDao that shares that helper.
 */
package com.telrarex.vkapp.database;

import android.content.Context;

import com.telrarex.db.Table;
import com.telrarex.db.helper.SqliteHelper;

import java.util.LinkedList;
import java.util.List;

public class PostDatabase {

    private PostDao postDao;

    public PostDatabase(Context context) {

        List<Table> tables = new LinkedList<Table>();
        tables.add(new PostTable());
        tables.add(new PostFlagTable());

        // Version 2 is the target that PostTable.onUpgrade handles when moving from version 1.
        SqliteHelper helper = new SqliteHelper(context, tables, 2);
        postDao = new PostDao(helper);

    }

    public PostDao getPostDao() {
        return postDao;
    }
}
