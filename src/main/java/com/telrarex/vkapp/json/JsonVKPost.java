/*
 * One post from VK's wall.get, with field names spelled like the reply's keys so that a JSON
 * reader maps them directly.
 */
package com.telrarex.vkapp.json;

import java.util.List;

public class JsonVKPost {
    private long id;
    private long date;
    /**
     * Defaults to "" so that a post without text is not null; copy_text and post_type have no
     * default.
     */
    private String text = "";
    private String copy_text;
    private String post_type;
    private int is_pinned;
    private List<JsonVKAttachment> attachments;

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getCopy_text() {
        return copy_text;
    }

    public String getPost_type() {
        return post_type;
    }

    public int is_pinned() {
        return is_pinned;
    }

    public List<JsonVKAttachment> getAttachments() {
        return attachments;
    }
}
