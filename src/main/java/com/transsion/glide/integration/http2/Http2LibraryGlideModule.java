/*
 * Plugs the http2 loader into Glide's registry, so that loads from a GlideUrl to an InputStream no
 * longer go through Glide's built-in fetcher.
 */
package com.transsion.glide.integration.http2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.LibraryGlideModule;

import java.io.InputStream;

/**
 * Registers {@link Http2UrlLoader.Factory} in place of Glide's GlideUrl loader, so every GlideUrl
 * is fetched through the download engine. An app's generated Glide module calls it.
 */
@GlideModule
public class Http2LibraryGlideModule extends LibraryGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // replace removes every factory already registered for GlideUrl to InputStream, so the
        // default HTTP loader is never tried as a fallback.
        registry.replace(GlideUrl.class, InputStream.class, new Http2UrlLoader.Factory());
    }
}
