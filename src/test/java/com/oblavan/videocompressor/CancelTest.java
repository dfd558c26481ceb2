/*
 * Starts compressing one clip, waits for progress, then builds a fresh main screen as if the user
 * came back, and checks that it shows the running file with Cancel as the only button. Cancelling
 * must end the job with no output, no work files, no toast and only a Back button. A second
 * Cancel, with no service left, must send nothing.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Spinner;

import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.encode.EncodeService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class CancelTest extends JobTest {

    @Test
    public void comingBackShowsTheRunningJobAndCancelStopsIt() throws Exception {
        File video = video(storage("in"), "long.mp4", 30, "640x480");
        File out = storage("out");
        MainActivity left = readyToStart(out, video);
        ((Spinner) left.settingsFragment.getView().findViewById(R.id.spnSpeed)).setSelection(2);
        EncodeService service = start(left);
        // Waiting for real progress makes sure the encode is running before the screen is rebuilt.
        idleUntil(() -> service.getEncodeMultiple().getEncodeTask().getProgress() > 0);

        // The user leaves and comes back: the new page binds again and shows the running job
        MainActivity activity = startApp();
        View page = activity.processFragment.getView();
        assertEquals(2, activity.getViewPager().getCurrentItem());
        assertEquals("1/1", text(page, R.id.txtCurrentFileNumber));
        assertEquals("long.mp4", text(page, R.id.txtCurrentFilename));
        assertEquals(List.of(R.id.layCancel), buttons(activity));
        assertFalse("0%".equals(text(page, R.id.txtCurrentProgress)));

        View cancel = activity.findViewById(R.id.layCancel);
        cancel.performClick();
        // The click only issues the command; here it is delivered to the running service.
        sendCommand(service);
        idleUntil(() -> page.findViewById(R.id.txtStatus).getVisibility() == View.VISIBLE);

        assertEquals("Canceled", text(page, R.id.txtStatus));
        assertEquals("0", text(page, R.id.txtSuccess));
        assertEquals("0", text(page, R.id.txtError));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(List.of(R.id.layBack), buttons(activity));
        assertEquals(0, out.list().length);
        // Cancelling leaves the output folder and the app's work folder empty.
        assertEquals(0, new File(app().getFilesDir(), "work").list().length);

        // With no service running, Cancel sends nothing
        cancel.performClick();
        assertNull(nextCommand());
    }
}
