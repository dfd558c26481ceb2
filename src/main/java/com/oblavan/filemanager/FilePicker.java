package com.oblavan.filemanager;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.oblavan.filemanager.file.FileSelectActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick files in FileSelectActivity; the result reaches the fragment's
 * onActivityResult with the request code.
 */
public class FilePicker {

    /**
     * @param startDir a file Uri of the folder to open first, or null for the storage roots
     */
    public static void chooseMultiple(Fragment fragment, String[] mimeTypes, int requestCode, Uri startDir) {
        Intent intent = new Intent(fragment.getContext(), FileSelectActivity.class);
        intent.putExtra(FileSelectActivity.EXTRA_MIME_TYPES, mimeTypes);
        intent.setData(startDir);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The picked Uris: the result's clip items, else its data, else none.
     */
    public static List<Uri> processUris(Context context, Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
