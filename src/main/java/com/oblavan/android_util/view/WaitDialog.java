package com.oblavan.android_util.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A spinning wheel that the user can't dismiss, shown while work runs.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Activity activity) {
        super(activity);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }
}
