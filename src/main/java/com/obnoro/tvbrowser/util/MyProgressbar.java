package com.obnoro.tvbrowser.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The page-load bar of the web page: a horizontal progress bar, 0 to 100.
 */
public class MyProgressbar extends ProgressBar {

    public MyProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
