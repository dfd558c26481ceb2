/*
 * Keeps the encoding settings in step between SharedPreferences and the screen. onCreateView binds
 * the views and fills the spinners, then applyPreferences restores the saved choices, and every
 * listener writes each change straight back to preferences. A toggle switches between a detailed
 * mode, where codecs and bit rates are picked one by one, and a simple mode, with one compression
 * level plus a speed. The host activity gets a reference to the fragment, passes a Details
 * instance through setDetails, and then calls applyDetails to show its summary and
 * getCompressionDetails to copy the encode options and output directory into it. startOver drops
 * that instance, so setDetails must be called again before either of those methods.
 */
package com.oblavan.videocompressor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.oblavan.android_util.Util;
import com.oblavan.android_util.ViewAnimation;
import com.oblavan.android_util.classes.Toasted;
import com.oblavan.filemanager.DirectoryPicker;
import com.oblavan.filemanager.util.FileWrapper;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.constants.Parameter;
import com.oblavan.videocompressor.constants.PreferenceDefault;
import com.oblavan.videocompressor.constants.PreferenceKey;
import com.oblavan.videocompressor.constants.RequestCode;
import com.oblavan.videocompressor.data.Details;
import com.oblavan.videocompressor.encode.EncodeOptions;

import java.util.Locale;

/**
 * This fragment lets the user choose the encoding options and the output directory
 * and stores them in the current {@link Details} instance.
 */
public class SettingsFragment extends Fragment {

    /**
     * The view fields are bound in onCreateView and stay null before it runs, so the public
     * methods that touch them need the view to exist first.
     */
    private TextView txtChooseDir;
    private TextView txtCompressionLevel;
    private TextView txtFileCount;
    private TextView txtTotalDuration;
    private TextView txtTotalSize;
    private Spinner spnVideoBitRate;
    private Spinner spnVideoCodec;
    private Spinner spnAudioBitRate;
    private Spinner spnAudioCodec;
    private Spinner spnSpeed;
    private SeekBar skbCompressionLevel;
    private CardView cardCompressionLevel;
    private CardView cardEncodeSettings;
    private ToggleButton toggleSettingsMode;
    /**
     * Obtained in onCreate, which runs before onCreateView, so the listeners and applyPreferences
     * can always use it.
     */
    private SharedPreferences preferences;

    /**
     * String form of the chosen output directory URI, or null if none is chosen. It is only set
     * after the directory passes the read, write and name checks, and directoryUriInvalid clears
     * it. getCompressionDetails copies it into details.
     */
    private String directoryUri;


    /**
     * Null until setDetails is called, and null again after startOver.
     */
    private Details details;

    public SettingsFragment() {

    }

