package com.oblavan.android_util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * Checks and requests the read and write storage permissions together.
 */
public class AppUtil {

    private static final String[] RW_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasRWPermissions(Activity activity) {
        for (String permission : RW_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The answer arrives in the fragment's onRequestPermissionsResult with this request code.
     */
    public static void requestRWPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(RW_PERMISSIONS, requestCode);
    }
}
