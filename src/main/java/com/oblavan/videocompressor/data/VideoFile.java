/*
 * Describes one input video (display name, URI string, type, extension, duration and size) and can
 * cross component boundaries as a Parcelable. The no-argument constructor produces a placeholder
 * marked dummy, while the full constructor leaves dummy false.
 */
package com.oblavan.videocompressor.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoFile implements Parcelable {

    private String filename;
    private String uri;
    private String type;
    private String ext;
    private long duration;
    private long size;

    /**
     * True for instances made by the no-argument constructor, unless changed through setDummy or
     * read back from a parcel.
     */
    private boolean dummy;

    public VideoFile(String filename, String uri, String type, String ext, long duration, long size) {
        this.filename = filename;
        this.uri = uri;
        this.type = type;
        this.ext = ext;
        this.duration = duration;
        this.size = size;
    }

    /**
     * Other fields keep Java defaults: null strings and zero duration and size.
     */
    public VideoFile() {
        dummy = true;
    }

    public boolean isDummy() {
        return dummy;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    /**
     * Field order must mirror writeToParcel exactly; the dummy flag travels as one byte, and any
     * non-zero byte reads back as true.
     */
    protected VideoFile(Parcel in) {
        filename = in.readString();
        uri = in.readString();
        type = in.readString();
        ext = in.readString();
        duration = in.readLong();
        size = in.readLong();
        dummy = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeString(uri);
        dest.writeString(type);
        dest.writeString(ext);
        dest.writeLong(duration);
        dest.writeLong(size);
        // The boolean is written as a byte, 1 for true and 0 for false, to match the read in the
        // Parcel constructor.
        dest.writeByte((byte) (dummy ? 1 : 0));
    }

    public static final Parcelable.Creator<VideoFile> CREATOR = new Parcelable.Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            return new VideoFile(in);
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };
}
