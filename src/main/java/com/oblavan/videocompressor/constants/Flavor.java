/*
 * Names the build flavors; get always reports the free one.
 */
package com.oblavan.videocompressor.constants;

public class Flavor {
    public static final String FREE = "free";
    public static final String NO_ADS = "no_ads";

    public static String get() {
        return FREE;
    }
}
