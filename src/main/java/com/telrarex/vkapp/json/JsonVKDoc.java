/*
 * A VK document attachment's link, extension and size; ext defaults to "" so that a missing one is
 * never null.
 */
package com.telrarex.vkapp.json;

public class JsonVKDoc {
    private String url;
    private String ext = "";
    private long size;

    public String getUrl() {
        return url;
    }

    public String getExt() {
        return ext;
    }

    public long getSize() {
        return size;
    }
}
