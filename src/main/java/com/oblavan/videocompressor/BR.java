package com.oblavan.videocompressor;

/**
 * Holds the Data Binding generated BR constants.
 */
public class BR {
    /**
     * Zero is the id Data Binding uses to mean every bindable property.
     */
    public static final int _all = 0;
}
