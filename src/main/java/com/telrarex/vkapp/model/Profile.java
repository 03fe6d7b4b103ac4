/*
 * Immutable user profile; the two-argument constructor leaves gender at 0.
 */
package com.telrarex.vkapp.model;

/**
 * The user's profile: the device account's e-mail, a username and a gender (0 not selected, 1 male,
 * 2 female).
 */
public class Profile {
    private String email;
    private String username;
    private int gender;

    public Profile(String email, String username) {
        this.email = email;
        this.username = username;
    }

    public Profile(String email, String username, int gender) {
        this(email, username);
        // Chains to the two-argument constructor, then sets gender, which CommentActivity sends
        // with each comment and uses to color author names.
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public int getGender() {
        return gender;
    }
}
