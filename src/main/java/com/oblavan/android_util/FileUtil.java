package com.oblavan.android_util;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * Lower case, without the dot, as MimeTypeMap expects it: "Clip.MP4" gives "mp4".
     */
    public static String getFileExtension(String filename) {
        return FilenameUtils.getExtension(filename).toLowerCase(Locale.ROOT);
    }

    /**
     * Directories before files, each by name regardless of case.
     */
    public static Comparator<File> fileComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }
}
