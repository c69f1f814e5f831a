package com.mivorio.dev661033.app945972;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours 4 bytes per pixel, keeping alpha and full colour depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
