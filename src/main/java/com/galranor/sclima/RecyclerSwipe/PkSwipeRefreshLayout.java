/*
 * Both constructors end in the two-argument one, so a layout built in code or inflated from XML
 * always starts with the pull turned off.
 */
package com.galranor.sclima.RecyclerSwipe;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The progress spinner of the main and places screens: a SwipeRefreshLayout that takes no pull
 * (disabled), shown and hidden only through setRefreshing.
 */
public class PkSwipeRefreshLayout extends SwipeRefreshLayout {

    public PkSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public PkSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEnabled(false);
    }
}
