/*
 * Registers the HTTP/2 download path with Glide: a factory supplies a loader, and the loader wraps
 * each GlideUrl request in an Http2StreamFetcher that shares one DownloadEngine. The no-argument
 * factory lazily builds a process-wide engine, while the other constructor takes one from the
 * caller.
 */
package com.transsion.glide.integration.http2;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.transsion.http2.DownloadEngine;

import java.io.InputStream;

public class Http2UrlLoader implements ModelLoader<GlideUrl, InputStream> {
    private final DownloadEngine downloadEngine;

    public Http2UrlLoader(@NonNull DownloadEngine downloadEngine) {
        this.downloadEngine = downloadEngine;
    }

    @Override
    public boolean handles(@NonNull GlideUrl url) {
        // Always true, so this loader claims every GlideUrl model it is offered.
        return true;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height, @NonNull Options options) {
        // The URL itself is the source key; width and height go only to the fetcher for
        // server-side resizing.
        return new LoadData<>(model, new Http2StreamFetcher(downloadEngine, model, width, height));
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private static volatile DownloadEngine internalEngine;
        private final DownloadEngine downloadEngine;

        /**
         * Double-checked locking on the volatile field, so concurrent factories create at most one
         * shared engine.
         */
        private static DownloadEngine getInternalEngine() {
            if (internalEngine == null) {
                synchronized (Factory.class) {
                    if (internalEngine == null) {
                        // Built once, then shared by every Factory made with the no-argument
                        // constructor.
                        internalEngine = DownloadEngine.getEngine(4);
                    }
                }
            }
            return internalEngine;
        }


        public Factory() {
            this(getInternalEngine());
        }

        public Factory(@NonNull DownloadEngine downloadEngine) {
            this.downloadEngine = downloadEngine;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new Http2UrlLoader(downloadEngine);
        }

        @Override
        public void teardown() {
            // Do nothing, this instance doesn't own the download engine.
        }

    }
}
