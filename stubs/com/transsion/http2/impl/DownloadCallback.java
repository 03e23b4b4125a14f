// Stand-in for the http2 library's download callback.
package com.transsion.http2.impl;

import java.io.File;

public abstract class DownloadCallback {
    public abstract void onLoading(String url, long current, long total);

    public abstract void onFailure(String url, String errorMessage);

    public abstract void onSuccess(String url, File downFile);
}
