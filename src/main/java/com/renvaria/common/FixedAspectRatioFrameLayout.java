package com.renvaria.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its width to height ratio, taking the largest size of that ratio that
 * fits what its parent offers. The ratio comes from an attribute of the app, whose place the app
 * names through setAspectRatioAttribute, since the library can't see the app's R.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {

	private static int[] aspectRatioStyleable;
	private static int aspectRatioIndex;

	private final float aspectRatio;

	public static void setAspectRatioAttribute(final int[] styleable, final int index) {
		aspectRatioStyleable = styleable;
		aspectRatioIndex = index;
	}

	public FixedAspectRatioFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, aspectRatioStyleable);
		// Without the attribute the layout is square.
		aspectRatio = attributes.getFloat(aspectRatioIndex, 1);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The side that is too long for the ratio is cut down, e.g. 1000x600 at 4:3 gives 800x600.
		if (width > height * aspectRatio) {
			width = Math.round(height * aspectRatio);
		} else {
			height = Math.round(width / aspectRatio);
		}
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
