package com.oblavan.android_util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileStorageManager {

    /**
     * The internal shared storage comes first, then the root of each removable volume that the
     * app's external files directories sit on.
     */
    public static String[] getStoragePaths(Context context) {
        List<String> paths = new ArrayList<>();
        String internal = Environment.getExternalStorageDirectory().getAbsolutePath();
        paths.add(internal);
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String path = dir.getAbsolutePath();
            // <volume>/Android/data/<package>/files: the volume root is what comes before Android
            int index = path.indexOf("/Android/data/");
            if (index > 0) path = path.substring(0, index);
            if (!paths.contains(path) && !path.startsWith(internal)) paths.add(path);
        }
        return paths.toArray(new String[0]);
    }
}
