/*
 * Shows a feed of posts kept in a local PostDatabase cache in three modes (home, favorites and
 * liked posts) and keeps that cache in step with a server and a wall source. A refresh resets wall
 * paging and sends a get_posts request from the newest cached id. handleResponse stores the posts,
 * likes and comments it gets and then starts the wall fetch, and handleFeedResponse keeps paging
 * the wall until a stop rule is met before updatePostList shows the new-post button and uploads
 * unsent posts. Like, dislike, favorite, seen and grouped states are PostFlag rows with numeric
 * values, mirrored in id sets that reloadPosts rebuilds. An interstitial ad reloads itself after
 * closing or failing and is shown at most once per interval unless a subscription is active.
 */
package com.telrarex.vkapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.d;
import com.google.gson.Gson;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.telrarex.common.api.ApiUrls;
import com.telrarex.common.util.FileUtils;
import com.telrarex.common.util.PreferenceStore;
import com.telrarex.vkapp.activity.BaseActivity;
import com.telrarex.vkapp.database.PostDatabase;
import com.telrarex.vkapp.wall.WallRequest;
import com.telrarex.vkapp.feed.PostAdapter;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.model.PostComment;
import com.telrarex.vkapp.model.PostFlag;
import com.telrarex.vkapp.model.PostLike;
import com.telrarex.vkapp.task.ServerRequestTask;
import com.telrarex.vkapp.util.Highlighter;
import com.telrarex.vkapp.util.InputFilters;
import com.telrarex.vkapp.util.IntervalGate;
import com.telrarex.vkapp.util.Permissions;
import com.telrarex.vkapp.util.PostFlagConverter;
import com.telrarex.vkapp.util.PostParser;
import com.telrarex.vkapp.util.SubscriptionStore;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostFeedActivity extends BaseActivity {

    /**
     * Remembered so resetSearch can return to the view the user was in and the search dialog title
     * can name it.
     */
    enum FeedMode {HOME, FAVORITES, MYLIKES}

    private ListView postList;
    private Button newPostsButton;
    private TextView emptyLabel;
    /**
     * posts is what the adapter shows, possibly grouped or filtered by search, while allPosts is
     * the full set for the current mode that search runs over.
     */
    private List<Post> posts = new ArrayList<>();
    private List<Post> allPosts = new ArrayList<>();
    /**
     * Ids reported by addSeenId are buffered here and written to the cache as seen flags in
     * batches by flushSeenIds.
     */
    private Set<Long> seenIds = new HashSet<>();
    /**
     * likedIds covers flag values 2 and 3, dislikedIds covers 4 and 5 and favoriteIds covers 6;
     * reloadPosts rebuilds all three from the cache, and the like, dislike and favorite methods
     * update them between reloads.
     */
    private Set<Long> likedIds = new HashSet<>();
    private Set<Long> dislikedIds = new HashSet<>();
    private Set<Long> favoriteIds = new HashSet<>();
    private FeedMode mode;
    private PostDatabase cache;
    protected WallRequest wallRequest;
    private InterstitialAd interstitial;
    /**
     * Counts posts added by appendPosts since the last updatePostList, which puts the number on
     * the new-posts button and then resets it to zero.
     */
    private int newPostCount = 0;

    private void sendRequest(String urlString, String method, List<NameValuePair> data) {
        sendRequestWithProgress(urlString, method, data, null);
    }

    /**
     * Each request runs on its own ServerRequestTask linked to this activity; when a message is
     * given, a ProgressDialog is shown first and handed to the task.
     */
    private void sendRequestWithProgress(String urlString, String method,
                                         List<NameValuePair> data, String progressMessage) {
        ServerRequestTask task = new ServerRequestTask();
        task.setPostFeedActivity(this);
        if (progressMessage != null) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(progressMessage);
            progress.show();
            task.setProgressDialog(progress);
        }
        task.setParams(data);
        task.setRequestType(method);
        task.execute(urlString);
    }

    /**
     * For each id in the server's JSON array the flag value 3 (or 5 for dislikes) is removed and 2
     * (or 4) is added; an empty string changes nothing.
     */
    private void applyFlags(String jsonArray, boolean dislike) {
        if (!jsonArray.isEmpty()) {
            List<PostLike> list = PostParser.parsePostIds(jsonArray);
            for (PostLike i : list) {
                cache.getPostDao().removeFlag(new PostFlag(i.getId(), dislike ? 5 : 3));
                cache.getPostDao().addFlag(new PostFlag(i.getId(), dislike ? 4 : 2));
            }
        }
    }

    /**
     * A new adapter is built over the current posts list on every render; prefetch is on only
     * through refreshList, while favorites, liked and search views pass false.
     */
    private void renderList(boolean paginate) {
        PostAdapter adapter = new PostAdapter(this, posts, app);
        adapter.setPrefetchEnabled(paginate);
        postList.setAdapter(adapter);
        newPostsButton.setVisibility(View.GONE);
        // The empty label shows whenever posts is empty, including after a search with no match.
        emptyLabel.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    // Posts flagged as grouped are folded into the next post that is not grouped.
    private List<Post> groupPosts(List<Post> source) {
        // Flag value 1 marks grouped posts; when none exist the source list is returned unchanged.
        // Example: [A grouped, B grouped, C, D grouped] gives [C] with C's group set to A and B,
        // and D is left out because no ungrouped post follows it.
        Set<Long> groupedIds = cache.getPostDao().getFlaggedIds(1);
        if (!groupedIds.isEmpty()) {
            List<Post> grouped = new LinkedList<>();
            List<Long> groupIds = new LinkedList<>();
            for (int i = 0; i < source.size(); i++) {
                Post post = source.get(i);
                if (groupedIds.contains(post.getId())) {
                    groupIds.add(post.getId());
                } else {
                    if (groupIds.size() > 0) {
                        post.setGroup(groupIds);
                        // A new list is started for the next run so the list just handed to
                        // setGroup is not added to.
                        groupIds = new LinkedList<>();
                    }
                    grouped.add(post);
                }
            }
            return grouped;
        }
        return source;
    }

    private void sendLikeFlags(boolean dislikes) {
        List<PostFlag> flags = cache.getPostDao()
                                    .getFlags(dislikes ? 5 : 3);
        // Pending flags are sent only once at least five have built up; for example, with four
        // pending likes, the fifth like sends add_likes carrying all five as JSON.
        if (flags.size() >= 5) {
            String json = new Gson().toJson(PostFlagConverter.toPostLikes(flags));
            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("app_id", wallRequest.getAppId()));
            data.add(new BasicNameValuePair("post_likes", json));
            if (dislikes) {
                data.add(new BasicNameValuePair("dislike", "1"));
            }
            sendRequest(ApiUrls.getAddLikesUrl(), dislikes ? "add_dislikes" : "add_likes", data);
        }
    }

    /**
     * Only the cache and the counter change; the shown list stays the same until reloadPosts runs.
     */
    private void appendPosts(List<Post> newPosts) {
        if (newPosts.size() > 0) {
            cache.getPostDao().addPosts(newPosts);
            newPostCount += newPosts.size();
        }
    }

    private void loadPostsSince(long sinceId) {
        showStatus(getString(R.string.msg_update_posts));
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("app_id", wallRequest.getAppId()));
        data.add(new BasicNameValuePair("last_post_id", String.valueOf(sinceId)));
        data.add(new BasicNameValuePair("api", "2"));
        sendRequest(ApiUrls.getPostsUrl(), "get_posts", data);
    }

    private void setupInterstitial() {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interstitial_key));
        // Loading again after a close or a failed load means a fresh ad is usually ready for the
        // next showInterstitialIfDue.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int code) {
                loadInterstitial();
            }
        });
        loadInterstitial();
    }

    private void loadInterstitial() {
        AdRequest request = new AdRequest.Builder().build();
        interstitial.loadAd(request);
    }

    /**
     * IntervalGate decides whether enough time has passed; when it has, a full refresh starts.
     */
    private void refreshIfDue() {
        IntervalGate gate = new IntervalGate(getApplicationContext());
        if (gate.isUpdateDue()) {
            refreshFeed();
        }
    }

    private void trimCache() {
        IntervalGate gate = new IntervalGate(getApplicationContext());
        if (gate.isPostCleanDue()) {
            // Runs only when the gate reports a clean is due, with 500 as the argument to
            // trimPosts.
            cache.getPostDao().trimPosts(500);
        }
    }

    private void reloadPosts() {
        // With an empty cache and a non-custom wall, posts parsed from the bundled raw resource
        // (read through d.b) are imported, so the feed has content before any network reply.
        if (cache.getPostDao().getPostCount() == 0 && !wallRequest.isCustomWall()) {
            List<Post> demo = PostParser.parsePosts(d.b(FileUtils.readRawResource(app.getContext(),
                                                                  R.raw.raw_posts)));
            cache.getPostDao().importPosts(demo);
        }
        // Confirmed and pending values are merged, so the like and dislike checks treat a pending
        // flag the same as a confirmed one.
        likedIds = cache.getPostDao().getFlaggedIds(2);
        likedIds.addAll(cache.getPostDao().getFlaggedIds(3));
        dislikedIds = cache.getPostDao().getFlaggedIds(4);
        dislikedIds.addAll(cache.getPostDao().getFlaggedIds(5));
        favoriteIds = cache.getPostDao().getFlaggedIds(6);
        // Buffered seen ids are written before the posts are read back.
        flushSeenIds();
        allPosts = cache.getPostDao().getPosts();
        // Grouping runs on a copy, so allPosts keeps every cached post for search to use.
        posts = groupPosts(new ArrayList<>(allPosts));
        refreshList();
    }

    private long lastPostId() {
        return cache.getPostDao().getLastPostId();
    }

    private void fetchWallPosts() {
        sendRequest(ApiUrls.getWallUrl(), "vk_wall_get", wallRequest.getWallParams());
    }

    private void updatePostList() {
        // An empty list is rebuilt straight from the cache; otherwise the user is offered a button
        // showing how many posts arrived.
        if (posts.size() == 0) {
            reloadPosts();
        } else if (newPostCount > 0) {
            showStatus(getString(R.string.msg_new_posts_loaded));
            newPostsButton.setVisibility(View.VISIBLE);
            newPostsButton.setText(getString(R.string.btn_show_new_posts, newPostCount));
        }
        if (newPostCount == 0) {
            showStatus(getString(R.string.msg_no_update));
        } else {
            newPostCount = 0;
        }
        // Posts not yet sent to the server are reversed before serialising and uploaded in one
        // add_posts request.
        List<Post> pending = cache.getPostDao().getUnsentPosts();
        if (pending.size() > 0) {
            Collections.reverse(pending);
            String json = new Gson().toJson(pending);
            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("app_id", wallRequest.getAppId()));
            data.add(new BasicNameValuePair("posts", json));
            sendRequest(ApiUrls.getAddPostsUrl(), "add_posts", data);
        }
    }

    private void sendLikes() {
        sendLikeFlags(false);
    }

    private void sendDislikes() {
        sendLikeFlags(true);
    }

    private void flushSeenIds() {
        List<PostFlag> flags = new ArrayList<>();
        for (Long i : seenIds) {
            flags.add(PostFlag.buildSeen(i));
        }
        // The buffer is cleared only after the flags are handed to the cache.
        cache.getPostDao().addFlags(flags);
        seenIds.clear();
    }

    private static InputFilter[] createSearchFilters() {
        // Search input is capped at 20 characters and also passes the surrogate and quote filters
        // from InputFilters.
        return new InputFilter[]{new InputFilter.LengthFilter(20), InputFilters.surrogateFilter(), InputFilters.quotesFilter()};
    }

    private void resetSearch() {
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        // Both lists are cleared before the mode's show method rebuilds them from the cache; a
        // null mode falls back to the home feed.
        posts.clear();
        allPosts.clear();
        if (mode == FeedMode.HOME) {
            showHome();
        } else if (mode == FeedMode.FAVORITES) {
            showFavorites();
        } else if (mode == FeedMode.MYLIKES) {
            showMyLikes();
        } else {
            showHome();
        }
    }

    protected void refreshList() {
        renderList(true);
    }

    @Override
    protected void showInterstitialIfDue(int intervalSeconds) {
        SubscriptionStore store = new SubscriptionStore(getApplicationContext());
        if (!store.hasActiveSubscription() && interstitial != null) {
            boolean loaded = interstitial.isLoaded();
            if (loaded) {
                PreferenceStore prefs = new PreferenceStore(getApplicationContext());
                String stamp = prefs.getString("last_interstitial");
                long now = new Date().getTime();
                // A missing stamp reads as 0, so the first loaded ad is shown at once.
                long shown = stamp.isEmpty() ? 0L : Long.valueOf(stamp);
                if (shown == 0L || now >= shown + (intervalSeconds * 1000)) {
                    interstitial.show();
                    prefs.putString("last_interstitial", String.valueOf(now));
                }
            } else if (!interstitial.isLoading()) {
                loadInterstitial();
            }
        }
    }

    /**
     * Writes flag value 1 for at most the first 100 ids, then reloads so those posts fold into the
     * following post; from the 101st id on, a status message is shown and the rest are skipped.
     */
    public void markSeen(List<Long> ids) {
        List<PostFlag> flags = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            if (i >= 100) {
                showStatus(getString(R.string.msg_show_group, 100));
                break;
            }
            flags.add(new PostFlag(ids.get(i), 1));
        }
        cache.getPostDao().addFlags(flags);
        reloadPosts();
    }

    public boolean isFavorite(long postId) {
        return favoriteIds.contains(postId);
    }

    protected void loadData() {
        // The cache is trimmed first, then the cached posts are shown, and only then may a network
        // refresh start.
        trimCache();
        reloadPosts();
        refreshIfDue();
    }

    public boolean isLiked(long postId) {
        return likedIds.contains(postId);
    }

    public WallRequest getWallRequest() {
        return wallRequest;
    }

    public void handleResponse(String response) {
        // A "review" reply ends handling with no wall fetch; any other reply, even an empty one,
        // leads to fetchWallPosts.
        if ("review".equals(response)) {
            return;
        }
        if (!response.isEmpty()) {
            List<Post> parsed = PostParser.parsePosts(response);
            if (parsed.size() > 0) {
                appendPosts(parsed);
            }
            List<PostLike> likes = PostParser.parseLikes(response);
            if (!likes.isEmpty()) {
                cache.getPostDao().updateLikes(likes);
            }
            List<PostComment> comments = PostParser.parseComments(response);
            if (!comments.isEmpty()) {
                cache.getPostDao().updateComments(comments);
            }
        }
        fetchWallPosts();
    }

    public boolean isDisliked(long postId) {
        return dislikedIds.contains(postId);
    }

    @Override
    public void showHome() {
        mode = FeedMode.HOME;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        reloadPosts();
    }

    public void handleFeedResponse(String response) {
        if (!response.isEmpty()) {
            Set<Long> existing = cache.getPostDao().getPostIds();
            // On the first page of a non-custom wall the newest cached id is passed as the
            // minimum; otherwise 0 is passed.
            long minId = wallRequest.getOffset() == 0 && !wallRequest.isCustomWall() ? lastPostId() : 0L;
            List<Post> fetched = PostParser.parseVkPosts(response, existing, wallRequest.getConfig(), minId);
            if (fetched.size() > 0) {
                appendPosts(fetched);
                if (wallRequest.isCustomWall()) {
                    // A custom wall keeps paging until the cache holds the config's maximum post
                    // count.
                    if (cache.getPostDao().getPostCount() < wallRequest.getConfig().getMaxPosts()) {
                        wallRequest.nextPage();
                        fetchWallPosts();
                    } else {
                        updatePostList();
                    }
                } else if (fetched.size() >= 10) {
                    wallRequest.nextPage();
                    fetchWallPosts();
                } else {
                    updatePostList();
                }
            } else {
                // When a page yields no new posts paging stops; an empty response ends the chain
                // without updatePostList.
                updatePostList();
            }
        }
    }

    /**
     * Returns the new state: true when the post became a favorite, false when it was removed.
     */
    public boolean toggleFavorite(long postId) {
        PostFlag flag = PostFlag.buildFavorite(postId);
        boolean added;
        if (favoriteIds.contains(postId)) {
            cache.getPostDao().removeFlag(flag);
            favoriteIds.remove(postId);
            showStatus(getString(R.string.msg_favorite_removed));
            added = false;
        } else {
            cache.getPostDao().addFlag(flag);
            favoriteIds.add(postId);
            showStatus(getString(R.string.msg_favorite_added));
            added = true;
        }
        return added;
    }

    /**
     * Returns how far the like count moved: 0 if already liked, 1 for a fresh like, 2 when it
     * replaces a dislike. The dislike state is checked in the cache, not in dislikedIds.
     */
    public int likePost(long postId) {
        int delta = 0;
        if (likedIds.contains(postId)) {
            showStatus(getString(R.string.msg_like_before));
            return delta;
        }
        PostFlag req = PostFlag.buildNewLike(postId);
        PostFlag existing = PostFlag.buildDislike(postId);
        PostFlag pending = PostFlag.buildNewDislike(postId);
        // A confirmed dislike is removed, the new flag's value is set to 2, and the extra step
        // undoes the earlier minus one.
        if (cache.getPostDao().hasFlag(existing)) {
            cache.getPostDao().removeFlag(existing);
            req.setValue(2);
            delta++;
            dislikedIds.remove(postId);
        } else if (cache.getPostDao().hasFlag(pending)) {
            cache.getPostDao().removeFlag(pending);
            delta++;
            dislikedIds.remove(postId);
        }
        delta++;
        // getPost's result is used directly, so the post must be in the cache.
        Post post = cache.getPostDao().getPost(postId);
        post.setLike(post.getLike() + delta);
        cache.getPostDao().updatePost(post);
        cache.getPostDao().addFlag(req);
        likedIds.add(postId);
        showStatus(getString(R.string.msg_like));
        // The like is queued as a flag; sendLikes only sends once five pending likes exist.
        sendLikes();
        return delta;
    }

    @Override
    public void showFavorites() {
        mode = FeedMode.FAVORITES;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        allPosts = cache.getPostDao().getPostsWithFlag(6);
        posts = new ArrayList<>(allPosts);
        renderList(false);
    }

    /**
     * Each id in the server's array is marked STATUS_EXPORTED in the cache; an empty string does
     * nothing.
     */
    public void markServerSynced(String jsonArray) {
        if (!jsonArray.isEmpty()) {
            List<PostLike> list = PostParser.parsePostIds(jsonArray);
            for (PostLike i : list) {
                Post post = cache.getPostDao().getPost(i.getId());
                post.setServerStatus(Post.STATUS_EXPORTED);
                cache.getPostDao().updatePost(post);
            }
        }
    }

    /**
     * Mirrors likePost with a negative delta: 0 if already disliked, -1 for a fresh dislike, -2
     * when it replaces a like.
     */
    public int dislikePost(long postId) {
        int delta = 0;
        if (dislikedIds.contains(postId)) {
            showStatus(getString(R.string.msg_like_before));
            return delta;
        }
        PostFlag req = PostFlag.buildNewDislike(postId);
        PostFlag existing = PostFlag.buildLike(postId);
        PostFlag pending = PostFlag.buildNewLike(postId);
        if (cache.getPostDao().hasFlag(existing)) {
            cache.getPostDao().removeFlag(existing);
            req.setValue(2);
            delta--;
            likedIds.remove(postId);
        } else if (cache.getPostDao().hasFlag(pending)) {
            cache.getPostDao().removeFlag(pending);
            delta--;
            likedIds.remove(postId);
        }
        delta--;
        Post post = cache.getPostDao().getPost(postId);
        post.setLike(post.getLike() + delta);
        cache.getPostDao().updatePost(post);
        cache.getPostDao().addFlag(req);
        dislikedIds.add(postId);
        showStatus(getString(R.string.msg_like));
        sendDislikes();
        return delta;
    }

    @Override
    public void showMyLikes() {
        mode = FeedMode.MYLIKES;
        findViewById(R.id.search_btn_applied_text).setVisibility(View.GONE);
        postList.setPadding(0, 0, 0, 0);
        // Flag values 2 and 3 are the confirmed and pending likes, so likes not yet sent also
        // appear.
        allPosts = cache.getPostDao().getPostsByFlags(Arrays.asList(2, 3));
        posts = new ArrayList<>(allPosts);
        renderList(false);
    }

    public void applyLikeFlags(String jsonArray) {
        applyFlags(jsonArray, false);
    }

    @Override
    public void showSearchDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The title names the section only in favorites and liked modes; the home feed gets the
        // plain title.
        String sectionLabel = "";
        if (mode == FeedMode.FAVORITES) {
            sectionLabel = getString(R.string.menu_item_favorites);
        } else if (mode == FeedMode.MYLIKES) {
            sectionLabel = getString(R.string.menu_item_my_likes);
        }
        dialog.setTitle(getString(R.string.search_title) + (sectionLabel.isEmpty() ? "" : ": " + sectionLabel));
        final EditText input = new EditText(this);
        input.setHint(R.string.search_hint);
        input.setFilters(createSearchFilters());
        input.setMaxLines(1);
        dialog.setView(input);
        dialog.setNegativeButton(getString(R.string.search_btn_cancel),
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         resetSearch();
                                     }
                                 });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetSearch();
            }
        });
        dialog.setPositiveButton(R.string.search_btn_find, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String query = input.getText().toString().trim();
                if (query.isEmpty()) {
                    return;
                }
                // Labels over 15 characters are cut, e.g. "abcdefghijklmnopq" (17) becomes
                // "abcdefghijklmno...".
                String label = query.length() > 15 ? query.substring(0, 15) + "..." : query;
                List<Post> result = new ArrayList<>();
                for (Post i : allPosts) {
                    // Matching is case-insensitive and runs over allPosts, so in the home feed
                    // grouped posts are searched too.
                    if (i.getText().toLowerCase().contains(query.toLowerCase())) {
                        // The highlighted text is set on a new Post built from the match rather
                        // than on the match itself.
                        Post copy = new Post(i);
                        copy.setText(Highlighter.highlight(copy.getText(), query));
                        result.add(copy);
                        // The first match count divisible by 100 is 100, so results stop at 100
                        // with a status message.
                        if (result.size() % 100 == 0) {
                            showStatus(getString(R.string.search_limit_100));
                            break;
                        }
                    }
                }
                posts = result;
                renderList(false);
                if (posts.size() == 0) {
                    showStatus(getString(R.string.search_nothing_found));
                } else {
                    postList.setPadding(0, 0, 0, 120);
                    // Queries under 3 characters with more than 10 hits get a hint to search more
                    // narrowly.
                    if (query.length() < 3 && posts.size() > 10) {
                        showStatus(getString(R.string.search_limit_advice));
                    }
                }
                final TextView appliedText = findViewById(R.id.search_btn_applied_text);
                appliedText.setText(getString(R.string.search_applied_text, label, posts.size()));
                // This visible label is what onBackPressed checks to decide whether to clear the
                // search.
                findViewById(R.id.search_btn_applied_text).setVisibility(View.VISIBLE);
            }
        });
        dialog.show();
    }

    public void addSeenId(long postId) {
        seenIds.add(postId);
        // The buffer is flushed when it grows past 10, i.e. on the 11th distinct id, since a
        // duplicate does not grow the set.
        if (seenIds.size() > 10) {
            flushSeenIds();
        }
    }

    public void applyDislikeFlags(String jsonArray) {
        applyFlags(jsonArray, true);
    }

    @Override
    public void refreshFeed() {
        // The wall paging is reset so the wall fetch that follows this request starts again
        // from the first page.
        wallRequest.reset();
        loadPostsSince(lastPostId());
    }

    @Override
    public void openProfile() {
        // The profile screen opens only when requestAccountsPermission returns true.
        if (Permissions.requestAccountsPermission(this)) {
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

    @Override
    public void openPayment() {
        startActivity(new Intent(this, PaymentActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 20171806:
                // The interstitial check runs with a 60-second interval on every result for this
                // request code, before the result code is checked.
                showInterstitialIfDue(60);
                if (resultCode != RESULT_OK) {
                    return;
                }
                long openedId = data.getLongExtra("post_id", 0);
                int openedComment = data.getIntExtra("comment", 0);
                // Missing extras default to 0, so the update is skipped unless both a post id and
                // a positive comment count came back.
                if (openedId <= 0 || openedComment <= 0) {
                    return;
                }
                // Only the first matching post in the shown list is updated; the cache isn't
                // written here.
                for (Post i : posts) {
                    if (i.getId() == openedId) {
                        i.setComment(openedComment);
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While a search is applied, back clears it instead of leaving the activity.
        if (findViewById(R.id.search_btn_applied_text).getVisibility() != View.GONE) {
            resetSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is opened before the click handlers are set, since both handlers read from it.
        cache = new PostDatabase(app.getContext());
        postList = findViewById(R.id.list_view);
        newPostsButton = findViewById(R.id.btn_show_new);
        emptyLabel = findViewById(R.id.label_no_posts);
        newPostsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPosts();
            }
        });
        findViewById(R.id.search_btn_applied_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSearch();
            }
        });
        setupInterstitial();
    }

    @Override
    protected void onDestroy() {
        // Buffered seen ids are written before the activity is destroyed so fewer than 11 pending
        // ids aren't lost.
        flushSeenIds();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Metrics pause and resume are reported by hand only below Ice Cream Sandwich.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            YandexMetrica.onPauseActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            YandexMetrica.onResumeActivity(this);
        }
    }
}
