/*
 * Writes a blank 400x300 PNG into a temp folder, starts an in-process image service on a subfolder
 * of it, and sets the http2.origin property to that service's origin. The upload asks for 200x150
 * JPEG. Its callback completes a future with the response body, which is the stored image's URL,
 * and the test waits at most 30 seconds for it. That URL is then loaded through Glide at 100x75.
 * Last, every request the service recorded is printed, so the rewritten download path can be seen.
 */
import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.transsion.glide.integration.http2.Http2LibraryGlideModule;
import com.transsion.glide.upload.UploadFile;
import com.transsion.http2.impl.HttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import imagehost.ImageService;

/**
 * The library's example: under Robolectric it does the host app's part. It uploads a PNG resized and
 * converted to JPEG, then loads the returned URL through Glide and the http2 engine.
 * Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void uploadThenLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File work = Files.createTempDirectory("example").toFile();
        File png = new File(work, "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageService service = new ImageService(new File(work, "service"));
        System.setProperty("http2.origin", service.origin());

        // Sets the app name and target folder; UploadFileTest shows the folder is lower-cased into
        // the stored path.
        UploadFile.init(context, "Example", "/Photos/");
        CompletableFuture<String> uploaded = new CompletableFuture<>();
        UploadFile.uploadImage(png.getPath(), 200, 150, Bitmap.CompressFormat.JPEG, new HttpCallback() {
            @Override
            public void onSuccess(int code, String url, String body) {
                System.out.println("upload success: code " + code + ", endpoint " + url + ", image " + body);
                uploaded.complete(body);
            }

            @Override
            public void onFailure(int code, String url, String errorMessage) {
                System.out.println("upload failure: code " + code + ", endpoint " + url + ", " + errorMessage);
                uploaded.completeExceptionally(new IllegalStateException(errorMessage));
            }
        });
        // get rethrows a failure callback as an ExecutionException. It throws TimeoutException if
        // neither callback fires within 30 seconds.
        String image = uploaded.get(30, TimeUnit.SECONDS);

        Glide glide = Glide.get(context);
        // Registered after Glide.get, so the replacement loader is in place before the load below.
        new Http2LibraryGlideModule().registerComponents(context, glide, glide.getRegistry());
        // Glide's blocking submit().get() refuses to run on the main thread, which is the test
        // thread under Robolectric, so the load runs on a separate executor thread.
        Bitmap bitmap = Executors.newSingleThreadExecutor().submit(
                () -> Glide.with(context).asBitmap().load(image).submit(100, 75).get()).get();
        System.out.println("loaded " + image + " at " + bitmap.getWidth() + "x" + bitmap.getHeight());

        for (Map<String, String> request : service.requests()) {
            System.out.println("the image service received " + request);
        }
        service.stop();
    }
}
