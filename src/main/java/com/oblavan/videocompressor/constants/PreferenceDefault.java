/*
 * Default setting values, paired by field name with the storage keys in PreferenceKey so each key
 * and its fallback share one name; the output directory default is null.
 */
package com.oblavan.videocompressor.constants;

public class PreferenceDefault {
    public static final boolean SETTINGS_MODE = false;
    public static final int COMPRESSION_LEVEL = 3;
    public static final int VIDEO_CODEC = 0;
    public static final int AUDIO_CODEC = 0;
    public static final int VIDEO_BIT_RATE = 2;
    public static final int AUDIO_BIT_RATE = 2;
    public static final int SPEED = 0;
    public static final String LAST_OUTPUT_DIR = null;
}
