/*
 * Row holder for a RecyclerView list that looks up its eight child views once, when it is built,
 * and exposes them through getters. Binding code can then fill the filename, duration, extension,
 * format and size text and reach the two cards and the choose-files layout without searching the
 * view tree again.
 */
package com.oblavan.videocompressor.misc;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.oblavan.android_util.adapter.GenericViewHolder;
import com.oblavan.videocompressor.R;

public class AudioFileViewHolder extends GenericViewHolder {

    private TextView txtFilename;
    private TextView txtDuration;
    private TextView txtExt;
    private TextView txtFormat;
    private CardView dummyView;
    private CardView fileView;
    private LinearLayout layChooseFiles;
    private TextView txtSize;

    /**
     * findViewById returns null for any id missing from the inflated layout, and the matching
     * getter then returns null. The view passed in must therefore be the row layout that carries
     * all these ids.
     */
    public AudioFileViewHolder(@NonNull View view) {
        super(view);

        txtFilename = view.findViewById(R.id.txtFilename);
        txtDuration = view.findViewById(R.id.txtDuration);
        txtExt = view.findViewById(R.id.txtExt);
        txtFormat = view.findViewById(R.id.txtFormat);
        dummyView = view.findViewById(R.id.dummyView);
        fileView = view.findViewById(R.id.fileView);
        layChooseFiles = view.findViewById(R.id.layChooseFiles);
        txtSize = view.findViewById(R.id.txtSize);
    }

    public TextView getTxtFilename() {
        return txtFilename;
    }

    public TextView getTxtDuration() {
        return txtDuration;
    }

    public TextView getTxtExt() {
        return txtExt;
    }

    public TextView getTxtFormat() {
        return txtFormat;
    }

    public CardView getDummyView() {
        return dummyView;
    }

    public CardView getFileView() {
        return fileView;
    }

    public LinearLayout getLayChooseFiles() {
        return layChooseFiles;
    }

    public TextView getTxtSize() {
        return txtSize;
    }
}
