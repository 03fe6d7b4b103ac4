/*
 * A VK photo's large-size link and pixel size; when absent, src_big defaults to "" and the sizes
 * to 0.
 */
package com.telrarex.vkapp.json;

public class JsonVKPhoto {
    private String src_big = "";
    private int width;
    private int height;

    public String getSrc_big() {
        return src_big;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
