/*
 * Read-only: it has no constructor or setters, so its fields keep their defaults unless set by
 * reflection.
 */
package com.telrarex.vkapp.model;

/**
 * A post's comment count from the server.
 */
public class PostComment {
    private long id;
    private int comment;

    public long getId() {
        return id;
    }

    public int getComment() {
        return comment;
    }
}
