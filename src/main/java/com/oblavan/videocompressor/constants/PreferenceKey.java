/*
 * Storage key strings for the user's settings, one per setting, matched by field name to the
 * defaults in PreferenceDefault. Changing a string here means a value already saved under the old
 * key is no longer found.
 */
package com.oblavan.videocompressor.constants;

public class PreferenceKey {
    public static final String SETTINGS_MODE = "pref_settings_mode";
    public static final String COMPRESSION_LEVEL = "pref_compression_level";
    public static final String VIDEO_CODEC = "pref_video_codec";
    public static final String AUDIO_CODEC = "pref_audio_codec";
    public static final String VIDEO_BIT_RATE = "pref_video_bit_rate";
    public static final String AUDIO_BIT_RATE = "pref_audio_bit_rate";
    public static final String SPEED = "pref_speed";
    public static final String LAST_OUTPUT_DIR = "pref_last_output_dir";
}
