package com.pelvivia.xy.main;

import android.support.annotation.NonNull;

import com.bumptech.glide.annotation.GlideExtension;
import com.bumptech.glide.annotation.GlideOption;
import com.bumptech.glide.request.BaseRequestOptions;

/** Options added to the generated GlideRequest. */
@GlideExtension
public final class AppGlideExtension {
    private AppGlideExtension() {
    }

    /** The app's usual image load: no fade, fitted into the view. */
    @NonNull
    @GlideOption
    public static BaseRequestOptions<?> withDefaults(BaseRequestOptions<?> options) {
        return options.dontAnimate().fitCenter();
    }
}
