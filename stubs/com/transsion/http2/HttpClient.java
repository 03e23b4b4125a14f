// Stand-in for the http2 library's client: a small HTTP client over the JDK. The system property
// http2.origin, when set, sends every request to that origin, keeping the URL's path and query.
package com.transsion.http2;

import android.content.Context;
import android.util.Log;

import com.transsion.http2.impl.HttpCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class HttpClient {
    public static Request.Builder download(Context context) {
        return new Request.Builder("GET");
    }

    public static Request.Builder post(Context context) {
        return new Request.Builder("POST");
    }

    /** POSTs the body file; a 2xx status gives onSuccess, another onFailure, an I/O error onFailure(-1). */
    public static void execute(Request request, HttpCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = open(request);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(request.getBody().toPath(), out);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status / 100 == 2) {
                callback.onSuccess(status, request.getUrl(), body);
            } else {
                callback.onFailure(status, request.getUrl(), body);
            }
        } catch (IOException e) {
            callback.onFailure(-1, request.getUrl(), e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static HttpURLConnection open(Request request) throws IOException {
        URL url = new URL(request.getUrl());
        String origin = System.getProperty("http2.origin");
        if (origin != null && !origin.isEmpty()) {
            url = new URL(origin + url.getFile());
        }
        if (request.isLog()) {
            Log.i("http2", request.getMethod() + " " + request.getUrl() + " -> " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.getMethod());
        for (Map.Entry<String, String> header : request.getHeaders()) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
