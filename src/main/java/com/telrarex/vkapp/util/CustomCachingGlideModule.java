/*
 * Glide configuration module that keeps Glide's default components and replaces only the disk
 * cache with one in the app's internal cache directory, capped at 20,480,000 bytes (about 19.5
 * MiB). @KeepName keeps the class name through code shrinking, so it can still be found by name.
 */
package com.telrarex.vkapp.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.google.android.gms.common.annotation.KeepName;

@KeepName
public class CustomCachingGlideModule implements com.bumptech.glide.module.GlideModule {

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        int diskCacheSizeBytes = 20480000;
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
    }
}
