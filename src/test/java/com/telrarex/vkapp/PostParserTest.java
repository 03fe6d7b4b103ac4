/*
 * Unit-tests PostParser without Android. Wall replies are built from small JSON helpers, wrapped
 * in the response array with a leading count, and parsed. Post 9 is always marked as already
 * stored, and the filter settings and highest stored id vary per test. Results come back ordered
 * by ascending id. The last test checks the readers for server replies, likes, post ids and
 * comments, including that bad input gives an empty list.
 */
package com.telrarex.vkapp;

import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.util.PostParser;
import com.telrarex.vkapp.wall.PostFilterSettings;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PostParserTest {

    /**
     * width and height are included because a photo's shape decides whether its image is kept.
     */
    private static String photo(String url, int width, int height) {
        return "{\"type\":\"photo\",\"photo\":{\"src_big\":\"" + url + "\",\"width\":" + width + ",\"height\":" + height + "}}";
    }

    /**
     * The extension and size decide whether a document is used as the post's image.
     */
    private static String doc(String ext, long size) {
        return "{\"type\":\"doc\",\"doc\":{\"url\":\"http://h/doc/1." + ext + "\",\"ext\":\"" + ext + "\",\"size\":" + size + "}}";
    }

    private static String post(long id, String text, String... attachments) {
        // Every post is a normal post with is_pinned 0. The attachments key is written only when
        // attachments are given.
        return "{\"id\":" + id + ",\"date\":1,\"text\":\"" + text + "\",\"post_type\":\"post\",\"is_pinned\":0"
                + (attachments.length == 0 ? "" : ",\"attachments\":[" + String.join(",", attachments) + "]") + "}";
    }

    private static List<Long> ids(List<Post> posts) {
        List<Long> ids = new ArrayList<>();
        for (Post post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }

    private static List<Post> parse(PostFilterSettings filters, long maxStored, String... posts) {
        // The wall reply puts the post count before the posts in the response array.
        String reply = "{\"response\":[" + posts.length + "," + String.join(",", posts) + "]}";
        // The set holds post 9 as already stored. maxStored drops posts whose id is not above it.
        return PostParser.parseVkPosts(reply, new HashSet<>(Collections.singletonList(9L)), filters, maxStored);
    }

    @Test
    public void wallPostsAreFilteredByTheParsersRules() {
        // The dropped posts are these. 19 is pinned and 18 has two attachments. 17 contains the
        // filtered word. 16 has a png and 14 has a GIF over 5000000 bytes. 12 is a pdf, 11 is a
        // video and 10 is empty. 9 is already stored. The GIF at exactly 5000000 bytes is kept.
        List<Post> kept = parse(new PostFilterSettings(), 0,
                post(20, "Kept #tag and @someone  twice"),
                "{\"id\":19,\"text\":\"pinned\",\"is_pinned\":1}",
                post(18, "two", photo("http://h/a.jpg", 10, 10), photo("http://h/b.jpg", 10, 10)),
                post(17, "Put a лайк here"),
                post(16, "png drops the post", photo("http://h/a.png", 10, 10)),
                post(15, "too wide keeps the text", photo("http://h/w.jpg", 600, 100)),
                post(14, "", doc("gif", 5000001)),
                post(13, "", doc("gif", 5000000)),
                post(12, "pdf", doc("pdf", 10)),
                post(11, "video", "{\"type\":\"video\"}"),
                post(10, ""),
                post(9, "already stored"));
        assertEquals(java.util.Arrays.asList(13L, 15L, 20L), ids(kept));
        // The 600×100 photo is too wide to keep, so post 15 keeps its text with an empty image
        // URL.
        assertEquals("", kept.get(1).getImgUrl());
        // A GIF document's URL becomes the image URL.
        assertEquals("http://h/doc/1.gif", kept.get(0).getImgUrl());
        // Runs of spaces fold before tags and mentions are cut, so their spaces stay.
        assertEquals("Kept  and  twice", kept.get(2).getText());
    }

    @Test
    public void onlyNewerPostsCountAndTheShortWordFilterDropsThoseWords() {
        // With 30 stored, only the newer post 31 remains.
        assertEquals(Collections.singletonList(31L), ids(parse(new PostFilterSettings(), 30, post(31, "new"), post(30, "old"))));
        PostFilterSettings letters = new PostFilterSettings();
        // The filter is off by default and has to be enabled.
        letters.setEnabled(true);
        // A listed letter inside a word keeps the post; the letter as a word of its own drops it.
        assertEquals(java.util.Arrays.asList(2L, 3L), ids(parse(letters, 0, post(3, "Привет, друзья"), post(2, "Plain text"), post(1, "Чай и сахар"))));
    }

    @Test
    public void serverRepliesAreReadOrGiveNothing() {
        // Posts from the server reply are marked as exported and keep their like count.
        List<Post> posts = PostParser.parsePosts("{\"posts\":[{\"id\":5,\"text\":\"t\",\"imgUrl\":\"\",\"date\":1,\"like\":3}]}");
        assertEquals(Post.STATUS_EXPORTED, posts.get(0).getServerStatus());
        assertEquals(3, posts.get(0).getLike());
        // Input that is not JSON, or is empty, gives an empty list rather than an exception.
        assertTrue(PostParser.parsePosts("not json").isEmpty());
        assertTrue(PostParser.parseLikes("").isEmpty());
        assertEquals(7L, PostParser.parsePostIds("[{\"id\":7}]").get(0).getId());
        assertEquals("Ann", PostParser.parseCommentList("[{\"id\":1,\"text\":\"t\",\"user_name\":\"Ann\",\"gender\":2}]").get(0).getUserName());
    }
}
