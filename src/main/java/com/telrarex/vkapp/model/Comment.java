/*
 * Plain data holder for one comment: id, text, author name, gender code and date, read and written
 * through getters and setters. Text and name default to empty strings and gender to 0. Gson builds
 * instances through the no-argument constructor in PostParser.parseCommentList, so any of these
 * keys missing from the JSON keeps its default.
 */
package com.telrarex.vkapp.model;

public class Comment {
    private long id;
    private String text = "";
    private int gender = 0;
    private String user_name = "";
    private long date;

    public Comment() {
    }

    public Comment(long id, String text, String user_name, int gender, long date) {
        this.id = id;
        this.text = text;
        this.user_name = user_name;
        this.gender = gender;
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public int getGender() {
        return gender;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return user_name;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUserName(String user_name) {
        this.user_name = user_name;
    }
}
