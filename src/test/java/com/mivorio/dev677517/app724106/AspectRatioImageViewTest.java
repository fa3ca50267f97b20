/*
 * Robolectric tests that measure AspectRatioImageView under exact size specs and check how its
 * adjust, relativeTo and widthRatio attributes shape the result. view builds an instance from an
 * attribute set and a ShapeDrawable of the given intrinsic size. measure returns the measured size
 * as "WxH".
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * Each test gets a fully set-up Activity as the views' context.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String adjust, int drawableWidth, int drawableHeight)
	{
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height)
	{
		// Both dimensions are EXACTLY, so any size other than the offered one comes from the
		// view's own adjusting.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesItselfByItsDrawablesAspectRatio()
	{
		// The 200x100 drawable has a 2:1 ratio: with both sides adjustable in a 400x300 space, the
		// width stays 400 and the height shrinks to 200.
		assertEquals("400x200", measure(view("width|height", 200, 100), 400, 300));
		// Only the width is kept: 300 wide at 2:1 gives 150 high, ignoring the offered 1000.
		assertEquals("300x150", measure(view("width", 100, 50), 300, 1000));
		// Only the height is kept: 200 high at 1:2 gives 100 wide.
		assertEquals("100x200", measure(view("height", 50, 100), 1000, 200));
	}

	@Test
	public void aNamedAncestorCapsTheSpanByItsRatio()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.relativeTo, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		ancestor.addView(view);

		// Half of the 600 px ancestor caps the square drawable at 300x300, well below the
		// 1000x1000 offered.
		assertEquals("300x300", measure(view, 1000, 1000));
	}
}
