/*
 * Records one mark a user put on a post, as a post id, a flag code and a like step.
 */
package com.telrarex.vkapp.model;

/**
 * A mark on a post: 1 seen (grouped), 2 like, 3 new like not yet sent, 4 dislike, 5 new dislike not
 * yet sent, 6 favorite. The value is the like step sent to the server (2 when a like replaces a
 * dislike or the other way round).
 */
public class PostFlag {
    private long postId;
    private int flag;
    /**
     * Defaults to 1, a single step; only the three-argument constructor or setValue changes it.
     */
    private int value = 1;

    public PostFlag(long postId, int flag) {
        this.postId = postId;
        this.flag = flag;
    }

    public PostFlag(long postId, int flag, int value) {
        // For example, a new like that replaces a dislike would be new PostFlag(id, 3, 2).
        this(postId, flag);
        this.value = value;
    }

    public static PostFlag buildSeen(long postId) {
        // All the build methods leave value at 1.
        return new PostFlag(postId, 1);
    }

    public static PostFlag buildLike(long postId) {
        return new PostFlag(postId, 2);
    }

    public static PostFlag buildNewLike(long postId) {
        return new PostFlag(postId, 3);
    }

    public static PostFlag buildDislike(long postId) {
        return new PostFlag(postId, 4);
    }

    public static PostFlag buildNewDislike(long postId) {
        return new PostFlag(postId, 5);
    }

    public static PostFlag buildFavorite(long postId) {
        return new PostFlag(postId, 6);
    }

    public long getPostId() {
        return postId;
    }

    public int getFlag() {
        return flag;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Mutable, unlike postId and flag, which have no setters.
        this.value = value;
    }
}
