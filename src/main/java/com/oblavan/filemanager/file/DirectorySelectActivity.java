/*
 * Lets the user pick a directory and hands it back to the caller as a file Uri result. It starts
 * at the list of storage roots, or at a readable start directory passed as a file Uri in the
 * launching intent. browse lists a directory on a worker thread, then swaps the list in on the UI
 * thread; the adapter callback draws rows from the shared files array. The storage list is a
 * sentinel File held in currentFile, so browse, back and refresh handle it like any other
 * directory. scrollMap keeps the scroll row of each directory the user leaves and restores it once
 * on return.
 */
package com.oblavan.filemanager.file;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.android_util.FileStorageManager;
import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.MimeTypeUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.ViewUtil;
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
import java.util.Locale;

public class DirectorySelectActivity extends AppCompatActivity{

    /**
     * Set only from a file-scheme Uri with a path in the launching intent; otherwise it stays
     * null.
     */
    private File initDir;
    /**
     * currentFile is null until the first listing succeeds. storagesFile is a sentinel matched
     * with File.equals, which compares paths, not a real directory.
     */
    private File currentFile, storagesFile;
    /**
     * The adapter reads files, and it is replaced only on the UI thread. storages is built once in
     * onCreate, in the order getStoragePaths gives, and the binder labels index 0 as internal
     * memory.
     */
    private File[] files, storages;

    private RecyclerView recFiles;
    private LinearLayoutManager recLayoutManager;

    private TextView txtRecHolder;

    private LayerDialog layerDialog;

    private SwipeRefreshLayout swipeRefresh;

    private FileItemAdapter fileItemAdapter;

    /**
     * Maps a directory's absolute path to the last fully visible row when that directory was left;
     * the sentinel has an entry too.
     */
    private HashMap<String, Integer> scrollMap;

    private Button btnSelect;

