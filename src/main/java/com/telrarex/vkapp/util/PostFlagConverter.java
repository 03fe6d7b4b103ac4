/*
 * Maps each PostFlag to a PostLike with the same post id and value, in the same order; an empty
 * input gives an empty list.
 */
package com.telrarex.vkapp.util;

import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostLike;

import java.util.ArrayList;
import java.util.List;

public class PostFlagConverter {
    public static List<PostLike> toPostLikes(List<PostFlag> postFlags) {
        List<PostLike> postLikes = new ArrayList<>();
        for (PostFlag pf : postFlags) {
            postLikes.add(new PostLike(pf.getPostId(), pf.getValue()));
        }
        return postLikes;
    }
}
