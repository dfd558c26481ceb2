package com.oblavan.videocompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.encode.EncodeService;
import com.oblavan.videocompressor.encode.ServiceMonitor;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the jobs: Android's, the user's taps, and the files on the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    @After
    public void endService() {
        // The flag is static, and this JVM outlives each test's app process
        ServiceMonitor.setRunning(false);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads go on.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <A extends Activity> A startForResult(Class<A> type, ShadowActivity.IntentForResult started) {
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    protected static File storage(String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        return dir;
    }

    /**
     * A short test video made by ffmpeg: a test picture and a tone.
     */
    protected static File video(File dir, String name, int seconds, String size) throws Exception {
        File file = new File(dir, name);
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=25",
                "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", "-shortest", file.getAbsolutePath())
                .inheritIO().start();
        assertTrue(p.waitFor() == 0);
        return file;
    }

    /**
     * A file of that many zero bytes.
     */
    protected static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * The host's media part tells that the file lasts that many milliseconds.
     */
    protected static void lasts(File video, String millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    protected static View tile(MainActivity activity) {
        RecyclerView list = activity.fileChooseFragment.getView().findViewById(R.id.recAudioFiles);
        return list.getChildAt(0).findViewById(R.id.layChooseFiles);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The list's row that shows the name, in the file manager or on step 1.
     */
    protected static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int id = row.findViewById(R.id.txtName) != null ? R.id.txtName : R.id.txtFilename;
            if (name.equals(text(row, id))) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * The file manager's screen opened at the folder, with its listing shown.
     */
    protected static <A extends Activity> A openAt(Class<A> type, File dir) {
        A screen = Robolectric.buildActivity(type, new Intent(app(), type).setData(Uri.fromFile(dir))).setup().get();
        idleUntil(() -> screen.findViewById(R.id.recFiles).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * The file manager's screen: a folder that went away while shown fails to refresh and the list
     * comes back; from a folder outside the storages, back steps up past the root and closes.
     */
    protected static void comesBackFromAFolderThatIsGoneAndStepsBackFromOutsideTheStorages(Class<? extends Activity> type) throws Exception {
        File shown = storage("shown");
        Activity screen = openAt(type, shown);
        RecyclerView list = screen.findViewById(R.id.recFiles);
        shown.delete();

        pull(screen.findViewById(R.id.swipeRefresh));
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());

        backUntilClosed(openAt(type, app().getFilesDir()));
    }

    /**
     * The user pulls the file manager's list down to refresh it. The layout calls its listener at
     * the end of a view animation, which Robolectric doesn't run, so the listener is called here.
     */
    private static void pull(SwipeRefreshLayout swipeRefresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    /**
     * The user keeps pressing back in the file manager, waiting for each listing, until it closes.
     */
    private static void backUntilClosed(Activity picker) {
        RecyclerView list = picker.findViewById(R.id.recFiles);
        for (int i = 0; i < 30 && !picker.isFinishing(); i++) {
            picker.onBackPressed();
            idleUntil(() -> picker.isFinishing() || list.getVisibility() == View.VISIBLE);
        }
        assertTrue(picker.isFinishing());
    }

    protected static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The files are picked, and step 1 lists them.
     */
    protected static void chooseFiles(MainActivity activity, File... files) {
        pick(activity, files);
        idleUntil(() -> activity.fileChooseFragment.getVideoFiles().size() == files.length + 1);
    }

    /**
     * The user picks the files in the file manager, which hands back their file Uris.
     */
    protected static void pick(MainActivity activity, File... files) {
        grantStorage();
        tile(activity).performClick();
        Intent result = new Intent();
        ClipData clip = new ClipData("files", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(Uri.fromFile(files[0])));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    protected static void chooseOutputDir(MainActivity activity, File dir) {
        activity.settingsFragment.getView().findViewById(R.id.txtChooseDir).performClick();
        Intent result = new Intent().setData(Uri.fromFile(dir));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * The user types the text into the latest dialog's field and confirms.
     */
    protected static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * What the activity last started in a chooser.
     */
    protected static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Taps Start with Android's part played: the service is made, the fragment's bind connects,
     * and the start command reaches the service.
     */
    protected static EncodeService start(MainActivity activity) {
        EncodeService service = Robolectric.buildService(EncodeService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), EncodeService.class), service.onBind(null));
        activity.findViewById(R.id.layStart).performClick();
        sendCommand(service);
        idle();
        return service;
    }

    /**
     * Step 2 with the videos listed and out chosen as the output folder.
     */
    protected static MainActivity readyToStart(File out, File... videos) {
        MainActivity activity = startApp();
        chooseFiles(activity, videos);
        click(activity, R.id.layNext);
        chooseOutputDir(activity, out);
        return activity;
    }

    /**
     * A whole run through the app, in simple mode, into out.
     */
    protected static MainActivity compress(File out, File... videos) {
        MainActivity activity = readyToStart(out, videos);
        start(activity);
        View status = activity.processFragment.getView().findViewById(R.id.txtStatus);
        idleUntil(() -> status.getVisibility() == View.VISIBLE);
        return activity;
    }

    protected static List<Integer> buttons(MainActivity activity) {
        ViewGroup bar = activity.findViewById(R.id.navigationLayout);
        List<Integer> ids = new ArrayList<>();
        if (bar.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < bar.getChildCount(); i++) ids.add(bar.getChildAt(i).getId());
        }
        return ids;
    }

    /**
     * Hands the next command sent to the service to it, as Android would.
     */
    protected static void sendCommand(EncodeService service) {
        service.onStartCommand(nextCommand(), 0, 1);
    }

    /**
     * The next intent that starts the service with a command; a bind records one without.
     */
    protected static Intent nextCommand() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (intent != null && !intent.hasExtra(EncodeService.COMMAND));
        return intent;
    }
}
