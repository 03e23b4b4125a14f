/*
 * Static entry point for image uploads that keeps one shared UploadFileImpl. init stores the
 * application context and builds the impl with the app name and server sub-path. Otherwise each
 * upload overload creates it lazily with nulls, so the impl falls back to the package name and a
 * dated path. Each overload maps its arguments onto the impl's resize and format flags.
 */
package com.transsion.glide.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.http2.impl.HttpCallback;

public class UploadFile {
    /**
     * Replaced by every init call; reads and lazy creation are not synchronized.
     */
    static UploadFileImpl uploadFileImpl;

    public static void init(Context appContext, String appName, String subSrvPath) {
        CoreUtil.init(appContext);
        uploadFileImpl = new UploadFileImpl(appName, subSrvPath);
    }

    public static void uploadImage(String file, HttpCallback callback) {
        if (uploadFileImpl == null) {
            uploadFileImpl = new UploadFileImpl(null, null);
        }
        // No size and no format, so the impl keeps the file's own format and sends the file as it
        // is.
        uploadFileImpl.uploadImage(file, 0, 0, false, false, null, callback);
    }

    public static void uploadImage(String file, int width, int height, HttpCallback callback) {
        if (uploadFileImpl == null) {
            uploadFileImpl = new UploadFileImpl(null, null);
        }
        // Passes formatConvert as true, which skips local re-encoding and sends the width and
        // height as a resize header instead.
        uploadFileImpl.uploadImage(file, width, height, false, true, callback);
    }

    /**
     * handled becomes the impl's formatConvert flag. A non-positive width or height turns resizing
     * off but is still passed on.
     */
    public static void uploadImage(String file, int width, int height, boolean handled, HttpCallback callback) {
        boolean imgResize = true;
        if (width <= 0 || height <= 0) {
            Log.e("GateWay", "size is error " + width + "," + height);
            imgResize = false;
        }
        if (uploadFileImpl == null) {
            uploadFileImpl = new UploadFileImpl(null, null);
        }
        uploadFileImpl.uploadImage(file, width, height, imgResize, handled, callback);
    }

    public static void uploadImage(String file, Bitmap.CompressFormat format, HttpCallback callback) {

        if (uploadFileImpl == null) {
            uploadFileImpl = new UploadFileImpl(null, null);
        }
        uploadFileImpl.uploadImage(file, 0, 0, false, false, format, callback);
    }

    public static void uploadImage(String file, int width, int height, Bitmap.CompressFormat format, HttpCallback callback) {
        boolean imgResize = true;
        if (width <= 0 || height <= 0) {
            Log.e("GateWay", "size is error " + width + "," + height);
            imgResize = false;
        }
        if (uploadFileImpl == null) {
            uploadFileImpl = new UploadFileImpl(null, null);
        }
        // Here any resizing and format change happen on the device, since formatConvert is false.
        uploadFileImpl.uploadImage(file, width, height, imgResize, false, format, callback);
    }
}
