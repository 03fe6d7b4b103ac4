/*
 * Runs the feed against the local server. The tests cover the first load into the database and the
 * upload of posts the server lacks. They also cover refresh, batched likes, the menu filters,
 * search, folding of posts already scrolled past, and each row's share, save and image buttons.
 * Binding a row through getView has side effects the tests depend on: it marks earlier rows as
 * seen. serverReply talks to the server directly, using the app's own HTTP helper and encoding, to
 * seed posts or to check what was uploaded.
 */
package com.obletra.life_hackersha;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telrarex.common.api.ApiUrls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telrarex.common.util.FileUtils;
import com.telrarex.common.util.HttpHelper;
import com.telrarex.vkapp.database.PostDao;
import com.telrarex.vkapp.database.PostDatabase;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.util.SubscriptionStore;

import org.apache.commons.codec.net.URLCodec;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppRun {

    /**
     * The feed list, loaded to 12 rows before every test.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        list = loadedFeed();
    }

    private PostDao dao() {
        // Opens a DAO on the application context. The counts and flags asserted below rely on it
        // reading the rows and flags the feed wrote.
        return new PostDatabase(RuntimeEnvironment.getApplication()).getPostDao();
    }

    private View row(int position) {
        // Passing a null convertView builds a fresh row each time. Binding it is enough to trigger
        // the seen marking that later tests check.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Maps a post id to its row position through the adapter's item ids, which are post ids.
     * Lookups stay correct after folding or sorting changes positions.
     */
    private int rowOf(long postId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == postId) {
                return i;
            }
        }
        // Fails the test outright when a post is not on screen, instead of returning an invalid
        // position.
        throw new AssertionError("post " + postId + " not shown");
    }

    private String serverReply(String url, List<NameValuePair> params) throws Exception {
        List<NameValuePair> encoded = new ArrayList<>();
        for (NameValuePair pair : params) {
            // Each value is URL-encoded before posting, because the server reads its parameters
            // encoded.
            encoded.add(new BasicNameValuePair(pair.getName(), new URLCodec().encode(pair.getValue())));
        }
        // The reply marker "!@%" is stripped before URL-decoding, which leaves the plain JSON the
        // assertions search.
        return new URLCodec().decode(HttpHelper.post(url, encoded).replace("!@%", ""));
    }

    @Test
    public void loadStoresPostsAndUploadsThoseTheServerLacks() throws Exception {
        PostDao dao = dao();
        // The 12 rows of the feed are all in the database. Post 95's like count of 12 came from
        // the server reply.
        assertEquals(12, dao.getPostCount());
        assertEquals(12, dao.getPost(95).getLike());
        // A wall post in Cyrillic keeps its text through the reply's decoding.
        assertEquals("Совет дня: храните ключи рядом с дверью.", ((Post) list.getAdapter().getItem(rowOf(100))).getText());
        // The upload runs in the background. Waiting until no post is unsent makes sure the server
        // has them before it is queried.
        waitUntil(() -> dao.getUnsentPosts().isEmpty());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("app_id", "YOUR_VK_APP_ID"));
        // last_post_id 100 asks for posts newer than id 100. Post 112 and post 101 must be in the
        // reply, and post 111 must not be.
        params.add(new BasicNameValuePair("last_post_id", "100"));
        String reply = serverReply(ApiUrls.getPostsUrl(), params);
        assertTrue(reply.contains("\"id\":112") && reply.contains("\"id\":101") && !reply.contains("\"id\":111"));
        // The next start shows the cached posts at once, with no server to ask.
        server.stop();
        // The new MainActivity is built without a server. Its 12 rows show that the feed is read
        // from the database, not fetched again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(12, ((ListView) again.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void refreshOffersNewPostsFromTheServer() throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("app_id", "YOUR_VK_APP_ID"));
        // Adds post 300 to the server directly, so the refresh below has exactly one new post to
        // offer.
        params.add(new BasicNameValuePair("posts", "[{\"id\":300,\"text\":\"Another reader's post\",\"imgUrl\":\"\",\"date\":1790000000}]"));
        serverReply(ApiUrls.getAddPostsUrl(), params);

        // The refresh does not change the list on its own. It shows a button with the count of new
        // posts.
        shadowOf(feed).clickMenuItem(R.string.menu_item_refresh);
        final TextView newPosts = (TextView) feed.findViewById(R.id.btn_show_new);
        waitUntil(() -> newPosts.getVisibility() == View.VISIBLE);
        assertEquals("Show 1 new posts", newPosts.getText().toString());
        // Clicking the button inserts the post at the top: 12 + 1 = 13 rows, with id 300 first.
        newPosts.performClick();
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(300L, list.getAdapter().getItemId(0));
    }

    @Test
    public void likesCountAtOnceAndSettleInBatchesOfFive() throws Exception {
        PostDao dao = dao();
        View first = row(rowOf(112));
        first.findViewById(R.id.post_btn_like).performClick();
        // The count and the selected state change at once, before anything reaches the server.
        assertEquals("1", ((TextView) first.findViewById(R.id.post_like_count)).getText().toString());
        assertTrue(first.findViewById(R.id.post_btn_like).isSelected());
        // A dislike of the pending like undoes it too: 1 -> -1; the like was never sent, so the step sent is 1.
        first.findViewById(R.id.post_btn_dislike).performClick();
        assertEquals("-1", ((TextView) first.findViewById(R.id.post_like_count)).getText().toString());
        // The flag read back under type 5 holds the single step that will actually be sent, which
        // is 1.
        assertEquals(1, dao.getFlags(5).get(0).getValue());
        for (long id : new long[]{110, 109, 106, 105}) {
            row(rowOf(id)).findViewById(R.id.post_btn_like).performClick();
        }
        // Four likes are waiting under type 3. Fewer than five trigger no request.
        assertEquals(4, dao.getFlags(3).size());
        row(rowOf(104)).findViewById(R.id.post_btn_like).performClick();
        // The fifth pending like sends the batch; the server's reply settles them as likes.
        waitUntil(() -> dao.getFlags(2).size() == 5);
        assertTrue(dao.getFlags(3).isEmpty());
        assertEquals(1, dao.getFlags(5).size());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("app_id", "YOUR_VK_APP_ID"));
        // last_post_id 0 returns every post, so the like stored for post 104 can be read back from
        // the server.
        params.add(new BasicNameValuePair("last_post_id", "0"));
        assertTrue(serverReply(ApiUrls.getPostsUrl(), params).contains("{\"id\":104,\"like\":1}"));
    }

    @Test
    public void menuShowsFavoritesMyLikesAndHome() {
        // Binding post 106's row marks it as a favorite. Binding post 105's row likes it, so each
        // menu filter has exactly one post to show.
        row(rowOf(106)).findViewById(R.id.post_btn_favorite).performClick();
        row(rowOf(105)).findViewById(R.id.post_btn_like).performClick();
        shadowOf(feed).clickMenuItem(R.string.menu_item_favorites);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(106L, list.getAdapter().getItemId(0));
        assertTrue(row(0).findViewById(R.id.post_btn_favorite).isSelected());
        shadowOf(feed).clickMenuItem(R.string.menu_item_my_likes);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(105L, list.getAdapter().getItemId(0));
        // Binding rows 4 and 5 above marked rows 2 and 3 as seen: Home folds them.
        shadowOf(feed).clickMenuItem(R.string.menu_item_home);
        // 12 rows minus the two folded seen rows leaves 10.
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void searchHighlightsMatchesAndBackClearsIt() {
        shadowOf(feed).clickMenuItem(R.string.menu_item_search);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        // "Wooden" matches two posts regardless of case. The highlight wraps the word in bold red
        // markup and keeps the post's own lowercase spelling.
        input.setText("Wooden");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The search results reach the adapter only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        Post match = (Post) list.getAdapter().getItem(0);
        assertTrue(match.getText().contains("<b><font color=\"red\">wooden</font></b>"));
        TextView applied = (TextView) feed.findViewById(R.id.search_btn_applied_text);
        assertEquals(View.VISIBLE, applied.getVisibility());
        assertEquals("Search: Wooden (2 found). Tap to clear", applied.getText().toString());
        // While a search is applied, back only clears it. The list returns to 12 rows and the
        // activity stays open.
        feed.onBackPressed();
        assertEquals(View.GONE, applied.getVisibility());
        assertEquals(12, list.getAdapter().getCount());
        assertFalse(feed.isFinishing());
    }

    @Test
    public void postsScrolledPastFoldIntoTheNextPostsButton() {
        for (int i = 0; i < 5; i++) {
            // Binding rows 0 to 4 marks rows 0 to 2 as seen, each two rows behind the row being
            // bound.
            row(i);
        }
        // Rows 0-2 were scrolled past; the next reload folds them into row 3's button.
        shadowOf(feed).clickMenuItem(R.string.menu_item_home);
        // 12 − 3 folded = 9. The first visible row then carries a button with the number of folded
        // posts.
        assertEquals(9, list.getAdapter().getCount());
        TextView seen = (TextView) row(0).findViewById(R.id.post_btn_seen_posts);
        assertEquals(View.VISIBLE, seen.getVisibility());
        assertEquals("Seen posts: 3", seen.getText().toString());
        seen.performClick();
        // The click leaves the row count at 9.
        assertEquals(9, list.getAdapter().getCount());
    }

    private Intent sharedIntent() {
        // Sharing goes through a chooser. The actual share intent is nested in its EXTRA_INTENT.
        Intent chooser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void rowShowsAllTextOpensSharesAndSavesItsImage() throws Exception {
        View longRow = row(rowOf(103));
        TextView text = (TextView) longRow.findViewById(R.id.post_text);
        // Post 103's text is cut short at first. Expanding it shows the end of the text and hides
        // the button.
        longRow.findViewById(R.id.post_btn_show_all_text).performClick();
        assertTrue(text.getText().toString().endsWith("a chore you dread."));
        assertEquals(View.GONE, longRow.findViewById(R.id.post_btn_show_all_text).getVisibility());

        row(rowOf(109)).findViewById(R.id.post_btn_share).performClick();
        // A text-only post is shared as its text, a blank line and the app name.
        assertEquals("Put a wooden spoon across a boiling pot to keep it from boiling over.\n\nLifeHackersha",
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        final View imageRow = row(rowOf(112));
        final String url = ((Post) list.getAdapter().getItem(rowOf(112))).getImgUrl();
        // The image has to be in the loader's disk cache before it can be opened, shared as a file
        // or saved.
        waitUntil(() -> ImageLoader.getInstance().getDiskCache().get(url).exists());
        imageRow.findViewById(R.id.post_image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        imageRow.findViewById(R.id.post_btn_share).performClick();
        Uri image = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content Uri from the app's FileProvider, not as a file path.
        // This is why teardown clears FileProvider's cache.
        assertEquals("com.obletra.life_hackersha.fileprovider", image.getAuthority());

        imageRow.findViewById(R.id.post_btn_save).performClick();
        // Without the storage permission, the save is refused with a toast. After the permission
        // is granted, the same click writes lh-<post id>.jpg to the public folder.
        assertEquals("Allow storage access to save images", ShadowToast.getTextOfLatestToast());
        shadowOf(feed.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        imageRow.findViewById(R.id.post_btn_save).performClick();
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(FileUtils.getPublicDir("LifeHackersha"), "lh-112.jpg").length() > 0);
    }

    @Test
    public void rowSharesAndSavesItsGif() throws Exception {
        shadowOf(feed.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View gifRow = row(rowOf(110));
        gifRow.findViewById(R.id.post_btn_share).performClick();
        // Sharing a GIF runs in the background, so the test waits until the chooser has been
        // started.
        waitUntil(() -> shadowOf(feed).peekNextStartedActivity() != null);
        Uri gif = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(gif.getPath().endsWith(".gif"));
        gifRow.findViewById(R.id.post_btn_save).performClick();
        // The file name follows the lh-<post id> pattern with the .gif extension.
        final File saved = new File(FileUtils.getPublicDir("LifeHackersha"), "lh-110.gif");
        waitUntil(() -> saved.length() > 0);
        waitUntil(() -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bannerRowsShowAtEveryEighthPostButNotForASubscriber() {
        View adRow = null;
        // Of rows 0 to 8, only row 8 shows the banner. Every earlier row keeps it hidden.
        for (int i = 0; i <= 8; i++) {
            adRow = row(i);
            assertEquals(i == 8 ? View.VISIBLE : View.GONE, adRow.findViewById(R.id.post_adverb).getVisibility());
        }
        // An expiry one minute ahead counts as an active subscription. A freshly bound row 8 then
        // hides the banner.
        new SubscriptionStore(feed).saveSubscriptionExpiry(System.currentTimeMillis() + 60000);
        assertEquals(View.GONE, row(8).findViewById(R.id.post_adverb).getVisibility());
    }
}
