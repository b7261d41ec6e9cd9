/*
 * Maps a file path to a MIME type from its extension, using Android's MimeTypeMap, and falls back
 * to application/octet-stream.
 */
package com.pelvivia.xy.main.core.common.util;

import android.webkit.MimeTypeMap;

/**
 * 获取文件 mimetype
 */
public class MimeTypes {

    private MimeTypes() {
    }

    public static String getMimeType(String path) {
        String ext = "application/octet-stream";
        // Everything after the last dot is the extension, so "a/b.mp3" gives "mp3". A path with no
        // dot, or an extension the table doesn't know, keeps the default. A null path throws.
        int lastPointIndex = path.lastIndexOf(".");
        if (lastPointIndex != -1) {
            String mimeType = path.substring(lastPointIndex + 1);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
            if (type != null) {
                ext = type;
            }
        }
        return ext;
    }

}
