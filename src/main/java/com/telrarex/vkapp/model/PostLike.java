/*
 * Immutable once built: the constructor is the only place either field is set.
 */
package com.telrarex.vkapp.model;

/**
 * A post's like count from the server, or a like step sent to it.
 */
public class PostLike {
    private long id;
    private int like;

    public PostLike(long id, int like) {
        this.id = id;
        this.like = like;
    }

    public long getId() {
        return id;
    }

    public int getLike() {
        return like;
    }
}