    /**
     * Null until the options menu is inflated, which can happen after a listing ends, so browse
     * checks for null before toggling it.
     */
    private MenuItem menuNewDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dir_select_layout);

        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        btnSelect = findViewById(R.id.btnSelect);

        fileItemAdapter = new FileItemAdapter(this);
        layerDialog = new LayerDialog(this);

        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Empty until the first listing, so getItemCount returns 0 instead of reading a null
        // array.
        files = new File[0];

        scrollMap = new HashMap<>();
        // Placeholder entry standing for the list of storage roots
        storagesFile = new File("*storages*");

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<File> filesFromPaths = new ArrayList<>();
        for(String path : FileStorageManager.getStoragePaths(this))
            filesFromPaths.add(new File(path));

        storages = filesFromPaths.toArray(new File[0]);

        fileItemAdapter.setAdapterInterface(new FileItemAdapter.AdapterInterface() {
            @Override
            public int getItemCount() {
                return files != null ? files.length : 0;
            }

            @Override
            public void onBindViewHolder(FileItemAdapter.ViewHolder holder, int position) {
                final File file = files[position];

                // Storage-list rows show fixed labels chosen by position, not file names, and no
                // date.
                if(currentFile.equals(storagesFile)){
                    holder.txtSize.setText(R.string.ds_storage);
                    holder.txtDate.setText("");

                    if(position == 0){
                        holder.txtIcon.setText(R.string.ds_glyph_internal_storage);
                        holder.txtName.setText(R.string.ds_internal_memory);
                    }

                    if(position > 0){
                        holder.txtIcon.setText(R.string.ds_glyph_sd_card);

                        // Numbering starts at 0 for the second row: with two storages the second
                        // row reads just as the SD card label; with three, rows 1 and 2 get the
                        // numbers 0 and 1 (position - 1).
                        if(storages.length <= 2)
                            holder.txtName.setText(R.string.ds_sd_card);
                        else holder.txtName.setText(String.format(Locale.getDefault(), "%s %d",
                                getString(R.string.ds_sd_card), position - 1));
                    }

                    // Holders are recycled, so clearing Glide stops an image from an earlier
                    // binding staying on a storage row.
                    Glide.with(DirectorySelectActivity.this).clear(holder.imgThumb);
                } else {
                    holder.txtName.setText(file.getName());

                    DateFormat formatter = DateFormat.getDateTimeInstance();
                    holder.txtDate.setText(formatter.format(file.lastModified()));

                    if(file.isFile()){
                        holder.txtSize.setText(Util.bytesToString(file.length(), true));

                        // An unknown extension gives a null type, turned into "" so every
                        // MimeTypeUtil check gets a string; the first category that matches picks
                        // the glyph.
                        String mime = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FileUtil.getFileExtension(file.getName()));
                        if(mime == null)
                            mime = "";

                        if(MimeTypeUtil.isImage(mime)){
                            holder.txtIcon.setText(R.string.ds_glyph_image);
                        } else if(MimeTypeUtil.isVideo(mime)){
                            holder.txtIcon.setText(R.string.ds_glyph_video);
                        } else if(MimeTypeUtil.isAudio(mime)){
                            holder.txtIcon.setText(R.string.ds_glyph_audio);
                        } else if(MimeTypeUtil.isText(mime)){
                            holder.txtIcon.setText(R.string.ds_glyph_text);
                        } else if(MimeTypeUtil.isApplication(mime)){
                            holder.txtIcon.setText(R.string.ds_glyph_application);
                        } else holder.txtIcon.setText(R.string.ds_glyph_file);

                        // thumbnail(0.01f) shows a preview at 1% of the target size while the full
                        // image loads.
                        if(MimeTypeUtil.isImage(mime) || MimeTypeUtil.isVideo(mime)){
                            Glide.with(DirectorySelectActivity.this)
                                    .load(Uri.fromFile(file))
                                    .thumbnail(0.01f)
                                    .into(holder.imgThumb);
                        } else Glide.with(DirectorySelectActivity.this).clear(holder.imgThumb);
                    } else {
                        Glide.with(DirectorySelectActivity.this).clear(holder.imgThumb);

                        holder.txtSize.setText(getString(R.string.ds_directory));
                        holder.txtIcon.setText(R.string.ds_glyph_folder);
                    }
                }

                // Only readable directories open, and files do nothing. Unreadable directories are
                // skipped here because their listFiles would fail and browse would only show an
                // error.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(file.isDirectory() && file.canRead()){
                            browse(file);
                        }
                    }
                });
            }
        });

        // Returns currentFile as a file Uri with RESULT_OK. The button is disabled on the storage
        // list, so the sentinel is not returned.
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.fromFile(currentFile));

                setResult(RESULT_OK, intent);

                finish();
            }
        });

        fileItemAdapter.setOn(recFiles, true);

        // getCurrentScroll and the scroll restore in browse both use this manager, so the list
        // must have a LinearLayoutManager by this point.
        recLayoutManager = (LinearLayoutManager) recFiles.getLayoutManager();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();

        // Only file-scheme Uris that have a path set initDir; content Uris and others fall back to
        // the storage list below.
        if(intent.getData() != null){
            Uri data = intent.getData();

            if(data != null && data.getScheme() != null &&
                    data.getScheme().equals("file") && data.getPath() != null){
                initDir = new File(data.getPath());
            }
        }

        // A start directory that is gone or unreadable starts at the storage list too.
        if(initDir == null || !initDir.isDirectory() || !initDir.canRead())
            browse(storagesFile);
        else browse(initDir);
    }

    /**
     * A storage root, or a directory whose parent is missing or unreadable, goes back to the
     * storage list, not to its real parent. Back from the storage list closes the activity without
     * a result.
     */
    private void back(){
        if(currentFile.equals(storagesFile))
            finish();
        else if(isStorageFile(currentFile) || currentFile.getParentFile() == null || !currentFile.getParentFile().canRead())
            browse(storagesFile);
        else browse(currentFile.getParentFile());
    }

    /**
     * Shows the refresh spinner and overlay and hides the list. It lists the directory off the UI
     * thread, then on success records the old directory's scroll, makes file current and restores
     * its scroll. When the listing returns null, files and currentFile stay as they were and an
     * error toast is shown.
     */
    private void browse(final File file){
        swipeRefresh.setRefreshing(true);
        layerDialog.show();

        recFiles.setVisibility(View.INVISIBLE);

        new Thread(){
            @Override
            public void run() {
                // A null file, as refresh passes before any listing has worked, goes to the error
                // branch.
                File[] files = null;

                if(file != null) files = getFiles(file);

                if(files != null){
                    final File[] listed = files;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The array and notifyDataSetChanged change together on the UI thread,
                            // so the adapter never counts one array and binds from another.
                            DirectorySelectActivity.this.files = listed;

                            // Remember the scroll position of the directory being left
                            if(currentFile != null)
                                scrollMap.put(currentFile.getAbsolutePath(), getCurrentScroll());

                            // Set only after the old path's scroll is stored, so the entry goes
                            // under the directory being left. On refresh both are the same path,
                            // so the position is saved and then restored in place.
                            currentFile = file;

                            fileItemAdapter.notifyDataSetChanged();

                            if(DirectorySelectActivity.this.files.length > 0) txtRecHolder.setVisibility(View.GONE);
                            else txtRecHolder.setVisibility(View.VISIBLE);

                            // The storage list can't be returned or have folders made in it, so
                            // both actions are turned off there.
                            if(currentFile.equals(storagesFile)){
                                btnSelect.setEnabled(false);

                                if(menuNewDir != null) {
                                    menuNewDir.setEnabled(false);
                                    menuNewDir.setVisible(false);
                                }
                            } else {
                                btnSelect.setEnabled(true);

                                if(menuNewDir != null) {
                                    menuNewDir.setEnabled(true);
                                    menuNewDir.setVisible(true);
                                }
                            }

                            // Posted so it runs after the list has taken the new data; scrolling
                            // earlier would act on the old rows. Example: leaving /a with row 12
                            // last fully visible stores 12, and returning to /a scrolls to 12 and
                            // drops the entry.
                            recFiles.post(new Runnable() {
                                @Override
                                public void run() {
                                    Integer position = scrollMap.get(currentFile.getAbsolutePath());

                                    if(position != null){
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
                    Toasted.showText(DirectorySelectActivity.this,
                            getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                }

            }
        }.start();
    }

    private void refresh(){
        browse(currentFile);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Matches by path equality against the roots from getStoragePaths, so a root reached by
     * another path form isn't matched.
     */
    private boolean isStorageFile(File file){
        for(File f : storages){
            if(f.equals(file)) return true;
        }
        return false;
    }

    /**
     * The sentinel yields the storages array itself, unsorted. Real directories are sorted with
     * FileUtil.fileComparator. It returns null when listFiles fails, for an unreadable path or one
     * that is not a directory.
     */
    private File[] getFiles(File file){
        if(file.equals(storagesFile)){
            return storages;
        } else {
            File[] files = file.listFiles();

            if(files != null){
                ArrayList<File> filesList = new ArrayList<>(Arrays.asList(files));

                Collections.sort(filesList, FileUtil.fileComparator());

                return filesList.toArray(new File[0]);
            } else return null;
        }
    }

    /**
     * Index of the last fully visible row, or RecyclerView.NO_POSITION (-1) when no row is fully
     * visible.
     */
    private int getCurrentScroll(){
        return recLayoutManager.findLastCompletelyVisibleItemPosition();
    }

    /**
     * Action-bar Up steps back one level like the back key instead of jumping to a parent
     * activity; false tells the framework nothing more was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        back();

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_dir_select_menu, menu);

        // Kept so browse can hide the item on the storage list and show it elsewhere.
        menuNewDir = menu.findItem(R.id.actionNewDir);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.actionNewDir){
            final EditText editText = new EditText(this);
            editText.setSingleLine(true);

            new AlertDialog.Builder(DirectorySelectActivity.this)
                    .setTitle(R.string.ds_new_directory)
                    .setMessage(R.string.ds_enter_dir_name)
                    .setView(editText)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString().trim();

                            // Blank or all-space input is rejected before any file call.
                            if(name.equals("")){
                                Toasted.showText(getApplicationContext(),
                                        getString(R.string.ds_invalid_name), Toast.LENGTH_SHORT);

                                return;
                            }

                            // The new folder is made inside currentFile. mkdir fails when the name
                            // already exists or the parent can't be written. On success refresh
                            // lists the directory again and keeps the scroll.
                            File directory = new File(currentFile, name);

                            if(directory.mkdir()){
                                refresh();
                            } else Toasted.showText(getApplicationContext(),
                                    getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();

            // Margins are applied after show() so they take effect on the dialog's field: 20dp
            // left and right.
            ViewUtil.setMargins(editText, ViewUtil.dpToPix(this, 20),
                    0, ViewUtil.dpToPix(this, 20), 0);
        }

        // Every item is passed to super, including after the new-folder dialog opens.
        return super.onOptionsItemSelected(item);
    }

}
