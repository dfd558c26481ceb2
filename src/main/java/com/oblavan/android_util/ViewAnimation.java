/*
 * Animates a view's layout height frame by frame with a ValueAnimator. Expand measures the height
 * the view wants at its parent's width and grows it from zero, while collapse shrinks it from the
 * current height to zero. At the end animateHeight sets the final visibility.
 */
package com.oblavan.android_util;

import android.animation.AnimatorListenerAdapter;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grows or shrinks a view's height; the view ends shown at its own height, or gone.
 */
public class ViewAnimation {

    private static final long DURATION = 300;

    public static void expandViewVertical(final View view) {
        // The view is measured against the parent's current width with no height limit, so the
        // parent must already be laid out for the target height to fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is set to zero before the view is shown, so it does not flash at full size on
        // the first frame.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
    }

    public static void collapseViewVertical(final View view) {
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    private static void animateHeight(final View view, int from, int to, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the layout params, and requestLayout is what
                // makes the new height take effect.
                view.getLayoutParams().height = (int) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                // Back to its own height, so later content changes size it again
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }
}
