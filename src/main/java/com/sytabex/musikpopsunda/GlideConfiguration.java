package com.sytabex.musikpopsunda;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that sets the decode format to ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {

    /**
     * Only the ARGB_8888 preference is set here; every other builder setting keeps its default.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder
                .setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
