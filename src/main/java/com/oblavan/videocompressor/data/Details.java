/*
 * Bundles one compression job so it can pass between Android components as a Parcelable: the
 * selected video files, their total size and duration, the encode options and the output directory
 * URI. The Parcel constructor and writeToParcel must read and write the fields in the same order,
 * and CREATOR is what the platform uses to rebuild instances.
 */
package com.oblavan.videocompressor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblavan.videocompressor.encode.EncodeOptions;

public class Details implements Parcelable {

    private VideoFile[] videoFiles;
    private long totalSize;
    private long totalDuration;
    private EncodeOptions encodeOptions;
    private String outputDirectoryUri;

    public Details() {
        // empty constructor
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a mismatch would shift every
     * later value. The file array is rebuilt through VideoFile.CREATOR and the options through
     * EncodeOptions's class loader.
     */
    protected Details(Parcel in) {
        videoFiles = in.createTypedArray(VideoFile.CREATOR);
        totalSize = in.readLong();
        totalDuration = in.readLong();
        encodeOptions = in.readParcelable(EncodeOptions.class.getClassLoader());
        outputDirectoryUri = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedArray writes the array length followed by each element, the layout
        // createTypedArray expects on reading.
        dest.writeTypedArray(videoFiles, flags);
        dest.writeLong(totalSize);
        dest.writeLong(totalDuration);
        dest.writeParcelable(encodeOptions, flags);
        dest.writeString(outputDirectoryUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Details> CREATOR = new Parcelable.Creator<Details>() {
        @Override
        public Details createFromParcel(Parcel in) {
            return new Details(in);
        }

        @Override
        public Details[] newArray(int size) {
            return new Details[size];
        }
    };

    /**
     * Sets the file array and both totals in one call; the totals are stored as given and are not
     * derived from the array.
     */
    public void setFileDetails(VideoFile[] videoFiles, long totalSize, long totalDuration) {
        this.videoFiles = videoFiles;
        this.totalSize = totalSize;
        this.totalDuration = totalDuration;
    }

    public VideoFile[] getVideoFiles() {
        return videoFiles;
    }

    public void setVideoFiles(VideoFile[] videoFiles) {
        this.videoFiles = videoFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public String getOutputDirectoryUri() {
        return outputDirectoryUri;
    }

    public void setOutputDirectoryUri(String outputDirectoryUri) {
        this.outputDirectoryUri = outputDirectoryUri;
    }

    public EncodeOptions getEncodeOptions() {
        return encodeOptions;
    }

    public void setEncodeOptions(EncodeOptions encodeOptions) {
        this.encodeOptions = encodeOptions;
    }

}
