/*
 * Stand-in for NumberProgressBar, whose jar on Maven Central holds only sources that need
 * resources it lacks: a plain horizontal platform progress bar.
 */
package com.daimajia.numberprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class NumberProgressBar extends ProgressBar {

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
