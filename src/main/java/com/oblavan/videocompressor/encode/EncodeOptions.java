/*
 * Holds the video and audio encoder choices and bit rates for a compression job and turns them
 * into encoder command-line arguments such as -c:v and -b:v. It is Parcelable so it can travel
 * inside Details, and its setters return the same instance for chaining.
 */
package com.oblavan.videocompressor.encode;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EncodeOptions implements Parcelable {

    /**
     * Encoder names passed after -c:v and -c:a.
     */
    public static final String CODEC_VIDEO_H264 = "libx264";
    public static final String CODEC_VIDEO_H265 = "libx265";
    public static final String CODEC_VIDEO_VP9 = "libvpx-vp9";
    public static final String CODEC_AUDIO_AAC = "libfdk_aac";
    public static final String CODEC_AUDIO_OPUS = "libopus";

    private String videoCodec;
    /**
     * Bit rates are in kilobits per second; getParams appends "k", and 0 or less omits the rate
     * flag.
     */
    private int videoBitRate;
    private String audioCodec;
    private int audioBitRate;

    public EncodeOptions() {
        // empty constructor
    }

    public EncodeOptions(String videoCodec, int videoBitRate, String audioCodec, int audioBitRate) {
        this.videoCodec = videoCodec;
        this.videoBitRate = videoBitRate;
        this.audioCodec = audioCodec;
        this.audioBitRate = audioBitRate;
    }

    /**
     * Reads in the same order writeToParcel writes: video codec, video rate, audio codec, audio
     * rate.
     */
    protected EncodeOptions(Parcel in) {
        videoCodec = in.readString();
        videoBitRate = in.readInt();
        audioCodec = in.readString();
        audioBitRate = in.readInt();
    }

    public static final Creator<EncodeOptions> CREATOR = new Creator<EncodeOptions>() {
        @Override
        public EncodeOptions createFromParcel(Parcel in) {
            return new EncodeOptions(in);
        }

        @Override
        public EncodeOptions[] newArray(int size) {
            return new EncodeOptions[size];
        }
    };

    public EncodeOptions setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
        return this;
    }

    public EncodeOptions setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
        return this;
    }

    public EncodeOptions setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
        return this;
    }

    public EncodeOptions setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
        return this;
    }

    /**
     * Each stream group is added only when its codec is set; e.g. libx265 at 1000 with libfdk_aac
     * at 96 gives -c:v libx265 -b:v 1000k -preset ultrafast -tune zerolatency -c:a libfdk_aac -b:a
     * 96k -profile:a aac_he -hide_banner.
     */
    public String[] getParams() {
        List<String> codecParams = new ArrayList<>();

        if (videoCodec != null) {
            codecParams.add("-c:v");
            codecParams.add(videoCodec);
            if (videoBitRate > 0) {
                codecParams.add("-b:v");
                codecParams.add(videoBitRate + "k");
            }
            if (videoCodec.equals(CODEC_VIDEO_H265)) {
                codecParams.add("-preset");
                codecParams.add("ultrafast");
                codecParams.add("-tune");
                codecParams.add("zerolatency");
            }
            if (videoCodec.equals(CODEC_VIDEO_VP9)) {
                codecParams.add("-cpu-used");
                codecParams.add("3");
            }
        }

        if (audioCodec != null) {
            codecParams.add("-c:a");
            codecParams.add(audioCodec);
            if (audioBitRate > 0) {
                codecParams.add("-b:a");
                codecParams.add(audioBitRate + "k");
                // The aac_he profile is added only for the AAC encoder at 128 or below with a
                // positive rate, e.g. 96 gets it and 160 does not.
                if (audioCodec.equals(CODEC_AUDIO_AAC) && audioBitRate <= 128) {
                    codecParams.add("-profile:a");
                    codecParams.add("aac_he");
                }
            }
        }

        // -hide_banner is always last, so with both codecs null the result holds only that flag.
        codecParams.add("-hide_banner");

        return codecParams.toArray(new String[0]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoCodec);
        dest.writeInt(videoBitRate);
        dest.writeString(audioCodec);
        dest.writeInt(audioBitRate);
    }
}
