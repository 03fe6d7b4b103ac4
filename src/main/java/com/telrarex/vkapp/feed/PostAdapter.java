/*
 * Binds a list of Post objects to feed rows, reusing each inflated row through a ViewHolder stored
 * as the view's tag. getView fills the date, counters, vote and favorite state (taken from the
 * hosting PostFeedActivity), the text preview, the image, an ad slot and a seen-posts button, then
 * attaches click handlers that share, save, enlarge, vote or open comments. Ordinary images load
 * through Universal Image Loader and URLs containing "/doc" load as GIFs through Glide; every
 * image URL first passes through resolveUrl, which may wrap it in a proxy URL. The share, save,
 * enlarge and comment actions read the bitmap back from the loader's memory or disk cache instead
 * of downloading it again, so they only have an image once the row has displayed it. Seen ids,
 * likes and favorites live in the activity, while the ad counters live in this adapter and carry
 * over between getView calls.
 */
package com.telrarex.vkapp.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telrarex.common.api.ApiUrls;
import com.telrarex.common.app.AppManager;
import com.telrarex.common.util.DateFormatter;
import com.telrarex.common.util.FileUtils;
import com.telrarex.common.util.ShareHelper;
import com.telrarex.common.util.StringUtils;
import com.telrarex.vkapp.R;
import com.telrarex.vkapp.CommentActivity;
import com.telrarex.vkapp.PostFeedActivity;
import com.telrarex.vkapp.model.Post;
import com.telrarex.vkapp.task.SaveGifTask;
import com.telrarex.vkapp.task.ShareImageTask;
import com.telrarex.vkapp.util.Permissions;
import com.telrarex.vkapp.util.SubscriptionStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PostAdapter extends BaseAdapter {

    /**
     * When true, each bind reports the post two positions above the bound row to the activity as
     * seen.
     */
    private boolean prefetchEnabled = true;
    private List<Post> posts;
    private PostFeedActivity activity;
    private AppManager session;
    private SubscriptionStore adPolicy;
    /**
     * Running balance of long against short post texts across binds; it only matters once it rises
     * above 2, and it is reset to 0 whenever an ad is shown.
     */
    private int adCounter = 0;
    /**
     * Rows whose position is a multiple of this value show an ad; it starts at 8, and this class
     * only ever lowers it to 7.
     */
    private int adInterval = 8;
    private LayoutInflater inflater = null;
    private DisplayImageOptions imageOptions;

    /**
     * Set once in the constructor; stays false when no TelephonyManager is available.
     */
    private boolean inUkraine;

    public PostAdapter(PostFeedActivity activity, List<Post> posts, AppManager session) {
        this.activity = activity;
        this.posts = posts;
        this.session = session;
        // The subscription check built here is asked again on every bind to decide whether ads are
        // hidden.
        this.adPolicy = new SubscriptionStore(session.getToken());

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Memory cache limit is 1024 * 1024 * 5 = 5,242,880 bytes, and the disk cache keeps at
        // most 20 files, so older cached images can drop out and later cache lookups then miss.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                .memoryCacheSize(1024 * 1024 * 5)
                .diskCacheFileCount(20).build();

        ImageLoader.getInstance().init(config);

        // Options shared by every non-GIF load; resetting the view stops a recycled row from
        // briefly showing the previous post's image, and caching on disk is what lets
        // getCachedFile find the file later.
        this.imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_loading)
                .showImageForEmptyUri(R.drawable.img_image_not_available)
                .showImageOnFail(R.drawable.img_image_not_available)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Either the network country or the default locale's country equal to "UA", in any
            // letter case, is enough to route image URLs through the proxy.
            this.inUkraine = "UA".equalsIgnoreCase(tm.getNetworkCountryIso())
                    || "UA".equalsIgnoreCase(Locale.getDefault().getCountry());
        }
    }


    /**
     * Takes effect on the next getView call; rows that are already bound are not revisited.
     */
    public void setPrefetchEnabled(boolean prefetchEnabled) {
        this.prefetchEnabled = prefetchEnabled;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return posts.get(position).getId();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;

        final Post post = posts.get(pos);
        // A recycled row keeps whatever its previous post set, so every property bound below must
        // be set again on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.post, parent, false);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.date.setText(DateFormatter.format(post.getDate()));

        // In this mode the comment button is hidden too, so comments cannot be opened from the
        // row.
        if (session.getSettings().isHideCounters()) {
            holder.commentButton.setVisibility(View.GONE);
            holder.commentCount.setVisibility(View.GONE);
        } else {
            holder.commentCount.setText(String.valueOf(post.getComment()));
        }
        holder.likeCount.setText(String.valueOf(post.getLike()));

        // These states come from the activity's bookkeeping by post id, not from the Post object.
        holder.favoriteButton.setSelected(activity.isFavorite(post.getId()));
        holder.likeButton.setSelected(activity.isLiked(post.getId()));
        holder.dislikeButton.setSelected(activity.isDisliked(post.getId()));

        holder.saveButton.setVisibility(post.getImgUrl() == null || post.getImgUrl().isEmpty()
                ? View.GONE
                : View.VISIBLE);

        bindText(holder, post.getText());
        bindClickListeners(holder, post);
        // A null text counts as length 0 for the ad heuristic.
        updateAdVisibility(holder, pos, post.getText() == null ? 0 : post.getText().length());

        boolean hasImage = !post.getImgUrl().isEmpty();
        holder.image.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        if (hasImage) {
            loadImage(resolveUrl(post.getImgUrl()), holder);
        }

        // The button shows only for a non-empty group, and its label includes the group size.
        if (post.getGroup().isEmpty()) {
            holder.seenPostsButton.setVisibility(View.GONE);
        } else {
            bindSeenPostsButton(holder, post);
            holder.seenPostsButton.setVisibility(View.VISIBLE);
            holder.seenPostsButton.setText(activity.getString(R.string.btn_seen_posts, post.getGroup().size()));
        }

        // Binding position 5 marks posts.get(3) as seen; positions 0 and 1 mark nothing, and
        // scrolling back up can report the same id again.
        if (this.prefetchEnabled && pos - 2 >= 0) {
            Post seenPost = posts.get(pos - 2);
            activity.addSeenId(seenPost.getId());
        }

        return convertView;
    }

    /**
     * Looks each child view up once per inflated row so that later binds skip findViewById.
     */
    private ViewHolder createHolder(View convertView) {

        ViewHolder holder = new ViewHolder();

        holder.image = convertView.findViewById(R.id.post_image);
        holder.date = convertView.findViewById(R.id.post_date);
        holder.commentButton = convertView.findViewById(R.id.post_btn_comment);
        holder.commentCount = convertView.findViewById(R.id.post_comment_count);
        holder.likeButton = convertView.findViewById(R.id.post_btn_like);
        holder.likeCount = convertView.findViewById(R.id.post_like_count);
        holder.dislikeButton = convertView.findViewById(R.id.post_btn_dislike);
        holder.favoriteButton = convertView.findViewById(R.id.post_btn_favorite);
        holder.saveButton = convertView.findViewById(R.id.post_btn_save);
        holder.shareButton = convertView.findViewById(R.id.post_btn_share);
        holder.text = convertView.findViewById(R.id.post_text);
        holder.showAllButton = convertView.findViewById(R.id.post_btn_show_all_text);
        holder.seenPostsButton = convertView.findViewById(R.id.post_btn_seen_posts);
        holder.adContainer = convertView.findViewById(R.id.post_adverb);
        holder.adView = convertView.findViewById(R.id.post_ad_view);

        return holder;
    }

    /**
     * Strips the HTML first and then truncates to 250, so the limit counts visible characters;
     * used only for the brief sent to CommentActivity.
     */
    private String summarize(String originalText) {
        String briefText = Html.fromHtml(originalText).toString();
        briefText = StringUtils.truncate(briefText, 250);
        return briefText;
    }

    /**
     * Runs on every bind, so the counter depends on scroll order as well as position; for
     * subscribers the counter is not touched at all.
     */
    private void updateAdVisibility(ViewHolder holder, int pos, int textLength) {

        if (shouldHideAds()) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }

        //Эвристика: после нескольких постов с длинным текстом
        // реклама показывается каждые 7 постов вместо 8
        if (textLength > 125) {
            adCounter++;
        } else {
            adCounter--;
        }

        // From 0, three binds of texts longer than 125 characters give 3 and switch the interval
        // to 7, while each short text subtracts 1 and delays the switch.
        if (adCounter > 2) {
            adInterval = 7;
        }

        // With interval 8, positions 8, 16 and 24 get an ad; after the switch to 7 it is 7, 14 and
        // 21, and position 0 never does.
        boolean needToShowAd = pos != 0 && pos % adInterval == 0;

        if (needToShowAd) {
            holder.adContainer.setVisibility(View.VISIBLE);
            adCounter = 0;
            // A new request is made each time an ad row is bound; any failure is swallowed so the
            // rest of the row still binds, and the container stays visible.
            try {
                holder.adView.loadAd(new AdRequest.Builder().build());
            } catch (Exception ex) {
                // AdView error
            }
        } else {
            // A recycled row may still hold an ad loaded for an earlier position; hiding the
            // container keeps that ad from reappearing in a row that should have none. The AdView is
            // kept, because the row may be recycled for an ad position again.
            holder.adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners are replaced on every bind and capture the current post and holder, so a recycled
     * row always acts on the post it now shows.
     */
    private void bindClickListeners(final ViewHolder holder, final Post post) {
        holder.showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the full text in place; the next bind of this row runs bindText again
                // and restores the short preview.
                holder.text.setText(Html.fromHtml(post.getText()));
                holder.showAllButton.setVisibility(View.GONE);
            }
        });

        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // GIF posts pass no image to comments; other posts pass the cached bitmap, or null
                // when neither cache has it.
                Bitmap bitmap = null;
                if (!isDocUrl(post.getImgUrl())) {
                    bitmap = loadCachedBitmap(post.getImgUrl());
                }
                openComments(post.getId(), bitmap, summarize(post.getText()));
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain text of the post, then a blank line, then the session footer; an empty
                // text gives only the footer.
                String textToShare = (!post.getText().isEmpty() ? Html.fromHtml(post.getText()).toString() + "\n\n" : "")
                        + session.getFooter();

                if (post.getImgUrl() == null || post.getImgUrl().isEmpty()) {
                    // только текст
                    ShareHelper.shareText(activity, textToShare);
                } else if (isDocUrl(post.getImgUrl())) {
                    // спецобработка для doc-ссылок (например на gif)

                    ShareImageTask imageTask = new ShareImageTask(activity, textToShare, session.getAppId());
                    // GIFs are handed to ShareImageTask as a resolved URL rather than as a cached
                    // bitmap.
                    imageTask.execute(resolveUrl(post.getImgUrl()));
                } else {
                    // поделиться изображением

                    Bitmap bitmap = loadCachedBitmap(post.getImgUrl());

                    // On a cache miss nothing is shared; the only feedback is the toast already
                    // shown by getCachedFile.
                    if (bitmap != null) {
                        try {
                            // попытка сохранить во временной директории
                            File imgDir = new File(activity.getCacheDir(), "images");
                            imgDir.mkdirs();

                            Random random = new Random();
                            // The random suffix is 0 to 19, so the images folder holds at most 20
                            // names per session name, and a later share can overwrite an earlier
                            // file.
                            String fileName = session.getName() + "-" + random.nextInt(20) + ".jpg";
                            String filePath = imgDir + "/" + fileName;

                            FileOutputStream stream = new FileOutputStream(filePath);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            stream.close();

                            File imgFile = new File(filePath);
                            // The authority is the app id plus ".fileprovider", which has to match
                            // a FileProvider declared in the manifest or this call throws into the
                            // catch below.
                            Uri uri = FileProvider.getUriForFile(activity, session.getAppId() + ".fileprovider", imgFile);

                            if (!uri.getPath().equals("")) {
                                ShareHelper.shareImage(activity, uri, textToShare);
                            } else {
                                activity.showToast(activity.getString(R.string.msg_image_cannot_be_saved_in_tmp));
                            }
                        } catch (Exception ex) {
                            activity.showToast(activity.getString(R.string.msg_image_cannot_be_saved_in_tmp));
                        }
                    }
                }
            }
        });

        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When this returns false the tap ends here and nothing is saved.
                if (!Permissions.requestStoragePermission(activity)) {
                    return;
                }
                // The name is built from the session name and post id, so saving the same post
                // twice uses the same name.
                String imgName = session.getName() + "-" + post.getId();
                String albumName = session.getAlbumName();

                if (isDocUrl(post.getImgUrl())) {
                    new SaveGifTask(activity, imgName, albumName)
                            .execute(resolveUrl(post.getImgUrl()));

                } else {

                    Bitmap bitmap = loadCachedBitmap(post.getImgUrl());

                    if (bitmap != null) {

                        // Saves the cached bitmap; a cache miss skips saving, leaving only the
                        // toast from getCachedFile.
                        if (FileUtils.saveImage(activity, bitmap, imgName, albumName)) {
                            activity.showToast(activity.getString(R.string.msg_image_saved));
                        } else {
                            activity.showToast(activity.getString(R.string.msg_image_unavailable));
                        }
                    }
                }
            }
        });


        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only cached non-GIF images open full screen; tapping a GIF does nothing.
                if (!isDocUrl(post.getImgUrl())) {
                    Bitmap bitmap = loadCachedBitmap(post.getImgUrl());
                    if (bitmap != null) {
                        activity.showImage(bitmap);
                    }
                }
            }
        });

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFavorite returns the new state, which is applied straight to the button.
                boolean selected = activity.toggleFavorite(post.getId());
                holder.favoriteButton.setSelected(selected);
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive delta is applied, e.g. a count of 10 with delta 1 shows 11 and
                // moves the highlight from dislike to like; zero or a negative delta leaves the
                // row as it is.
                int countDelta = activity.likePost(post.getId());
                if (countDelta > 0) {
                    // Writing the count into the Post, not just the label, keeps it when the row
                    // is bound again.
                    post.setLike(post.getLike() + countDelta);
                    holder.likeCount.setText(String.valueOf(post.getLike()));
                    holder.likeButton.setSelected(true);
                    holder.dislikeButton.setSelected(false);
                }
            }
        });

        holder.dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mirror of the like handler: only a negative delta is applied, e.g. 10 with
                // delta -1 shows 9.
                int countDelta = activity.dislikePost(post.getId());
                if (countDelta < 0) {
                    post.setLike(post.getLike() + countDelta);
                    holder.likeCount.setText(String.valueOf(post.getLike()));
                    holder.dislikeButton.setSelected(true);
                    holder.likeButton.setSelected(false);
                }
            }
        });
    }

    /**
     * Truncates the raw HTML source to 250 characters before parsing, so here markup counts toward
     * the limit, unlike summarize; the show-all button appears only when truncation changed the
     * string.
     */
    private void bindText(ViewHolder holder, String originalText) {
        if (originalText.isEmpty()) {
            holder.text.setVisibility(View.GONE);
            holder.showAllButton.setVisibility(View.GONE);
        } else {
            String briefText = StringUtils.truncate(originalText, 250);
            // Android N and later take the flag-based fromHtml; older releases only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.text.setText(Html.fromHtml(briefText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                holder.text.setText(Html.fromHtml(briefText));
            }
            holder.text.setVisibility(View.VISIBLE);
            holder.showAllButton.setVisibility(originalText.equals(briefText) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Starts CommentActivity for a result, passing the post id, the app id from the activity's
     * wall request, an optional thumbnail and the brief text.
     */
    private void openComments(Long postId, Bitmap img, String brief) {
        Intent cmtIntent = new Intent(this.activity, CommentActivity.class);
        cmtIntent.putExtra("post_id", postId);
        cmtIntent.putExtra("app_id", activity.getWallRequest().getAppId());

        if (img != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 10 keeps the byte array small, since Intent extras cross a Binder
            // transaction with a size limit.
            img.compress(Bitmap.CompressFormat.JPEG, 10, stream);
            cmtIntent.putExtra("image", stream.toByteArray());
        }

        cmtIntent.putExtra("brief", brief);
        // The result comes back to the activity's onActivityResult under this request code.
        this.activity.startActivityForResult(cmtIntent, 20171806);
    }

    private void loadImage(String url, ViewHolder holder) {
        if (isDocUrl(url)) {
            //для gif используется другой клиент - Glide
            Glide.clear(holder.image);

            // GIFs never enter Universal Image Loader's caches, so loadCachedBitmap cannot find
            // them; that is why the click handlers treat doc URLs separately.
            Glide.with(this.activity)
                    .load(url)
                    .asGif()
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.img_loading_gif)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.image);
        } else { // regular images
            Glide.clear(holder.image);
            ImageLoader.getInstance().displayImage(url, holder.image, this.imageOptions, new ImageLoadListener());
        }
    }

    /**
     * Asked on every bind, so a change in subscription shows up on the next rows bound.
     */
    private boolean shouldHideAds() {
        final boolean result = this.adPolicy.hasActiveSubscription();
        return result;
    }

    /**
     * Looks the image up under the resolved URL because that is the key it was loaded and cached
     * under; memory comes first, then the disk file is decoded. A null or empty URL returns null
     * with no toast.
     */
    private Bitmap loadCachedBitmap(String url) {
        Bitmap bitmap = null;
        if (url == null || url.isEmpty()) {
            return null;

        }
        String normUrl = resolveUrl(url);
        ImageLoader imageLoader = ImageLoader.getInstance();
        bitmap = imageLoader.getMemoryCache().get(normUrl);
        if (bitmap == null) {

            // пробуем взять с дискового кэша
            File imageFile = getCachedFile(normUrl);

            if (imageFile != null) {
                try {
                    // decodeFile returns null for a file it cannot decode; the catch only covers
                    // errors that are thrown.
                    bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                } catch (Exception ex) {
                    activity.showToast(activity.getString(R.string.msg_image_cannot_be_loaded));
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }

    private void bindSeenPostsButton(ViewHolder holder, final Post post) {
        holder.seenPostsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.markSeen(post.getGroup());
            }
        });
    }

    /**
     * Returns the file only if it exists and is readable; otherwise it shows a toast and returns
     * null, so every cache miss in the click handlers reaches the user through this toast.
     */
    private File getCachedFile(String url) {
        File imgFile = ImageLoader.getInstance().getDiskCache().get(url);
        if (imgFile != null && imgFile.exists() && imgFile.canRead()) {
            return imgFile;
        } else {
            activity.showToast(activity.getString(R.string.msg_image_cannot_be_loaded));
            return null;
        }
    }

    /**
     * A plain substring test: any URL containing "/doc" anywhere takes the GIF path for loading,
     * sharing and saving.
     */
    private boolean isDocUrl(String url) {
        return url.contains("/doc");
    }

    /**
     * When inUkraine is set, a URL u becomes ApiUrls.getProxyUrl() + "?url=" + u, with u appended
     * as is; otherwise u is returned unchanged.
     */
    private String resolveUrl(String url) {
        return this.inUkraine
                ? ApiUrls.getProxyUrl() + "?url=" + url
                : url;
    }

    /**
     * Static, so it holds no reference to the adapter; the 400 ms fade runs only when a bitmap
     * actually arrived.
     */
    private static class ImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate((ImageView) view, 400);
            }
        }
    }

}

/**
 * One instance per inflated row, stored as the row's tag and filled once by createHolder.
 */
class ViewHolder {
    ImageView image;
    TextView date;
    ImageButton commentButton;
    TextView commentCount;

    ImageButton likeButton;
    TextView likeCount;
    ImageButton dislikeButton;

    ImageButton favoriteButton;
    ImageButton saveButton;
    ImageButton shareButton;

    TextView text;
    TextView showAllButton;

    Button seenPostsButton;

    /**
     * Shown or hidden for each bind by updateAdVisibility, while the AdView inside it stays in the
     * row.
     */
    LinearLayout adContainer;
    AdView adView;
}
