/*
 * Tests the storage rules on Robolectric's application context. PostDao trimming keeps the newest
 * seen posts plus every favorite, pending and unseen one. Adding replaces stored posts, while
 * importing keeps them, and posts can be queried by flag type and last id. A second test covers
 * the once-per-interval update gate, subscription expiry and month arithmetic on dates.
 */
package com.telrarex.vkapp;

import android.content.Context;

import com.telrarex.vkapp.database.PostDao;
import com.telrarex.vkapp.database.PostDatabase;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.util.IntervalGate;
import com.telrarex.vkapp.util.SubscriptionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    /**
     * Each test opens its own DAO on this context, so flags and posts reach the same database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<Post> posts(long from, long to, String text) {
        List<Post> posts = new ArrayList<>();
        for (long id = from; id <= to; id++) {
            // The date equals the id, so newer posts also have later dates.
            posts.add(new Post(id, text, "", id));
        }
        return posts;
    }

    @Test
    public void trimKeepsTheNewestSeenPostsAndEveryProtectedOne() {
        PostDao dao = new PostDatabase(context).getPostDao();
        dao.addPosts(posts(1, 10, "t"));
        for (long id = 1; id <= 8; id++) {
            dao.addFlag(PostFlag.buildSeen(id));
        }
        dao.addFlag(PostFlag.buildFavorite(1));
        dao.addFlag(PostFlag.buildNewLike(2));
        // A limit of 3 keeps only the newest three seen posts that have no other flag.
        dao.trimPosts(3);
        // Seen 3-5 go; the newest three seen (6-8), the favorite, the pending like and the unseen stay.
        assertEquals(7, dao.getPostCount());
        assertEquals(new java.util.HashSet<>(Arrays.asList(1L, 2L, 6L, 7L, 8L, 9L, 10L)), dao.getPostIds());
        // The seen flag of a trimmed post is removed together with it.
        assertFalse(dao.getFlaggedIds(1).contains(3L));
    }

    @Test
    public void addReplacesStoredPostsAndImportKeepsThem() {
        PostDao dao = new PostDatabase(context).getPostDao();
        dao.addPosts(posts(1, 2, "first"));
        // Import skips post 2, which is already stored, and adds post 3.
        dao.importPosts(posts(2, 3, "import"));
        assertEquals("first", dao.getPost(2).getText());
        assertEquals("import", dao.getPost(3).getText());
        // addPosts overwrites the stored post 3.
        dao.addPosts(posts(3, 3, "server"));
        assertEquals("server", dao.getPost(3).getText());
        // All three posts are still unsent.
        assertEquals(3, dao.getUnsentPosts().size());
        dao.addFlag(PostFlag.buildLike(1));
        dao.addFlag(PostFlag.buildNewLike(3));
        // Searching flag types 2 and 3 returns the newer post first: 3, then 1.
        assertEquals(Arrays.asList(3L, 1L), Arrays.asList(dao.getPostsByFlags(Arrays.asList(2, 3)).get(0).getId(),
                dao.getPostsByFlags(Arrays.asList(2, 3)).get(1).getId()));
        assertEquals(3L, dao.getLastPostId());
    }

    @Test
    public void gatesAndSubscriptionsFollowTheClock() {
        IntervalGate gate = new IntervalGate(context);
        // The first call opens the gate. An immediate second call finds it closed.
        assertTrue(gate.isUpdateDue());
        assertFalse(gate.isUpdateDue());
        // The clean gate is separate from the update gate, so the first check is still due.
        assertTrue(gate.isPostCleanDue());

        SubscriptionStore store = new SubscriptionStore(context);
        assertFalse(store.hasActiveSubscription());
        store.saveSubscriptionExpiry(System.currentTimeMillis() - 1);
        // An expiry already in the past does not count as active.
        assertFalse(store.hasActiveSubscription());
        Calendar january31 = Calendar.getInstance();
        january31.set(2027, Calendar.JANUARY, 31);
        Calendar month = Calendar.getInstance();
        // Adding one month to the 31st clamps to the last day of the shorter month, which is 28 in
        // a non-leap year.
        month.setTimeInMillis(SubscriptionStore.addToDate(january31.getTimeInMillis(), Calendar.MONTH, 1));
        assertEquals(28, month.get(Calendar.DAY_OF_MONTH));
    }
}
