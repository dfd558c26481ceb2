package com.oblavan.filemanager.util;

import android.content.Context;
import android.net.Uri;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.MimeTypeUtil;

import java.io.File;

/**
 * Name, Uri, type and size of a file named by a file Uri, the only kind the pickers hand out.
 */
public class FileInfo {

    protected Context context;
    protected File file;

    protected FileInfo(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public static FileInfo createFileInfo(Context context, Uri uri) {
        return new FileInfo(context, new File(uri.getPath()));
    }

    public String getName() {
        return file.getName();
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    /**
     * The MIME type that the extension tells, or null where it tells none.
     */
    public String getType() {
        return MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FileUtil.getFileExtension(file.getName()));
    }

    public long length() {
        return file.length();
    }
}
