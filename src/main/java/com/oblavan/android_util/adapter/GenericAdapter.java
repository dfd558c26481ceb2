/*
 * A RecyclerView adapter that holds only a context, a row layout and an InstanceCallback. It
 * inflates the layout for every row, hands the view to the callback to make the holder, and
 * forwards binding and the item count to it, so the callback owns the data. setOn attaches the
 * adapter to a RecyclerView with a vertical LinearLayoutManager.
 */
package com.oblavan.android_util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Inflates one row layout for every item and leaves making and binding the holder to the
 * callback.
 */
public class GenericAdapter<VH extends GenericViewHolder> extends RecyclerView.Adapter<VH> {

    private Context context;
    private int layout;
    private InstanceCallback<VH> instanceCallback;

    public GenericAdapter(Context context, int layout, InstanceCallback<VH> instanceCallback) {
        this.context = context;
        this.layout = layout;
        this.instanceCallback = instanceCallback;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType is ignored because one layout serves every row. attachToRoot is false
        // because RecyclerView adds the row itself, while the parent still supplies the layout
        // params.
        return instanceCallback.onCreateViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        instanceCallback.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return instanceCallback.getItemCount();
    }

    /**
     * Shows this adapter's items in a vertical list.
     */
    public void setOn(RecyclerView recyclerView, boolean hasFixedSize) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(hasFixedSize);
        recyclerView.setAdapter(this);
    }

    public interface InstanceCallback<VH> {
        VH onCreateViewHolder(View view);

        void onBindViewHolder(VH holder, int position);

        int getItemCount();
    }
}
