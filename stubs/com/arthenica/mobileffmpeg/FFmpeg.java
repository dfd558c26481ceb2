/*
 * Stand-in for the device ffmpeg library's FFmpeg class: its Android native code can't load here,
 * so execute() hands the work to the machine's ffmpeg program (Debian's package ffmpeg) and hands
 * on its log as the library does, one message for each of ffmpeg's log calls. Debian's ffmpeg has
 * no libfdk_aac encoder, so ffmpeg's own "aac" encoder takes its place with the same options, but
 * for "-profile:a aac_he": that encoder writes no HE-AAC that ffmpeg can read back, so it keeps its
 * own profile. Only the members the app calls.
 */
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {

    /**
     * "[name @ 0x...] " of the part that logged, then "[level] ", as -loglevel level+... prints
     * them at the start of a line.
     */
    private static final Pattern TAGS = Pattern.compile("^(\\[[^\\]]+ @ 0x[0-9a-fA-F]+\\] )?\\[(\\w+)\\] ");

    private static volatile Process process;

    /**
     * Runs ffmpeg with the arguments and blocks until it exits; returns its exit code, which
     * Config.getLastReturnCode() gives afterwards too.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "level+" + Config.getLogLevel().getName()));
        boolean fdk = Arrays.asList(arguments).contains("libfdk_aac");
        for (int i = 0; i < arguments.length; i++) {
            if (fdk && arguments[i].equals("-profile:a") && i + 1 < arguments.length && arguments[i + 1].equals("aac_he")) {
                i++;
                continue;
            }
            command.add(arguments[i].equals("libfdk_aac") ? "aac" : arguments[i]);
        }
        int returnCode;
        try {
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                readLog(process.getErrorStream());
            } catch (IOException closedByCancel) {
                // cancel() closes the log stream too; ffmpeg's exit code still tells how it ended
            }
            returnCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            returnCode = 1;
        } finally {
            process = null;
        }
        Config.setLastReturnCode(returnCode);
        return returnCode;
    }

    /**
     * Ends the running ffmpeg, which then exits with Config.RETURN_CODE_CANCEL.
     */
    public static void cancel() {
        Process running = process;
        if (running != null) running.destroy();
    }

    /**
     * Hands on each line as it comes; ffmpeg ends its statistics lines with \r.
     */
    private static void readLog(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n' || b == '\r') {
                logLine(line.toString(StandardCharsets.UTF_8.name()));
                line.reset();
            } else {
                line.write(b);
            }
        }
        logLine(line.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * ffmpeg prints several log calls on one line, such as "  Duration: 00:00:03.00, start:
     * 0.000000, bitrate: 410 kb/s"; the library hands each on alone, so the line is cut after
     * ": " and before ", ".
     */
    private static void logLine(String line) {
        LogCallback callback = Config.getLogCallback();
        if (callback == null || line.isEmpty()) return;
        Level level = Level.AV_LOG_INFO;
        Matcher matcher = TAGS.matcher(line);
        if (matcher.find()) {
            level = Level.from(matcher.group(2));
            line = line.substring(matcher.end());
        }
        for (String text : line.split("(?<=: )|(?=, )")) {
            if (!text.isEmpty()) callback.apply(new LogMessage(level, text));
        }
    }
}
