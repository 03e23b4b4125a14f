/*
 * Maps file paths to Bitmap compression formats by extension and formats back to file suffixes,
 * and holds the shared logger.
 */
package com.transsion.glide.upload;

import android.graphics.Bitmap;
import android.util.Log;

import com.transsion.core.log.ObjectLogUtils;

public class Utils {

    public static ObjectLogUtils LOG = new ObjectLogUtils.Builder().setGlobalTag("GateWay").setLogHeadSwitch(true).setBorderSwitch(false).create();

    public static Bitmap.CompressFormat getFormat(String filePath) {
        Bitmap.CompressFormat format = null;
        // Matching is case-sensitive, so "a.PNG" gives null, which callers treat as an unsupported
        // type.
        if (filePath.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
            format = Bitmap.CompressFormat.JPEG;
        } else if (filePath.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
        } else {

            Log.e("GateWay", "not support type");
        }
        return format;
    }

    public static String getSuffix(Bitmap.CompressFormat format) {
        String suffix = null;
        if (format == Bitmap.CompressFormat.PNG) {
            suffix = ".png";

        } else if (format == Bitmap.CompressFormat.JPEG) {

            // JPEG always maps to .jpg, so a .jpeg source converted to JPEG changes extension.
            suffix = ".jpg";
        } else if (format == Bitmap.CompressFormat.WEBP) {
            suffix = ".webp";
        } else {

            // Any other format, null included, is logged and returns null.
            Log.e("GateWay", "not support type");
        }

        return suffix;
    }
}
