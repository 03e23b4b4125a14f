// Stand-in for the http2 library's request callback.
package com.transsion.http2.impl;

public interface HttpCallback {
    void onSuccess(int code, String url, String body);

    void onFailure(int code, String url, String errorMessage);
}
