/*
 * Shows the summary screen after a compression batch: how many files went in, their total duration
 * and size, the output folder's name, and the success count, error count, final size and
 * compression ratio. In onActivityCreated it registers itself on MainActivity so the activity can
 * hand it data. The caller stores a Details and a Results through the setters, then calls
 * applyDetails and applyResults, which read those fields into views made in onCreateView. That
 * makes the order setter, then view creation, then apply. The buttons open the output folder,
 * restart the flow, open the rating page or open the paid app's store page. A native ad loads only
 * when Flavor.get() is "free".
 */
package com.oblavan.videocompressor.fragment;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.oblavan.adsconsent.AdsConsent;
import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.Toasted;
import com.oblavan.filemanager.DirectoryView;
import com.oblavan.filemanager.util.FileWrapper;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.constants.Flavor;
import com.oblavan.videocompressor.constants.PreferenceDefault;
import com.oblavan.videocompressor.constants.PreferenceKey;
import com.oblavan.videocompressor.data.Details;
import com.oblavan.videocompressor.data.Results;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Locale;

public class FinishedFragment extends Fragment {

    private TextView txtFileCount;

    private TextView txtTotalDuration;
    private TextView txtTotalSize;
    private TextView txtOutputDirectory;

    private TextView txtSuccess;
    private TextView txtError;
    private TextView txtFinalSize;
    private TextView txtCompressionRatio;

    private LinearLayout layViewFiles;
    private LinearLayout layRestartApp;
    private LinearLayout layRateUs;
    private LinearLayout layRemoveAds;
    private LinearLayout layFreeMode;

    private LinearLayout layAds;
    private TemplateView adNative;

    /**
     * Both are null until the setters run, and applyDetails and applyResults read them without a
     * null check.
     */
    private Details details;
    private Results results;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).finishedFragment = this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_finished, container, false);

        txtFileCount = view.findViewById(R.id.txtFileCount);

        txtTotalDuration = view.findViewById(R.id.txtTotalDuration);
        txtTotalSize = view.findViewById(R.id.txtTotalSize);
        txtOutputDirectory = view.findViewById(R.id.txtOutputDir);

        txtSuccess = view.findViewById(R.id.txtSuccess);
        txtError = view.findViewById(R.id.txtError);
        txtFinalSize = view.findViewById(R.id.txtFinalSize);
        txtCompressionRatio = view.findViewById(R.id.txtCompressionRatio);

        layViewFiles = view.findViewById(R.id.layViewFiles);
        layRestartApp = view.findViewById(R.id.layRestartApp);
        layRateUs = view.findViewById(R.id.layRateUs);
        layRemoveAds = view.findViewById(R.id.layRemoveAds);
        layFreeMode = view.findViewById(R.id.layFreeMode);

        layAds = view.findViewById(R.id.layAds);
        adNative = view.findViewById(R.id.adNative);
        // The ad container starts hidden and is shown only once an ad has actually loaded, so no
        // empty block appears when no ad arrives or the flavor is not "free".
        layAds.setVisibility(View.GONE);

        if (Flavor.get().equals("no_ads")) {
            layFreeMode.setVisibility(View.GONE);
        }

        // The loader is built first, but no request goes out until AdsConsent.start() leads to
        // onGetAdRequest delivering an AdRequest. Ads therefore wait for the consent step.
        if (Flavor.get().equals("free")) {
            final AdLoader adLoader = new AdLoader.Builder(getContext(), getString(R.string.admob_native_1))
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

        layViewFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current batch's output folder wins; the saved preference is used only when
                // no Details is set or its folder URI is null.
                if (details != null && details.getOutputDirectoryUri() != null) {
                    DirectoryView.view(getContext(), Uri.parse(
                            details.getOutputDirectoryUri()
                    ), getString(R.string.view_files), true);
                } else {
                    // Fall back to the last output directory that was used
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    String lastDir = prefs.getString(PreferenceKey.LAST_OUTPUT_DIR, PreferenceDefault.LAST_OUTPUT_DIR);
                    // A toast is shown instead only when both the stored value and the preference
                    // default are null.
                    if (lastDir != null) {
                        DirectoryView.view(getContext(), Uri.parse(lastDir), getString(R.string.view_files), true);
                    } else {
                        Toasted.showText(getContext(), getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        layRestartApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).startOver();
            }
        });

        layRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentRateApp(getActivity());
            }
        });

        layRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page opened is the one for the package name held in the
                // paid_app_package_name string resource.
                IntentUtil.intentGooglePlay(getActivity(),
                        getString(R.string.paid_app_package_name));
            }
        });

        return view;
    }

    public Details getDetails() {
        return this.details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public Results getResults() {
        return this.results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    /**
     * Requires setDetails first and a created view. The file count is the length of the video file
     * array, so three selected files show "3". The total duration is divided by 1000 before it
     * goes to the seconds formatter.
     */
    public void applyDetails() {
        txtFileCount.setText(String.format(Locale.getDefault(),"%d", this.details.getVideoFiles().length));
        txtTotalDuration.setText(Util.secondsToTimeString(this.details.getTotalDuration() / 1000));
        txtTotalSize.setText(Util.bytesToString(details.getTotalSize(), true));
        // The folder name is resolved through FileWrapper; if that throws, the exception is
        // swallowed and the label keeps whatever text it had.
        try {
            txtOutputDirectory.setText(new FileWrapper(
                    getContext(), details.getOutputDirectoryUri()
            ).getName());
        } catch (Exception ignored) {

        }

    }

    /**
     * Requires setResults first. The ratio format "%d%%" adds a literal percent sign, so a stored
     * ratio of 25 shows as "25%".
     */
    public void applyResults() {
        txtError.setText(String.format(Locale.getDefault(),
                "%d", this.results.getError()));
        txtSuccess.setText(String.format(Locale.getDefault(),
                "%d", this.results.getSuccess()));
        txtFinalSize.setText(Util.bytesToString(this.results.getFinalSize(), true));
        txtCompressionRatio.setText(String.format(Locale.getDefault(),
                "%d%%", this.results.getCompressionRatio()));
    }

}
