package com.oblavan.android_util.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A wait wheel on a see-through layer over the screen, so that nothing is tapped while a listing
 * loads.
 */
public class LayerDialog extends WaitDialog {

    public LayerDialog(Activity activity) {
        super(activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
