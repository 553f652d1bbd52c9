package com.sytabex.musikpopsunda;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that sets the decode format to ARGB_8888.
 */
public class GlideConfiguration implements a {

    /**
     * Only the ARGB_8888 preference is set here; every other builder setting keeps its default.
     */
    @Override
    public final void a(f_2 builder) {
        // Apply options to the builder here.
        builder
                .g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
