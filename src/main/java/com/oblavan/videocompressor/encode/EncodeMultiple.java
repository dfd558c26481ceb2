/*
 * Compresses a batch of videos one after another on a background thread and reports each step
 * through Callback. For every file it copies the input into a private work directory, has
 * EncodeTask write the result into a finished directory, then copies that result into a file
 * created in the chosen output directory and deletes the intermediate copies. Counters for errors,
 * successes and total output size, plus the current index and filename, are shared fields that the
 * callbacks and getters read. cancel sets a flag checked after each file; both private directories
 * are emptied once the loop ends.
 */
package com.oblavan.videocompressor.encode;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.oblavan.filemanager.util.FileWrapper;
import com.oblavan.videocompressor.data.VideoFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class EncodeMultiple {

    private boolean cancel;
    private boolean complete;
    private int errorCount;
    private int successCount;
    private long totalFilesSize;

    private int index;
    private String filename;
    private int length;

    /**
     * One EncodeTask is reused for every file in every batch.
     */
    private EncodeTask encodeTask;
    private Context context;
    private File workFile;
    private File finishedFile;
    private FileWrapper finalFile;
    private Uri finalFileUri;

    EncodeMultiple(Context context) {
        this.context = context;
        encodeTask = new EncodeTask();
    }

    /**
     * Returns at once; the whole batch runs on a newly started thread.
     */
    public void encode(final VideoFile[] videoFiles, final String outDirUri, final EncodeOptions encodeOptions, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                // Counters and flags are reset at the start of each run, so a reused instance
                // reports only the current batch.
                errorCount = 0;
                successCount = 0;
                totalFilesSize = 0;

                cancel = false;
                index = 0;
                complete = false;
                length = videoFiles.length;

                for (int i = 0; i < videoFiles.length; i++) {
                    index = i;
                    String uriStr = videoFiles[i].getUri();
                    FileWrapper inputFile = new FileWrapper(context, uriStr);
                    FileWrapper outputDirFile = new FileWrapper(context, outDirUri);

                    boolean error = false;
                    // Cleared each pass so the catch block below deletes only a destination made
                    // for this file.
                    finalFile = null;
                    try {
                        // create temp and final files
                        filename = inputFile.getName();
                        String baseName = FilenameUtils.getBaseName(filename);
                        workFile = new File(getWorkDir(), FilenameUtils.getName(filename));
                        // FilenameUtils.getName drops any path part, but a name such as ".." still
                        // resolves outside; comparing canonical parents rejects it, e.g. work/..
                        // canonicalises to the app files directory, whose parent is not work.
                        File workParent = workFile.getCanonicalFile().getParentFile();
                        if (workParent == null || !workParent.equals(getWorkDir().getCanonicalFile()))
                            throw new IOException("Invalid file name: " + filename);
                        // The output always ends in .mp4 with the input's base name, e.g. clip.mov
                        // becomes clip.mp4.
                        finishedFile = new File(getFinishedDir(), baseName + ".mp4");
                        finalFile = outputDirFile.createFile(finishedFile.getName());
                        finalFileUri = finalFile.getUri();

                        // copy input file to work directory
                        InputStream in = inputFile.openInputStream();
                        OutputStream out = new FileOutputStream(workFile);
                        IOUtils.copy(in, out);
                        in.close();
                        out.close();
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // Some exceptions carry no message; the stack trace is used so onError
                        // still gets text.
                        if (message == null) message = Log.getStackTraceString(e);
                        error = true;
                        // The destination created above is removed again, as on an encode error.
                        if (finalFile != null) finalFile.delete();
                        errorCount++;
                        callback.onError(index, videoFiles.length, message);
                    }

                    // A file that failed to prepare skips encoding but still reaches the cancel
                    // check below.
                    if (!error) {
                        encodeTask.encode(workFile, finishedFile, encodeOptions, new EncodeTask.Callback() {
                            @Override
                            public void onStart() {
                                callback.onStart(index, videoFiles.length, filename);
                            }

                            @Override
                            public void onProgress(int progress, long time, long duration, long size) {
                                callback.onProgress(index, videoFiles.length, progress, time, duration, size);
                            }

                            // On cancel the finished copy, work copy and output file are all
                            // removed; a failure deleting the output is swallowed. Counters are
                            // left unchanged.
                            @Override
                            public void onCancel() {
                                finishedFile.delete();
                                workFile.delete();
                                try {
                                    finalFile.delete();
                                } catch (Exception ignore) {
                                }
                            }

                            @Override
                            public void onSuccess() {
                                boolean success = true;
                                // successCount and totalFilesSize change only after the copy to
                                // the output directory completes; any exception here counts as an
                                // error instead, and onSuccess is not sent.
                                try {
                                    // delete work copy of the input file
                                    workFile.delete();

                                    // copy finished file to output directory
                                    InputStream in = new FileInputStream(finishedFile);
                                    OutputStream out = finalFile.openOutputStream();
                                    IOUtils.copy(in, out);
                                    in.close();
                                    out.close();

                                    // delete finished file
                                    finishedFile.delete();

                                    // increase success count
                                    successCount++;

                                    // update total size of output files
                                    long outputFileSize = finalFile.length();
                                    totalFilesSize += outputFileSize;
                                } catch (Exception e) {
                                    success = false;
                                    errorCount++;
                                    callback.onError(index, videoFiles.length, e.getMessage());
                                }

                                if (success)
                                    callback.onSuccess(index, videoFiles.length, finalFileUri.toString());
                            }

                            @Override
                            public void onError(String msg) {
                                finishedFile.delete();
                                workFile.delete();
                                try {
                                    finalFile.delete();
                                } catch (Exception ignore) {
                                }

                                errorCount++;
                                callback.onError(index, videoFiles.length, msg);
                            }

                            @Override
                            public void onFinish() {
                                // Passes the running totals for the batch so far, not values for
                                // this file alone.
                                callback.onFinish(index, videoFiles.length, errorCount, successCount, totalFilesSize);
                            }
                        });
                    }

                    // cancel is checked only between files, after encodeTask.encode returns;
                    // onCancel reports the index of the last file handled and the loop stops.
                    if (cancel) {
                        callback.onCancel(index, videoFiles.length);
                        break;
                    }
                }

                // Runs whether the loop finished or broke on cancel, so leftovers in work and
                // finished are removed before onComplete.
                cleanDirs();

                complete = true;
                callback.onComplete(errorCount, successCount, totalFilesSize, cancel);
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
        encodeTask.cancel();
    }

    /**
     * Creates the directory on first use under the app's private files directory; getFinishedDir
     * does the same for finished.
     */
    private File getWorkDir() {
        File dir = new File(context.getFilesDir().getAbsolutePath(), "work");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private File getFinishedDir() {
        File dir = new File(context.getFilesDir().getAbsolutePath(), "finished");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Deletes only the direct entries of both directories; listFiles returns null when a directory
     * cannot be listed, and that case is skipped.
     */
    private void cleanDirs() {
        File[] workFiles = getWorkDir().listFiles();
        if (workFiles != null) {
            for (File file : workFiles) {
                file.delete();
            }
        }

        File[] finishedFiles = getFinishedDir().listFiles();
        if (finishedFiles != null) {
            for (File file : finishedFiles) {
                file.delete();
            }
        }
    }

    /**
     * index is zero-based and length is the batch size; onComplete is sent once per encode call,
     * at the end of its thread.
     */
    public interface Callback {
        void onStart(int index, int length, String filename);

        void onProgress(int index, int length, int progress, long time, long duration, long size);

        void onSuccess(int index, int length, String uri);

        void onError(int index, int length, String message);

        void onFinish(int index, int length, int errorCount, int successCount, long finishedFilesSize);

        void onCancel(int index, int length);

        void onComplete(int errorCount, int successCount, long finishedFilesSize, boolean canceled);
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public long getTotalFilesSize() {
        return totalFilesSize;
    }

    public boolean isCancel() {
        return cancel;
    }

    public int getIndex() {
        return index;
    }

    public EncodeTask getEncodeTask() {
        return encodeTask;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getLength() {
        return length;
    }

}
