/*
 * Sorts MIME types into top-level kinds by their prefix, and hands out the platform's map from
 * file extensions to MIME types.
 */
package com.oblavan.android_util;

import android.webkit.MimeTypeMap;

public class MimeTypeUtil {

    public static MimeTypeMap getMimeTypeMap() {
        return MimeTypeMap.getSingleton();
    }

    /**
     * The prefix includes the slash and is case-sensitive, so "image/png" matches but "imagery/x"
     * and "Image/png" do not; mimeType must not be null.
     */
    public static boolean isImage(String mimeType) {
        return mimeType.startsWith("image/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType.startsWith("video/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType.startsWith("audio/");
    }

    public static boolean isText(String mimeType) {
        return mimeType.startsWith("text/");
    }

    public static boolean isApplication(String mimeType) {
        return mimeType.startsWith("application/");
    }
}
