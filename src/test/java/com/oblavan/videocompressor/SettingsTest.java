/*
 * Robolectric tests of the second pager page, where the compression settings are chosen. The first
 * test picks a level in simple mode, then codecs and bit rates in advanced mode, then an output
 * folder through DirectorySelectActivity, and checks the encode arguments at each stage. It then
 * restarts the app and checks that every choice comes back. The second test deletes the saved
 * folder and checks that Start is refused. stepTwo sets up both tests by listing two clips and
 * pressing Next.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.filemanager.file.DirectorySelectActivity;
import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.constants.Parameter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class SettingsTest extends JobTest {

    @Test
    public void choosesOptionsAndOutputFolderAndKeepsThem() throws Exception {
        MainActivity activity = stepTwo();
        View page = activity.settingsFragment.getView();
        // The totals are worked from stepTwo's clips: 1500 + 2500 bytes = 4000, shown as "4.0 kB",
        // and 60 s + 30 s = 90 s, shown as "00:01:30".
        assertEquals("2", text(page, R.id.txtFileCount));
        assertEquals("4.0 kB", text(page, R.id.txtTotalSize));
        assertEquals("00:01:30", text(page, R.id.txtTotalDuration));

        // Simple mode
        SeekBar level = page.findViewById(R.id.skbCompressionLevel);
        // A maximum of 4 gives five levels, and progress 1 is displayed as "2", so the shown level
        // is one above the progress.
        assertEquals(4, level.getMax());
        assertEquals(View.GONE, page.findViewById(R.id.cardEncodeSettings).getVisibility());
        level.setProgress(1);
        assertEquals("2", text(page, R.id.txtCompressionLevel));
        Spinner speed = page.findViewById(R.id.spnSpeed);
        assertEquals("Slowest", speed.getAdapter().getItem(2));
        // At level 2 the simple mode asks for a 2000k x264 video stream and 80k HE-AAC audio.
        assertArrayEquals(new String[]{"-c:v", "libx264", "-b:v", "2000k", "-c:a", "libfdk_aac", "-b:a", "80k", "-profile:a", "aac_he", "-hide_banner"},
                activity.settingsFragment.getCompressionDetails().getEncodeOptions().getParams());

        // Advanced mode
        ToggleButton mode = page.findViewById(R.id.toggleSettingsMode);
        mode.performClick();
        // The mode switch takes effect through main-looper work, so tasks due within one second
        // must run before the card visibilities are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, page.findViewById(R.id.cardCompressionLevel).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.cardEncodeSettings).getVisibility());
        Spinner videoCodec = page.findViewById(R.id.spnVideoCodec);
        assertEquals(Parameter.VIDEO_CODEC_STRING.length, videoCodec.getAdapter().getCount());
        // Selections traced into the arguments below: video codec 1 gives libx265, video bit rate
        // 0 gives 250k, audio codec 1 gives libopus and audio bit rate 4 gives 96k.
        videoCodec.setSelection(1);
        ((Spinner) page.findViewById(R.id.spnVideoBitRate)).setSelection(0);
        ((Spinner) page.findViewById(R.id.spnAudioCodec)).setSelection(1);
        ((Spinner) page.findViewById(R.id.spnAudioBitRate)).setSelection(4);
        // Spinner selection listeners run on the looper, so they must fire before
        // getEncodeOptions() reflects the choices.
        idle();
        // With libx265 the arguments also carry "-preset ultrafast -tune zerolatency", which the
        // x264 level setting did not.
        assertArrayEquals(new String[]{"-c:v", "libx265", "-b:v", "250k", "-preset", "ultrafast", "-tune", "zerolatency", "-c:a", "libopus", "-b:a", "96k", "-hide_banner"},
                activity.settingsFragment.getCompressionDetails().getEncodeOptions().getParams());

        // Output folder
        page.findViewById(R.id.txtChooseDir).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DirectorySelectActivity picker = startForResult(DirectorySelectActivity.class, started);
        // The PopupMenu only provides a Menu to fill through onCreateOptionsMenu, so actionNewDir
        // can later be found by id.
        Menu menu = new PopupMenu(picker, null).getMenu();
        picker.onCreateOptionsMenu(menu);
        RecyclerView folders = picker.findViewById(R.id.recFiles);
        // The list is not shown while the folder loads, so each navigation waits until it is
        // visible before rows are touched.
        idleUntil(() -> folders.getVisibility() == View.VISIBLE);
        // Select stays disabled until a folder has been opened by clicking a row.
        assertFalse(picker.findViewById(R.id.btnSelect).isEnabled());
        folders.getChildAt(0).performClick();
        idleUntil(() -> folders.getVisibility() == View.VISIBLE);
        assertTrue(picker.findViewById(R.id.btnSelect).isEnabled());
        picker.onOptionsItemSelected(menu.findItem(R.id.actionNewDir));
        // A name of only a space is refused with a toast and no folder is created.
        answer(" ");
        assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
        picker.onOptionsItemSelected(menu.findItem(R.id.actionNewDir));
        answer("out");
        // The new folder is expected directly under storage(""), the folder that the first row
        // opened.
        File out = new File(storage(""), "out");
        assertTrue(out.isDirectory());
        picker.onOptionsItemSelected(menu.findItem(R.id.actionNewDir));
        // A second folder with an existing name fails with the generic error toast.
        answer("out");
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> folders.getVisibility() == View.VISIBLE);
        row(folders, "out").performClick();
        idleUntil(() -> folders.getVisibility() == View.VISIBLE);
        picker.findViewById(R.id.btnSelect).performClick();
        // Robolectric does not deliver activity results itself, so the picker's result code and
        // intent are passed back by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("out", text(page, R.id.txtChooseDir));
        assertEquals(Uri.fromFile(out).toString(), activity.settingsFragment.getCompressionDetails().getOutputDirectoryUri());

        // A new start comes up with every choice
        View again = startApp().settingsFragment.getView();
        assertTrue(((ToggleButton) again.findViewById(R.id.toggleSettingsMode)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.cardCompressionLevel).getVisibility());
        assertEquals(1, ((SeekBar) again.findViewById(R.id.skbCompressionLevel)).getProgress());
        assertEquals(1, ((Spinner) again.findViewById(R.id.spnVideoCodec)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) again.findViewById(R.id.spnAudioBitRate)).getSelectedItemPosition());
        assertEquals("out", text(again, R.id.txtChooseDir));
    }

    @Test
    public void startWithoutUsableFolderAsksForOne() throws Exception {
        MainActivity activity = stepTwo();
        File gone = storage("gone");
        // The chosen folder is deleted afterwards, so the saved choice points to a folder that no
        // longer exists.
        chooseOutputDir(activity, gone);
        View page = activity.settingsFragment.getView();
        assertEquals("gone", text(page, R.id.txtChooseDir));
        gone.delete();

        // The folder picker opens at the storage list instead
        page.findViewById(R.id.txtChooseDir).performClick();
        DirectorySelectActivity picker = startForResult(DirectorySelectActivity.class, shadowOf(activity).getNextStartedActivityForResult());
        RecyclerView folders = picker.findViewById(R.id.recFiles);
        idleUntil(() -> folders.getVisibility() == View.VISIBLE);
        // With the saved folder gone, the picker's first row is the storage entry "Internal
        // memory" and not the folder's contents.
        assertEquals("Internal memory", text(folders.getChildAt(0), R.id.txtName));

        // Start is tapped while the folder is missing; the toast, the reset label and the pager
        // staying on page 1 show the job was refused.
        activity.findViewById(R.id.layStart).performClick();
        idle();

        assertEquals("You must choose an output folder", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.tap_here_to_choose_dir), text(page, R.id.txtChooseDir));
        assertEquals(1, activity.getViewPager().getCurrentItem());
        // No command was produced for the refused start.
        assertNull(nextCommand());
    }

    @Test
    public void theFolderPickerComesBackFromAFolderThatIsGoneAndStepsBackFromOutsideTheStorages() throws Exception {
        comesBackFromAFolderThatIsGoneAndStepsBackFromOutsideTheStorages(DirectorySelectActivity.class);
    }

    /**
     * Two videos of 60 s and 30 s are listed, then Next.
     */
    private static MainActivity stepTwo() throws Exception {
        File dir = storage("clips");
        // Only the byte sizes matter, because their sum drives the "4.0 kB" total in the first
        // test.
        File a = file(dir, "a.mp4", 1500);
        File b = file(dir, "b.mp4", 2500);
        lasts(a, "60000");
        lasts(b, "30000");
        MainActivity activity = startApp();
        chooseFiles(activity, a, b);
        click(activity, R.id.layNext);
        // Next must have moved the pager from page 0 to page 1, the settings page.
        assertEquals(1, activity.getViewPager().getCurrentItem());
        return activity;
    }
}
