/*
 * Turns JSON strings into model objects with Gson: posts, likes and comments from the app server,
 * posts from the wall feed, like and comment arrays, and a profile. parseVkPosts holds most of the
 * logic: it drops stored or pinned posts, cleans the text, applies the filters from
 * PostFilterSettings and picks at most one image URL. The parsers with a catch return an empty
 * list when parsing fails; the array and profile parsers let errors reach the caller.
 */
package com.telrarex.vkapp.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.telrarex.vkapp.json.JsonServerResponse;
import com.telrarex.vkapp.json.JsonVKAttachment;
import com.telrarex.vkapp.json.JsonVKDoc;
import com.telrarex.vkapp.json.JsonVKPhoto;
import com.telrarex.vkapp.json.JsonVKPost;
import com.telrarex.vkapp.json.JsonVKResponse;
import com.telrarex.vkapp.model.Comment;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostLike;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.wall.PostFilterSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PostParser {
    public static List<Post> parsePosts(String json) {
        List<Post> serverPosts = new ArrayList<Post>();
        try {
            Gson gson = new Gson();
            // Gson fills only non-transient fields, so the status is set after parsing.
            JsonServerResponse response = gson.fromJson(json, JsonServerResponse.class);
            if (response != null && response.getPosts() != null) {
                for (Post p : response.getPosts()) {
                    p.setServerStatus(Post.STATUS_EXPORTED);
                    serverPosts.add(p);
                }
            }
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
        return serverPosts;
    }

    /**
     * presentPostIds holds ids already stored, and a maxStoredPostId of 0 means no lower bound on
     * ids. The method returns an empty list when the response is missing or JSON null.
     */
    public static List<Post> parseVkPosts(String json, Set<Long> presentPostIds, PostFilterSettings filters, Long maxStoredPostId) {
        List<Post> posts = new ArrayList<Post>();
        JsonVKResponse response = null;
        try {
            Gson gson = new Gson();
            response = gson.fromJson(json, JsonVKResponse.class);
        } catch (IllegalStateException | JsonSyntaxException ex) {
            ex.printStackTrace();
        }

        if (response != null && response.getResponse() != null && !response.getResponse().isJsonNull()) {

            // The first array element is removed before the loop, so it is never parsed as a post;
            // an array that holds only that element yields no posts.
            response.getResponse().remove(0);
            if (response.getResponse().size() != 0) {

                for (JsonElement postElement : response.getResponse()) {
                    JsonVKPost p = new Gson().fromJson(postElement, JsonVKPost.class);
                    long id = p.getId();
                    // A post is kept only if it is newer than the stored maximum, not already
                    // present and not pinned.
                    if ((maxStoredPostId == 0 || id > maxStoredPostId) && !presentPostIds.contains(id) && p.is_pinned() == 0) {
                        // A post that reaches the image step has at most one attachment, which is
                        // why only the first one is read below.
                        if (p.getAttachments() != null && p.getAttachments().size() > 1) {
                            // skip posts with 2 or more attachments
                            continue;
                        }
                        if (filters.isActive() && "copy".equals(p.getPost_type())) {
                            continue;
                        }

                        // Cleanup runs in order: CR and LF are removed (joining lines without a
                        // space), NULs are dropped, runs of spaces are collapsed, then
                        // "undefined", hashtags and @mentions are removed. Spaces are collapsed
                        // before the removals, so "Hi #tag there" ends as "Hi  there" with two
                        // spaces.
                        String text = p.getText().trim().replaceAll("\\r|\\n", "").replaceAll("\0", "").replaceAll(" +", " ").replaceAll("undefined", "").replaceAll("#([\\w-]+)", "").replaceAll("@([\\w-]+)", "");
                        for (String el : PostFilterSettings.IGNORED_TEXTS) {
                            // Each entry is used as a regular expression, not a literal.
                            text = text.replaceAll(el, "");
                        }
                        // The length limit, 3000 by default, applies to the cleaned text.
                        if (text.length() > filters.getMaxTextLength()) {
                            continue;
                        }
                        // The cleaned text and the raw copy text are both checked.
                        boolean blockedText =
                                containsBlockedPhrase(text) ||
                                        containsBlockedPhrase(p.getCopy_text());
                        if (blockedText) {
                            continue;
                        }
                        if (filters.isEnabled()) {
                            if (containsShortWordStop(text)) {
                                continue;
                            }
                        }
                        // Stays empty when there is no attachment, so such a post survives only if
                        // it has text.
                        String imgUrl = "";
                        if (p.getAttachments() != null) {
                            JsonVKAttachment attachment = p.getAttachments().get(0);
                            if (attachment != null) {
                                if ("photo".equals(attachment.getType())) {
                                    JsonVKPhoto photo = attachment.getPhoto();
                                    // images with no src_big are left out, the text is kept
                                    if (photo != null && !photo.getSrc_big().isEmpty()) {
                                        // Any photo that is not JPEG drops the whole post.
                                        if (photo.getSrc_big().endsWith(".jpg") || photo.getSrc_big().endsWith(".jpeg")) {
                                            final int MAX_SIDE_RATIO = 6;
                                            // too wide or too long images are left out
                                            if (photo.getWidth() > 0 && photo.getHeight() > 0
                                                    && photo.getWidth() / photo.getHeight() < MAX_SIDE_RATIO
                                                    && photo.getHeight() / photo.getWidth() < MAX_SIDE_RATIO) {
                                                imgUrl = photo.getSrc_big();
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                } else if ("doc".equals(attachment.getType())) {
                                    JsonVKDoc doc = attachment.getDoc();
                                    // A doc with no URL keeps the post without an image; a gif
                                    // larger than 5000000 or any other doc type drops the post.
                                    if (doc != null && doc.getUrl() != null && !doc.getUrl().isEmpty()) {
                                        // animated image
                                        if (doc.getExt().equals("gif")) {
                                            final long MAX_SIZE = 5000000L;
                                            if (doc.getSize() <= MAX_SIZE) {
                                                imgUrl = doc.getUrl();
                                            } else {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                    }
                                } else {
                                    // skip posts with other type
                                    continue;
                                }

                            }
                        }
                        // A post is dropped when its image was rejected and its cleaned text is
                        // empty, for example a very wide photo with only hashtags as text.
                        if (imgUrl.isEmpty() && text.isEmpty()) {
                            continue;
                        }
                        // This constructor leaves the status as not exported and the like and
                        // comment counts at 0.
                        Post post = new Post(id, text, imgUrl, p.getDate());
                        posts.add(post);
                    }
                }
            }
            // reverse the order in which the posts were received
            Collections.reverse(posts);
        }

        return posts;
    }

    private static boolean containsBlockedPhrase(String input) {
        return containsAnyIgnoreCase(input, PostFilterSettings.BLOCKED_PHRASES);
    }

    /**
     * Null or empty input never matches. Both sides are lowercased, so entries written in capitals
     * still match.
     */
    private static boolean containsAnyIgnoreCase(String input, List<String> blockedPhrases) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        String lowerCase = input.toLowerCase();
        for (String phrase : blockedPhrases) {
            if (lowerCase.contains(phrase.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entries are single letters, so they match only as whole words: a letter inside a word
     * does not count.
     */
    private static boolean containsShortWordStop(String input) {
        // Splitting on runs of non-letters yields the words; for example, "a,b" gives "a" and "b".
        // The match is case-sensitive, which is why the list holds both letter cases. A leading
        // separator produces an empty first token, which never matches.
        for (String word : input.split("\\P{L}+")) {
            if (PostFilterSettings.SHORT_WORD_STOPS.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static List<PostLike> parseLikes(String json) {
        List<PostLike> postLikes = new ArrayList<PostLike>();
        try {
            Gson gson = new Gson();
            JsonServerResponse response = gson.fromJson(json, JsonServerResponse.class);
            // When parsing returns null, this call throws and the catch below absorbs it, so the
            // method returns an empty list.
            if (response.getLikes() != null) {
                postLikes.addAll(response.getLikes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postLikes;
    }

    public static List<PostComment> parseComments(String json) {
        List<PostComment> postComments = new ArrayList<PostComment>();
        try {
            Gson gson = new Gson();
            JsonServerResponse response = gson.fromJson(json, JsonServerResponse.class);
            // As in parseLikes, a null parse result ends in the catch and an empty list.
            if (response.getComments() != null) {
                postComments.addAll(response.getComments());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return postComments;
    }

    /**
     * Expects a JSON array of PostLike objects. There is no catch, so malformed input throws to
     * the caller.
     */
    public static List<PostLike> parsePostIds(String likes) {
        List<PostLike> userLikes = new ArrayList<>();
        JsonArray array = new Gson().fromJson(likes, JsonArray.class);
        if (array.size() > 0) {
            for (JsonElement element : array) {
                PostLike postLike = new Gson().fromJson(element, PostLike.class);
                userLikes.add(postLike);
            }
        }
        return userLikes;
    }

    public static List<Comment> parseCommentList(String comments) {
        List<Comment> userComments = new ArrayList<>();
        JsonArray array = new Gson().fromJson(comments, JsonArray.class);
        if (array.size() > 0) {
            for (JsonElement element : array) {
                // Gson uses Comment's no-argument constructor, so keys missing from the JSON keep
                // their empty or zero defaults.
                Comment com = new Gson().fromJson(element, Comment.class);
                userComments.add(com);
            }
        }
        return userComments;
    }

    public static Profile parseProfile(String json) {
        Gson gson = new Gson();
        // There is no catch, so a syntax error reaches the caller.
        Profile profile = gson.fromJson(json, Profile.class);
        return profile;
    }
}
