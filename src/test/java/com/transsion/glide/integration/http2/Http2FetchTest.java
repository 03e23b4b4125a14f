/*
 * Checks the GlideUrl loader against a local image service that stores files in a temp folder and
 * records each request it receives. Each test gets a fresh service, points http2.origin at it and
 * registers the module on a fresh Glide. tearDown undoes all three, so no state leaks from one
 * test to the next. URLs under HOST are expected to be rewritten with size, mode and quality
 * before fetching, while other hosts and original-size loads go out as given. The paths the
 * service recorded are how the tests see which URL was fetched. Some tests swap the origin for a
 * closed port or their own HttpServer to force failures or interleavings.
 */
package com.transsion.glide.integration.http2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.Target;
import com.transsion.core.CoreUtil;
import com.transsion.glide.upload.UploadFileTest;
import com.transsion.http2.DownloadEngine;
import com.transsion.http2.HttpClient;
import com.transsion.http2.impl.DownloadCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import imagehost.ImageService;

@RunWith(RobolectricTestRunner.class)
public class Http2FetchTest {
    /**
     * URLs under this prefix get the size rewrite; the service sees only their paths.
     */
    private static final String HOST = "https://image.imagehost.example/";
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;
    private ImageService service;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(context);
        dir = Files.createTempDirectory("images").toFile();
        service = new ImageService(dir);
        System.setProperty("http2.origin", service.origin());
        // Glide.get builds a new instance after the previous test's tearDown, so the loader must
        // be registered again every time.
        Glide glide = Glide.get(context);
        new Http2LibraryGlideModule().registerComponents(context, glide, glide.getRegistry());
    }

    @After
    public void tearDown() {
        // Dropping the singleton discards its registry, so the next setUp's Glide.get starts from
        // the default loaders.
        Glide.tearDown();
        service.stop();
        System.clearProperty("http2.origin");
    }

    /**
     * Writes a blank 200x100 image, at quality 90, into the service's folder, where the service
     * serves it at /name.
     */
    private void store(String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(format, 90, out);
        }
    }

    /**
     * A failure comes back as the executor's ExecutionException wrapping Glide's own
     * ExecutionException, whose cause is the GlideException; loadFailure unwraps both.
     */
    private Bitmap load(String url, int width, int height) throws Exception {
        return Executors.newSingleThreadExecutor().submit(
                () -> Glide.with(context).asBitmap().load(url).submit(width, height).get()).get();
    }

    /**
     * Path of every request the service recorded, in the order service.requests() lists them.
     */
    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Map<String, String> request : service.requests()) {
            paths.add(request.get("path"));
        }
        return paths;
    }

    /**
     * Returns the GlideException of a load that is expected to fail. A load that succeeds fails
     * the test.
     */
    private GlideException loadFailure(String url) throws Exception {
        try {
            load(url, 100, 50);
        } catch (ExecutionException e) {
            return (GlideException) e.getCause().getCause();
        }
        throw new AssertionError("loaded " + url);
    }

    @Test
    public void whitelistedLoadDecodesAtRequestedSizeAndDeletesCacheFile() throws Exception {
        store("a.png", Bitmap.CompressFormat.PNG);
        store("b.jpg", Bitmap.CompressFormat.JPEG);
        Bitmap png = load(HOST + "a.png", 100, 50);
        Bitmap jpeg = load(HOST + "b.jpg", 100, 50);
        assertEquals(100, png.getWidth());
        assertEquals(50, jpeg.getHeight());
        // Expected rewrite: the 100x50 target, mode 2, then quality 9 for PNG and 90 for JPEG,
        // then the original extension again, so a.png becomes a.png_100x50m2q9.png.
        assertEquals(List.of("/a.png_100x50m2q9.png", "/b.jpg_100x50m2q90.jpg"), paths());
        // The cached download of a.png is removed only after the load returns, so this waits up to
        // 50 x 100 ms = 5 s for it to disappear before asserting.
        for (int i = 0; i < 50 && cached("a.png").length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, cached("a.png").length);
    }

    /**
     * Files in the app cache folder whose names end with name. The tests rely on the fetcher
     * writing its download there under a name ending in the URL's file name.
     */
    private File[] cached(String name) {
        return context.getCacheDir().listFiles((folder, file) -> file.endsWith(name));
    }

    @Test
    public void loadsOfOneFileNameAtOnceEachGetTheirOwnImage() throws Exception {
        store("wide.png", Bitmap.CompressFormat.PNG);
        byte[] wide = Files.readAllBytes(new File(dir, "wide.png").toPath());
        ByteArrayOutputStream tall = new ByteArrayOutputStream();
        Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, tall);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free port. The cached pool lets the held wide response and the tall one
        // be served at once; without an executor, HttpServer would handle them one after the
        // other.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Paths under /tall/ get the 50x100 image and every other path gets the 200x100 one.
            // Both URLs end in x.png, so both downloads share a file name.
            byte[] body = exchange.getRequestURI().getPath().startsWith("/tall/") ? tall.toByteArray() : wide;
            exchange.sendResponseHeaders(200, body.length);
            // Only the first half is sent here, so the wide download's file exists and is
            // non-empty but unfinished while the tall load runs.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            // A zero timeout makes await return at once, so only the wide response is held, and
            // for at most 10 s.
            try {
                // The wide image's second half waits until the tall image is loaded.
                release.await(body == wide ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        System.setProperty("http2.origin", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Loaded at original size, so no size rewrite applies. It runs on its own thread
            // because load itself blocks until the image arrives.
            Future<Bitmap> first = Executors.newSingleThreadExecutor().submit(() -> load("http://other.example/wide/x.png", Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL));
            // Polls up to 100 x 50 ms for the wide download's partial file to appear in the cache,
            // which shows its request is in flight.
            for (int i = 0; i < 100 && (cached("x.png").length == 0 || cached("x.png")[0].length() == 0); i++) {
                Thread.sleep(50);
            }
            // Width 50 shows the tall load got its own bytes and not the wide download's
            // half-written file of the same name.
            assertEquals(50, load("http://other.example/tall/x.png", Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).getWidth());
            release.countDown();
            // The wide response finishes only after release. Width 200 shows the tall download did
            // not overwrite its file.
            assertEquals(200, first.get(10, TimeUnit.SECONDS).getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableDownloadFailsTheLoadAndDeletesTheFile() throws Exception {
        List<Exception> failures = new ArrayList<>();
        // Built directly so the test can call onSuccess by hand below. The engine has one worker.
        Http2StreamFetcher fetcher = new Http2StreamFetcher(DownloadEngine.getEngine(1), new GlideUrl(HOST + "h.png"), 100, 50);
        // A server that never answers, and the download cancelled: only the call below reports.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http2.origin", "http://127.0.0.1:" + silent.getLocalPort());
            fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<InputStream>() {
                @Override
                public void onDataReady(InputStream data) {
                }

                @Override
                public void onLoadFailed(Exception e) {
                    failures.add(e);
                }
            });
            fetcher.cancel();
        }
        // A directory passed as the downloaded file cannot be read as an image. The fetcher must
        // report exactly one failure and remove it, even though the fetch was cancelled before.
        File folder = new File(dir, "h.png");
        folder.mkdir();
        fetcher.onSuccess(HOST + "h.png", folder);
        assertEquals(1, failures.size());
        assertFalse(folder.exists());
    }

    @Test
    public void originalSizeAndOtherHostsAreFetchedUnchanged() throws Exception {
        store("c.png", Bitmap.CompressFormat.PNG);
        store("d.png", Bitmap.CompressFormat.PNG);
        // SIZE_ORIGINAL skips the rewrite, so the stored 200-pixel width comes back and the path
        // stays /c.png.
        assertEquals(200, load(HOST + "c.png", Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).getWidth());
        // Another host keeps its path even with a 100x50 target.
        load("http://other.example/d.png", 100, 50);
        assertEquals(List.of("/c.png", "/d.png"), paths());
    }

    @Test
    public void httpErrorRefusedConnectionAndEmptyBodyFailTheLoad() throws Exception {
        // missing.png was never stored, so this load must fail.
        loadFailure(HOST + "missing.png");
        // A zero-byte file. The test requires an HttpException with status code -1 among the
        // load's root causes.
        new File(dir, "empty.png").createNewFile();
        boolean downloadError = false;
        for (Throwable cause : loadFailure(HOST + "empty.png").getRootCauses()) {
            downloadError |= cause instanceof HttpException && ((HttpException) cause).getStatusCode() == -1;
        }
        assertTrue(downloadError);
        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http2.origin", "http://127.0.0.1:" + socket.getLocalPort());
        }
        loadFailure(HOST + "refused.png");
    }

    @Test
    public void cancelStopsTheDownloadOfPlainAndRewrittenUrls() throws Exception {
        // One worker thread, so a download that blocks in its callback keeps every later download
        // queued.
        DownloadEngine engine = DownloadEngine.getEngine(1);
        store("busy.png", Bitmap.CompressFormat.PNG);
        CountDownLatch release = new CountDownLatch(1);
        // Counts the successes of the two busy.png downloads.
        CountDownLatch done = new CountDownLatch(2);
        // Holds the engine's one worker until the loads below are queued and cancelled.
        DownloadCallback holding = new DownloadCallback() {
            @Override
            public void onLoading(String url, long current, long total) {
            }

            @Override
            public void onFailure(String url, String errorMessage) {
            }

            @Override
            public void onSuccess(String url, File downFile) {
                done.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // The holding callback blocks this worker until release, so the fetchers below queue
        // behind it.
        engine.execute(HttpClient.download(context).url(HOST + "busy.png").tag("first")
                .pathname(new File(dir, "first.copy").getPath()).build(), holding);
        List<Object> delivered = new ArrayList<>();
        // One URL on another host, fetched as given, and one under HOST, rewritten. Each fetcher
        // is cancelled right after loadData, while its download is still queued.
        for (String url : new String[]{"http://other.example/e.png", HOST + "f.png"}) {
            // buildLoadData at 100x50 yields the same fetcher Glide would use, here bound to the
            // test's engine.
            DataFetcher<InputStream> fetcher = new Http2UrlLoader.Factory(engine).build(null)
                    .buildLoadData(new GlideUrl(url), 100, 50, new Options()).fetcher;
            fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<InputStream>() {
                @Override
                public void onDataReady(InputStream data) {
                    delivered.add(data);
                }

                @Override
                public void onLoadFailed(Exception e) {
                    delivered.add(e);
                }
            });
            fetcher.cancel();
        }
        // A second tagged download queued behind the cancelled ones. done reaches zero only once
        // the worker has got past them.
        engine.execute(HttpClient.download(context).url(HOST + "busy.png").tag("last")
                .pathname(new File(dir, "last.copy").getPath()).build(), holding);
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Only the two busy.png requests reached the service, so neither cancelled fetch went out,
        // and neither fetcher's callback fired.
        assertEquals(List.of("/busy.png", "/busy.png"), paths());
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void downloadSubmitsBeginAndResultEvents() throws Exception {
        store("g.png", Bitmap.CompressFormat.PNG);
        load(HOST + "g.png", 100, 50);
        // The events carry the rewritten URL, which is the one actually downloaded.
        String url = "url=" + HOST + "g.png_100x50m2q9.png";
        String begin = UploadFileTest.event("imgup_begin", url), result = UploadFileTest.event("imgup_result", url);
        // type=1 marks the download side; the upload events checked in UploadFileTest carry
        // type=2.
        assertTrue(begin, begin.startsWith("imgup_begin 1061") && begin.contains("type=1") && begin.contains(url));
        // Extracts the id=digits field, so the result event can be matched to this begin event.
        String id = begin.replaceAll(".*(id=\\d+).*", "$1");
        for (String field : new String[]{"imgup_result 1061", "type=1", id, url, "result=success", "length="}) {
            assertTrue(result, result.contains(field));
        }
    }
}
