/*
 * A radio button that reports a hit rectangle larger than its drawn bounds, so a parent that
 * routes touches by getHitRect treats nearby touches as landing on it.
 */
package com.valbetia.smp.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class ExtendedRadioButton extends RadioButton {

    /**
     * Raw pixels, not dp: 30 px on each side and 20 px above and below, so a 100x40 button gets a
     * 160x80 hit area.
     */
    protected static final int LEFT_RIGHT_PADDING = 30;
    protected static final int TOP_BOTTOM_PADDING = 20;
    
    public ExtendedRadioButton(Context context) {
        super(context);
    }

    public ExtendedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    // Enlarges the touchable area beyond the visible bounds.
    @Override
    public void getHitRect(Rect outRect) {
        outRect.set(getLeft() - LEFT_RIGHT_PADDING, getTop() - TOP_BOTTOM_PADDING, getRight() + LEFT_RIGHT_PADDING, getBottom() + TOP_BOTTOM_PADDING);
    }
}
