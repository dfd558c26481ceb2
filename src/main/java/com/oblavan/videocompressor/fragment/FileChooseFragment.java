/*
 * Shows the videos picked for compression in a swipeable list whose first row is a placeholder
 * that opens the file picker. The list is observable: a listener forwards each insert or removal
 * to the adapter and enables the main activity's bottom navigation only while a real file is
 * present. Picked files are read on a background thread, taking their duration from media
 * metadata. They are then added on the UI thread with the listener detached and followed by a
 * single full refresh. getDetails turns the current list into a Details with totals, and startOver
 * resets the list to the placeholder alone. In the free flavor a banner ad is requested after the
 * consent step and is shown only once it loads.
 */
package com.oblavan.videocompressor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableList;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.adsconsent.AdsConsent;
import com.oblavan.android_util.AppUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.adapter.GenericAdapter;
import com.oblavan.android_util.view.WaitDialog;
import com.oblavan.filemanager.FilePicker;
import com.oblavan.filemanager.util.FileInfo;
import com.oblavan.videocompressor.R;
import com.oblavan.videocompressor.activity.MainActivity;
import com.oblavan.videocompressor.constants.Flavor;
import com.oblavan.videocompressor.constants.RequestCode;
import com.oblavan.videocompressor.data.Details;
import com.oblavan.videocompressor.data.VideoFile;
import com.oblavan.videocompressor.misc.AudioFileViewHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileChooseFragment extends Fragment {

    /**
     * Container of the banner, hidden until an ad has loaded.
     */
    private LinearLayout layAds;
    private AdView adBanner;
    private RecyclerView recAudioFiles;
    private GenericAdapter<AudioFileViewHolder> adapterAudioFiles;
    /**
     * Backing list of the adapter: the placeholder first, then the picked files in the order they
     * were added.
     */
    private ObservableList<VideoFile> videoFiles;
    /**
     * Forwards changes in videoFiles to the adapter. Bulk updates detach it and call
     * notifyDataSetChanged themselves; whole-list changes and moves are ignored.
     */
    private ObservableList.OnListChangedCallback listChangedCallback = new ObservableList.OnListChangedCallback<ObservableList<VideoFile>>() {

        @Override
        public void onChanged(ObservableList<VideoFile> sender) {
        }

        @Override
        public void onItemRangeChanged(ObservableList<VideoFile> sender, int positionStart, int itemCount) {
            adapterAudioFiles.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(ObservableList<VideoFile> sender, int positionStart, int itemCount) {
            // Inserts and removals can cross the single-entry threshold that checkListSize tests.
            checkListSize();
            adapterAudioFiles.notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(ObservableList<VideoFile> sender, int fromPosition, int toPosition, int itemCount) {
        }

        @Override
        public void onItemRangeRemoved(ObservableList<VideoFile> sender, int positionStart, int itemCount) {
            checkListSize();
            adapterAudioFiles.notifyItemRangeRemoved(positionStart, itemCount);
        }
    };

    /**
     * Stores this fragment in MainActivity's field so the activity can reach it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity)getActivity()).fileChooseFragment = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_file_choose, container, false);
        recAudioFiles = viewRoot.findViewById(R.id.recAudioFiles);
        adBanner = viewRoot.findViewById(R.id.adBanner);
        layAds = viewRoot.findViewById(R.id.layAds);
        // Hidden in every flavor until an ad actually loads.
        layAds.setVisibility(View.GONE);
        if (Flavor.get().equals("free")) {
            adBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    layAds.setVisibility(View.VISIBLE);
                }
            });
            // Offers personalized and non-personalized ad options, then loads the banner with
            // whatever request the consent flow returns.
            new AdsConsent(getActivity(), new String[]{getString(R.string.admob_publisher_id)}, getString(R.string.privacy_policy_url))
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .setAdRequestListener(new AdsConsent.AdRequestListener() {

                        @Override
                        public void onGetAdRequest(AdRequest adRequest) {
                            adBanner.loadAd(adRequest);
                        }
                    }).start();
        }
        videoFiles = new ObservableArrayList<>();
        // The listener is attached before the placeholder is added below, so that insert reaches
        // the adapter and runs checkListSize.
        videoFiles.addOnListChangedCallback(listChangedCallback);
        adapterAudioFiles = new GenericAdapter<>(getContext(), R.layout.item_audio, new GenericAdapter.InstanceCallback<AudioFileViewHolder>() {

            @Override
            public AudioFileViewHolder onCreateViewHolder(View view) {
                return new AudioFileViewHolder(view);
            }

            @Override
            public void onBindViewHolder(AudioFileViewHolder holder, final int position) {
                // position indexes videoFiles directly, so position 0 is the placeholder.
                final VideoFile videoFile = videoFiles.get(position);
                if (videoFile.isDummy()) {
                    holder.getDummyView().setVisibility(View.VISIBLE);
                    holder.getFileView().setVisibility(View.GONE);
                    holder.getLayChooseFiles().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without read and write permission the click requests it under
                            // RW_PERMISSIONS instead of opening the picker.
                            if (AppUtil.hasRWPermissions(getActivity())) {
                                // Multiple selection limited to video types; the result arrives in
                                // onActivityResult under CHOOSE_FILES.
                                FilePicker.chooseMultiple(FileChooseFragment.this, new String[]{"video/*"}, RequestCode.CHOOSE_FILES, null);
                            } else {
                                AppUtil.requestRWPermissions(FileChooseFragment.this, RequestCode.RW_PERMISSIONS);
                            }
                        }
                    });
                } else {
                    holder.getDummyView().setVisibility(View.GONE);
                    holder.getFileView().setVisibility(View.VISIBLE);
                    holder.getTxtExt().setText(videoFile.getExt());
                    holder.getTxtFilename().setText(videoFile.getFilename());
                    holder.getTxtFormat().setText(videoFile.getType());
                    holder.getTxtSize().setText(Util.bytesToString(videoFile.getSize(), true));
                    // Duration is in ms and is 0 when metadata could not be read; 95000 is shown
                    // as the time string for 95 seconds, and 0 shows "-".
                    if (videoFile.getDuration() > 0) {
                        holder.getTxtDuration().setText(Util.secondsToTimeString(videoFile.getDuration() / 1000));
                    } else {
                        holder.getTxtDuration().setText("-");
                    }
                }
            }

            @Override
            public int getItemCount() {
                return videoFiles.size();
            }
        });
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int position = viewHolder.getAdapterPosition();
                VideoFile videoFile = videoFiles.get(position);
                // Zero flags keep the placeholder from being swiped away.
                if (videoFile.isDummy()) {
                    return 0;
                }
                // Dragging is off and a swipe in either direction deletes the row.
                return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The removal fires onItemRangeRemoved, which updates the adapter and may disable
                // navigation.
                videoFiles.remove(viewHolder.getAdapterPosition());
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Always false, since no drag flags are set.
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(recAudioFiles);
        // Adds the placeholder row; the insert goes through the listener.
        videoFiles.add(new VideoFile());
        adapterAudioFiles.setOn(recAudioFiles, false);
        return viewRoot;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result with data loads files; any other result leaves the list
        // unchanged.
        if (requestCode == RequestCode.CHOOSE_FILES) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final WaitDialog waitDialog = new WaitDialog(getActivity());
                    waitDialog.show();
                    // The callback is detached while a background thread reads the picked files;
                    // the UI thread adds them and reattaches it after a single full refresh. A
                    // file that cannot be read is logged and skipped; the rest still load.
                    videoFiles.removeOnListChangedCallback(listChangedCallback);
                    // The worker thread uses this activity reference to read the picked files and
                    // to post back to the UI thread.
                    final Activity activity = getActivity();
                    new Thread() {

                        @Override
                        public void run() {
                            final List<VideoFile> picked = new ArrayList<>();
                            for (Uri uri : FilePicker.processUris(activity, data)) {
                                try {
                                    FileInfo info = FileInfo.createFileInfo(activity, uri);
                                    // The name is split into base name and extension, so
                                    // "clip.mp4" gives "clip" and "mp4"; getDuration runs here on
                                    // the background thread.
                                    picked.add(new VideoFile(FilenameUtils.getBaseName(info.getName()), info.getUri().toString(), info.getType(), FilenameUtils.getExtension(info.getName()), getDuration(uri), info.length()));
                                } catch (Exception e) {
                                    Log.e(FileChooseFragment.class.getName(), Log.getStackTraceString(e));
                                }
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The user left the screen while the files loaded
                                    if (getActivity() == null) return;
                                    videoFiles.addAll(picked);
                                    adapterAudioFiles.notifyDataSetChanged();
                                    videoFiles.addOnListChangedCallback(listChangedCallback);
                                    checkListSize();
                                    waitDialog.dismiss();
                                }
                            });
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Appends ready-made entries after the existing rows, using the same detach, refresh and
     * reattach steps as the picker result; the worker thread only posts the work to the UI thread.
     */
    public void addFiles(final VideoFile[] files) {
        final WaitDialog waitDialog = new WaitDialog(getActivity());
        waitDialog.show();
        videoFiles.removeOnListChangedCallback(listChangedCallback);
        final Activity activity = getActivity();
        new Thread() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        videoFiles.addAll(Arrays.asList(files));
                        adapterAudioFiles.notifyDataSetChanged();
                        videoFiles.addOnListChangedCallback(listChangedCallback);
                        checkListSize();
                        waitDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /**
     * A size above one means at least one real file besides the placeholder; the placeholder alone
     * gives size 1 and disables navigation.
     */
    private void checkListSize() {
        if (videoFiles.size() > 1) {
            ((MainActivity)getActivity()).setEnabledBottomNavigation(true);
        } else {
            ((MainActivity)getActivity()).setEnabledBottomNavigation(false);
        }
    }

    /**
     * Returns the duration in ms from METADATA_KEY_DURATION, or 0 when the source cannot be opened
     * or the value is missing or not a number; release runs in every case, and a failure inside it
     * is ignored.
     */
    private long getDuration(Uri uri) {
        long dur = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(getContext(), uri);
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            dur = Long.parseLong(time);
        } catch (Exception e) {
            Log.e(getClass().getName(), Log.getStackTraceString(e));
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignore) {
            }
        }
        return dur;
    }

    /**
     * Copies the real files in list order and sums them, so 10 MB at 60000 ms plus 5 MB at 30000
     * ms give 15 MB and 90000 ms. The placeholder is skipped, so an empty selection yields an
     * empty array with zero totals.
     */
    public Details getDetails() {
        List<VideoFile> files = new ArrayList<>();
        long size = 0;
        long duration = 0;
        for (VideoFile videoFile : videoFiles) {
            if (!videoFile.isDummy()) {
                size += videoFile.getSize();
                duration += videoFile.getDuration();
                files.add(videoFile);
            }
        }
        Details details = new Details();
        details.setFileDetails(files.toArray(new VideoFile[0]), size, duration);
        return details;
    }

    /**
     * Clearing with the listener detached sends no range callbacks, so the full refresh informs
     * the adapter instead. The placeholder is added after the listener is reattached, so its
     * insert reaches the adapter, and checkListSize then disables navigation.
     */
    public void startOver() {
        videoFiles.removeOnListChangedCallback(listChangedCallback);
        videoFiles.clear();
        adapterAudioFiles.notifyDataSetChanged();
        videoFiles.addOnListChangedCallback(listChangedCallback);
        videoFiles.add(new VideoFile());
        checkListSize();
    }

    /**
     * The live list, placeholder included; changes made through it reach the listener.
     */
    public ObservableList<VideoFile> getVideoFiles() {
        return videoFiles;
    }
}
