package com.ixlerel.dev14624.app1071807;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for four bytes per pixel with full alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
