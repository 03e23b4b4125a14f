/*
 * Fetches a Glide image as an InputStream by downloading it to a cache file through a
 * DownloadEngine, with the fetcher itself acting as the engine's DownloadCallback. loadData picks
 * the cache path and may rewrite the URL to ask the server for a resized image. It then records
 * the Glide callback and starts the download, tagged with the original URL; cancel uses the same
 * tag. onSuccess reads the file into memory, hands Glide a ByteArrayInputStream and deletes the
 * file, while onFailure reports an IOException. Begin and result analytics events are paired
 * through the id field.
 */
package com.transsion.glide.integration.http2;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.transsion.athenacust.AthenaCust;
import com.transsion.core.CoreUtil;
import com.transsion.glide.upload.ImageUrlBuilder;
import com.transsion.glide.upload.Utils;
import com.transsion.http2.DownloadEngine;
import com.transsion.http2.HttpClient;
import com.transsion.http2.Request;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.util.IOUtil;
import com.transsion.http2.util.StorageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class Http2StreamFetcher extends DownloadCallback implements DataFetcher<InputStream> {
    private static final String TAG = "OkHttpFetcher";
    private final DownloadEngine downloadEngine;
    private final GlideUrl url;
    private final int width, height;
    private InputStream stream;
    private DataCallback<? super InputStream> callback;
    /**
     * Start time in milliseconds of the latest loadData call, written into both the begin event
     * and the result event so the two can be matched.
     */
    long id = 0;

    public Http2StreamFetcher(DownloadEngine downloadEngine, GlideUrl url, int width, int height) {
        this.downloadEngine = downloadEngine;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        String path = url.toStringUrl();
        // The cache file name is a unique prefix plus everything after the last "/". For example,
        // ".../a/b.png" gives "<uuid>_b.png", so loads of the same name at once keep apart. It is
        // taken before the URL is rewritten below.
        String fileName = UUID.randomUUID() + "_" + path.substring(path.lastIndexOf("/") + 1, path.length());
        // Full target path handed to the engine; onSuccess deletes whatever file the engine
        // reports once its bytes are read.
        String dstPath = StorageUtils.getCacheDirectory(CoreUtil.getContext()).getPath() + File.separator + fileName;


        //只针对白名单处理
        if (path.contains("imagehost.example")) {
            // Resizing only runs when both sizes are in 1..9999, so Glide's SIZE_ORIGINAL or a
            // zero size leaves the URL untouched. For example, 300x200 on ".../b.png" becomes
            // ".../b.png_300x200m2q9.png" through ImageUrlBuilder.
            if ((width > 0 && height > 0) && (width < 10000 && height < 10000)) {
                int quality = 90;
                // PNG sources ask for quality 9. Every other format keeps 90, including an
                // unrecognised extension, where getFormat gives null.
                if (Utils.getFormat(path) != null && Utils.getFormat(path).name().equals("PNG")) {
                    quality = 9;
                }
                //按目标尺寸裁剪（mode=2）并压缩质量
                path = new ImageUrlBuilder(path).setWidth(width).setHeight(height).setMode(2).setFormat(Utils.getFormat(path)).setQuality(quality).builder();
            }
        }

        Utils.LOG.i("Glide download begin: " + url);


        // The tag is the original URL, not the rewritten one, because cancel looks the download up
        // by url.toStringUrl().
        Request request = HttpClient.download(CoreUtil.getContext()).pathname(dstPath).url(path).
                log(true).tag(url.toStringUrl()).build();

        // Stored before execute so the engine's callbacks find it however early they arrive.
        this.callback = callback;
        downloadEngine.execute(request, this);

        //上报数据

        id = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putLong("id", id);


        // The begin event records the rewritten URL, so it shows the size parameters actually
        // requested.
        bundle.putString("url", path);
        new AthenaCust("imgup_begin", 1061).trackCommon(bundle, null).submit();


    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Ignored
        }
        // With the callback cleared, a later onFailure from the engine no longer notifies Glide.
        callback = null;
    }

    @Override
    public void cancel() {
        if (downloadEngine != null) {
            // Cancels by the same tag that loadData gave the request.
            downloadEngine.cancel(url.toStringUrl());
            Utils.LOG.w("Glide download cancel: " + url);
        }
    }

    @Override
    @NonNull
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    @NonNull
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }


    @Override
    public void onLoading(String url, long current, long total) {

    }

    @Override
    public void onFailure(String url, String errorMessage) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "OkHttp failed to obtain result" + errorMessage);
        }
        if (callback != null) {
            callback.onLoadFailed(new IOException(errorMessage));
        }

        Utils.LOG.e("Glide download fail: " + url);


        //上报数据
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putLong("id", id);

        // Here url is the callback's parameter as reported by the engine, which shadows the
        // GlideUrl field.
        bundle.putString("url", url);
        bundle.putString("result", errorMessage);
        new AthenaCust("imgup_result", 1061).trackCommon(bundle, null).submit();
    }

    @Override
    public void onSuccess(String url, File downFile) {

        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(downFile);// 输入流
            baos = new ByteArrayOutputStream();// 内存流
            byte[] bs = new byte[1024];
            int len;// 长度
            // The whole file is copied into memory in 1 KB reads, so the stream passed to Glide
            // does not depend on the file, which the finally block deletes.
            while ((len = fis.read(bs)) != -1) {
                baos.write(bs, 0, len);
            }
            // 最后转为二进制
            bs = baos.toByteArray();

            Utils.LOG.i("Glide download success: " + url + " size: " + downFile.length());

            //上报数据
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putLong("id", id);

            bundle.putString("url", url);
            // An empty download is treated as a failure with status -1 rather than handing Glide
            // an empty stream.
            if (bs.length == 0) {
                callback.onLoadFailed(new HttpException("download error", -1));
                bundle.putString("result", "download error");
            } else {
                callback.onDataReady(new ByteArrayInputStream(bs));
                bundle.putString("result", "success");
                bundle.putLong("length", bs.length);
            }
            new AthenaCust("imgup_result", 1061).trackCommon(bundle, null).submit();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onLoadFailed(e);
            }
        } finally {
            // Runs on success and failure alike, so the downloaded file is removed on both paths.
            IOUtil.closeQuietly(baos);
            IOUtil.closeQuietly(fis);
            // 删除文件
            downFile.delete();
        }
    }
}
