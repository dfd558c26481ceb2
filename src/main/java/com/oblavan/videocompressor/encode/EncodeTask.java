/*
 * Encodes one file by running an FFmpeg command built from the input path, the option parameters
 * and the output path, either on the caller's thread or on a new one. A log listener registered
 * before the run parses FFmpeg's output. The first standalone timestamp line gives the total
 * duration, each statistics line updates the encoded time, output size and percent, and
 * error-level lines are collected. After the command ends, the last return code selects success,
 * cancel or error, and onFinish follows in every case. The fields are reset at the start of each
 * encode and can be read through the getters.
 */
package com.oblavan.videocompressor.encode;

import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.oblavan.android_util.Util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodeTask {

    /**
     * Matches a line that holds only a timestamp such as " 00:02:00.50 "; the hundredths are not
     * counted.
     */
    private static final Pattern durationPattern = Pattern.compile("\\s*(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s*");
    /**
     * Matches FFmpeg statistics lines made of frame, fps, q, size in kB, time and bitrate; group 5
     * is the size and groups 6 to 8 are the hours, minutes and seconds.
     */
    private static final Pattern statisticsPattern = Pattern.compile("\\s*frame=\\s*(\\d+)\\s*fps=\\s*(\\d+(\\.\\d+)?)\\s*q\\s*=\\d+(\\.\\d+)?\\s*size=\\s*(\\d+)kB\\s*time=\\s*(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d\\d)\\s+bitrate=\\s*\\d+(\\.\\d+)?kbits\\/s\\s*");

    private Thread thread;
    /**
     * Percent encoded, derived from time and duration, and set to 100 on success.
     */
    private int progress;
    /**
     * duration and time are in milliseconds, size in bytes.
     */
    private long duration, size, time;
    private boolean cancel;
    private boolean finished;

    /**
     * Runs until the FFmpeg command returns. It resets all state first, so one task object can
     * encode several files in turn.
     */
    public void encode(final File input, final File output, final EncodeOptions encodeOptions, final EncodeTask.Callback callback) {
        duration = 0;
        size = 0;
        time = 0;
        progress = 0;
        cancel = false;
        finished = false;
        // Error-level log text for onError, joined by newlines with no leading separator.
        final StringBuilder errorString = new StringBuilder();
        Config.setLogLevel(Level.AV_LOG_VERBOSE);
        Config.enableLogCallback(new LogCallback() {

            @Override
            public void apply(LogMessage logMessage) {
                Log.d(getClass().getName(), logMessage.getText());
                Matcher durationMatcher = durationPattern.matcher(logMessage.getText());
                // Only the first matching line sets the duration; once it is nonzero, later
                // timestamp lines are ignored.
                if (duration == 0) {
                    if (durationMatcher.matches()) {
                        int hours = Util.parseIntWithDefault(durationMatcher.group(1), 0);
                        int minutes = Util.parseIntWithDefault(durationMatcher.group(2), 0);
                        int seconds = Util.parseIntWithDefault(durationMatcher.group(3), 0);
                        // Whole seconds times 1000, so "00:02:00.50" gives 120000 ms.
                        duration = (hours * 3600 + minutes * 60 + seconds) * 1000;
                    }
                }
                Matcher statisticsMatcher = statisticsPattern.matcher(logMessage.getText());
                // find, unlike the duration check, accepts extra text around the statistics on the
                // same line.
                if (statisticsMatcher.find()) {
                    // The size is reported in kB, so 2048 kB becomes 2097152 bytes.
                    size = Util.parseIntWithDefault(statisticsMatcher.group(5), 0) * 1024L;
                    int hours = Util.parseIntWithDefault(statisticsMatcher.group(6), 0);
                    int minutes = Util.parseIntWithDefault(statisticsMatcher.group(7), 0);
                    int seconds = Util.parseIntWithDefault(statisticsMatcher.group(8), 0);
                    time = (hours * 3600 + minutes * 60 + seconds) * 1000;
                    // Percent of the input already encoded: time 30000 of duration 120000 gives
                    // 25. Without a known duration it stays 0.
                    progress = duration > 0 ? (int) (((double) time / duration) * 100) : 0;
                    callback.onProgress(progress, time, duration, size);
                }
                // Only error-level messages reach the error text; a failure that logged none
                // passes an empty string to onError.
                if (logMessage.getLevel() == Level.AV_LOG_ERROR) {
                    if (errorString.length() > 0) {
                        errorString.append("\n");
                    }
                    errorString.append(logMessage.getText().trim());
                }
            }
        });

        callback.onStart();

        // Arguments in order: -y to overwrite an existing output, -i with the input path, the
        // encoder parameters, then the output path.
        String[] ffmpegCommand = Util.concatArrays(
                new String[]{"-y",
                        "-i", input.getAbsolutePath()},
                encodeOptions.getParams(),
                new String[]{output.getAbsolutePath()}
        );
        Log.e("cmd", Util.arrayToString(ffmpegCommand));
        FFmpeg.execute(ffmpegCommand);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // 0 means success and Config.RETURN_CODE_CANCEL means the run was canceled; any other code
        // is treated as an error.
        int returnCode = Config.getLastReturnCode();
        if (returnCode == 0) {
            // Reports a final 100 even when the last statistics line came before the end.
            progress = 100;
            callback.onProgress(progress, time, duration, size);
            callback.onSuccess();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            callback.onCancel();
        } else {
            callback.onError(errorString.toString());
        }
        finished = true;
        // Runs after every outcome, once finished is already true.
        callback.onFinish();
    }

    /**
     * Runs encode on a new thread and returns at once; getThread gives access to that thread.
     */
    public void encodeAsync(final File input, final File output, final EncodeOptions encodeOptions, final EncodeTask.Callback callback) {
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                encode(input, output, encodeOptions, callback);
            }
        });
        thread.start();
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * FFmpeg.cancel stops the running command, which then ends with the cancel return code, so
     * encode calls onCancel.
     */
    public void cancel() {
        cancel = true;
        FFmpeg.cancel();
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Events of one encode arrive in this order: onStart, any number of onProgress, then one of
     * onSuccess, onCancel or onError, then onFinish.
     */
    public interface Callback {

        void onStart();

        void onProgress(int progress, long time, long duration, long size);

        void onCancel();

        void onSuccess();

        void onError(String error);

        void onFinish();

    }
}
