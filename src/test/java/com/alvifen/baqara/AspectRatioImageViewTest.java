/*
 * Measures views inflated from one shared layout and checks the size an aspect-ratio image view
 * settles on under different measure specs. Each test looks up a view by id, measures it with
 * exact or at-most specs, and compares width and height as a single "WxH" string, so a failure
 * shows both numbers at once. The layout is inflated afresh before every test, so measuring one
 * view never carries over into the next.
 */
package com.alvifen.baqara;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Inflated again in setUp before each test, and every view lookup goes through it.
	 */
	private View layout;

	@Before
	public void setUp() {
		// Inflated with a null root, so no layout params from a parent container are applied to
		// it.
		layout = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.aspect_views, null);
	}

	private View measured(final int id, final int width, final int height) {
		final View view = layout.findViewById(id);
		// Both dimensions are AT_MOST, so the view may pick any size up to these bounds.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view;
	}

	private static void assertSize(final int width, final int height, final View view) {
		// Joining both numbers into one string makes a failure report both sides, for example
		// "220x170" against "220x150".
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void matchWidthGivesTheHeightOfTheImagesRatioPlusPadding() {
		final View view = layout.findViewById(R.id.aspect_width);
		// The width is fixed at exactly 220 and the height may reach 1000, so the asserted 170 is
		// what the view chose.
		view.measure(MeasureSpec.makeMeasureSpec(220, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertSize(220, 170, view);
	}

	@Test
	public void matchHeightAndBothFitTheImageInTheBounds() {
		// With 1000 x 150 allowed, the height is the binding bound, giving 150 tall and 200 wide.
		assertSize(200, 150, measured(R.id.aspect_height, 1000, 150));
		assertSize(300, 150, measured(R.id.aspect_both, 300, 300));
	}

	@Test
	public void anAncestorCapsTheBoundsAndAnImageWithoutSizeLeavesTheSpecs() {
		// 400 x 600 fixed at ratios 0.5 and 0.25 gives bounds of 200 x 150.
		assertSize(200, 150, measured(R.id.aspect_capped, 1000, 1000));

		final View ancestor = layout.findViewById(R.id.ancestor_measured);
		ancestor.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
		// The width spec stays as given; the height follows the capped width, 360 x 0.5 = 180.
		assertSize(360, 135, measured(R.id.aspect_capped_measured, 360, 500));

		final View plain = layout.findViewById(R.id.aspect_no_size);
		// Both specs are EXACTLY, so the view takes 120 x 80 as given.
		plain.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		assertSize(120, 80, plain);
	}
}
