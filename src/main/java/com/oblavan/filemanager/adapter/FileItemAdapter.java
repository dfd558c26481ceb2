/*
 * Supplies the rows of the file manager lists through GenericAdapter, with a Rows object as its
 * InstanceCallback. Rows makes a ViewHolder that looks up the row's name, size, date, icon,
 * thumbnail and check box once per inflated view. It passes binding and the count on to an
 * AdapterInterface that setAdapterInterface supplies later.
 */
package com.oblavan.filemanager.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.oblavan.android_util.adapter.GenericAdapter;
import com.oblavan.android_util.adapter.GenericViewHolder;
import com.oblavan.filemanager.R;

/**
 * Rows of the file manager's lists; what a row shows is left to the AdapterInterface.
 */
public class FileItemAdapter extends GenericAdapter<FileItemAdapter.ViewHolder> {

    private final Rows rows;

    public FileItemAdapter(Context context) {
        this(context, new Rows());
    }

    /**
     * Rows is built before super so that the same object can go to GenericAdapter and also be kept
     * here for setAdapterInterface; a field can't be used before super returns.
     */
    private FileItemAdapter(Context context, Rows rows) {
        super(context, R.layout.file_item_layout, rows);
        this.rows = rows;
    }

    public void setAdapterInterface(AdapterInterface adapterInterface) {
        rows.adapterInterface = adapterInterface;
    }

    private static class Rows implements InstanceCallback<ViewHolder> {

        private AdapterInterface adapterInterface;

        @Override
        public ViewHolder onCreateViewHolder(View view) {
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            adapterInterface.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // Until an interface is set the count is 0, so RecyclerView asks for no rows and
            // onBindViewHolder is not reached while the interface is null.
            return adapterInterface != null ? adapterInterface.getItemCount() : 0;
        }
    }

    public interface AdapterInterface {
        int getItemCount();

        void onBindViewHolder(ViewHolder viewHolder, int position);
    }

    public static class ViewHolder extends GenericViewHolder {

        public TextView txtName, txtSize, txtDate, txtIcon;
        public ImageView imgThumb;
        public CheckBox chbSelected;

        public ViewHolder(@NonNull View view) {
            super(view);
            txtName = view.findViewById(R.id.txtName);
            txtSize = view.findViewById(R.id.txtSize);
            txtDate = view.findViewById(R.id.txtDate);
            txtIcon = view.findViewById(R.id.txtIcon);
            imgThumb = view.findViewById(R.id.imgThumb);
            chbSelected = view.findViewById(R.id.chbSelected);
        }
    }
}
