package com.oblavan.filemanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.oblavan.filemanager.file.DirectorySelectActivity;

/**
 * Lets the user pick a folder in DirectorySelectActivity; the result reaches the fragment's
 * onActivityResult with the request code.
 */
public class DirectoryPicker {

    /**
     * @param startDir a file Uri of the folder to open first, or null for the storage roots
     */
    public static void choose(Fragment fragment, int requestCode, Uri startDir) {
        Intent intent = new Intent(fragment.getContext(), DirectorySelectActivity.class);
        intent.setData(startDir);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static Uri processUri(Context context, Intent data) {
        return data.getData();
    }
}
