// Stand-in for the http2 library's download engine: GETs each request's URL into its pathname file
// on a pool of worker threads; cancel(tag) stops a queued or running download, and no success follows.
package com.transsion.http2;

import com.transsion.http2.impl.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadEngine {
    private final ExecutorService pool;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private DownloadEngine(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }

    public static DownloadEngine getEngine(int threads) {
        return new DownloadEngine(threads);
    }

    public void execute(Request request, DownloadCallback callback) {
        Task task = new Task(request, callback);
        tasks.put(request.getTag(), task);
        pool.execute(task);
    }

    public void cancel(String tag) {
        Task task = tasks.remove(tag);
        if (task != null) {
            task.cancel();
        }
    }

    private class Task implements Runnable {
        private final Request request;
        private final DownloadCallback callback;
        private volatile boolean canceled;
        private volatile HttpURLConnection connection;

        Task(Request request, DownloadCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        void cancel() {
            canceled = true;
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            String url = request.getUrl();
            File file = new File(request.getPathname());
            try {
                if (canceled) {
                    return;
                }
                connection = HttpClient.open(request);
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status + " " + url);
                }
                long total = connection.getContentLengthLong();
                long current = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; !canceled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        current += n;
                        callback.onLoading(url, current, total);
                    }
                }
                if (!canceled) {
                    callback.onSuccess(url, file);
                }
            } catch (IOException e) {
                if (!canceled) {
                    callback.onFailure(url, e.toString());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (canceled) {
                    file.delete();
                }
                tasks.remove(request.getTag(), this);
            }
        }
    }
}
