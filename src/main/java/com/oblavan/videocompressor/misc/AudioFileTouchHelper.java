/*
 * Swipe handler for a RecyclerView of VideoFile items: a left or right swipe removes that row's
 * entry from the shared ObservableList. Reordering never happens, because onMove always returns
 * false and long-press drag is turned off. The direction and flag overrides only defer to
 * SimpleCallback, which reports the flags given to the constructor.
 */
package com.oblavan.videocompressor.misc;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableList;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.videocompressor.data.VideoFile;

public class AudioFileTouchHelper extends ItemTouchHelper.SimpleCallback {

    private ObservableList<VideoFile> videoFiles;

    public AudioFileTouchHelper(ObservableList<VideoFile> videoFiles) {
        // The first argument is the drag flags, UP and DOWN; the second is the swipe flags, LEFT
        // and RIGHT. SimpleCallback hands these back from getDragDirs and getSwipeDirs.
        super(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
        );

        this.videoFiles = videoFiles;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Both swipe directions take this path. The adapter position is used directly as the list
        // index, so this list must be the one the adapter displays.
        videoFiles.remove(viewHolder.getAdapterPosition());
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public int getDragDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return super.getDragDirs(recyclerView, viewHolder);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
}
