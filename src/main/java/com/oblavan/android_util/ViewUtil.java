/*
 * Layout helpers: margins set in pixels, and density-independent units turned into pixels.
 */
package com.oblavan.android_util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

    /**
     * Only views whose layout params carry margins are changed.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            // Changing the params alone does not lay the view out again.
            view.requestLayout();
        }
    }

    public static int dpToPix(Context context, int dp) {
        // Scales by the screen density and rounds: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
