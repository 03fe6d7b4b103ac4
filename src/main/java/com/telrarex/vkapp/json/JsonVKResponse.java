/*
 * Kept as a raw JsonArray because a number and objects share it, which no single typed list can
 * hold.
 */
package com.telrarex.vkapp.json;

import com.google.gson.JsonArray;

/**
 * VK's wall.get reply: the total count first, then the posts.
 */
public class JsonVKResponse {
    private JsonArray response;

    public JsonArray getResponse() {
        return response;
    }
}
