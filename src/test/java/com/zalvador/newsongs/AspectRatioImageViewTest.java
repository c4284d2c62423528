/*
 * Robolectric tests that measure an AspectRatioImageView holding a 2:1 image under different
 * dominant measurements and measure specs, comparing the result as a "WxH" string. They also check
 * the effect of an ancestor whose id matches parentViewId, and of a drawable with no intrinsic
 * size.
 */
package com.zalvador.newsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static final int EXACTLY = View.MeasureSpec.EXACTLY;
	private static final int AT_MOST = View.MeasureSpec.AT_MOST;

	/** A 200x100 image. */
	private static Drawable image() {
		final BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		drawable.setTargetDensity(160);
		return drawable;
	}

	private static AspectRatioImageView view(final String dominant, final Drawable drawable) {
		// Every view gets the same parent id and 0.5 ratios; only the dominant measurement and the
		// drawable differ between cases.
		final AttributeSet attributes = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.dominantMeasurement, dominant)
				.addAttribute(R.attr.parentViewId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.5")
				.build();
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
		view.setImageDrawable(drawable);
		return view;
	}

	private static String measure(final View view, final int width, final int widthMode, final int height,
			final int heightMode) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
				View.MeasureSpec.makeMeasureSpec(height, heightMode));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresToTheDrawablesAspectRatio() {
		// Width dominant: an exact width of 300 gives a height of 150 at 2:1. Height dominant: an
		// exact height of 80 gives a width of 160. Both dominant with 300x300 at most: 300x150 is
		// the largest 2:1 size that fits.
		assertEquals("300x150", measure(view("width", image()), 300, EXACTLY, 800, AT_MOST));
		assertEquals("160x80", measure(view("height", image()), 480, AT_MOST, 80, EXACTLY));
		assertEquals("300x150", measure(view("width|height", image()), 300, AT_MOST, 300, AT_MOST));
	}

	@Test
	public void enclosingViewLimitsTheSpace() {
		final FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		final AspectRatioImageView view = view("width|height", image());
		frame.addView(view);
		// The expected 200x100 is 0.5 of the frame's 400-pixel width at the 2:1 ratio, smaller
		// than the 300x300 the spec offers.
		assertEquals("200x100", measure(view, 300, AT_MOST, 300, AT_MOST));
		// In a window, with no ancestor carrying the id, the spec stays as given.
		frame.setId(View.NO_ID);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
		assertEquals("300x150", measure(view, 300, AT_MOST, 300, AT_MOST));
	}

	@Test
	public void drawableWithoutSizeMeasuresAsImageView() {
		// A ColorDrawable has no intrinsic size, so there is no ratio to apply and the exact specs
		// of 300x40 are kept.
		assertEquals("300x40", measure(view("width", new ColorDrawable(0xFF000000)), 300, EXACTLY, 40, EXACTLY));
	}
}
