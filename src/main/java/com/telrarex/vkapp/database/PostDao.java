/*
 * Stores and queries posts and their numeric flags in two SQLite tables, POST and POST_FLAG, which
 * are linked by POST_ID. Reads map each row through toPost, and that works only because every post
 * query selects postColumns in the same order. Batch writes run inside one transaction and reuse a
 * single ContentValues that is cleared after each row. trimPosts chains getFlaggedIds,
 * selectIdsSkipping and deletePosts to remove older posts that carry one flag and none of three
 * others.
 */
package com.telrarex.vkapp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.telrarex.common.util.StringUtils;
import com.telrarex.db.WhereClause;
import com.telrarex.db.helper.SqliteHelper;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostLike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PostDao {

    private SqliteHelper sqliteHelper;
    /**
     * Column order matters: toPost reads by index, so ID must stay at 0 and SERVER_STATUS at 6.
     */
    private static final String[] postColumns = new String[] { "ID", "TEXT", "IMG_URL",
            "LIKE", "COMMENT", "DATE", "SERVER_STATUS" };

    /**
     * Order must match the PostFlag constructor arguments used in getFlags: post id, flag, value.
     */
    private static final String[] flagColumns = new String[] { "POST_ID", "FLAG", "VALUE" };

    PostDao(SqliteHelper sqliteHelper) {
        this.sqliteHelper = sqliteHelper;
    }

    /**
     * Only the first matching row is used, and the result is null when nothing matches or the
     * cursor is null.
     */
    private Post findPost(WhereClause where) {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query("POST", postColumns, where.getColumn() + " = ?", new String[]{where.getValue()}, null, null, null, null);
        Post res = null;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                res = toPost(c);
            }
            c.close();
        }
        return res;
    }

    public Post getPost(long id) {
        return findPost(new WhereClause("ID", String.valueOf(id)));
    }

    /**
     * With CONFLICT_REPLACE a row that conflicts on a unique constraint is replaced rather than
     * rejected. The return is the row id that SQLite reports, or -1 on error.
     */
    public Long updatePost(Post post) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ID", post.getId());
        values.put("TEXT", post.getText());
        values.put("IMG_URL", post.getImgUrl());
        values.put("LIKE", post.getLike());
        values.put("COMMENT", post.getComment());
        values.put("DATE", post.getDate());
        values.put("SERVER_STATUS", post.getServerStatus());
        return db.insertWithOnConflict("POST", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Unlike addFlags, this is a plain insert, so a rejected row returns -1 instead of being
     * silently skipped.
     */
    public Long addFlag(PostFlag flag) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("POST_ID", flag.getPostId());
        values.put("FLAG", flag.getFlag());
        values.put("VALUE", flag.getValue());
        return db.insert("POST_FLAG", null, values);
    }

    /**
     * Candidates are posts with flag 1 and none of flags 6, 2 or 3. The newest minCount candidates
     * are kept and the rest are deleted together with all their flag rows. Example: candidates 10,
     * 9, 8, 7 with minCount 2 keep 10 and 9 and delete 8 and 7.
     */
    public void trimPosts(int minCount) {
        Set<Long> protectedIds = getFlaggedIds(6);
        protectedIds.addAll(getFlaggedIds(2));
        protectedIds.addAll(getFlaggedIds(3));
        Set<Long> seenIds = getFlaggedIds(1);

        // The ids are Longs joined into the SQL text as literal numbers, so no bind arguments are
        // needed.
        String whereClause = "ID NOT IN ("
                + StringUtils.join(new ArrayList<>(protectedIds), ",") + ") AND ID IN ("
                + StringUtils.join(new ArrayList<>(seenIds), ",") + ")";
        TreeSet<Long> ids = selectIdsSkipping(whereClause, minCount);

        // Skips opening a write transaction when there is nothing to delete.
        if (ids.size() > 0) {
            deletePosts(ids);
        }
    }

    public int getPostCount() {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        // Counts rows through the cursor's row count, and only the ID column is fetched to keep
        // the cursor small.
        Cursor c = db.query("POST", new String[]{ "ID" }, null, null, null, null, null);
        int res = 0;
        if(c != null) {
            res = c.getCount();
            c.close();
        }
        return res;
    }
    public List<Post> getPosts() {
        return queryPosts(null);
    }

    public List<Post> getPostsWithFlag(int flag) {
        return getPostsByFlags(Collections.singletonList(flag));
    }

    /**
     * Builds one placeholder per flag. For example, [1, 4] gives "FLAG = ? OR FLAG = ?" with args
     * {"1", "4"}. Because of the join, a post that matches two listed flags appears once per
     * matching flag row.
     */
    public List<Post> getPostsByFlags(List<Integer> flags) {

        String[] args = new String[flags.size()];
        String condition = "";
        for (int i = 0; i < flags.size(); i++) {
            if (i != 0) {
                condition += " OR ";
            }
            condition += "FLAG = ?";
            args[i] = String.valueOf(flags.get(i));
        }

        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        String query = "SELECT " + TextUtils.join(", ", postColumns) + " FROM POST JOIN POST_FLAG "
                + "ON ID = POST_ID WHERE " + condition + " ORDER BY ID DESC";
        Cursor c = db.rawQuery(query, args);
        List<Post> res = new LinkedList<Post>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                res.add(toPost(c));
                c.moveToNext();
            }
        }
        c.close();
        return res;
    }

    public Set<Long> getPostIds() {
        return queryIds("ID");
    }

    /**
     * Returns a set, so a post with several rows for the same flag is listed once.
     */
    public Set<Long> getFlaggedIds(int flag) {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query("POST_FLAG", new String[]{ "POST_ID" }, "FLAG = ?",
                new String[]{String.valueOf(flag)}, null, null, null);
        Set<Long> res = new HashSet<Long>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                res.add(c.getLong(0));
                c.moveToNext();
            }
        }
        c.close();
        return res;
    }

    /**
     * SERVER_STATUS 0 is the only value selected here, and rows are ordered newest ID first like
     * every queryPosts result.
     */
    public List<Post> getUnsentPosts() {
        return  queryPosts("SERVER_STATUS = 0");
    }

    public List<PostFlag> getFlags(int flag) {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query("POST_FLAG", flagColumns, "FLAG = ?",
                new String[]{String.valueOf(flag)}, null, null, null);
        List<PostFlag> res = new LinkedList<PostFlag>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                res.add(new PostFlag(c.getLong(0), c.getInt(1), c.getInt(2)));
                c.moveToNext();
            }
        }
        c.close();
        return res;
    }

    /**
     * An update whose ID has no row changes nothing. All likes commit together in one transaction.
     */
    public void updateLikes(List<PostLike> likes) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        for (PostLike like : likes) {
            values.put("LIKE", like.getLike());
            db.updateWithOnConflict("POST", values, "ID = ?",
                    new String[]{String.valueOf(like.getId())}, SQLiteDatabase.CONFLICT_IGNORE);
            values.clear();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same update as updateComments but for a single post, still wrapped in a transaction.
     */
    public void updateComment(PostComment comment) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("COMMENT", comment.getComment());
        db.updateWithOnConflict("POST", values, "ID = ?",
                new String[]{String.valueOf(comment.getId())}, SQLiteDatabase.CONFLICT_IGNORE);
        values.clear();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void updateComments(List<PostComment> comments) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        for (PostComment comment : comments) {
            values.put("COMMENT", comment.getComment());
            db.updateWithOnConflict("POST", values, "ID = ?",
                    new String[]{String.valueOf(comment.getId())}, SQLiteDatabase.CONFLICT_IGNORE);
            values.clear();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Incoming posts overwrite stored rows that conflict with them.
     */
    public void addPosts(List<Post> posts) {
        insertPosts(posts, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stored rows win: a conflicting incoming post is skipped and the rest of the batch continues.
     */
    public void importPosts(List<Post> posts) {
        insertPosts(posts, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertPosts(List<Post> posts, int conflictAlgorithm) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        for(Post post : posts) {
            values.put("ID", post.getId());
            values.put("TEXT", post.getText());
            values.put("IMG_URL", post.getImgUrl());
            values.put("LIKE", post.getLike());
            values.put("COMMENT", post.getComment());
            values.put("DATE", post.getDate());
            values.put("SERVER_STATUS", post.getServerStatus());
            db.insertWithOnConflict("POST", null, values, conflictAlgorithm);
            values.clear();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * CONFLICT_IGNORE means a row that a table constraint rejects is skipped without aborting the
     * rest of the batch.
     */
    public void addFlags(List<PostFlag> flags) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        for (PostFlag flag : flags) {
            values.put("POST_ID", flag.getPostId());
            values.put("FLAG", flag.getFlag());
            values.put("VALUE", flag.getValue());
            db.insertWithOnConflict("POST_FLAG", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            values.clear();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Matches on post and flag only, so every row for that pair is removed whatever its VALUE.
     */
    public void removeFlags(List<PostFlag> flags) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        for (PostFlag flag : flags) {
            db.delete("POST_FLAG", "POST_ID = ? AND FLAG = ?",
                    new String[]{String.valueOf(flag.getPostId()), String.valueOf(flag.getFlag())});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Like removeFlags, VALUE plays no part in the match.
     */
    public boolean hasFlag(PostFlag flag) {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query("POST_FLAG", flagColumns, "POST_ID = ? AND FLAG = ?",
                new String[]{String.valueOf(flag.getPostId()), String.valueOf(flag.getFlag())}, null, null, null, null);
        boolean res = false;
        if (c != null) {
            res = c.getCount() > 0;
            c.close();
        }
        return res;
    }

    /**
     * Returns the number of flag rows deleted, 0 if the post did not have that flag.
     */
    public int removeFlag(PostFlag flag) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        return db.delete("POST_FLAG", "POST_ID = ? AND FLAG = ?",
                new String[]{String.valueOf(flag.getPostId()), String.valueOf(flag.getFlag())});
    }

    /**
     * Returns 0 when POST is empty, because res keeps its initial value.
     */
    public long getLastPostId() {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT ID FROM POST ORDER BY ID DESC LIMIT 1", new String[]{});
        long res = 0;
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            res = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        return res;
    }


    /**
     * Deletes each post and its flag rows together in one transaction, so flags are not left
     * behind for removed posts.
     */
    private void deletePosts(Set<Long> ids) {
        SQLiteDatabase db = sqliteHelper.getWritableDatabase();
        db.beginTransaction();
        String id;
        for (Long l : ids) {
            id = String.valueOf(l);
            db.delete("POST", "ID = ?", new String[]{ id });
            db.delete("POST_FLAG", "POST_ID = ?", new String[]{ id });
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Rows come newest ID first, and the first minCount rows are counted but not collected. If
     * there are minCount rows or fewer, the result is empty.
     */
    private TreeSet<Long> selectIdsSkipping(String whereClause, int minCount) {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query("POST", new String[]{ "ID" }, whereClause, null, null, null, "ID DESC");
        TreeSet<Long> res = new TreeSet<Long>();
        if (c.moveToFirst()) {
            int counter = 0;
            while (!c.isAfterLast()) {
                if (counter >= minCount) {
                    res.add(c.getLong(0));
                }
                c.moveToNext();
                counter++;
            }
        }
        c.close();
        return res;
    }

    private List<Post> queryPosts(String condition){
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        Cursor c = db.query("POST", postColumns, condition, null, null, null, "ID DESC");
        List<Post> res = new LinkedList<Post>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                res.add(toPost(c));
                c.moveToNext();
            }
        }
        c.close();
        return res;
    }

    private Set<Long> queryIds(String column) {
        SQLiteDatabase db = sqliteHelper.getReadableDatabase();
        // The ID DESC order has no effect on the result, because the rows land in a HashSet.
        Cursor c = db.query("POST", new String[]{ column }, null, null,  null, null, "ID DESC");
        Set<Long> res = new HashSet<Long>();
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                res.add(c.getLong(0));
                c.moveToNext();
            }
        }
        c.close();
        return res;
    }

    /**
     * Column indexes follow postColumns, and the join query in getPostsByFlags selects the same
     * list in the same order.
     */
    private Post toPost(Cursor c) {

        return new Post(c.getLong(0), c.getString(1), c.getString(2),
                c.getInt(3), c.getInt(4), c.getLong(5), c.getInt(6));
    }
}