    /**
     * Registers this fragment on the host so it can call the public methods below; the cast throws
     * ClassCastException if the host is not a MainActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).settingsFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        txtChooseDir = view.findViewById(R.id.txtChooseDir);
        spnVideoBitRate = view.findViewById(R.id.spnVideoBitRate);
        spnVideoCodec = view.findViewById(R.id.spnVideoCodec);
        spnAudioBitRate = view.findViewById(R.id.spnAudioBitRate);
        spnAudioCodec = view.findViewById(R.id.spnAudioCodec);
        skbCompressionLevel = view.findViewById(R.id.skbCompressionLevel);
        txtCompressionLevel = view.findViewById(R.id.txtCompressionLevel);
        toggleSettingsMode = view.findViewById(R.id.toggleSettingsMode);
        cardCompressionLevel = view.findViewById(R.id.cardCompressionLevel);
        cardEncodeSettings = view.findViewById(R.id.cardEncodeSettings);
        txtFileCount = view.findViewById(R.id.txtFileCount);
        txtTotalDuration = view.findViewById(R.id.txtTotalDuration);
        txtTotalSize = view.findViewById(R.id.txtTotalSize);
        spnSpeed = view.findViewById(R.id.spnSpeed);

        // Checked means detailed mode. The choice is saved at once, and the two cards are animated
        // so that only the matching one stays visible.
        toggleSettingsMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(PreferenceKey.SETTINGS_MODE, isChecked).apply();
                if (isChecked) {
                    ViewAnimation.expandViewVertical(cardEncodeSettings);
                    ViewAnimation.collapseViewVertical(cardCompressionLevel);
                } else {
                    ViewAnimation.expandViewVertical(cardCompressionLevel);
                    ViewAnimation.collapseViewVertical(cardEncodeSettings);
                }
            }
        });
        // Progress counts from 0 but is shown from 1, so progress 0 reads "1". The raw progress is
        // what gets saved, and applyPreferences reads that same raw value back.
        skbCompressionLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtCompressionLevel.setText(String.format(Locale.getDefault(), "%d", progress + 1));
                preferences.edit().putInt(PreferenceKey.COMPRESSION_LEVEL, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Sets the starting label. Later, setProgress in applyPreferences updates it through the
        // listener only when the progress actually changes.
        txtCompressionLevel.setText(String.format(Locale.getDefault(), "%d", skbCompressionLevel.getProgress()+1));

        txtChooseDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker at the current directory when there is one. The result comes
                // back in onActivityResult under the same request code.
                if (directoryUri != null) {
                    DirectoryPicker.choose(SettingsFragment.this, RequestCode.CHOOSE_DIRECTORY,
                            Uri.parse(directoryUri));
                } else {
                    DirectoryPicker.choose(SettingsFragment.this, RequestCode.CHOOSE_DIRECTORY, null);
                }
            }
        });

        setupSpinners();
        applyPreferences();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful pick for this request code; a cancelled pick leaves the
        // current directory as it is.
        if (requestCode == RequestCode.CHOOSE_DIRECTORY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = DirectoryPicker.processUri(getContext(), data);
                FileWrapper output = new FileWrapper(getContext(), uri);

                try {
                    // A directory that is not readable, not writable or has no name is ignored
                    // without a message, and the previous choice stays. An exception thrown by
                    // these checks is logged and its message shown as a toast.
                    if(output.canWrite() && output.canRead() && output.getName() != null) {
                        directoryUri = uri.toString();
                        txtChooseDir.setText(output.getName());
                        preferences.edit().putString(PreferenceKey.LAST_OUTPUT_DIR, directoryUri).apply();
                    }
                }catch (Exception e) {
                    Log.e(SettingsFragment.class.getName(), Log.getStackTraceString(e));
                    Toasted.showText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }
    }

    private void setupSpinners() {
        // The spinner positions index the matching *_VALUE arrays in getCompressionDetails, so
        // each *_STRING list has to line up with its value array entry by entry.
        setupSpinner(spnVideoCodec, Parameter.VIDEO_CODEC_STRING);
        setupSpinner(spnAudioCodec, Parameter.AUDIO_CODEC_STRING);
        setupSpinner(spnVideoBitRate, Parameter.VIDEO_BIT_RATE_STRING);
        setupSpinner(spnAudioBitRate, Parameter.AUDIO_BIT_RATE_STRING);
        setupSpinner(spnSpeed, Parameter.ENCODE_SPEED_STRING);

        // Each listener saves the selected position, not the value, so applyPreferences can
        // restore it with setSelection.
        spnVideoCodec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt(PreferenceKey.VIDEO_CODEC, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spnAudioCodec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt(PreferenceKey.AUDIO_CODEC, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spnVideoBitRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt(PreferenceKey.VIDEO_BIT_RATE, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spnAudioBitRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt(PreferenceKey.AUDIO_BIT_RATE, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        spnSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt(PreferenceKey.SPEED, position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void setupSpinner(Spinner spinner, String[] list) {
        // Each entry is drawn with the spinner_item layout.
        ArrayAdapter<String> adap = new ArrayAdapter<>(getContext(), R.layout.spinner_item,
                list);
        spinner.setAdapter(adap);
    }

    /**
     * Call this method when the specified directory is determined invalid and/or unavailable.
     */
    public void directoryUriInvalid() {
        // After this, getCompressionDetails writes a null directory into details. The saved
        // LAST_OUTPUT_DIR preference is left unchanged.
        directoryUri = null;
        txtChooseDir.setText(R.string.tap_here_to_choose_dir);
    }

    /**
     * Sets the content of this fragment from the current details instance.
     */
    public void applyDetails() {
        // setDetails must be called before this, and not undone by startOver, or details is null
        // here.
        txtFileCount.setText(String.format(Locale.getDefault(), "%d", details.getVideoFiles().length));
        // The total duration is divided by 1000 before being formatted as seconds, so it is
        // handled here as milliseconds.
        txtTotalSize.setText(Util.bytesToString(details.getTotalSize(), true));
        txtTotalDuration.setText(Util.secondsToTimeString(details.getTotalDuration()/1000));

        // The directory stored in details replaces the current one only if it passes the same
        // checks. Otherwise directoryUri keeps its value, and errors are only logged, with no
        // toast.
        if (details.getOutputDirectoryUri() != null) {
            FileWrapper output = new FileWrapper(getContext(), details.getOutputDirectoryUri());
            try {
                if(output.canWrite() && output.canRead() && output.getName() != null) {
                    directoryUri = details.getOutputDirectoryUri();
                    txtChooseDir.setText(output.getName());
                }
            }catch (Exception e) {
                Log.e(SettingsFragment.class.getName(), Log.getStackTraceString(e));
            }
        }
    }

    public Details getDetails() {
        return details;
    }

    /**
     * @param details the {@link Details} instance this fragment shows and fills with encode options
     */
    public void setDetails(Details details) {
        this.details = details;
    }

