/*
 * Distinct integer codes that tell apart the results of file, directory and permission requests.
 */
package com.oblavan.videocompressor.constants;

public class RequestCode {
    public static final int CHOOSE_FILES = 100;
    public static final int CHOOSE_DIRECTORY = 200;

    public static final int RW_PERMISSIONS = 300;
}
