/*
 * Shows the live progress of a batch encode run by EncodeService and, when it ends, tells
 * MainActivity which navigation action to enable. startEncodeService binds to the service. On
 * connection the fragment copies the service's current state into its views, then either finishes
 * at once or installs a callback whose events are posted to the main thread. onStop only unbinds,
 * and onStart binds again while serviceEnabled is true, so leaving the screen does not end the
 * encode. stopEncodeService stops the service and clears that flag. On completion it works out the
 * compression ratio and builds a Results for the activity to read through getResults.
 */
package com.oblavan.videocompressor.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.oblavan.adsconsent.AdsConsent;
import com.oblavan.android_util.Util;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.constants.Flavor;
import com.oblavan.videocompressor.data.Details;
import com.oblavan.videocompressor.data.Results;
import com.oblavan.videocompressor.encode.EncodeMultiple;
import com.oblavan.videocompressor.encode.EncodeService;
import com.oblavan.videocompressor.encode.EncodeTask;
import com.oblavan.videocompressor.encode.ServiceMonitor;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Locale;

public class ProcessFragment extends Fragment {

    private TextView txtCurrentFileNumber;
    private TextView txtCurrentFilename;
    private ProgressBar pbCurrentProgress;
    private TextView txtCurrentProgress;
    private TextView txtCurrentSize;
    private TextView txtSuccess;
    private TextView txtError;
    private TextView txtFinalSize;
    private TextView txtCompressionRatio;
    private LinearLayout layProcess;
    private TextView txtStatus;

    private LinearLayout layAds;
    private TemplateView adNative;

