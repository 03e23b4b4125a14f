/*
 * Pins the URL builder's suffix layout, the extension-to-format lookup and the thread naming of
 * the worker pool.
 */
package com.transsion.glide.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void builderAppendsSizeModeQualityAndFormat() {
        // The suffix is _WxH, then m and the mode, then q and the quality, then the original
        // extension again. A format adds its own extension after that, as in a.png_q80.png.jpg.
        assertEquals("a.png_100x50m2q9.png",
                new ImageUrlBuilder("a.png").setWidth(100).setHeight(50).setMode(2).setQuality(9).builder());
        assertEquals("a.png_q80.png.jpg",
                new ImageUrlBuilder("a.png").setQuality(80).setFormat(Bitmap.CompressFormat.JPEG).builder());
        // A name without an extension gets no repeated extension.
        assertEquals("a/b_100x50m2q90", new ImageUrlBuilder("a/b").setWidth(100).setHeight(50).setMode(2).setQuality(90).builder());
        // With nothing set, the name is unchanged.
        assertEquals("a.png", new ImageUrlBuilder("a.png").builder());
    }

    @Test
    public void formatAndSuffixAreCaseSensitive() {
        // .jpeg maps to JPEG as well, but only lower-case extensions are recognised.
        assertEquals(Bitmap.CompressFormat.JPEG, Utils.getFormat("/x/a.jpeg"));
        assertEquals(Bitmap.CompressFormat.WEBP, Utils.getFormat("/x/a.webp"));
        assertNull(Utils.getFormat("/x/A.PNG"));
        assertEquals(".jpg", Utils.getSuffix(Bitmap.CompressFormat.JPEG));
        // A null format gives a null suffix rather than throwing.
        assertNull(Utils.getSuffix(null));
    }

    @Test
    public void poolRunsTasksOnNamedThreads() throws Exception {
        // The future's result is the worker's thread name, which must match GateWay- followed by
        // digits.
        assertTrue(((String) ThreadPoolUtil.submit(() -> Thread.currentThread().getName()).get()).matches("GateWay-\\d+"));
    }
}
