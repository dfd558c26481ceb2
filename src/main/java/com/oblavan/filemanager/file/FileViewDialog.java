/*
 * Shows a small dialog of actions on one file: open it with another app, share it, delete it or
 * rename it. The caller opens it with show(File) or show(Uri), which wrap the target in a
 * FileWrapper before the content is built. Because init() runs on every show, the portrait or
 * landscape layout is picked again each time, which recreate() relies on. Delete and rename report
 * success to the caller's Callback while failures only raise a toast, and each action dismisses
 * the dialog afterwards.
 */
package com.oblavan.filemanager.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.oblavan.android_util.IntentUtil;
import com.oblavan.android_util.ViewUtil;
import com.oblavan.android_util.classes.Toasted;
import com.oblavan.filemanager.R;
import com.oblavan.filemanager.util.FileWrapper;

import java.io.File;

public class FileViewDialog extends AppCompatDialog {

    private Button btnOpenFile;
    private Button btnShare;
    private Button btnDelete;
    private Button btnRename;
    /**
     * Target of every action; set by show(File) or show(Uri) before init binds the buttons, so
     * plain show() relies on an earlier call to one of them.
     */
    private FileWrapper file;
    private Callback callback;

    /**
     * The callback is kept for the lifetime of the dialog and is called only after a successful
     * delete or rename.
     */
    public FileViewDialog(Activity activity, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested in onCreate, before init sets any content view.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Chooses the layout from the current orientation and binds the four buttons to the current
     * file.
     */
    private void init() {
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.file_view_dialog_v);
        } else {
            setContentView(R.layout.file_view_dialog_h);
        }

        btnOpenFile = findViewById(R.id.btnOpenFile);
        btnShare = findViewById(R.id.btnShare);
        btnDelete = findViewById(R.id.btnDelete);
        btnRename = findViewById(R.id.btnRename);

        btnOpenFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Failures to launch a viewer are logged and shown as a toast instead of
                    // propagating.
                    IntentUtil.openWithActivity(
                            getContext(),
                            file.getUri(),
                            file.getType(),
                            true, getContext().getString(R.string.ds_open_file));
                } catch (Exception e) {
                    Log.e(FileViewDialog.class.getName(), Log.getStackTraceString(e));
                    Toasted.showText(getContext(), getContext().getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                }
                dismiss();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShare(
                        getContext(),
                        file.getUri(),
                        getContext().getString(R.string.ds_share));
                dismiss();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback fires only when FileWrapper reports the delete succeeded.
                if (file.delete()) {
                    callback.onDelete(file);
                } else {
                    Toasted.showText(getContext().getApplicationContext(), getContext().getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                }
                dismiss();
            }
        });

        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(getContext());
                editText.setSingleLine(true);
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.ds_rename)
                        .setMessage(R.string.ds_enter_new_file_name)
                        .setView(editText)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The name is trimmed, so input made only of spaces is rejected as
                                // invalid.
                                String name = editText.getText().toString().trim();
                                if (name.equals("")) {
                                    Toasted.showText(getContext().getApplicationContext(), getContext().getString(R.string.ds_invalid_name), Toast.LENGTH_SHORT);
                                } else {
                                    if (file.rename(name)) {
                                        callback.onRename(file);
                                    } else {
                                        Toasted.showText(getContext().getApplicationContext(), getContext().getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        }).setNegativeButton(android.R.string.no, null).create();

                try {
                    // Prefilled with the current name so the user edits rather than retypes it.
                    editText.setText(file.getName());
                    dialog.show();
                    // Margins are applied after show(), once the EditText sits inside the dialog's
                    // layout.
                    ViewUtil.setMargins(editText, ViewUtil.dpToPix(getContext(), 20), 0, ViewUtil.dpToPix(getContext(), 20), 0);
                } catch (Exception e) {
                    Log.e(FileViewDialog.class.getName(), Log.getStackTraceString(e));
                    Toasted.showText(getContext().getApplicationContext(), getContext().getString(R.string.ds_an_error_occurred), Toast.LENGTH_SHORT);
                }

                // Closes this action dialog at once; the rename prompt stays open on its own.
                dismiss();
            }
        });
    }

    public void show(File file) {
        this.file = FileWrapper.fromFile(getContext().getApplicationContext(), file);
        show();
    }

    public void show(Uri uri) {
        file = new FileWrapper(getContext().getApplicationContext(), uri);
        show();
    }

    /**
     * Content is built after super.show(), each time the dialog appears.
     */
    @Override
    public void show() {
        super.show();
        init();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Showing again reruns init, so the layout matches the current orientation, for example after
     * a rotation.
     */
    public void recreate() {
        dismiss();
        show();
    }

    /**
     * Receives the wrapper after a successful delete or rename so the caller can update its own
     * listing.
     */
    public interface Callback {
        void onDelete(FileWrapper file);
        void onRename(FileWrapper file);
    }
}
