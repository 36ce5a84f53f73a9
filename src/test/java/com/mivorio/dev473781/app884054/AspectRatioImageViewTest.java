/*
 * Measures AspectRatioImageView twice: once inside a parent whose id matches the parentId
 * attribute, where the width is capped at widthRatio of that parent's width and the height follows
 * the drawable's ratio, and once with an id no ancestor has, where the offered size stands.
 */
package com.mivorio.dev473781.app884054;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void measuresToTheDrawableRatioWithinTheAncestorBound() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		FrameLayout bound = new FrameLayout(activity);
		// The id must match the parentId attribute for this frame to be found as the bound.
		bound.setId(android.R.id.content);
		// Only the layout width, 400, feeds the cap; the view is measured directly, before any
		// layout pass.
		bound.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// A 100 by 50 bitmap gives the 2:1 ratio used for the heights below.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		bound.addView(view);

		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

		// 400 x 0.5 caps the width at 200; the 2:1 drawable then gives a height of 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// No ancestor carries the id: the walk ends at the window's root and the given size stands.
		AspectRatioImageView unbound = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		unbound.setImageDrawable(view.getDrawable());
		activity.setContentView(unbound);
		unbound.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// The full 1000 of the AT_MOST spec is kept as width, and 1000 / 2 gives the height of
		// 500.
		assertEquals(1000, unbound.getMeasuredWidth());
		assertEquals(500, unbound.getMeasuredHeight());
	}
}