    /**
     * Non-null only while bound. pauseEncodeService and stopEncodeService both test it, so each
     * binding is unbound at most once.
     */
    private EncodeService encodeService;
    /**
     * Decides whether onStart binds again. startEncodeService sets it and only stopEncodeService
     * clears it.
     */
    private boolean serviceEnabled;
    /**
     * Every callback event is posted through this main-looper handler, so view updates run on the
     * UI thread whichever thread the encoder reports from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Details details;
    /**
     * Percentage set by applyOnComplete and copied into Results; it stays 0 until a run completes.
     */
    private int compressionRatio;
    private Results results;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).processFragment = this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The per-file success, error and cancel events are left empty. The counts and sizes reach the
     * screen through onFinish, which carries the running totals.
     */
    private EncodeMultiple.Callback getCallback() {
        return new EncodeMultiple.Callback() {
            @Override
            public void onStart(final int index, final int totalLength, final String filename) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyOnStart(index, totalLength, filename);
                    }
                });
            }

            @Override
            public void onProgress(final int index, final int totalLength, final int progress, final long time, final long duration, final long size) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyOnProgress(index, totalLength, progress, time, duration, size);
                    }
                });
            }

            @Override
            public void onSuccess(int index, int totalLength, String uri) {

            }

            @Override
            public void onError(int index, int totalLength, String message) {

            }

            @Override
            public void onCancel(int index, int totalLength) {

            }

            @Override
            public void onFinish(final int index, final int totalLength, final int error, final int success, final long fileSize) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyOnFinish(index, totalLength, error, success, fileSize);
                    }
                });
            }

            // Order matters here. applyOnComplete sets compressionRatio before Results is built
            // from it, and the service is stopped before the navigation action is enabled.
            @Override
            public void onComplete(final int error, final int success, final long totalFileSize, final boolean canceled) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyOnComplete(totalFileSize);
                        stopEncodeService();
                        handleNavigation(false, canceled, success > 0);
                        setCompleteStatus(success, canceled);
                        results = new Results(success, error, totalFileSize, compressionRatio);
                    }
                });
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_process, container, false);

        txtCurrentFileNumber = view.findViewById(R.id.txtCurrentFileNumber);
        txtCurrentFilename = view.findViewById(R.id.txtCurrentFilename);
        pbCurrentProgress = view.findViewById(R.id.pbCurrentProgress);
        txtCurrentProgress = view.findViewById(R.id.txtCurrentProgress);
        txtCurrentSize = view.findViewById(R.id.txtCurrentSize);

        txtSuccess = view.findViewById(R.id.txtSuccess);
        txtError = view.findViewById(R.id.txtError);
        txtFinalSize = view.findViewById(R.id.txtFinalSize);
        txtCompressionRatio = view.findViewById(R.id.txtCompressionRatio);

        layProcess = view.findViewById(R.id.layProcess);
        txtStatus = view.findViewById(R.id.txtStatus);

        layAds = view.findViewById(R.id.layAds);
        adNative = view.findViewById(R.id.adNative);
        layAds.setVisibility(View.GONE);

        // This follows the same consent-then-load sequence as the summary screen, but uses the
        // admob_native_0 ad unit.
        if (Flavor.get().equals("free")) {
            final AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.admob_native_0))
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                            adNative.setStyles(styles);
                            adNative.setNativeAd(unifiedNativeAd);
                            layAds.setVisibility(View.VISIBLE);
                        }
                    })
                    .build();
            AdsConsent adsConsent = new AdsConsent(getActivity(),
                    new String[] { getString(R.string.admob_publisher_id) },
                    getString(R.string.privacy_policy_url));
            adsConsent.withPersonalizedAdsOption();
            adsConsent.withNonPersonalizedAdsOption();
            adsConsent.setAdRequestListener(new AdsConsent.AdRequestListener() {
                @Override
                public void onGetAdRequest(AdRequest adRequest) {
                    adLoader.loadAd(adRequest);
                }
            });
            adsConsent.start();
        }

        // Encoding is already running: show the process page and reattach to the service
        if (ServiceMonitor.isRunning()) {
            ((MainActivity) getActivity()).getViewPager().setCurrentItem(2, false);
            // Binding here also sets serviceEnabled, so later onStart calls bind again.
            startEncodeService();
        }

        return view;
    }

    /**
     * Cancellation takes priority over the counts. Otherwise zero successes shows the error text
     * and one or more shows the finished text, so a batch with 2 successes and 1 error reads as
     * finished.
     */
    private void setCompleteStatus(int success, boolean canceled) {
        layProcess.setVisibility(View.INVISIBLE);
        txtStatus.setVisibility(View.VISIBLE);

        if (canceled) {
            txtStatus.setText(R.string.canceled);
        } else {
            if(success == 0) {
                txtStatus.setText(R.string.error);
            } else {
                txtStatus.setText(R.string.finished);
            }
        }
    }

    /**
     * On connection, Details is taken from the service before anything else, because
     * applyOnComplete divides by its total size.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EncodeService.ServiceBinder binder = (EncodeService.ServiceBinder) service;
            encodeService = binder.getService();
            EncodeMultiple encodeMultiple = encodeService.getEncodeMultiple();
            EncodeTask encodeTask = encodeMultiple.getEncodeTask();
            Details details = encodeService.getDetails();

            setDetails(details);

            // These three calls replay the start, progress and totals state so the screen catches
            // up on whatever happened while it was unbound.
            applyOnStart(encodeMultiple.getIndex(), encodeMultiple.getLength(), encodeMultiple.getFilename());
            applyOnProgress(encodeMultiple.getIndex(), encodeMultiple.getLength(), encodeTask.getProgress(), encodeTask.getTime(), encodeTask.getDuration(), encodeTask.getSize());
            applyOnFinish(encodeMultiple.getIndex(), encodeMultiple.getLength(), encodeMultiple.getErrorCount(), encodeMultiple.getSuccessCount(), encodeMultiple.getTotalFilesSize());

            // If the batch finished while unbound, this branch does the same finishing work as
            // onComplete. Otherwise the callback is installed so later events keep arriving.
            if (encodeMultiple.isComplete()) {
                applyOnComplete(encodeMultiple.getTotalFilesSize());
                setCompleteStatus(encodeMultiple.getSuccessCount(), encodeMultiple.isCancel());
                stopEncodeService();

                results = new Results(
                        encodeMultiple.getSuccessCount(),
                        encodeMultiple.getErrorCount(),
                        encodeMultiple.getTotalFilesSize(),
                        compressionRatio);
            } else {
                txtCompressionRatio.setText("...");
                encodeService.setCallback(getCallback());
            }

            // A batch still running enables cancel; a finished one enables next or back, depending
            // on whether any file succeeded.
            handleNavigation(
                    !encodeMultiple.isComplete(),
                    encodeMultiple.isCancel(),
                    encodeMultiple.getSuccessCount() > 0);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection detaches the callback and unbinds but keeps serviceEnabled, so
            // the next onStart binds again.
            pauseEncodeService();
        }
    };

    /**
     * The progress value drives both the bar and the label, so 42 shows the bar at 42 and the text
     * "42%". The size is formatted from bytes.
     */
    private void applyOnProgress(int index, int length, int progress, long time, long duration, long size) {
        pbCurrentProgress.setProgress(progress);
        txtCurrentProgress.setText(String.format(Locale.getDefault(),
                "%d%%", progress));
        txtCurrentSize.setText(Util.bytesToString(size, true));
    }

    /**
     * These are totals across the batch so far, not figures for the current file.
     */
    private void applyOnFinish(int index, int length, int error, int success, long totalFileSize) {
        txtError.setText(String.format(Locale.getDefault(),
                "%d", error));
        txtSuccess.setText(String.format(Locale.getDefault(),
                "%d", success));
        txtFinalSize.setText(Util.bytesToString(totalFileSize, true));
    }

    /**
     * The index is zero-based and shown one-based, so index 0 of 3 files reads "1/3". The size and
     * progress are reset for the new file.
     */
    private void applyOnStart(int index, int length, String filename) {
        txtCurrentFileNumber.setText(String.format(Locale.getDefault(),
                "%d/%d", (index + 1), length));
        txtCurrentFilename.setText(filename);
        txtCurrentSize.setText(Util.bytesToString(0, true));

        pbCurrentProgress.setProgress(0);
        txtCurrentProgress.setText(String.format(Locale.getDefault(),
                "%d%%", 0));
    }

    /**
     * Output size over input size, times 100, truncated by the int cast. For example, 30,000,000
     * out of 120,000,000 bytes gives 0.25 × 100 = 25, and 33.9 would show as 33. A zero input
     * total with a positive output becomes Integer.MAX_VALUE, and zero over zero becomes 0.
     * Details must already be set.
     */
    void applyOnComplete(long totalFileSize) {
        compressionRatio = (int) (((double)totalFileSize / details.getTotalSize()) * 100d);
        txtCompressionRatio.setText(String.format(Locale.getDefault(), "%d%%",  compressionRatio));
    }

    /**
     * The flag is set before binding. BIND_AUTO_CREATE creates the service if it is not already
     * running.
     */
    public void startEncodeService() {
        setServiceEnabled(true);
        Intent intent = new Intent(getContext(), EncodeService.class);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The callback is cleared first so the service stops posting into this fragment; the encode
     * itself keeps running. Does nothing when not bound.
     */
    public void pauseEncodeService() {
        if (encodeService != null) {
            encodeService.setCallback(null);
            encodeService = null;
            getContext().unbindService(serviceConnection);
        }

    }

    /**
     * Unlike a pause, this ends the service and clears serviceEnabled, which stays cleared even if
     * nothing was bound.
     */
    public void stopEncodeService() {
        if (encodeService != null) {
            encodeService.setCallback(null);
            encodeService.stop();
            encodeService = null;
            getContext().unbindService(serviceConnection);
        }
        setServiceEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (serviceEnabled) {
            startEncodeService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pauseEncodeService();
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    /**
     * Resets every counter and label to its placeholder before a new run, and switches back from
     * the status text to the progress layout.
     */
    public void applyInitialValues() {
        layProcess.setVisibility(View.VISIBLE);
        txtStatus.setVisibility(View.GONE);

        txtCompressionRatio.setText("...");

        txtError.setText(String.format(Locale.getDefault(),
                "%d", 0));
        txtSuccess.setText(String.format(Locale.getDefault(),
                "%d", 0));
        txtFinalSize.setText(Util.bytesToString(0, true));

        txtCurrentFileNumber.setText(String.format(Locale.getDefault(),
                "%d/%d", 0, 0));
        txtCurrentFilename.setText("...");
        txtCurrentSize.setText(Util.bytesToString(0, true));

        pbCurrentProgress.setProgress(0);
        txtCurrentProgress.setText(String.format(Locale.getDefault(),
                "%d%%", 0));
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public Results getResults() {
        return results;
    }

    /**
     * Enables exactly one action. While running it enables cancel. Once ended with at least one
     * success it enables next, even if the run was canceled. With zero successes it enables back.
     */
    private void handleNavigation(boolean inProgress, boolean canceled, boolean hasSuccess) {
        if (inProgress) {
            ((MainActivity) this.getActivity()).setEnableCancel(true);
        } else if(hasSuccess) {
            ((MainActivity) this.getActivity()).setEnableNext(true);
        } else {
            ((MainActivity) this.getActivity()).setEnableBack(true);
        }
    }


}
