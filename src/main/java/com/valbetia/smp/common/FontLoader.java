/*
 * Holds the app typefaces in static fields that the screens read directly. loadFonts must run
 * before any screen reads them, or they are still null. Each call builds new Typeface objects and
 * replaces the old ones.
 */
package com.valbetia.smp.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's typefaces from the font assets once, at application start.
 */
public class FontLoader {

	public static Typeface dinproLight;
	public static Typeface dinproRegular;
	public static Typeface dinproMedium;
	public static Typeface dinproBold;
	public static Typeface dinproBlack;

	public static void loadFonts(Context context) {
		dinproLight = Typeface.createFromAsset(context.getAssets(), "fonts/DINPro-Light.ttf");
		dinproRegular = Typeface.createFromAsset(context.getAssets(), "fonts/DINPro-Regular.ttf");
		dinproMedium = Typeface.createFromAsset(context.getAssets(), "fonts/DINPro-Medium.ttf");
		dinproBold = Typeface.createFromAsset(context.getAssets(), "fonts/DINPro-Bold.ttf");
		dinproBlack = Typeface.createFromAsset(context.getAssets(), "fonts/DINPro-Black.ttf");
	}
}
