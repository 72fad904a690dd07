/*
 * Holds a TextView subclass whose two constructors, one for code and one for XML inflation, both
 * set the typeface from bfgViewUtil right after the superclass constructor returns.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Views set in Montserrat Semi-Bold.
 */
public class bfgMontserratSemiBoldViews
{
	public static class bfgMontserratSemiBoldTextView extends TextView
	{
		public bfgMontserratSemiBoldTextView(Context context)
		{
			super(context);
			setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(context));
		}

		public bfgMontserratSemiBoldTextView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(context));
		}
	}
}
