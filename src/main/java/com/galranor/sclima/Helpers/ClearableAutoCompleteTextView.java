/*
 * Extends the autocomplete text field with a clear icon drawn at its right edge; a touch released
 * over that icon empties the text through clearAction, whose default callback sets an empty
 * string. Each constructor loads the icon before setupClearButton places it and installs the touch
 * listener, because the hit test needs the icon's width.
 */
package com.galranor.sclima.Helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.galranor.sclima.R;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

    public interface ClearCallback {

        void clear();
    }

    private final ClearCallback clearCallback = new ClearCallback() {

        @Override
        public void clear() {
            setText("");
        }
    };
    private ClearCallback clearAction = clearCallback;
    private Drawable clearIcon;

    public ClearableAutoCompleteTextView(final Context context) {
        super(context);
        clearIcon = getResources().getDrawable(R.mipmap.ic_action_clear);
        setupClearButton();
    }

    public ClearableAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        clearIcon = getResources().getDrawable(R.mipmap.ic_action_clear);
        setupClearButton();
    }

    public ClearableAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearIcon = getResources().getDrawable(R.mipmap.ic_action_clear);
        setupClearButton();
    }

    private void setupClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of the compound drawables is the right one; with it removed there is
                // nothing to hit, so the touch is ignored.
                if (getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // Touch released over the clear icon at the right edge
                if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    // Example: width 400, right padding 16 and an icon 48 wide put the hit zone at
                    // x above 336.
                    clearAction.clear();
                }

                // Always returns false so the text view still receives the event through its
                // normal touch handling.
                return false;
            }
        });
    }

}
