package com.telrarex.vkapp.util;

import android.content.Context;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;
import com.google.android.gms.common.annotation.KeepName;

@KeepName
public class CustomCachingGlideModule implements com.bumptech.glide.e.a_2 {

    @Override
    public void a(Context context, g_2 builder) {
    }

    @Override
    public void a(Context context, h_2 glide) {
        // 20480000 bytes is 20000 KiB, about 19.5 MiB.
        int diskCacheSizeBytes = 20480000;
        glide.a(new com.bumptech.glide.load.b.b.f(context, diskCacheSizeBytes));
    }
}
