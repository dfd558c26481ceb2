/*
 * A plain RecyclerView holder for one row view, and the bound GenericAdapter puts on its holder
 * type.
 */
package com.oblavan.android_util.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GenericViewHolder extends RecyclerView.ViewHolder {

    public GenericViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
