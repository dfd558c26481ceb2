/*
 * Holds parallel option tables for the encoder settings: at each index, a *_STRING entry is the
 * label shown to the user and the matching *_VALUE entry is what gets used, either a number in
 * kilobits per second or an encoder name from EncodeOptions.
 */
package com.oblavan.videocompressor.constants;

import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.encode.EncodeOptions;
import com.oblavan.videocompressor.misc.App;

public class Parameter {
    /**
     * Index 0 pairs "32k" with 32; the two audio arrays must keep the same length and order.
     */
    public static final String[] AUDIO_BIT_RATE_STRING = new String[]{"32k", "48k", "64k", "80k", "96k", "112k", "128k", "144k", "160k", "176k", "192k", "208k", "224k", "240k", "256k", "272k", "288k", "304k", "320k"};
    public static final int[] AUDIO_BIT_RATE_VALUE = new int[]{32, 48, 64, 80, 96, 112, 128, 144, 160, 176, 192, 208, 224, 240, 256, 272, 288, 304, 320};
    public static final String[] VIDEO_BIT_RATE_STRING = new String[]{"250k", "500k", "1000k", "2000k", "3000k", "4000k", "5000k", "6000k", "7000k", "8000k", "9000k", "10000k"};
    public static final int[] VIDEO_BIT_RATE_VALUE = new int[]{250, 500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};
    public static final String[] VIDEO_CODEC_STRING = new String[]{"H264", "H265", "VP9"};
    public static final String[] VIDEO_CODEC_VALUE = new String[]{EncodeOptions.CODEC_VIDEO_H264, EncodeOptions.CODEC_VIDEO_H265, EncodeOptions.CODEC_VIDEO_VP9};
    public static final String[] AUDIO_CODEC_STRING = new String[]{"AAC", "OPUS"};
    public static final String[] AUDIO_CODEC_VALUE = new String[]{EncodeOptions.CODEC_AUDIO_AAC, EncodeOptions.CODEC_AUDIO_OPUS};
    /**
     * These labels are read from string resources when the class is first loaded, so
     * App.getInstance() must already return a context by then.
     */
    public static final String[] ENCODE_SPEED_STRING = new String[]{App.getInstance().getString(R.string.fast), App.getInstance().getString(R.string.slow), App.getInstance().getString(R.string.slowest)};
    public static final String[] ENCODE_SPEED_VALUE = new String[]{EncodeOptions.CODEC_VIDEO_H264, EncodeOptions.CODEC_VIDEO_H265, EncodeOptions.CODEC_VIDEO_VP9};
}
