/*
 * Lets the user browse storage roots and their directories, tick files that match an optional MIME
 * filter, and return the ticked files as the ClipData of the result Intent. Navigation always goes
 * through browse(), which lists a directory on a new thread and then swaps the shared files array
 * and currentFile on the UI thread. The adapter callback reads those two fields to bind each row.
 * A pseudo-directory stands for the list of storage roots, and back() climbs toward it before
 * closing. Selection is a map keyed by file Uri that survives navigation, so ticks made in several
 * directories add up.
 */
package com.oblavan.filemanager.file;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.android_util.FileStorageManager;
import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.MimeTypeUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.Toasted;
import com.oblavan.android_util.view.LayerDialog;
import com.oblavan.filemanager.R;
import com.oblavan.filemanager.adapter.FileItemAdapter;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileSelectActivity extends AppCompatActivity {

    public static final String EXTRA_MIME_TYPES = "extra_mime_types";
    /**
     * Stays null unless the extra is present, and checkMimeType treats null as accepting every
     * file.
     */
    public String[] mimeTypes;

    private RecyclerView recFiles;
    private TextView txtRecHolder;
    private SwipeRefreshLayout swipeRefresh;

    private File initDir;
    /**
     * Directory being shown, or storagesFile for the root list; null until the first listing
     * succeeds, because browse() assigns it only after getFiles returns a non-null array.
     */
    private File currentFile;
    /**
     * Listing of currentFile that the adapter binds; browse() replaces it only on the UI thread.
     */
    private File[] files;
    private FileItemAdapter fileItemAdapter;
    private LayerDialog layerDialog;
    /**
     * Last fully visible row per absolute path, saved when a directory is left and removed again
     * when that path is shown.
     */
    private HashMap<String, Integer> scrollMap;
    /**
     * Only the keys matter; values are placeholder objects, and isSelected tests for a non-null
     * value.
     */
    private Map<Uri, Object> selectedItems;

    private MenuItem menuSelectAll;
    private MenuItem menuInvertSelection;
    private LinearLayoutManager recLayoutManager;
    private Button btnSelect;
    private TextView txtSelectedCount;
    private FrameLayout layBottomBar;
    // Pseudo-directory whose listing is the storage roots
    private File storagesFile;
    /**
     * Index 0 is labelled internal memory and later indexes SD cards, so the order from
     * FileStorageManager decides the labels.
     */
    private File[] storages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_file_select_layout);

        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnSelect = findViewById(R.id.btnSelect);
        txtSelectedCount = findViewById(R.id.txtSelectedCount);
        layBottomBar = findViewById(R.id.layBottomBar);
        layBottomBar.setVisibility(View.GONE);

        fileItemAdapter = new FileItemAdapter(this);
        layerDialog = new LayerDialog(this);
        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
        files = new File[]{};
        selectedItems = new HashMap<>();
        scrollMap = new HashMap<>();
        // Compared by equals and never listed; getFiles answers it with storages instead of
        // reading the disk.
        storagesFile = new File("*storages*");
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<File> tempStorages = new ArrayList<>();
        for (String s : FileStorageManager.getStoragePaths(this)) {
            tempStorages.add(new File(s));
        }
        storages = tempStorages.toArray(new File[]{});

        fileItemAdapter.setAdapterInterface(new FileItemAdapter.AdapterInterface() {
            @Override
            public int getItemCount() {
                // Guards the adapter against a null listing.
                return files != null ? files.length : 0;
            }

            @Override
            public void onBindViewHolder(FileItemAdapter.ViewHolder viewHolder, int position) {
                final File file = files[position];
                // In the root list every row is a storage root, so its name comes from the
                // position rather than the path, and it has no checkbox or date.
                if (currentFile.equals(storagesFile)) {
                    viewHolder.txtSize.setText(R.string.ds_storage);
                    viewHolder.txtDate.setText("");
                    viewHolder.chbSelected.setVisibility(View.GONE);
                    if (position == 0) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_internal_storage);
                        viewHolder.txtName.setText(R.string.ds_internal_memory);
                    }
                    if (position > 0) {
                        viewHolder.txtIcon.setText(R.string.ds_glyph_sd_card);
                        // With one or two roots the card is named plainly; with more, the suffix
                        // is position - 1, so with three roots positions 1 and 2 read as card 0
                        // and card 1.
                        if (storages.length <= 2) {
                            viewHolder.txtName.setText(R.string.ds_sd_card);
                        } else {
                            viewHolder.txtName.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.ds_sd_card), (position - 1)));
                        }
                    }
                    // Clears any thumbnail left on a recycled holder.
                    Glide.with(FileSelectActivity.this).clear(viewHolder.imgThumb);
                } else {
                    viewHolder.txtName.setText(file.getName());
                    String date = DateFormat.getDateTimeInstance().format(file.lastModified());
                    viewHolder.txtDate.setText(date);
                    if (file.isFile()) {
                        // Only files passing the MIME filter get a usable checkbox.
                        if (checkMimeType(file, mimeTypes)) {
                            viewHolder.chbSelected.setVisibility(View.VISIBLE);
                            viewHolder.chbSelected.setEnabled(true);
                            // Detached first, so setting the state cannot reach the file the
                            // recycled holder showed before.
                            viewHolder.chbSelected.setOnCheckedChangeListener(null);
                            // State comes from selectedItems, so the tick follows the file rather
                            // than the recycled view.
                            viewHolder.chbSelected.setChecked(isSelected(Uri.fromFile(file)));
                            viewHolder.chbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        select(Uri.fromFile(file));
                                    } else {
                                        unselect(Uri.fromFile(file));
                                    }
                                }
                            });
                        } else {
                            viewHolder.chbSelected.setVisibility(View.GONE);
                            viewHolder.chbSelected.setEnabled(false);
                            // Drops the listener so an earlier file bound to this holder cannot be
                            // selected through it.
                            viewHolder.chbSelected.setOnCheckedChangeListener(null);
                        }

                        long fileSize = file.length();
                        viewHolder.txtSize.setText(Util.bytesToString(fileSize, true));
                        String extension = FileUtil.getFileExtension(file.getName());
                        String mimeType = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(extension);
                        // Unknown extensions give null; the empty string keeps the type checks
                        // below from receiving null.
                        if (mimeType == null) mimeType = "";

                        if (MimeTypeUtil.isImage(mimeType)) {
                            viewHolder.txtIcon.setText(R.string.ds_glyph_image);
                        } else if (MimeTypeUtil.isVideo(mimeType)) {
                            viewHolder.txtIcon.setText(R.string.ds_glyph_video);
                        } else if (MimeTypeUtil.isAudio(mimeType)) {
                            viewHolder.txtIcon.setText(R.string.ds_glyph_audio);
                        } else if (MimeTypeUtil.isText(mimeType)) {
                            viewHolder.txtIcon.setText(R.string.ds_glyph_text);
                        } else if (MimeTypeUtil.isApplication(mimeType)) {
                            viewHolder.txtIcon.setText(R.string.ds_glyph_application);
                        } else viewHolder.txtIcon.setText(R.string.ds_glyph_file);

                        // Only images and videos load a Glide thumbnail; thumbnail(0.01f) first
                        // shows a copy at one percent of the full size while the full image loads.
                        if (MimeTypeUtil.isImage(mimeType)
                                || MimeTypeUtil.isVideo(mimeType)) {
                            Glide.with(FileSelectActivity.this)
                                    .load(Uri.fromFile(file))
                                    .thumbnail(0.01f)
                                    .into(viewHolder.imgThumb);
                        } else Glide.with(FileSelectActivity.this).clear(viewHolder.imgThumb);
                    } else {
                        // Directories show no thumbnail or checkbox.
                        Glide.with(FileSelectActivity.this).clear(viewHolder.imgThumb);
                        viewHolder.chbSelected.setVisibility(View.GONE);
                        viewHolder.txtSize.setText(getString(R.string.ds_directory));
                        viewHolder.txtIcon.setText(R.string.ds_glyph_folder);

                    }
                }

                // A tap on a readable directory browses into it and an unreadable one is ignored.
                // On a file, only a visible checkbox is toggled, and the change reaches
                // selectedItems through the listener set above.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (file.isDirectory()) {
                            if (file.canRead()) {
                                browse(file);
                            }
                        } else {
                            if (viewHolder.chbSelected.getVisibility() == View.VISIBLE) {
                                viewHolder.chbSelected.setChecked(!viewHolder.chbSelected.isChecked());
                            }
                        }
                    }
                });
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // HashMap key order is unspecified, so the clip order need not match the order of
                // ticking.
                Uri[] arr = selectedItems.keySet().toArray(new Uri[]{});

                ClipData clipData = null;
                // The first Uri creates the ClipData and each later one is appended; with nothing
                // selected clipData stays null and the result carries no clip.
                for (int j = arr.length - 1; j >= 0; j--) {
                    Uri fileUri = arr[j];
                    if (clipData == null) {
                        clipData = new ClipData("Selected files", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(fileUri));
                    } else {
                        clipData.addItem(new ClipData.Item(fileUri));
                    }
                }
                i.setClipData(clipData);

                setResult(RESULT_OK, i);
                finish();
            }
        });
        btnSelect.setEnabled(true);


        fileItemAdapter.setOn(recFiles, true);
        // The cast requires the layout manager attached by setOn to be a LinearLayoutManager;
        // getCurrentScroll and the scroll restore in browse() both use it.
        recLayoutManager = (LinearLayoutManager) recFiles.getLayoutManager();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();
        // Only a file-scheme data Uri with a path sets the start directory; any other Uri falls
        // back to the storage root list.
        if (intent.getData() != null) {
            Uri currentUri = intent.getData();
            if (currentUri != null
                    && currentUri.getScheme() != null
                    && currentUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
                if (currentUri.getPath() != null) {
                    initDir = new File(currentUri.getPath());
                }
            }
        }
        if (intent.getStringArrayExtra(EXTRA_MIME_TYPES) != null) {
            // Read before the first browse() so the first bind already applies the filter.
            mimeTypes = intent.getStringArrayExtra(EXTRA_MIME_TYPES);
        }
        if (initDir == null) {
            browse(storagesFile);
        } else {
            browse(initDir);
        }
    }

    /**
     * Every change to the selection goes through checkSelectedItems so the bottom bar and menu
     * follow the map.
     */
    private void select(Uri uri) {
        selectedItems.put(uri, new Object());
        checkSelectedItems();
    }

    private void unselect(Uri uri) {
        selectedItems.remove(uri);
        checkSelectedItems();
    }

    private boolean isSelected(Uri uri) {
        return selectedItems.get(uri) != null;
    }

    /**
     * A count of 1 is paired with ds_file and larger counts with ds_files; the menu item can be
     * null if the options menu has not been created yet, hence the check.
     */
    private void checkSelectedItems() {
        if (selectedItems.size() > 0) {
            if (selectedItems.size() == 1) {
                txtSelectedCount.setText(String.format(Locale.getDefault(), "%d %s", selectedItems.size(), getString(R.string.ds_file)));
            } else {
                txtSelectedCount.setText(String.format(Locale.getDefault(), "%d %s", selectedItems.size(), getString(R.string.ds_files)));
            }
            layBottomBar.setVisibility(View.VISIBLE);
            if (menuInvertSelection != null) {
                menuInvertSelection.setVisible(true);
            }
        } else {
            layBottomBar.setVisibility(View.GONE);
            txtSelectedCount.setText("");
            menuInvertSelection.setVisible(false);
        }
    }

    /**
     * Moves up one level: the root list closes the activity, a storage root or a directory whose
     * parent is missing or unreadable returns to the root list, and anything else opens its parent.
     */
    private void back() {
        if (currentFile.equals(storagesFile)) {
            finish();
            return;
        } else if (isStorageFile(currentFile) || currentFile.getParentFile() == null || !currentFile.getParentFile().canRead()) {
            browse(storagesFile);
            return;
        }
        // For example, leaving /storage/emulated/0/Download opens /storage/emulated/0.
        browse(currentFile.getParentFile());
    }

    /**
     * Hides the list and shows progress until the listing is ready. On success the UI thread saves
     * the scroll of the directory being left, switches files and currentFile, then restores any
     * saved scroll for the new path. When the file is null or listFiles fails, the old listing
     * stays and only the progress UI is reset.
     */
    private void browse(final File file) {
        swipeRefresh.setRefreshing(true);
        layerDialog.show();
        recFiles.setVisibility(View.INVISIBLE);
        Thread thread = new Thread() {
            @Override
            public void run() {
                File[] files = null;
                if (file != null) {
                    files = getFiles(file);
                }
                if (files != null) {
                    final File[] listed = files;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileSelectActivity.this.files = listed;
                            if (currentFile != null) {
                                // Saved under the path being left, before currentFile is
                                // overwritten; on refresh the two paths are the same, so the
                                // position saved here is restored at once.
                                scrollMap.put(currentFile.getAbsolutePath(), getCurrentScroll());
                            }
                            currentFile = file;

                            fileItemAdapter.notifyDataSetChanged();
                            if (FileSelectActivity.this.files.length > 0) {
                                txtRecHolder.setVisibility(View.GONE);
                            } else {
                                txtRecHolder.setVisibility(View.VISIBLE);
                            }
                            // Posted so the scroll runs after the list has laid out the new data.
                            recFiles.post(new Runnable() {
                                @Override
                                public void run() {
                                    Integer position = scrollMap.get(currentFile.getAbsolutePath());
                                    if (position != null) {
                                        // Removed so a later visit that saved nothing does not
                                        // reuse an old position.
                                        scrollMap.remove(currentFile.getAbsolutePath());
                                        recLayoutManager.scrollToPosition(position);
                                    }
                                    recFiles.setVisibility(View.VISIBLE);
                                    layerDialog.dismiss();
                                    swipeRefresh.setRefreshing(false);
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recFiles.setVisibility(View.VISIBLE);
                            layerDialog.dismiss();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                    // Reached only when listing failed, for example an unreadable directory.
                    Toasted.showText(FileSelectActivity.this, getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                }
            }
        };
        thread.start();
    }

    /**
     * Lists currentFile again; selectAll and invertSelection also use it to rebind the checkboxes.
     */
    private void refresh() {
        browse(currentFile);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private boolean isStorageFile(File file) {
        for (File f : storages) {
            if (f.equals(file)) return true;
        }
        return false;
    }

    /**
     * Returns storages for the pseudo-directory. Otherwise it returns the children sorted with
     * FileUtil.fileComparator, or null when listFiles fails, such as for a non-directory or on an
     * I/O error.
     */
    private File[] getFiles(File file) {
        if (file.equals(storagesFile)) {
            return storages;
        }
        File[] arr = file.listFiles();
        if (arr != null) {
            List<File> list = new ArrayList<>(Arrays.asList(arr));
            Collections.sort(list, FileUtil.fileComparator());
            return list.toArray(new File[0]);
        }
        return null;
    }

    private int getCurrentScroll() {
        // Returns the last fully visible row, which scrollToPosition later brings back into view.
        return recLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation shares back(), so on the root list it closes the activity.
        back();
        return false;
    }

    private boolean checkMimeType(File file, String[] mimeTypes) {
        if (mimeTypes == null) {
            return true;
        }

        String ext = FilenameUtils.getExtension(file.getName());
        String type = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(ext);

        if (type == null) return false;

        // Splits the file's type into major and minor parts for comparison with each pattern.
        String[] arr = type.split("/");
        String majorType = arr[0];
        String minorType = arr[1];

        for (String mt : mimeTypes) {
            arr = mt.split("/");

            if (arr.length != 2) continue;

            if (arr[0].equals("*") && arr[1].equals("*")) return true;

            if (arr[0].equals(majorType)) {
                if (arr[1].equals("*")) return true;
                if (arr[1].equals(minorType)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_file_select_menu, menu);
        menuSelectAll = menu.findItem(R.id.actionSelectAll);
        menuInvertSelection = menu.findItem(R.id.actionInvertSelection);
        // Hidden until checkSelectedItems finds at least one selection.
        menuInvertSelection.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionSelectAll) {
            selectAll();
        } else if (item.getItemId() == R.id.actionInvertSelection) {
            invertSelection();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds every matching file of the current listing only, not of subdirectories; nothing is
     * redrawn when no file qualifies.
     */
    private void selectAll() {
        boolean invalidate = false;
        for (File file : files) {
            if (!file.isFile()) continue;
            if (checkMimeType(file, mimeTypes)) {
                selectedItems.put(Uri.fromFile(file), new Object());
                invalidate = true;
            }
        }
        if (invalidate) {
            checkSelectedItems();
            refresh();
        }
    }

    /**
     * Flips each matching file in the current listing, so selections made in other directories are
     * kept.
     */
    private void invertSelection() {
        boolean invalidate = false;
        for (File file : files) {
            if (!file.isFile()) continue;
            if (checkMimeType(file, mimeTypes)) {
                if (isSelected(Uri.fromFile(file))) {
                    selectedItems.remove(Uri.fromFile(file));
                } else {
                    selectedItems.put(Uri.fromFile(file), new Object());
                }
                invalidate = true;
            }
        }
        if (invalidate) {
            checkSelectedItems();
            refresh();
        }
    }
}
