/*
 * A relative layout that decides whether a touch reaches a child by testing that child's own
 * getHitRect. Children such as ExtendedRadioButton can therefore claim touches outside their drawn
 * bounds.
 */
package com.valbetia.smp.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ExtendedRelativeLayout extends RelativeLayout {

    protected static final String TAG = "ExtendedRelativeLayout";
    
    public ExtendedRelativeLayout(Context context) {
        super(context);
    }

    public ExtendedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * {@inheritDoc}
     *
     * @return {@code true} if the point lies within the child's hit rectangle,
     *         {@code false} otherwise
     */
    @Override
    protected boolean isTransformedTouchPointInView(float x, float y, View child,
                                                    PointF outLocalPoint) {
        // The point is compared directly against the hit rectangle, with no scroll or child
        // transform applied, and outLocalPoint is never written.
        Rect frame = new Rect();
        child.getHitRect(frame);
        
        // The cast truncates, so 10.9 tests as 10; Rect.contains includes the left and top edges
        // but excludes the right and bottom ones.
        return frame.contains((int)x, (int)y);
    }
}
