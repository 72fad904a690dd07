/*
 * Loads three Montserrat font weights from the app's assets on first request and keeps each in a
 * static field, so later calls return that same Typeface. Each getter checks its own field, reads
 * the asset through the given context only when the field is still null, and then returns the
 * stored instance.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;

/*
Class provides view characteristics needed for the view class files, also for a global location to
keep them.
*/

public class bfgViewUtil
{
	// Paths
	private final static String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";
	private final static String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
	private final static String BFG_SEMI_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Semi-Bold.ttf";

	// Typefaces
	private static Typeface		sMontserratBoldTypeface = null;
	/**
	 * Stays null until its getter first runs; from then on the context passed to the getter is not
	 * used.
	 */
	private static Typeface		sMontserratMediumTypeface = null;
	private static Typeface 	sMontserratSemiBoldTypeface = null;

	public static Typeface getMontserratBoldTypeface(Context context)
	{
		// Only the first call reads the asset, so a caller supplying a different context later
		// still gets the Typeface built from the first one.
		if(sMontserratBoldTypeface == null)
		{
			sMontserratBoldTypeface = Typeface.createFromAsset(context.getAssets(), BFG_BOLD_FONT_FILE_PATH);
		}
		return sMontserratBoldTypeface;
	}

	public static Typeface getMontserratMediumTypeface(Context context)
	{
		if(sMontserratMediumTypeface == null)
		{
			sMontserratMediumTypeface = Typeface.createFromAsset(context.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
		}
		return sMontserratMediumTypeface;
	}

	public static Typeface getMontserratSemiBoldTypeface(Context context)
	{
		if(sMontserratSemiBoldTypeface == null)
		{
			sMontserratSemiBoldTypeface = Typeface.createFromAsset(context.getAssets(), BFG_SEMI_BOLD_FONT_FILE_PATH);
		}
		return sMontserratSemiBoldTypeface;
	}
}
