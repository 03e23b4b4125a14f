// Stand-in for the http2 library's storage helper.
package com.transsion.http2.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
