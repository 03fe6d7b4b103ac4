/*
 * Has no constructor or setters, so a reflection-based JSON reader such as Gson fills the three
 * lists; a list missing from the reply stays null.
 */
package com.telrarex.vkapp.json;

import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostLike;

import java.util.List;

/**
 * The app server's reply to get_posts: new posts, and every post's like and comment counts.
 */
public class JsonServerResponse {
    private List<Post> posts;
    private List<PostLike> likes;
    private List<PostComment> comments;

    public List<Post> getPosts() {
        return posts;
    }

    public List<PostLike> getLikes() {
        return likes;
    }

    public List<PostComment> getComments() {
        return comments;
    }
}
