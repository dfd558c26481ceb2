/*
 * Browses a directory tree from a root given as a file Uri and never goes above that root. Tapping
 * a file opens it in FileViewDialog, and that dialog's delete and rename callbacks list the
 * current directory again. extra_title sets the window title. extra_only_files limits listings to
 * plain files. Listing runs on a worker thread and is swapped in on the UI thread, with the last
 * scroll row of each directory the user leaves kept in scrollMap and restored once on return.
 */
package com.oblavan.filemanager.file;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.oblavan.android_util.FileUtil;
import com.oblavan.android_util.MimeTypeUtil;
import com.oblavan.android_util.Util;
import com.oblavan.android_util.classes.Toasted;
import com.oblavan.android_util.view.LayerDialog;
import com.oblavan.filemanager.R;
import com.oblavan.filemanager.adapter.FileItemAdapter;
import com.oblavan.filemanager.util.FileWrapper;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class DirectoryViewActivity extends AppCompatActivity{

    /**
     * When true, listings drop directories, so only the root's files appear and nothing can be
     * entered; those listings are not sorted.
     */
    private boolean onlyFiles;

    /**
     * Lower bound for back: reaching it and going back closes the activity.
     */
    private File root;
    private File currentFile;
    private File[] files;

    private RecyclerView recFiles;
    private LinearLayoutManager recLayoutManager;

    private TextView txtRecHolder;

    private LayerDialog layerDialog;

    private SwipeRefreshLayout swipeRefresh;

    private FileItemAdapter fileItemAdapter;

    private FileViewDialog fileViewDialog;

    private HashMap<String, Integer> scrollMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_dir_view_layout);

        recFiles = findViewById(R.id.recFiles);
        txtRecHolder = findViewById(R.id.txtRecHolder);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        fileItemAdapter = new FileItemAdapter(this);
        scrollMap = new HashMap<>();
        layerDialog = new LayerDialog(this);

        recFiles.setHasFixedSize(true);
        recFiles.setItemViewCacheSize(20);
        recFiles.setDrawingCacheEnabled(true);
        recFiles.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        files = new File[0];

        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        // Both callbacks list the current directory again, so a deleted or renamed entry shows its
        // new state.
        fileViewDialog = new FileViewDialog(this, new FileViewDialog.Callback() {
            @Override
            public void onDelete(FileWrapper fw) {
                refresh();
            }

            @Override
            public void onRename(FileWrapper fw) {
                refresh();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fileItemAdapter.setAdapterInterface(new FileItemAdapter.AdapterInterface() {
            @Override
            public int getItemCount() {
                return files != null ? files.length : 0;
            }

            @Override
            public void onBindViewHolder(FileItemAdapter.ViewHolder holder, int position) {
                final File file = files[position];

                holder.txtName.setText(file.getName());

                DateFormat formatter = DateFormat.getDateTimeInstance();
                holder.txtDate.setText(formatter.format(file.lastModified()));

                if(file.isFile()){
                    holder.txtSize.setText(Util.bytesToString(file.length(), true));

                    // FilenameUtils.getExtension gives the text after the last dot, or "" when
                    // there is none, which the map resolves to null.
                    String mime = MimeTypeUtil.getMimeTypeMap().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()));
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

                    if(MimeTypeUtil.isImage(mime) || MimeTypeUtil.isVideo(mime)){
                        Glide.with(DirectoryViewActivity.this)
                                .load(Uri.fromFile(file))
                                .thumbnail(0.01f)
                                .into(holder.imgThumb);
                    } else Glide.with(DirectoryViewActivity.this).clear(holder.imgThumb);
                } else {
                    Glide.with(DirectoryViewActivity.this).clear(holder.imgThumb);

                    holder.txtSize.setText(getString(R.string.ds_directory));
                    holder.txtIcon.setText(R.string.ds_glyph_folder);
                }

                // Files open in the dialog and anything else is browsed. An unreadable directory
                // makes listFiles return null, so the view stays put and shows an error toast.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(file.isFile()){
                            fileViewDialog.show(Uri.fromFile(file));
                        } else browse(file);
                    }
                });
            }
        });

        fileItemAdapter.setOn(recFiles, true);

        recLayoutManager = (LinearLayoutManager) recFiles.getLayoutManager();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();

        String title = intent.getStringExtra("extra_title");
        if(title != null) setTitle(title);

        // Defaults to false, which lists directories and files together, sorted.
        onlyFiles = intent.getBooleanExtra("extra_only_files", false);

        if(intent.getData() != null){
            Uri data = intent.getData();

            if(data != null && data.getScheme() != null &&
                    data.getScheme().equals("file") && data.getPath() != null){
                root = new File(data.getPath());
            }

        }

        // Closes at once when no usable root was given: absent, unreadable, or listFiles returns
        // null, as it does for a plain file.
        if(root == null || !root.canRead() || root.listFiles() == null){
            finish();
        } else browse(root);
    }

    /**
     * Same flow as in the directory picker. A null listing leaves files and currentFile unchanged
     * and shows a toast; a success saves the old directory's scroll, then restores the new one's
     * after layout.
     */
    private void browse(final File file){
        swipeRefresh.setRefreshing(true);
        layerDialog.show();

        recFiles.setVisibility(View.INVISIBLE);

        new Thread(){
            @Override
            public void run() {
                File[] files = null;

                if(file != null) files = getFiles(file, onlyFiles);

                if(files != null){
                    final File[] listed = files;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Swapped on the UI thread together with notifyDataSetChanged so the
                            // adapter's count and data stay in step.
                            DirectoryViewActivity.this.files = listed;

                            // Remember the scroll position of the directory being left
                            if(currentFile != null)
                                scrollMap.put(currentFile.getAbsolutePath(), getCurrentScroll());

                            // Changed only after the previous path's scroll has been stored, so
                            // the saved row belongs to the directory being left.
                            currentFile = file;

                            fileItemAdapter.notifyDataSetChanged();

                            if(DirectoryViewActivity.this.files.length > 0) txtRecHolder.setVisibility(View.GONE);
                            else txtRecHolder.setVisibility(View.VISIBLE);

                            // Runs after the list takes the new rows. The saved entry is used once
                            // and removed. Example: leaving /root/a at row 7 and coming back shows
                            // row 7 again.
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
                    Toasted.showText(DirectoryViewActivity.this,
                            getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                }

            }
        }.start();
    }

    private void refresh(){
        browse(currentFile);
    }

    /**
     * Entries are only entered by tapping children of the current directory, so stepping to
     * parents from below the root arrives back at root, which closes the activity.
     */
    private void back(){
        if(currentFile.equals(root))
            finish();
        else browse(currentFile.getParentFile());
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Returns null when listFiles fails. With onlyFiles, plain files are kept in listFiles order;
     * otherwise all entries are sorted with FileUtil.fileComparator.
     */
    private File[] getFiles(File file, boolean onlyFiles){
        File[] files = file.listFiles();

        if(files != null){
            if(onlyFiles){
                ArrayList<File> allowedFiles = new ArrayList<>();
                for(File f : files) if(f.isFile()) allowedFiles.add(f);

                return allowedFiles.toArray(new File[0]);
            } else {
                ArrayList<File> filesList = new ArrayList<>(Arrays.asList(files));

                Collections.sort(filesList, FileUtil.fileComparator());

                return filesList.toArray(new File[0]);
            }
        } else return null;
    }

    /**
     * Up in the action bar steps back one level like the back key; false reports it as not
     * consumed.
     */
    @Override
    public boolean onSupportNavigateUp() {
        back();

        return false;
    }

    /**
     * When the activity gets configuration changes itself, an open file dialog is rebuilt so it
     * fits the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(fileViewDialog.isShowing())
            fileViewDialog.recreate();
    }


    /**
     * Last fully visible row, or RecyclerView.NO_POSITION (-1) when none is fully visible.
     */
    private int getCurrentScroll(){
        return recLayoutManager.findLastCompletelyVisibleItemPosition();
    }

}
