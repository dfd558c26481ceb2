/*
 * Runs video compression as a foreground service, so the work continues apart from the screen that
 * started it. Creation sets the shared running flag, posts the foreground notification and builds
 * one EncodeMultiple. A start intent carries a parcelable Details whose files, output folder and
 * options go to that EncodeMultiple, and a cancel intent stops it. Each encoding event is first
 * shown in the notification or a toast, then forwarded to whatever listener a bound client has set
 * through the binder. Stopping removes the notification, ends the service and clears the running
 * flag.
 */
package com.oblavan.videocompressor.encode;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.oblavan.android_util.classes.Toasted;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.data.Details;

import java.util.Locale;

public class EncodeService extends Service {

    /**
     * Intent extra key whose value selects the action; onStartCommand acts only on COMMAND_START
     * or COMMAND_CANCEL and ignores any other value.
     */
    public static final String COMMAND = "command";
    public static final String COMMAND_START = "command_start";
    public static final String COMMAND_CANCEL = "command_cancel";
    /**
     * Extra key for the Details parcelable that a start command must carry; without it the start
     * does nothing.
     */
    public static final String PARAM_DETAILS = "param_details";

    private ServiceBinder serviceBinder = new ServiceBinder();
    private EncodeNotification encodeNotification;
    private EncodeMultiple encodeMultiple;
    /**
     * Listener of a bound client; it stays null until one is set, so every forwarding call checks
     * it first.
     */
    private EncodeMultiple.Callback callback;
    /**
     * Set by init and read by onStartCommand so setup is not repeated; stop does not reset it.
     */
    private boolean init;
    /**
     * Details of the most recent start command, or null before one has arrived.
     */
    private Details details;

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * startForeground uses the notification built on the line before it, so those two steps cannot
     * swap.
     */
    private void init() {
        ServiceMonitor.setRunning(true);
        encodeNotification = new EncodeNotification(this, getString(R.string.app_name), R.drawable.ic_stat);
        // Promotes the service to the foreground with a notification titled with the app name and
        // no text yet.
        startForeground(EncodeNotification.FOREGROUND_NOTIFICATION_ID, encodeNotification.getForegroundNotification(getString(R.string.app_name), null));
        encodeMultiple = new EncodeMultiple(this);
        init = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Usually already true because onCreate ran init; the check keeps a command from reaching
        // a null encodeMultiple.
        if (!isInit()) {
            init();
        }
        if (intent != null) {
            String command = intent.getStringExtra(COMMAND);
            if (command != null) {
                if (command.equals(COMMAND_START)) {
                    details = intent.getParcelableExtra(PARAM_DETAILS);
                    // A start without Details leaves details null and encodes nothing.
                    if (details != null) {
                        // Events are routed through the wrapper from encodeCallback, which reads
                        // the bound listener each time an event fires.
                        encodeMultiple.encode(details.getVideoFiles(), details.getOutputDirectoryUri(), details.getEncodeOptions(), encodeCallback());
                    }
                }
                if (command.equals(COMMAND_CANCEL)) {
                    encodeMultiple.cancel();
                }
            }
        } else {
            // A null intent stops the service instead of waiting for a command.
            stop();
        }
        // START_NOT_STICKY tells Android not to recreate the service after its process is killed,
        // so an interrupted batch is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Adapter between EncodeMultiple and the UI: each event first updates the notification or
     * shows a toast, then passes its arguments unchanged to the bound listener if there is one.
     */
    private EncodeMultiple.Callback encodeCallback() {
        return new EncodeMultiple.Callback() {

            @Override
            public void onStart(int file, int total, String filename) {
                // The file index is zero-based, so index 0 of 3 shows "1/3"; the bar restarts at 0
                // for each file.
                encodeNotification.notifyProgress(filename, String.format(Locale.getDefault(), "%d/%d", file + 1, total), 0, false);
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onStart(file, total, filename);
                }
            }

            @Override
            public void onProgress(int file, int total, int fileProgress, long fileTime, long fileDuration, long fileSize) {
                // Changes only the bar of the notification posted by onStart.
                encodeNotification.notifyProgress(fileProgress, false);
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onProgress(file, total, fileProgress, fileTime, fileDuration, fileSize);
                }
            }

            @Override
            public void onCancel(int file, int total) {
                // Shows the file position at cancel time, so index 1 of 5 reads "2/5".
                encodeNotification.notify(getString(R.string.canceled), String.format(Locale.getDefault(), "%d/%d", file + 1, total));
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onCancel(file, total);
                }
            }

            @Override
            public void onSuccess(int file, int total, String uri) {
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onSuccess(file, total, uri);
                }
            }

            @Override
            public void onError(int file, int total, String error) {
                // The error is also shown as a long toast, so it is seen even when no listener is
                // bound.
                Toasted.showText(EncodeService.this, error, Toast.LENGTH_LONG);
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onError(file, total, error);
                }
            }

            @Override
            public void onFinish(int file, int total, int error, int success, long totalSize) {
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onFinish(file, total, error, success, totalSize);
                }
            }

            @Override
            public void onComplete(int error, int success, long totalSize, boolean canceled) {
                // The final notification shows the success and error counts under their localized
                // labels.
                encodeNotification.notify(getString(R.string.success) + ": " + success + "    " + getString(R.string.error) + ": " + error, getString(R.string.finished));
                if (EncodeService.this.callback != null) {
                    EncodeService.this.callback.onComplete(error, success, totalSize, canceled);
                }
            }
        };
    }

    public boolean isInit() {
        return init;
    }

    public EncodeMultiple.Callback getCallback() {
        return callback;
    }

    public void setCallback(EncodeMultiple.Callback callback) {
        this.callback = callback;
    }

    public EncodeMultiple getEncodeMultiple() {
        return encodeMultiple;
    }

    /**
     * stopForeground(true) also removes the notification; the running flag is cleared only after
     * stopSelf.
     */
    public void stop() {
        stopForeground(true);
        stopSelf();
        ServiceMonitor.setRunning(false);
    }

    public Details getDetails() {
        return details;
    }

    /**
     * Returned by onBind so a client in the same process can call getService and then use
     * setCallback, getDetails or getEncodeMultiple on the live instance.
     */
    public class ServiceBinder extends Binder {

        public EncodeService getService() {
            return EncodeService.this;
        }

    }
}
