/*
 * Stand-in for the device ffmpeg library class of this name: its Android native code can't load
 * here, so FFmpeg runs the ffmpeg program of the machine instead (see FFmpeg). Only the members the
 * app calls.
 */
package com.arthenica.mobileffmpeg;

/**
 * The text of one of ffmpeg's log calls and its level.
 */
public class LogMessage {

    private final Level level;
    private final String text;

    LogMessage(Level level, String text) {
        this.level = level;
        this.text = text;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }
}
