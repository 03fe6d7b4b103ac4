/*
 * Describes one paged wall query: the owner id, the current offset, and a PostFilterSettings
 * instance that callers read and change through getConfig. getWallParams turns this state into
 * request parameters, with the owner id sent after a leading minus. nextPage advances the offset
 * by one page, and reset returns to the first page.
 */
package com.telrarex.vkapp.wall;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WallRequest {
    private String label;
    private String ownerId;
    private int offset;

    private PostFilterSettings filters = new PostFilterSettings();
    private boolean customWall = false;

    public WallRequest(String label, String ownerId) {
        this.label = label;
        this.ownerId = ownerId;
    }

    public String getAppId() {
        return ownerId;
    }

    public List<NameValuePair> getWallParams() {
        List<NameValuePair> params = new LinkedList<>();

        params.add(new BasicNameValuePair("access_token", "YOUR_VK_ACCESS_TOKEN"));
        params.add(new BasicNameValuePair("owner_id", "-" + getAppId()));
        // Must equal the step that nextPage adds to the offset.
        int pullCount = customWall ? 100 : 30;
        params.add(new BasicNameValuePair("count", String.valueOf(pullCount)));
        params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
        return params;
    }


    public int getOffset() {
        return offset;
    }

    public void nextPage() {
        // This must add the same page size as count in getWallParams (100 on a custom wall, 30
        // otherwise), or pages overlap or leave gaps.
        offset += customWall ? 100 : 30;
    }

    public void reset() {
        offset = 0;
    }

    /**
     * Returns the same instance every time, so filter changes made through it persist for this
     * request.
     */
    public PostFilterSettings getConfig() {
        return filters;
    }

    public boolean isCustomWall() {
        return customWall;
    }
}
