/*
 * setExpand keeps the flag and the children's visibility in step, and the click listener installed
 * in the constructor goes through it too. A tap and a call from code therefore hide the same
 * children; the listener is only told after a tap, and it receives the new state.
 */
package com.galranor.sclima.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical row that expands and collapses. The first child is the header and is always shown;
 * every later child is the expandable part, shown only while expanded. A tap on the row toggles
 * it and tells the listener; setExpand only sets the state and tells no one.
 */
public class ExpandableLayout extends LinearLayout {

    public interface OnExpandListener {
        void onExpandChanged(boolean expanded);
    }

    /**
     * Starts false, but the constructor never calls setExpand, so children keep their inflated
     * visibility until the first setExpand call or tap.
     */
    private boolean expanded;
    private OnExpandListener listener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called after setExpand, so the value it gets is the state just
                // set.
                setExpand(!expanded);
                if (listener != null) listener.onExpandChanged(expanded);
            }
        });
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public void setExpand(boolean expand) {
        expanded = expand;
        // Starts at 1 to leave the header alone. A child added after the last call keeps its own
        // visibility until setExpand runs again.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(expand ? VISIBLE : GONE);
        }
    }
}
