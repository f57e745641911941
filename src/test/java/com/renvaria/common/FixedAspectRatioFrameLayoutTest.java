/*
 * Measures a FixedAspectRatioFrameLayout whose ratio attribute is 2.0 and checks that it keeps the
 * largest 2:1 size inside the offered width and height.
 */
package com.renvaria.common;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import com.renvaria.whizz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FixedAspectRatioFrameLayoutTest {

	private static FixedAspectRatioFrameLayout measured(final int width, final int height) {
		// Must run before the constructor, which reads the ratio through these static values.
		FixedAspectRatioFrameLayout.setAspectRatioAttribute(R.styleable.FixedAspectRatioFrameLayout,
				R.styleable.FixedAspectRatioFrameLayout_aspectRatio);
		final FixedAspectRatioFrameLayout layout = new FixedAspectRatioFrameLayout(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "2.0").build());
		// onMeasure uses only the sizes, so the AT_MOST and EXACTLY modes do not change the
		// result.
		layout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return layout;
	}

	@Test
	public void takesTheLargestSizeOfItsRatioThatFits() {
		// 1000 exceeds 300 × 2 = 600, so the width is cut to 600; below, 500 is under 900 × 2, so
		// the height becomes 500 / 2 = 250.
		final FixedAspectRatioFrameLayout wide = measured(1000, 300);
		assertEquals(600, wide.getMeasuredWidth());
		assertEquals(300, wide.getMeasuredHeight());
		final FixedAspectRatioFrameLayout tall = measured(500, 900);
		assertEquals(500, tall.getMeasuredWidth());
		assertEquals(250, tall.getMeasuredHeight());
	}
}
