// Stand-in for the http2 library's request: method, URL, target or body file, tag and headers.
package com.transsion.http2;

import java.io.File;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

public class Request {
    private final String method;
    private final String url;
    private final String pathname;
    private final String tag;
    private final File body;
    private final boolean log;
    private final HttpHeaders headers = new DefaultHttpHeaders();

    private Request(Builder builder) {
        method = builder.method;
        url = builder.url;
        pathname = builder.pathname;
        tag = builder.tag;
        body = builder.body;
        log = builder.log;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getPathname() {
        return pathname;
    }

    public String getTag() {
        return tag;
    }

    public File getBody() {
        return body;
    }

    public boolean isLog() {
        return log;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public static class Builder {
        private final String method;
        private String url;
        private String pathname;
        private String tag;
        private File body;
        private boolean log;

        Builder(String method) {
            this.method = method;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder pathname(String pathname) {
            this.pathname = pathname;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setBody(File body) {
            this.body = body;
            return this;
        }

        public Builder log(boolean log) {
            this.log = log;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
