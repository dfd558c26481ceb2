package com.oblavan.filemanager.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder named by a file Uri, with the reads and changes the app makes on it.
 */
public class FileWrapper extends FileInfo {

    public FileWrapper(Context context, String uri) {
        this(context, Uri.parse(uri));
    }

    public FileWrapper(Context context, Uri uri) {
        super(context, new File(uri.getPath()));
    }

    public static FileWrapper fromFile(Context context, File file) {
        return new FileWrapper(context, Uri.fromFile(file));
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    /**
     * Creates an empty file of that name in this folder; one that is there already is kept and
     * later overwritten.
     */
    public FileWrapper createFile(String name) throws IOException {
        File child = new File(file, name);
        if (!child.createNewFile() && !child.isFile())
            throw new IOException("Can't create " + child.getAbsolutePath());
        return fromFile(context, child);
    }

    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public boolean delete() {
        return file.delete();
    }

    /**
     * Gives the file a new name in its folder; this wrapper then names the renamed file.
     */
    public boolean rename(String name) {
        File target = new File(file.getParentFile(), name);
        if (target.exists() || !file.renameTo(target)) return false;
        file = target;
        return true;
    }
}
