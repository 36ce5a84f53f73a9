/*
 * A Glide module that sets the preferred bitmap decode format when Glide is built and registers no
 * extra components.
 */
package com.mivorio.dev473781.app884054;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder configBuilder) {
        // ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        configBuilder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
