package com.valbetia.smp.common;

import android.content.Context;
import android.widget.TextView;

import com.calbetra.R;

/**
 * This class holds logic for styling text
 */
public class TextUtils {

	/**
	 * Sets black text to textviews
	 * 
	 * @param context Activity context
	 * @param v TextView
	 * @param text Text to set
	 * @param size Size of the text
	 */
	public static void setTextBlack(Context context, TextView v, String text, float size){
		// All five setters apply the same dark grey colour and size and differ only in the
		// typeface taken from FontLoader at call time.
		v.setTypeface(FontLoader.dinproBlack);
		// setTextSize with a plain float interprets the value as scaled pixels (sp).
		v.setTextSize(size);
		// The colour comes from com.calbetra.R, not from the R used by NotificationUtils and
		// ThemeUtils, and is resolved through the given context.
		v.setTextColor(context.getResources().getColor(R.color.text_dark_grey));
		v.setText(text);
	}
	
	/**
	 * Sets bold text to textviews
	 * 
	 * @param context Activity context
	 * @param v TextView
	 * @param text Text to set
	 * @param size Size of the text
	 */
	public static void setTextBold(Context context, TextView v, String text, float size){
		v.setTypeface(FontLoader.dinproBold);
		v.setTextSize(size);
		v.setTextColor(context.getResources().getColor(R.color.text_dark_grey));
		v.setText(text);
	}
	
	/**
	 * Sets light text to textviews
	 * 
	 * @param context Activity context
	 * @param v TextView
	 * @param text Text to set
	 * @param size Size of the text
	 */
	public static void setTextLight(Context context, TextView v, String text, float size){
		v.setTypeface(FontLoader.dinproLight);
		v.setTextSize(size);
		v.setTextColor(context.getResources().getColor(R.color.text_dark_grey));
		v.setText(text);
	}
	
	/**
	 * Sets medium text to textviews
	 * 
	 * @param context Activity context
	 * @param v TextView
	 * @param text Text to set
	 * @param size Size of the text
	 */
	public static void setTextMedium(Context context, TextView v, String text, float size){
		v.setTypeface(FontLoader.dinproMedium);
		v.setTextSize(size);
		v.setTextColor(context.getResources().getColor(R.color.text_dark_grey));
		v.setText(text);
	}
	
	/**
	 * Sets regular text to textviews
	 * 
	 * @param context Activity context
	 * @param v TextView
	 * @param text Text to set
	 * @param size Size of the text
	 */
	public static void setTextRegular(Context context, TextView v, String text, float size){
		v.setTypeface(FontLoader.dinproRegular);
		v.setTextSize(size);
		v.setTextColor(context.getResources().getColor(R.color.text_dark_grey));
		v.setText(text);
	}
}
