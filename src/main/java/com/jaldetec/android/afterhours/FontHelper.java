/*
 * Loads the light or regular typeface from the app's assets, reading the asset path of each from a
 * string resource.
 */
package com.jaldetec.android.afterhours;

import android.content.ContextWrapper;
import android.graphics.Typeface;

public class FontHelper {
	
	static Typeface lightFont(ContextWrapper context) {
		return Typeface.createFromAsset(context.getAssets(), 
				context.getString(R.string.light_font));
	}
	
	static Typeface regularFont(ContextWrapper context) {
		return Typeface.createFromAsset(context.getAssets(), 
				context.getString(R.string.regular_font));
	}
}
