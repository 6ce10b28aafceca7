/*
 * An image view that spins the themed progress drawable from the moment it is built, outside the
 * layout editor. It keeps the animation in a field so stop() can cancel it, remove it from the
 * view and hide the view.
 */
package com.valbetia.smp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixreto.R;

public class CustomProgressBarTheme extends ImageView {

	private Animation rotation;
	
	public CustomProgressBarTheme(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.progress_bar_theme);
		setScaleType(ScaleType.FIT_CENTER);
		if (!isInEditMode()) {
		    // The rotation is only started outside the layout editor.
			rotation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
			rotation.setRepeatCount(Animation.INFINITE);
			startAnimation(rotation);
		}
	}

	/**
	 * Ends the spinner for good: it cancels the stored animation, detaches it from the view and
	 * then hides the view.
	 */
	public void stop() {
		rotation.cancel();
		clearAnimation();
		// INVISIBLE rather than GONE, so the spinner keeps its space in the surrounding layout.
		setVisibility(View.INVISIBLE);
	}
}