    /**
     * Collects the encode options and the output directory from the UI elements of this layout
     * and stores them in the current {@link Details} instance.
     * @return the current {@link Details} instance with the encode data set
     */
    public Details getCompressionDetails() {
        // The toggle state at the time of the call decides which set of controls supplies the
        // encode options.
        if (toggleSettingsMode.isChecked()) {
            // In detailed mode, each spinner position picks the entry at the same index in its
            // parallel value array.
            String videoCodec = Parameter.VIDEO_CODEC_VALUE[spnVideoCodec.getSelectedItemPosition()];
            String audioCodec = Parameter.AUDIO_CODEC_VALUE[spnAudioCodec.getSelectedItemPosition()];
            int videoBitRate = Parameter.VIDEO_BIT_RATE_VALUE[spnVideoBitRate.getSelectedItemPosition()];
            int audioBitRate = Parameter.AUDIO_BIT_RATE_VALUE[spnAudioBitRate.getSelectedItemPosition()];
            details.setEncodeOptions(new EncodeOptions(videoCodec, videoBitRate, audioCodec, audioBitRate));
        } else {
            // The bit rate index is the seek bar position counted from its end
            int bitRateIndex = skbCompressionLevel.getMax() - skbCompressionLevel.getProgress();
            // In simple mode the speed spinner supplies the first EncodeOptions argument, which
            // holds the video codec in the detailed branch.
            String speed = Parameter.ENCODE_SPEED_VALUE[spnSpeed.getSelectedItemPosition()];
            // With getMax() of 4, progress 0 (shown as level 1) gives index 4, and progress 4
            // (level 5) gives index 0. Both bit-rate arrays therefore need at least getMax()+1
            // entries.
            int videoBitRate = Parameter.VIDEO_BIT_RATE_VALUE[bitRateIndex];
            int audioBitRate = Parameter.AUDIO_BIT_RATE_VALUE[bitRateIndex];
            // Simple mode always uses AAC audio, whatever the audio codec spinner shows.
            details.setEncodeOptions(new EncodeOptions(speed, videoBitRate, EncodeOptions.CODEC_AUDIO_AAC, audioBitRate));
        }
        // This may be null when no valid directory has been chosen.
        details.setOutputDirectoryUri(directoryUri);
        return details;
    }

    private void applyPreferences() {
        // On first run, when nothing is saved yet, the values come from PreferenceDefault.
        boolean settingsMode = preferences.getBoolean(PreferenceKey.SETTINGS_MODE, PreferenceDefault.SETTINGS_MODE);
        int compressionLevel = preferences.getInt(PreferenceKey.COMPRESSION_LEVEL, PreferenceDefault.COMPRESSION_LEVEL);

        int videoCodec = preferences.getInt(PreferenceKey.VIDEO_CODEC, PreferenceDefault.VIDEO_CODEC);
        int audioCodec = preferences.getInt(PreferenceKey.AUDIO_CODEC, PreferenceDefault.AUDIO_CODEC);
        int videoBitRate = preferences.getInt(PreferenceKey.VIDEO_BIT_RATE, PreferenceDefault.VIDEO_BIT_RATE);
        int audioBitRate = preferences.getInt(PreferenceKey.AUDIO_BIT_RATE, PreferenceDefault.AUDIO_BIT_RATE);
        int speed = preferences.getInt(PreferenceKey.SPEED, PreferenceDefault.SPEED);

        String lastOutputDir = preferences.getString(PreferenceKey.LAST_OUTPUT_DIR, PreferenceDefault.LAST_OUTPUT_DIR);

        // The saved directory is used only when none has been chosen in this view. It is checked
        // again because a saved URI is not assumed to be readable or writable now.
        if (lastOutputDir != null && directoryUri == null) {
            FileWrapper output = new FileWrapper(getContext(), lastOutputDir);
            try {
                if(output.canWrite() && output.canRead() && output.getName() != null) {
                    directoryUri = lastOutputDir;
                    txtChooseDir.setText(output.getName());
                }
            }catch (Exception e) {
                Log.e(SettingsFragment.class.getName(), Log.getStackTraceString(e));
            }
        }

        // These setters can fire the listeners above, which write the same values back to
        // preferences. The toggle listener may also start its card animations.
        toggleSettingsMode.setChecked(settingsMode);
        skbCompressionLevel.setProgress(compressionLevel);
        spnVideoCodec.setSelection(videoCodec);
        spnAudioCodec.setSelection(audioCodec);
        spnVideoBitRate.setSelection(videoBitRate);
        spnAudioBitRate.setSelection(audioBitRate);
        spnSpeed.setSelection(speed);

        // Visibility is set directly because setChecked notifies the listener only when the state
        // changes. This way the right card shows whether or not the animation ran.
        if (toggleSettingsMode.isChecked()) {
            cardCompressionLevel.setVisibility(View.GONE);
            cardEncodeSettings.setVisibility(View.VISIBLE);
        } else {
            cardCompressionLevel.setVisibility(View.VISIBLE);
            cardEncodeSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the details and the summary texts of this fragment.
     */
    public void startOver() {
        // Only details and the summary texts are reset. directoryUri and the chosen settings stay
        // as they are, and setDetails must be called before applyDetails or getCompressionDetails.
        details = null;

        txtFileCount.setText("");
        txtTotalDuration.setText("");
        txtTotalSize.setText("");
    }
}
