/*
 * Stand-in for the Google native ads template class of this name (not rebuilt): no native ad ever
 * loads here, so it is never handed one. Only the members the app calls.
 */
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {

    private NativeTemplateStyle() {
    }

    public static class Builder {

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
