package com.oblavan.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblavan.filemanager.file.DirectoryViewActivity;

public class DirectoryView {

    /**
     * Shows the files under dir, and only those at its own level when onlyFiles is set.
     */
    public static void view(Context context, Uri dir, String title, boolean onlyFiles) {
        Intent intent = new Intent(context, DirectoryViewActivity.class);
        intent.setData(dir);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_only_files", onlyFiles);
        context.startActivity(intent);
    }
}
