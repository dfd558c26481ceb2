package com.oblavan.videocompressor;

/**
 * This class is empty. It is only here to trigger data binding generation.
 */
public class DataBindingTriggerClass {
}
