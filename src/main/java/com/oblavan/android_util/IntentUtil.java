/*
 * Builds intents for the store page, sharing text or a file, viewing a link, writing a mail and
 * opening a file, and starts them from the given context. Most wrap the intent in a chooser titled
 * by the caller; intentGooglePlay, and openWithActivity when not asked for a chooser, start it
 * directly. intentShare for a Uri takes its MIME type from the path's extension through FileUtil
 * and MimeTypeUtil.
 */
package com.oblavan.android_util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the activities that show, share, mail or open things, each in a chooser with the given
 * title where a title is given.
 */
public class IntentUtil {

    /**
     * Opens the store page of the package, or its web page where no store app is installed.
     */
    public static void intentGooglePlay(Context context, String packageName) {
        try {
            // The market scheme is tried first; with no activity for it, the start throws
            // ActivityNotFoundException and the catch retries with the https page for the same id.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void intentRateApp(Context context) {
        intentGooglePlay(context, context.getPackageName());
    }

    public static void intentShare(Context context, String text, String subject, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void intentShare(Context context, Uri uri, String title) {
        // The extension decides the type: a path ending in clip.MP4 gives mp4, which the map turns
        // into video/mp4, while an unknown extension gives null.
        String type = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FileUtil.getFileExtension(uri.getPath()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Null falls back to the any-type pattern, so the chooser can still list receivers.
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the stream Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void intentShowOnBrowser(Context context, String url, String title) {
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), title));
    }

    public static void intentMailTo(Context context, String email, String subject, String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Views the uri as the given type, in a chooser when asked.
     */
    public static void openWithActivity(Context context, Uri uri, String type, boolean chooser, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(chooser ? Intent.createChooser(intent, title) : intent);
    }
}
