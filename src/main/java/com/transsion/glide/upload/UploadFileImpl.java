/*
 * Uploads an image file to an image service, optionally resizing or re-encoding it locally first.
 * Each upload runs on the ThreadPoolUtil pool. When a resize or format change is asked for, a
 * Glide bitmap is decoded and compressed to a new file. The file is then posted with headers
 * naming the app, the target path and, if needed, a server-side size. The caller's HttpCallback
 * gets the hosted URL on success, and begin and result analytics events surround each request; the
 * app name and sub-path normalised in the constructor are shared by every upload from an instance.
 */
package com.transsion.glide.upload;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.transsion.athenacust.AthenaCust;
import com.transsion.core.CoreUtil;
import com.transsion.gateway.GateWay;
import com.transsion.gateway.WorkMode;
import com.transsion.http2.HttpClient;
import com.transsion.http2.Request;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.security.HttpSigner;
import com.transsion.http2.util.StorageUtils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileImpl {

    /**
     * Header value for x-img-app: the lowercase app name, or the package name with dots turned
     * into underscores, e.g. com.example.app becomes com_example_app.
     */
    String mAppName;
    /**
     * Folder part of x-img-path, without edge slashes and lowercased. When empty, the first upload
     * fills it with a dated path that later uploads reuse.
     */
    String mSubPath;

    public UploadFileImpl(String appName, String subPath) {
        this.mAppName = appName;
        this.mSubPath = subPath;
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = CoreUtil.getContext().getPackageName();

            mAppName = mAppName.replace(".", "_");

        } else {
            mAppName = mAppName.toLowerCase();
        }

        // Only one slash or backslash is stripped at each end, e.g. "/Photos/" becomes "photos",
        // but "//a" keeps one.
        if (!TextUtils.isEmpty(mSubPath)) {
            if (mSubPath.startsWith("\\") || mSubPath.startsWith("/")) {
                mSubPath = mSubPath.substring(1);
            }
            if (mSubPath.endsWith("\\") || mSubPath.endsWith("/")) {
                mSubPath = mSubPath.substring(0, mSubPath.length() - 1);
            }
            mSubPath = mSubPath.toLowerCase();
        }
    }

    public void uploadImage(final String filePath, int width, int height, boolean imgResize, boolean formatConvert, HttpCallback callback) {
        // The target format is the file's own, so this overload never changes format; only
        // resizing can trigger re-encoding.
        Bitmap.CompressFormat format = Utils.getFormat(filePath);
        uploadImage(filePath, width, height, imgResize, formatConvert, format, callback);
    }
    public void uploadImage(final String file, int width, int height, boolean imgResize, boolean formatConvert, Bitmap.CompressFormat format, HttpCallback callback) {

        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                String newFile = file;
                // Local processing needs a recognised extension and formatConvert false; otherwise
                // the file is sent as it is.
                if (Utils.getFormat(file) != null && !formatConvert) {
                    int quality = 90;
                    if (Utils.getFormat(file).name().equals("PNG")) {
                        // PNG is written at quality 6, other formats at 90.
                        quality = 6;
                    }

                    Bitmap bitmap = null;
                    try {
                        // A bitmap is decoded only to resize or to change format; otherwise bitmap
                        // stays null and the original file is uploaded.
                        if ((imgResize && width > 0 && height > 0) || (format != null && format != Utils.getFormat(file))) {
                            RequestBuilder<Bitmap> bitmapRequest = Glide.with(CoreUtil.getContext()).asBitmap().load(file);
                            FutureTarget<Bitmap> futureTarget;
                            if (imgResize && width > 0 && height > 0) {
                                // With a size, Glide fits the image to it; without one, submit
                                // loads the image at its original size.
                                futureTarget = bitmapRequest.submit(width, height);
                            } else {
                                futureTarget = bitmapRequest.submit();
                            }

                            // Blocks this pool thread until Glide finishes. A failed or
                            // interrupted decode only prints its trace and leaves bitmap null, so
                            // the original file goes up.
                            bitmap = futureTarget.get();
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (bitmap != null) {
                            String suffix = Utils.getSuffix(format);

                            // The output goes beside the source with the extension swapped, e.g.
                            // "/x/a.png" to JPEG becomes "/x/a.jpg". When the suffix is unchanged,
                            // it goes under the same name to a cache folder named by the source
                            // path's hash, "imgup/<hash>", so the source is kept.
                            newFile = file.substring(0, file.lastIndexOf('.')) + suffix;
                            if (newFile.equalsIgnoreCase(file)) {
                                File dir = new File(StorageUtils.getCacheDirectory(CoreUtil.getContext()), "imgup/" + Integer.toHexString(file.hashCode()));
                                dir.mkdirs();
                                newFile = new File(dir, new File(file).getName()).getPath();
                            }
                            // The output overwrites any file already at newFile.
                            FileOutputStream stream = new FileOutputStream(newFile);

                            //质量压缩
                            try {
                                bitmap.compress(format, quality, stream);
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The production URL is the default. Test and pre-release modes pick their own
                // host, and any other mode keeps the default.
                String url = "https://image.imagehost.example/gateway/image-service/v1/upload";
                if (GateWay.getWorkMode() == WorkMode.MODE_TEST) {
                    url = "https://test-image.imagehost.example/gateway/image-service/v1/upload";

                }
                if (GateWay.getWorkMode() == WorkMode.MODE_PRE) {
                    url = "https://pre-image.imagehost.example/gateway/image-service/v1/upload";

                }
                if (GateWay.getWorkMode() == WorkMode.MODE_ONLINE) {
                    url = "https://image.imagehost.example/gateway/image-service/v1/upload";

                }
                // Either flag asks the server to resize; with formatConvert the local step was
                // skipped, so the size travels as a header.
                uploadFile(newFile, url, width, height, imgResize||formatConvert, callback);
            }
        });
    }

    /**
     * 上传文件到服务器
     */
    private void uploadFile(final String path, String url, int width, int height, boolean imgResize, final HttpCallback callback) {
        File file = new File(path);


        // Start time, used as the id that pairs this upload's begin event with its result event.
        final long id = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putLong("id", id);

        if (file != null) {
            bundle.putLong("length", file.length());
        }
        bundle.putString("url", url);
        bundle.putString("path", path);
        bundle.putInt("w", width);
        bundle.putInt("h", height);

        new AthenaCust("imgup_begin", 1061).trackCommon(bundle, null).submit();

        // The file is sent as the request body, and the tag is the upload URL.
        Request httpUploadRequest = HttpClient.post(CoreUtil.getContext())
                .pathname(path)
                .setBody(file)
                .url(url)
                .log(true)
                .tag(url)
                .build();

        HttpHeaders headers = httpUploadRequest.getHeaders();

        headers.add(HttpHeaderNames.CONTENT_TYPE, "image/*");
        headers.add("x-img-app", mAppName);


        //需要修改大小
        if (imgResize ) {
            // Server-side target size written as WIDTHxHEIGHT, e.g. 300x200, sent together with
            // x-img-action set to disable.
            headers.add("x-img-2size", String.format(Locale.ENGLISH, "%dx%d", width, height));
            headers.add("x-img-action", "disable");
        }

        // Headers added above are on the request when it is signed; x-img-path is added after this
        // call.
        HttpSigner.doSign(httpUploadRequest);
        if (TextUtils.isEmpty(mSubPath)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            // Dated default folder: resource/ followed by the year, a two-digit month and a
            // two-digit day. It is stored in mSubPath, so later uploads through this instance
            // reuse it.
            mSubPath = "resource/" + String.format(Locale.ENGLISH, "%4d%02d%02d", year, month, day);
        }
        // Keeps the leading slash, so "/x/y/a.jpg" gives "/a.jpg", and with sub-path "photos" the
        // header becomes "/photos/a.jpg". The path must contain '/', or substring(-1) throws.
        String name = path.substring(path.lastIndexOf("/"));
        String pathString = "/" + mSubPath + name;

        headers.add("x-img-path", pathString);

        HttpClient.execute(httpUploadRequest, new HttpCallback() {
            @Override
            public void onFailure(int code, String url, String errorMessage) {
                // Transport-level failure: the result event carries the status code and message,
                // and the caller's callback sees them unchanged.
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                bundle.putInt("code", code);
                bundle.putLong("id", id);

                bundle.putString("url", url);
                bundle.putString("result", errorMessage);
                new AthenaCust("imgup_result", 1061).trackCommon(bundle, null).submit();

                if (callback != null) {
                    callback.onFailure(code, url, errorMessage);
                }
            }

            @Override
            public void onSuccess(int code, String url, String body) {


                // body: { "code", "message", "data": { "uploadCode", "url" } }

                JSONObject jsonObject = null;
                try {
                    // Any missing field or malformed body throws JSONException and is handled
                    // below.
                    jsonObject = new JSONObject(body);
                    String message = jsonObject.getString("message");

                    int resultCode = jsonObject.getInt("code");
                    JSONObject data = jsonObject.getJSONObject("data");
                    int uploadCode = data.getInt("uploadCode");
                    String resultUrl = data.getString("url");

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    bundle.putInt("code", code);
                    bundle.putLong("id", id);

                    bundle.putString("url", url);

                    // Success needs both the top-level code and data.uploadCode to be 0. The
                    // caller then gets code 0 with the hosted image URL as the body.
                    if (resultCode == 0 && uploadCode == 0) {


                        if (callback != null) {
                            callback.onSuccess(0, url, resultUrl);
                        }

                        bundle.putString("result", "success");
                        bundle.putString("body", resultUrl);
                        new AthenaCust("imgup_result", 1061).trackCommon(bundle, null).submit();

                    } else {

                        if (callback != null) {
                            // The caller sees the service's code and message, not the HTTP status.
                            callback.onFailure(resultCode, url, message);
                        }

                        bundle.putString("result", message);
                        new AthenaCust("imgup_result", 1061).trackCommon(bundle, null).submit();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    bundle.putInt("code", code);
                    bundle.putLong("id", id);

                    bundle.putString("url", url);
                    bundle.putString("result", e.getMessage());
                    bundle.putString("body", body);
                    new AthenaCust("imgup_result", 1061).trackCommon(bundle, null).submit();

                    if (callback != null) {
                        // Parse failures reach the caller as code 0 with the parser's message,
                        // while the event also keeps the raw body.
                        callback.onFailure(0, url, e.getMessage());
                    }
                }

            }
        });
    }
}
