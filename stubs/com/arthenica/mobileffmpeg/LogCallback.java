/*
 * Stand-in for the device ffmpeg library class of this name: its Android native code can't load
 * here, so FFmpeg runs the ffmpeg program of the machine instead (see FFmpeg). Only the members the
 * app calls.
 */
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
