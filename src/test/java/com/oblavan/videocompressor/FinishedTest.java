/*
 * Covers the last step of the app: the summary after a run, opening its files in the file manager,
 * starting over, and the store links. It also covers the file manager's dialog for sharing,
 * renaming and deleting. Durations come from Robolectric's media retriever shadow through lasts,
 * and the real encoded files supply the sizes. Each check that a row is listed relies on row
 * throwing when the name is absent.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.Util;
import com.oblavan.filemanager.file.DirectoryViewActivity;
import com.oblavan.filemanager.file.FileViewDialog;
import com.oblavan.videocompressor.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class FinishedTest extends JobTest {

    @Test
    public void showsTheRunAndItsFilesThenStartsOver() throws Exception {
        File in = storage("in");
        File a = video(in, "a.mp4", 1, "160x120");
        File b = video(in, "b.mp4", 1, "160x120");
        // Each clip is reported as lasting 1000 ms, so the total reads 00:00:02.
        lasts(a, "1000");
        lasts(b, "1000");
        File out = storage("out");
        MainActivity activity = compress(out, a, b);
        View process = activity.processFragment.getView();

        // Next on the process step moves to page 3, where the navigation bar offers no buttons.
        click(activity, R.id.layNext);

        assertEquals(3, activity.getViewPager().getCurrentItem());
        assertTrue(buttons(activity).isEmpty());
        View page = activity.finishedFragment.getView();
        assertEquals("2", text(page, R.id.txtFileCount));
        assertEquals("00:00:02", text(page, R.id.txtTotalDuration));
        // The total size on this page is that of the inputs, not the outputs.
        assertEquals(Util.bytesToString(a.length() + b.length(), true), text(page, R.id.txtTotalSize));
        // Only the folder's name is shown, not its path.
        assertEquals("out", text(page, R.id.txtOutputDir));
        assertEquals("2", text(page, R.id.txtSuccess));
        assertEquals("0", text(page, R.id.txtError));
        assertEquals(text(process, R.id.txtFinalSize), text(page, R.id.txtFinalSize));
        assertEquals(text(process, R.id.txtCompressionRatio), text(page, R.id.txtCompressionRatio));

        // View files opens the file manager on the run's output, limited to files.
        page.findViewById(R.id.layViewFiles).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertTrue(view.getBooleanExtra("extra_only_files", false));
        // The started intent is replayed by building the viewer activity from it.
        DirectoryViewActivity viewer = Robolectric.buildActivity(DirectoryViewActivity.class, view).setup().get();
        assertEquals("View files", viewer.getTitle());
        RecyclerView files = viewer.findViewById(R.id.recFiles);
        // The list stays hidden while the folder is being read.
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
        assertEquals(2, files.getAdapter().getItemCount());
        File outA = new File(out, "a.mp4");
        assertEquals(Util.bytesToString(outA.length(), true), text(row(files, "a.mp4"), R.id.txtSize));
        row(files, "a.mp4").performClick();
        // Open goes through a chooser, and chosen unwraps the intent inside it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOpenFile).performClick();
        Intent open = chosen(viewer);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(outA), open.getData());
        assertEquals("video/mp4", open.getType());

        // The back key on step 4 starts over
        activity.onBackPressed();
        idle();
        assertEquals(0, activity.getViewPager().getCurrentItem());
        // chooseFiles waits for the pick count plus one, so one entry left means no videos remain
        // picked.
        assertEquals(1, activity.fileChooseFragment.getVideoFiles().size());
        assertEquals("", text(activity.settingsFragment.getView(), R.id.txtFileCount));

        // The page's store links still work after starting over.
        page.findViewById(R.id.layRateUs).performClick();
        assertEquals("market://details?id=com.oblavan.videocompressor", shadowOf(activity).getNextStartedActivity().getDataString());
        page.findViewById(R.id.layRemoveAds).performClick();
        // The paid app's package comes from a string resource.
        assertEquals("market://details?id=" + activity.getString(R.string.paid_app_package_name), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void viewFilesWithoutARunOpensTheLastFolderOrTellsOfAnError() {
        MainActivity activity = startApp();
        View viewFiles = activity.finishedFragment.getView().findViewById(R.id.layViewFiles);

        // With no run and no output folder chosen, View files toasts an error and starts nothing.
        viewFiles.performClick();
        idle();
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File last = storage("last");
        chooseOutputDir(activity, last);
        viewFiles.performClick();
        // Once an output folder is chosen, View files opens that folder.
        assertEquals(Uri.fromFile(last), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theFileDialogSharesRenamesAndDeletes() throws Exception {
        File dir = storage("results");
        File a = file(dir, "a.mp4", 1);
        File b = file(dir, "b.mp4", 1);
        Intent view = new Intent(app(), DirectoryViewActivity.class).setData(Uri.fromFile(dir)).putExtra("extra_only_files", true);
        DirectoryViewActivity viewer = Robolectric.buildActivity(DirectoryViewActivity.class, view).setup().get();
        RecyclerView files = viewer.findViewById(R.id.recFiles);
        idleUntil(() -> files.getVisibility() == View.VISIBLE);

        row(files, "a.mp4").performClick();
        // The later row taps go on using this one dialog's buttons.
        FileViewDialog dialog = (FileViewDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnShare).performClick();
        Intent share = chosen(viewer);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(a), share.getParcelableExtra(Intent.EXTRA_STREAM));

        row(files, "a.mp4").performClick();
        dialog.findViewById(R.id.btnRename).performClick();
        // A blank name is refused and leaves the file as it was.
        answer(" ");
        assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());

        row(files, "a.mp4").performClick();
        dialog.findViewById(R.id.btnRename).performClick();
        answer("renamed");
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
        assertFalse(a.exists());
        assertTrue(new File(dir, "renamed").exists());
        // row throws if the name is absent, so this checks that the renamed entry is listed.
        row(files, "renamed");

        row(files, "b.mp4").performClick();
        dialog.findViewById(R.id.btnRename).performClick();
        answer("renamed");
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        // Each file holds one byte and a missing file's length is 0, so a sum of 2 shows both
        // files survived the clashing rename.
        assertEquals(2, new File(dir, "renamed").length() + b.length());

        row(files, "b.mp4").performClick();
        // Delete acts on the tap, with no prompt to answer.
        dialog.findViewById(R.id.btnDelete).performClick();
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
        assertFalse(b.exists());
        assertEquals(1, files.getAdapter().getItemCount());

        // Another app removed the file meanwhile: its listing fails and the list comes back
        new File(dir, "renamed").delete();
        // Tapping the row of a file that is gone brings no dialog, and the list loads again.
        row(files, "renamed").performClick();
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The renamed row is still listed after the failed listing.
        row(files, "renamed");
    }
}
