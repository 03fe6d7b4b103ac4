/*
 * One VK post attachment as read from JSON: a type string plus a photo and a doc, either of which
 * is null when absent.
 */
package com.telrarex.vkapp.json;

public class JsonVKAttachment {
    private String type;
    private JsonVKPhoto photo;
    private JsonVKDoc doc;

    public String getType() {
        return type;
    }

    public JsonVKPhoto getPhoto() {
        return photo;
    }

    public JsonVKDoc getDoc() {
        return doc;
    }
}
