/*
 * Holds one wall post: id, text, image URL, date and like and comment counts, plus two transient
 * fields, the export status and the group id list, which Gson neither reads nor writes. PostParser
 * builds posts from the app server and marks them exported, and builds posts from the wall feed
 * and leaves them not exported. The copy constructor carries everything except the group list,
 * which starts empty in the copy.
 */
package com.telrarex.vkapp.model;

import java.util.ArrayList;
import java.util.List;

public class Post {
    private long id;
    private String text = "";
    private String imgUrl = "";

    /**
     * Because it is transient, a parsed post keeps STATUS_NOT_EXPORTED until a caller sets the
     * status; parsePosts sets STATUS_EXPORTED right after parsing.
     */
    private transient int serverStatus = STATUS_NOT_EXPORTED;
    private long date;
    private int like;
    private int comment;
    private transient List<Long> group = new ArrayList<>();

    public static final int STATUS_NOT_EXPORTED = 0;
    public static final int STATUS_EXPORTED = 1;

    public Post() {
    }

    public Post(Post p) {
        this(p.getId(), p.getText(), p.getImgUrl(), p.getLike(), p.getComment(), p.getDate(), p.getServerStatus());
    }

    public Post(long id, String text, String imgUrl, long date) {
        this.id = id;
        this.text = text;
        this.imgUrl = imgUrl;
        this.date = date;
    }

    public Post(long id, int serverStatus, String text, String imgUrl, long date) {
        this(id, text, imgUrl, date);
        this.serverStatus = serverStatus;
    }

    /**
     * Each wider constructor delegates to a narrower one, so id, text, image URL and date are set
     * the same way in every form; counts that are not passed stay 0.
     */
    public Post(long id, String text, String imgUrl, int like, int comment, long date, int serverStatus) {
        this(id, serverStatus, text, imgUrl, date);
        this.like = like;
        this.comment = comment;
    }

    public int getComment() {
        return comment;
    }

    public long getDate() {
        return date;
    }

    public List<Long> getGroup() {
        return group;
    }

    public Long getId() {
        return id;
    }

    public String getImgUrl() {
        // Rewrites a .vk.me/ host part to .userapi.com/ and stores the result back in imgUrl, so
        // reading the URL changes the object; the copy constructor reads through this getter, so
        // copies get the rewritten URL.
        if (imgUrl != null && !imgUrl.isEmpty() && imgUrl.contains(".vk.me/")) {
            imgUrl = imgUrl.replaceAll(".vk.me/", ".userapi.com/");
        }
        return imgUrl;
    }

    public int getLike() {
        return like;
    }

    public int getServerStatus() {
        return serverStatus;
    }

    public String getText() {
        return text;
    }

    public void setComment(int comment) {
        this.comment = comment;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setGroup(List<Long> group) {
        this.group = group;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public void setServerStatus(int serverStatus) {
        this.serverStatus = serverStatus;
    }

    public void setText(String text) {
        this.text = text;
    }
}
