package com.galranor.sclima.RecyclerSwipe;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh spinner of the main and places screens: a plain SwipeRefreshLayout.
 */
public class PkSwipeRefreshLayout extends SwipeRefreshLayout {

    public PkSwipeRefreshLayout(Context context) {
        super(context);
    }

    public PkSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
