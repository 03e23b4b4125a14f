package com.transsion.glide.integration.http2;

/**
 * 自动生成
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.transsion.glide.integration.http2";
    public static final String BUILD_TYPE = "release";
}
