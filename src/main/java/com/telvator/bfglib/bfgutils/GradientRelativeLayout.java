/*
 * Both constructors end by installing a top-to-bottom GradientDrawable as the background, so a
 * layout built in code and one inflated from XML look the same. A background set later replaces
 * the gradient.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout painted with a vertical gradient, used as a loading cover.
 */
public class GradientRelativeLayout extends RelativeLayout {
	private static final int TOP_COLOR = Color.rgb(0x1e, 0x6f, 0xc8);
	private static final int BOTTOM_COLOR = Color.rgb(0x0a, 0x2a, 0x5a);

	public GradientRelativeLayout(Context context) {
		super(context);
		setGradient();
	}

	public GradientRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGradient();
	}

	private void setGradient() {
		// Builds a new drawable on each call, so each layout owns its own background instance.
		setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { TOP_COLOR, BOTTOM_COLOR }));
	}
}
