/*
 * An image view that shows the progress_bar drawable fitted to its bounds and, except in the
 * layout editor, starts spinning it as soon as it is constructed.
 */
package com.valbetia.smp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ixreto.R;

public class CustomProgressBar extends ImageView {

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.progress_bar);
		setScaleType(ScaleType.FIT_CENTER);
		if (!isInEditMode()) {
		    // The rotation is only started outside the layout editor.
			Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_animation);
			// The repeat count is forced to infinite here, whatever count the animation resource
			// itself declares.
			rotation.setRepeatCount(Animation.INFINITE);
			startAnimation(rotation);
		}
	}
}
