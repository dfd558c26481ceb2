/*
 * Stand-in for the device ffmpeg library class of this name: its Android native code can't load
 * here, so FFmpeg runs the ffmpeg program of the machine instead (see FFmpeg). Only the members the
 * app calls.
 */
package com.arthenica.mobileffmpeg;

/**
 * ffmpeg's log levels, by the names that it prints and takes with -loglevel.
 */
public enum Level {
    AV_LOG_PANIC("panic"),
    AV_LOG_FATAL("fatal"),
    AV_LOG_ERROR("error"),
    AV_LOG_WARNING("warning"),
    AV_LOG_INFO("info"),
    AV_LOG_VERBOSE("verbose");

    private final String name;

    Level(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * The level printed as name, or info for a name that is not listed.
     */
    static Level from(String name) {
        for (Level level : values()) {
            if (level.name.equals(name)) return level;
        }
        return AV_LOG_INFO;
    }
}
