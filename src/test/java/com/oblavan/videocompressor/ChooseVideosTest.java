/*
 * Tests how videos come into the app. The main test picks files in FileSelectActivity, where only
 * video rows carry a box and the menu can select all or invert, then checks the rows the main
 * screen lists and that swiping removes them. Others check that without storage permission only
 * the permission request starts, that back climbs to the storage roots before closing, that a
 * selection outlives row recycling, and that leaving while picks load throws nothing.
 */
package com.oblavan.videocompressor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.filemanager.file.FileSelectActivity;
import com.oblavan.videocompressor.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooseVideosTest extends JobTest {

    @Test
    public void picksVideosListsThemAndSwipesThemAway() throws Exception {
        File dir = storage("movies");
        File a = file(dir, "a.mp4", 1500);
        file(dir, "b.mov", 2500);
        file(dir, "notes.txt", 10);
        // The host's media part knows a.mp4 lasts 95 s; b.mov's length is unknown
        lasts(a, "95000");
        MainActivity activity = startApp();
        grantStorage();

        tile(activity).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{"video/*"}, started.intent.getStringArrayExtra(FileSelectActivity.EXTRA_MIME_TYPES));
        // Robolectric only records the start, so the picker is built from that recorded intent.
        FileSelectActivity picker = startForResult(FileSelectActivity.class, started);
        Menu menu = new PopupMenu(picker, null).getMenu();
        picker.onCreateOptionsMenu(menu);
        RecyclerView files = picker.findViewById(R.id.recFiles);
        TextView count = picker.findViewById(R.id.txtSelectedCount);

        // The storage roots list the internal shared storage first, the place getStoragePaths puts
        // it.
        View internal = files.getChildAt(0);
        assertEquals("Internal memory", text(internal, R.id.txtName));
        open(files, internal);
        open(files, row(files, "movies"));
        // All three files are listed, the text file too, but it has no box and tapping it selects
        // nothing, so the bottom bar stays hidden.
        assertEquals(3, files.getAdapter().getItemCount());
        assertEquals(View.GONE, row(files, "notes.txt").findViewById(R.id.chbSelected).getVisibility());
        row(files, "notes.txt").performClick();
        assertEquals(View.GONE, picker.findViewById(R.id.layBottomBar).getVisibility());
        row(files, "a.mp4").performClick();
        assertTrue(((CheckBox) row(files, "a.mp4").findViewById(R.id.chbSelected)).isChecked());
        assertEquals("1 file", count.getText().toString());

        // Select all takes only the two videos, and inverting then leaves none selected, which
        // hides the bar.
        picker.onOptionsItemSelected(menu.findItem(R.id.actionSelectAll));
        assertEquals("2 files", count.getText().toString());
        picker.onOptionsItemSelected(menu.findItem(R.id.actionInvertSelection));
        assertEquals(View.GONE, picker.findViewById(R.id.layBottomBar).getVisibility());
        picker.onOptionsItemSelected(menu.findItem(R.id.actionSelectAll));
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
        assertTrue(((CheckBox) row(files, "b.mov").findViewById(R.id.chbSelected)).isChecked());
        picker.findViewById(R.id.btnSelect).performClick();
        assertTrue(picker.isFinishing());

        // The picker's result is handed back by hand, since Robolectric does not return it to the
        // caller.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The list holds one entry beyond the two picked videos: after both are swiped away one
        // entry remains and the navigation hides.
        idleUntil(() -> activity.fileChooseFragment.getVideoFiles().size() == 3);
        RecyclerView list = activity.fileChooseFragment.getView().findViewById(R.id.recAudioFiles);
        View rowA = row(list, "a");
        assertEquals("mp4", text(rowA, R.id.txtExt));
        assertEquals("video/mp4", text(rowA, R.id.txtFormat));
        // With 1000-byte units, 1500 gives exponent 1, so it is divided by 1000 and shown as 1.5
        // with the k prefix.
        assertEquals("1.5 kB", text(rowA, R.id.txtSize));
        // 95000 read as milliseconds is 95 s, which secondsToTimeString splits into 0 h, 1 min and
        // 35 s.
        assertEquals("00:01:35", text(rowA, R.id.txtDuration));
        View rowB = row(list, "b");
        assertEquals("video/quicktime", text(rowB, R.id.txtFormat));
        assertEquals("-", text(rowB, R.id.txtDuration));
        View navigation = activity.findViewById(R.id.navigationLayout);
        assertEquals(View.VISIBLE, navigation.getVisibility());
        assertTrue(navigation.findViewById(R.id.layNext) != null);

        swipe(list, rowA);
        assertEquals(2, activity.fileChooseFragment.getVideoFiles().size());
        assertEquals("b", activity.fileChooseFragment.getVideoFiles().get(1).getFilename());
        swipe(list, row(list, "b"));
        assertEquals(1, activity.fileChooseFragment.getVideoFiles().size());
        assertEquals(View.GONE, navigation.getVisibility());
    }

    @Test
    public void asksForStorageWithoutPermissionAndOpensNoPicker() {
        MainActivity activity = startApp();

        tile(activity).performClick();

        // Only Android's permission dialog starts
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A fragment's request reaches the activity with its own code in the low 16 bits, so
        // masking recovers the 300 it asked with.
        assertEquals(300, request.requestCode & 0xffff);
        // Both storage permissions are asked for together, as AppUtil requests them.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
    }

    @Test
    public void backStepsUpToTheStorageRootsThenCloses() {
        FileSelectActivity picker = openAt(FileSelectActivity.class, storage("movies/trip"));
        RecyclerView files = picker.findViewById(R.id.recFiles);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.txtRecHolder).getVisibility());

        // Each back climbs one folder: from trip to movies, whose listing shows trip, then to the
        // internal root, which shows movies, then to the storage roots. One more back closes the
        // picker.
        back(picker, files);
        row(files, "trip");
        back(picker, files);
        row(files, "movies");
        back(picker, files);
        assertEquals("Internal memory", text(files.getChildAt(0), R.id.txtName));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aSelectionStaysWhileRowsAreReusedAndStorageRowsShowNoBox() throws Exception {
        File root = storage("");
        // Sixty rows are more than fit on screen, so the scrolling below makes RecyclerView reuse
        // the first rows' views.
        for (int i = 0; i < 60; i++) file(root, String.format("v%02d.mp4", i), 10);
        FileSelectActivity picker = openAt(FileSelectActivity.class, root);
        RecyclerView files = picker.findViewById(R.id.recFiles);
        TextView count = picker.findViewById(R.id.txtSelectedCount);

        row(files, "v00.mp4").performClick();
        for (int i = 0; i < 60; i++) {
            files.scrollBy(0, 100);
            idle();
        }
        // The count is still one, so the selection is kept outside the reused row views.
        assertEquals("1 file", count.getText().toString());

        back(picker, files);
        assertEquals("Internal memory", text(files.getChildAt(0), R.id.txtName));
        // Storage root rows can't be picked, so they show no box.
        assertEquals(View.GONE, files.getChildAt(0).findViewById(R.id.chbSelected).getVisibility());
    }

    @Test
    public void thePickerComesBackFromAFolderThatIsGoneAndStepsBackFromOutsideTheStorages() throws Exception {
        comesBackFromAFolderThatIsGoneAndStepsBackFromOutsideTheStorages(FileSelectActivity.class);
    }

    @Test
    public void leavingWhileThePickedVideosLoadDoesNotCrash() throws Exception {
        File a = file(storage("movies"), "a.mp4", 10);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on any thread are collected instead of ending the run, so the assertion below
        // can see them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            File[] many = new File[200];
            Arrays.fill(many, a);
            pick(screen.get(), many);

            screen.pause().stop().destroy();
            // Real time lets background loading go on after the screen is destroyed; idle then
            // runs whatever it posted to the main thread.
            Thread.sleep(2000);
            idle();
        } finally {
            // The previous handler is put back even if the test fails, so later tests are
            // unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }

    private static void back(FileSelectActivity picker, RecyclerView files) {
        picker.onBackPressed();
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
    }

    /**
     * Taps a folder and waits for its listing.
     */
    private static void open(RecyclerView files, View row) {
        row.performClick();
        // The list is hidden while the folder loads, which shows that the tap started a load.
        assertFalse(files.getVisibility() == View.VISIBLE);
        idleUntil(() -> files.getVisibility() == View.VISIBLE);
    }

    /**
     * The user's finger slides across the row to the right.
     */
    private static void swipe(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 20 ms apart each add a twelfth of the width: with a 1200 px list they
            // reach 105, 205 and so on up to 1005.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 5 + i * list.getWidth() / 12f, y, 0));
        }
        // The finger lifts at 220 ms where the last move ended, five sixths of the width to the
        // right.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, 5 + list.getWidth() * 10 / 12f, y, 0));
        // Two seconds of looper time let the swipe-away animation end and the row's removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
