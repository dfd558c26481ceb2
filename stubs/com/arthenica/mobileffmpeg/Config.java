/*
 * Stand-in for the device ffmpeg library class of this name: its Android native code can't load
 * here, so FFmpeg runs the ffmpeg program of the machine instead (see FFmpeg). Only the members the
 * app calls.
 */
package com.arthenica.mobileffmpeg;

/**
 * The log level and log callback for the next runs, and the exit code of the last run.
 */
public class Config {

    /**
     * What ffmpeg exits with when FFmpeg.cancel() ends it.
     */
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile Level logLevel = Level.AV_LOG_INFO;
    private static volatile LogCallback logCallback;
    private static volatile int lastReturnCode;

    public static void setLogLevel(Level level) {
        logLevel = level;
    }

    static Level getLogLevel() {
        return logLevel;
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    static LogCallback getLogCallback() {
        return logCallback;
    }

    public static int getLastReturnCode() {
        return lastReturnCode;
    }

    static void setLastReturnCode(int returnCode) {
        lastReturnCode = returnCode;
    }
}
