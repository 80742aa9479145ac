package com.calrera.lagurohanikristen;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Requests ARGB_8888 decoding, four bytes per pixel, which keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
