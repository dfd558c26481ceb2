package com.oblavan.videocompressor.data;

/**
 * Outcome of one batch: file counts, total output size and output size as a percentage of the
 * input size.
 */
public class Results {

    private int success;
    private int error;
    private long finalSize;
    private int compressionRatio;

    public Results(int success, int error, long finalSize, int compressionRatio) {
        this.success = success;
        this.error = error;
        this.finalSize = finalSize;
        this.compressionRatio = compressionRatio;
    }

    public int getSuccess() {
        return success;
    }

    public int getError() {
        return error;
    }

    public long getFinalSize() {
        return finalSize;
    }

    public int getCompressionRatio() {
        return compressionRatio;
    }
}
