/*
 * Exercises the static upload API against a local image service that stores each upload under the
 * requested path and records its headers. setUp clears the upload state that init leaves behind,
 * so every test sees its own init, or the defaults when it makes none. tearDown restores the
 * online work mode and stops the service. Each test turns the asynchronous callback into a
 * four-item list through upload. It then checks the callback result together with the stored
 * bytes, dimensions or request headers. The event helper is shared with the fetch tests to find
 * analytics log lines.
 */
package com.transsion.glide.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.transsion.core.CoreUtil;
import com.transsion.gateway.GateWay;
import com.transsion.gateway.WorkMode;
import com.transsion.http2.impl.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import imagehost.ImageService;

@RunWith(RobolectricTestRunner.class)
public class UploadFileTest {
    /**
     * The online endpoint. workModeChoosesTheEndpoint expects the test and pre modes to put test-
     * or pre- before the host label.
     */
    private static final String ENDPOINT = "https://image.imagehost.example/gateway/image-service/v1/upload";
    private final Context context = RuntimeEnvironment.getApplication();
    private File source, dir;
    private ImageService service;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(context);
        // The field is static and init sets it, so clearing it keeps an earlier test's app name
        // and folder out of this one.
        UploadFile.uploadFileImpl = null;
        source = Files.createTempDirectory("source").toFile();
        dir = Files.createTempDirectory("images").toFile();
        service = new ImageService(dir);
        System.setProperty("http2.origin", service.origin());
    }

    @After
    public void tearDown() {
        // The work mode is static as well, so a test that switched it must not leave it switched
        // for the next.
        GateWay.setWorkMode(WorkMode.MODE_ONLINE);
        Glide.tearDown();
        service.stop();
        System.clearProperty("http2.origin");
    }

    /** A 200x100 PNG in the source folder. */
    private String png(String name) throws Exception {
        File file = new File(source, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The callback's result as [success or failure, code, url, body or message]. */
    private List<String> upload(Consumer<HttpCallback> call) throws Exception {
        // The 20-second get fails the test with a TimeoutException if neither callback fires.
        CompletableFuture<List<String>> result = new CompletableFuture<>();
        call.accept(new HttpCallback() {
            @Override
            public void onSuccess(int code, String url, String body) {
                // The code becomes a string so the whole result compares as one list.
                result.complete(Arrays.asList("success", "" + code, url, body));
            }

            @Override
            public void onFailure(int code, String url, String errorMessage) {
                result.complete(Arrays.asList("failure", "" + code, url, errorMessage));
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private List<String> success(String imgPath) {
        // A successful upload reports code 0, the endpoint, and the stored image's full URL built
        // from imgPath.
        return Arrays.asList("success", "0", ENDPOINT, "https://image.imagehost.example" + imgPath);
    }

    private Map<String, String> lastRequest() {
        return service.requests().get(service.requests().size() - 1);
    }

    private BitmapFactory.Options bounds(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the width and height are read into options; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(dir, imgPath).getPath(), options);
        return options;
    }

    private void assertJpeg(String imgPath) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(dir, imgPath).toPath());
        // Every JPEG file begins with the bytes FF D8.
        assertTrue(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
    }

    private void assertStoredUnchanged(String file, String imgPath) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(file).toPath()), Files.readAllBytes(new File(dir, imgPath).toPath()));
    }

    @Test
    public void uploadsAsIsWithDefaultAppAndDatedPath() throws Exception {
        String file = png("a.png");
        // With no init, the folder is /resource/ plus today's date as yyyyMMdd, and the app header
        // is the package name with dots turned into underscores.
        String path = "/resource/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/a.png";
        assertEquals(success(path), upload(cb -> UploadFile.uploadImage(file, cb)));
        assertStoredUnchanged(file, path);
        assertEquals(context.getPackageName().replace('.', '_'), lastRequest().get("x-img-app"));
        assertEquals(path, lastRequest().get("x-img-path"));
        assertNull(lastRequest().get("x-img-2size"));
    }

    @Test
    public void serverSideSizeSendsSizeHeadersOnly() throws Exception {
        // The folder is lower-cased: /Img/Avatars/ is stored under /img/avatars/.
        UploadFile.init(context, "MyApp", "/Img/Avatars/");
        String file = png("b.png");
        // The bytes stay unchanged; the size goes only into headers, together with x-img-action
        // set to disable.
        assertEquals(success("/img/avatars/b.png"), upload(cb -> UploadFile.uploadImage(file, 300, 200, cb)));
        assertStoredUnchanged(file, "/img/avatars/b.png");
        assertEquals("300x200", lastRequest().get("x-img-2size"));
        assertEquals("disable", lastRequest().get("x-img-action"));
    }

    @Test
    public void localResizeUnlessHandledOrSizeIsNotPositive() throws Exception {
        // A folder given without slashes becomes /sub/.
        UploadFile.init(context, "MyApp", "sub");
        String resized = png("c.png");
        byte[] original = Files.readAllBytes(new File(resized).toPath());
        // With false, the upload is resized locally to 100x50, the source file stays as it was,
        // and the size header is still sent.
        upload(cb -> UploadFile.uploadImage(resized, 100, 50, false, cb));
        assertArrayEquals(original, Files.readAllBytes(new File(resized).toPath()));
        assertEquals(100, bounds("/sub/c.png").outWidth);
        assertEquals(50, bounds("/sub/c.png").outHeight);
        assertEquals("100x50", lastRequest().get("x-img-2size"));
        String handled = png("d.png");
        // With true, the bytes go unchanged, but the size header is still sent.
        upload(cb -> UploadFile.uploadImage(handled, 100, 50, true, cb));
        assertStoredUnchanged(handled, "/sub/d.png");
        assertEquals("100x50", lastRequest().get("x-img-2size"));
        String unsized = png("e.png");
        // A width of 0 turns off both resizing and the size header, and the upload still succeeds.
        assertEquals(success("/sub/e.png"), upload(cb -> UploadFile.uploadImage(unsized, 0, 50, false, cb)));
        assertStoredUnchanged(unsized, "/sub/e.png");
        assertNull(lastRequest().get("x-img-2size"));
    }

    @Test
    public void formatConversionWritesAndUploadsTheNewFile() throws Exception {
        UploadFile.init(context, "MyApp", "sub");
        String file = png("f.png");
        // Conversion writes f.jpg beside the source and uploads that file, so the stored name
        // takes the new suffix while the width stays 200.
        assertEquals(success("/sub/f.jpg"), upload(cb -> UploadFile.uploadImage(file, Bitmap.CompressFormat.JPEG, cb)));
        assertTrue(new File(source, "f.jpg").isFile());
        assertJpeg("/sub/f.jpg");
        assertEquals(200, bounds("/sub/f.jpg").outWidth);
    }

    @Test
    public void resizeAndConversionTogether() throws Exception {
        UploadFile.init(context, "MyApp", "sub");
        String file = png("g.png");
        // Resize and conversion together: stored as JPEG at 100 pixels wide, and the size header
        // still sent.
        assertEquals(success("/sub/g.jpg"), upload(cb -> UploadFile.uploadImage(file, 100, 50, Bitmap.CompressFormat.JPEG, cb)));
        assertJpeg("/sub/g.jpg");
        assertEquals(100, bounds("/sub/g.jpg").outWidth);
        assertEquals("100x50", lastRequest().get("x-img-2size"));
    }

    @Test
    public void workModeChoosesTheEndpoint() throws Exception {
        String file = png("h.png");
        GateWay.setWorkMode(WorkMode.MODE_TEST);
        // Only the endpoint's host changes with the mode; get(2) is the url item of the result
        // list.
        assertEquals(ENDPOINT.replace("//image", "//test-image"), upload(cb -> UploadFile.uploadImage(file, cb)).get(2));
        GateWay.setWorkMode(WorkMode.MODE_PRE);
        assertEquals(ENDPOINT.replace("//image", "//pre-image"), upload(cb -> UploadFile.uploadImage(file, cb)).get(2));
        GateWay.setWorkMode(WorkMode.MODE_ONLINE);
        assertEquals(ENDPOINT, upload(cb -> UploadFile.uploadImage(file, cb)).get(2));
    }

    @Test
    public void serviceErrorUnparsableBodyAndTransportFailureReachTheCaller() throws Exception {
        File empty = new File(source, "empty.png");
        empty.createNewFile();
        // An empty file must fail with code 400 and the message empty body.
        assertEquals(Arrays.asList("failure", "400", ENDPOINT, "empty body"),
                upload(cb -> UploadFile.uploadImage(empty.getPath(), cb)));

        // Answers 200 with plain text, so the success body cannot be parsed as JSON.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        plain.start();
        System.setProperty("http2.origin", "http://127.0.0.1:" + plain.getAddress().getPort());
        String parseMessage = null;
        // The expected message comes from org.json itself, because onFailure must carry exactly
        // that text, with code 0.
        try {
            new JSONObject("ok");
        } catch (JSONException e) {
            parseMessage = e.getMessage();
        }
        String file = png("i.png");
        assertEquals(Arrays.asList("failure", "0", ENDPOINT, parseMessage), upload(cb -> UploadFile.uploadImage(file, cb)));
        plain.stop(0);

        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http2.origin", "http://127.0.0.1:" + socket.getLocalPort());
        }
        List<String> refused = upload(cb -> UploadFile.uploadImage(file, cb));
        // A refused connection reports code -1; the message text is not checked.
        assertEquals(Arrays.asList("failure", "-1", ENDPOINT), refused.subList(0, 3));
    }

    /** The event whose line holds both texts; an earlier test's late event may come first. */
    public static String event(String name, String text) throws InterruptedException {
        // Polls the captured log up to 50 x 100 ms, because an event can be logged after the
        // callback has already returned.
        for (int i = 0; i < 50; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AthenaCust")) {
                if (item.msg.startsWith(name) && item.msg.contains(text)) {
                    return item.msg;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError(name + " " + text);
    }

    @Test
    public void uploadSubmitsBeginAndResultEvents() throws Exception {
        UploadFile.init(context, "MyApp", "sub");
        String file = png("j.png");
        // A 300x200 target with no local resize, as in serverSideSizeSendsSizeHeadersOnly.
        upload(cb -> UploadFile.uploadImage(file, 300, 200, cb));
        // The begin event is found by the source path, the result event by the stored path.
        String begin = event("imgup_begin", "path=" + file), result = event("imgup_result", "/sub/j.png");
        // type=2 marks an upload. The begin event also logs w, h and the source file's length.
        for (String field : new String[]{"imgup_begin 1061", "type=2", "url=" + ENDPOINT, "path=" + file, "w=300", "h=200",
                "length=" + new File(file).length()}) {
            assertTrue(begin, begin.contains(field));
        }
        // The same id= extraction as in Http2FetchTest ties the result line to this begin line.
        String id = begin.replaceAll(".*(id=\\d+).*", "$1");
        for (String field : new String[]{"imgup_result 1061", "type=2", id, "code=200", "url=" + ENDPOINT, "result=success",
                "body=https://image.imagehost.example/sub/j.png"}) {
            assertTrue(result, result.contains(field));
        }
    }
}
