/*
 * Tests the comment screen opened from a feed row. Tapping the comment button starts
 * CommentActivity for a result, carrying the post id and its brief text. The test builds that
 * activity from the recorded intent, sends a comment through the server, and passes the result
 * back to the feed by hand. The feed row's count should then update. A second test stops the
 * server first and checks that the failure is reported as a toast.
 */
package com.obletra.life_hackersha;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.vkapp.CommentActivity;
import com.telrarex.vkapp.model.Profile;
import com.telrarex.vkapp.util.ProfileStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentTest extends AppRun {

    /**
     * The loaded feed list from AppRun. Row 0 is post 112, the newest.
     */
    private ListView posts;

    @Before
    public void setUp() throws Exception {
        posts = loadedFeed();
    }

    /**
     * Clicks the comment button on a freshly bound row 0. The click's result intent is what the
     * test later returns to the feed.
     */
    private ShadowActivity.IntentForResult openComments() {
        posts.getAdapter().getView(0, null, posts).findViewById(R.id.post_btn_comment).performClick();
        return shadowOf(feed).getNextStartedActivityForResult();
    }

    @Test
    public void commentIsAddedAndTheFeedShowsTheNewCount() throws Exception {
        // A profile must be stored before sending, because the new comment row shows the stored
        // name as its author.
        new ProfileStore(feed).saveProfile(new Profile("reader@example.org", "Reader", 2));
        ShadowActivity.IntentForResult opened = openComments();
        assertEquals(112L, opened.intent.getLongExtra("post_id", 0));
        assertEquals("Freeze grapes to chill a drink without watering it down.", opened.intent.getStringExtra("brief"));
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, opened.intent).setup().get();
        final ListView list = (ListView) comments.findViewById(R.id.comment_list);
        // The adapter stays null until the comment load finishes. The server holds no comments for
        // this post, so the list then has zero rows.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());

        // An empty comment is not sent.
        comments.findViewById(R.id.comment_send_btn).performClick();
        // The send button is still enabled, which shows that the empty click started no request.
        assertTrue(comments.findViewById(R.id.comment_send_btn).isEnabled());

        EditText field = (EditText) comments.findViewById(R.id.comment_field);
        field.setText("Works with berries too");
        comments.findViewById(R.id.comment_send_btn).performClick();
        // A successful send adds exactly one row and clears the input field.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Reader", ((TextView) row.findViewById(R.id.comment_row_author)).getText().toString());
        assertEquals("Works with berries too", ((TextView) row.findViewById(R.id.comment_row_text)).getText().toString());
        assertEquals("", field.getText().toString());

        // Pressing back sets RESULT_OK and puts the new comment count under the "comment" extra, 1
        // here.
        comments.onBackPressed();
        assertEquals(CommentActivity.RESULT_OK, shadowOf(comments).getResultCode());
        Intent result = shadowOf(comments).getResultIntent();
        assertEquals(1, result.getIntExtra("comment", 0));
        // Robolectric does not route results between activities built separately, so the test
        // delivers the result to the feed itself. Rebinding row 0 then shows the count going from
        // 0 to 1.
        shadowOf(feed).receiveResult(opened.intent, CommentActivity.RESULT_OK, result);
        TextView count = (TextView) posts.getAdapter().getView(0, null, posts).findViewById(R.id.post_comment_count);
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // With the server stopped before the screen opens, the comment load fails, a toast is
        // shown and the list never gets an adapter.
        server.stop();
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, openComments().intent).setup().get();
        waitUntil(() -> "The server is unavailable, try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ((ListView) comments.findViewById(R.id.comment_list)).getAdapter());
    }
}
