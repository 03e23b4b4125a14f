/*
 * Builds an image URL that carries processing parameters as a suffix: the original URL, an
 * underscore, then size, mode, quality and a format tail. Setters chain and only store fields, and
 * builder assembles the string.
 */
package com.transsion.glide.upload;

import android.graphics.Bitmap;

import java.util.Locale;

public class ImageUrlBuilder {
    private String orgUrl;
    private int width = 0, height = 0;
    private int quality = -1;
    private int mode = -1;
    private Bitmap.CompressFormat format;

    public ImageUrlBuilder(String orgUrl) {
        this.orgUrl = orgUrl;
    }

    public ImageUrlBuilder setWidth(int width) {
        this.width = width;
        return this;
    }

    public ImageUrlBuilder setHeight(int height) {
        this.height = height;
        return this;
    }
    //裁剪模式，追加在尺寸后面（"m" + mode）
    public ImageUrlBuilder setMode(int mode){
        this.mode = mode;
        return this;
    }
    public ImageUrlBuilder setFormat(Bitmap.CompressFormat format){
        this.format = format;
        return this;
    }

    /**
     * 设置质量
     */
    public ImageUrlBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    /**
     * Example: ".../a.png" with 300x200, mode 2, quality 9 and format PNG gives
     * ".../a.png_300x200m2q9.png"; asking for JPEG instead ends in "q9.png.jpg". Mode is only
     * written together with a size. With no edits and no format, the trailing underscore is
     * trimmed and the original URL comes back.
     */
    public String builder() {
        String url = orgUrl;
        url += "_";

        boolean hasEdit = false;
        //缩放
        if (width > 0 && height > 0) {
            url = url + String.format(Locale.ENGLISH, "%dx%d", width, height);
            if (mode != -1) {
                url = url + "m" +mode;
            }
            hasEdit = true;
        }
        //质量压缩
        if (quality != -1) {
            url = url + "q" + quality;
            hasEdit = true;
        }

        //格式转换
        Bitmap.CompressFormat fileFormat = Utils.getFormat(orgUrl);

        // The format tail names both the source and the target suffix when they differ; otherwise
        // the source suffix is added only if a size or quality was written.
        if (format != null && !fileFormat.name().endsWith(format.name())) {
            url = url + Utils.getSuffix(fileFormat) + Utils.getSuffix(format);
        } else if (hasEdit && fileFormat != null) {
            url = url + Utils.getSuffix(fileFormat);
        }

        if (url.endsWith("_")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

}
