/*
 * Runs the app's compress flow on real clips made by ffmpeg, and also drives EncodeTask directly
 * through its callback. One test encodes two videos into one folder, one feeds an unreadable file,
 * and one checks the duration and progress the task reads from ffmpeg. The JobTest helpers play
 * Android's part and the user's taps. Outputs are read back with ffprobe, and the process's open
 * descriptors are listed from /proc to show no input or output file stays open after a run.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.oblavan.android_util.Util;
import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.encode.EncodeOptions;
import com.oblavan.videocompressor.encode.EncodeService;
import com.oblavan.videocompressor.encode.EncodeTask;
import com.oblavan.videocompressor.encode.ServiceMonitor;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompressTest extends JobTest {

    @Test
    public void compressesTwoVideosIntoTheFolder() throws Exception {
        File in = storage("in");
        File a = video(in, "a.mp4", 3, "160x120");
        File b = video(in, "b.mov", 3, "160x120");
        File out = storage("out");
        // Leaves the activity on step 2 with both videos listed and out chosen as the output
        // folder.
        MainActivity activity = readyToStart(out, a, b);

        // Builds and binds the service, taps Start and hands the service its command, so the run
        // is under way when this returns.
        EncodeService service = start(activity);

        // Page 2 is the process step, and Cancel is its only button while the run goes on.
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertEquals(List.of(R.id.layCancel), buttons(activity));
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        View page = activity.processFragment.getView();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> seen = new HashSet<>();
        // Each poll samples the notification posted with id -1, and the loop ends when the status
        // line appears, which marks the end of the run.
        idleUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(-1);
            if (shown != null) seen.add(shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getString(Notification.EXTRA_SUB_TEXT));
            return page.findViewById(R.id.txtStatus).getVisibility() == View.VISIBLE;
        });

        // Polling can miss either file's notification, so seeing one of the two titles with its
        // file number is enough.
        assertTrue(seen.toString(), seen.contains("a.mp4 1/2") || seen.contains("b.mov 2/2"));
        assertEquals("Finished", text(page, R.id.txtStatus));
        assertEquals("2/2", text(page, R.id.txtCurrentFileNumber));
        assertEquals("b.mov", text(page, R.id.txtCurrentFilename));
        assertEquals("100%", text(page, R.id.txtCurrentProgress));
        assertEquals("2", text(page, R.id.txtSuccess));
        assertEquals("0", text(page, R.id.txtError));
        File outA = new File(out, "a.mp4");
        // b.mov comes out as b.mp4, so the output keeps the base name with the .mp4 extension.
        File outB = new File(out, "b.mp4");
        long outSize = outA.length() + outB.length();
        assertEquals(Util.bytesToString(outSize, true), text(page, R.id.txtFinalSize));
        // The ratio is truncated to an int. For example, 40000 output bytes from 120000 input
        // bytes gives 33.33, shown as "33%".
        assertEquals((int) (outSize * 100d / (a.length() + b.length())) + "%", text(page, R.id.txtCompressionRatio));
        assertEquals(List.of(R.id.layNext), buttons(activity));
        // Simple mode at the default level: H.264 and AAC
        assertEquals("h264\naac", probe(outA));
        assertEquals("h264\naac", probe(outB));
        // The app's work and finished folders must both be empty once the run is over.
        assertEquals(0, new File(app().getFilesDir(), "work").list().length);
        assertEquals(0, new File(app().getFilesDir(), "finished").list().length);
        // The service has cleared the running flag by the end of the run.
        assertFalse(ServiceMonitor.isRunning());
        // Canonical paths are compared because the /proc link targets are resolved paths.
        for (String open : openFiles()) assertFalse(open, open.startsWith(in.getCanonicalPath()) || open.startsWith(out.getCanonicalPath()));
    }

    @Test
    public void aFileFfmpegCantReadCountsAsAnError() throws Exception {
        File in = storage("in");
        // A text file with a video extension, which ffmpeg refuses to read.
        File bad = new File(in, "bad.mp4");
        try (FileWriter writer = new FileWriter(bad)) {
            writer.write("not a video");
        }
        File good = video(in, "good.mp4", 1, "160x120");
        File out = storage("out");
        MainActivity activity = compress(out, bad, good);
        View page = activity.processFragment.getView();
        // The toast carries ffmpeg's own error message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid data found when processing input"));
        assertEquals("1", text(page, R.id.txtSuccess));
        assertEquals("1", text(page, R.id.txtError));
        assertEquals("Finished", text(page, R.id.txtStatus));
        // A failed file leaves no output behind, while the good file still gets one.
        assertFalse(new File(out, "bad.mp4").exists());
        assertTrue(new File(out, "good.mp4").length() > 0);

        // When every file fails, the run ends in Error instead of Finished, and Back, the only
        // button, returns to step 2 (page 1).
        activity = compress(out, bad);
        page = activity.processFragment.getView();
        assertEquals("Error", text(page, R.id.txtStatus));
        assertEquals(List.of(R.id.layBack), buttons(activity));
        click(activity, R.id.layBack);
        assertEquals(1, activity.getViewPager().getCurrentItem());
    }

    @Test
    public void encodeTaskReadsTheDurationAndProgressFromFfmpeg() throws Exception {
        File input = video(storage("in"), "clip.mp4", 3, "160x120");
        File output = new File(storage("out"), "clip.mp4");
        EncodeTask task = new EncodeTask();
        List<Integer> progress = new ArrayList<>();
        List<String> outcome = new ArrayList<>();

        // The callback events are all in by the time encode returns, since the assertions follow
        // directly.
        task.encode(input, output, new EncodeOptions(EncodeOptions.CODEC_VIDEO_H264, 500, EncodeOptions.CODEC_AUDIO_AAC, 64), new EncodeTask.Callback() {
            public void onStart() {
                outcome.add("start");
            }

            public void onProgress(int percent, long time, long duration, long size) {
                progress.add(percent);
            }

            public void onCancel() {
                outcome.add("cancel");
            }

            public void onSuccess() {
                outcome.add("success");
            }

            public void onError(String error) {
                outcome.add(error);
            }

            public void onFinish() {
                outcome.add("finish");
            }
        });

        assertEquals(List.of("start", "success", "finish"), outcome);
        // A 3-second clip gives a duration of 3000 ms.
        assertEquals(3000, task.getDuration());
        // Progress must report more than once, start below 100, never go down, and end at exactly
        // 100.
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(0) < 100);
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals("h264\naac", probe(output));
    }

    /**
     * The paths of the files this process holds open.
     */
    static List<String> openFiles() throws Exception {
        List<String> paths = new ArrayList<>();
        // Each entry in /proc/self/fd is a symbolic link to the file that descriptor has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between the listing and this read throws, and is skipped.
                paths.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closedMeanwhile) {
            }
        }
        return paths;
    }

    /**
     * The codecs of the file's streams, as ffmpeg reads them back.
     */
    static String probe(File file) throws Exception {
        // With csv=p=0, ffprobe prints one codec name per stream per line. stderr is merged in, so
        // a failure's message shows in the assertion.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", file.getAbsolutePath()).redirectErrorStream(true).start();
        // trim drops the trailing newline, so a video and an audio stream give "h264\naac".
        String codecs = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(codecs, 0, p.waitFor());
        return codecs;
    }
}
