/*
 * Runs one Robolectric test that launches the player with the track server up and lays it out. It
 * prints the toolbar title, each row's texts, the title, the times, the seek bar state and whether
 * each control button is shown. It then draws the laid-out window into a bitmap and writes it as a
 * PNG.
 */
package com.zalvador.newsongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: serves the remote tracks, launches the player screen as a device would,
 * prints what it shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		Host.serveTracks();
		final Host host = new Host();
		final ActivityController<Audio547323> controller = host.launch();
		final Audio547323 screen = controller.get();
		// layout returns the window's decor view, which is drawn whole later: toolbar, list and
		// controls together.
		final View decor = Host.layout(screen);
		System.out.println("Toolbar: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("Title: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ "  time " + ((TextView) screen.findViewById(R.id.time_current)).getText()
				+ " / " + ((TextView) screen.findViewById(R.id.time_total)).getText()
				+ "  seek bar " + (((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "on" : "off"));
		// Buttons are named by their content description, so a button without one prints null.
		for (final int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
				R.id.indicator_repeat}) {
			final View button = screen.findViewById(id);
			System.out.println("Button " + button.getContentDescription() + ": "
					+ (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		}
		// A fixed 480 by 800 canvas; the native graphics mode set on the class makes the draw
		// produce real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target/ must already exist or the test
		// fails here.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	/**
	 * Joins the texts of a view tree depth-first: a TextView gives its text, a ViewGroup gives its
	 * children's non-empty texts separated by " | ", and any other view gives ""; so children "A",
	 * "" and "B" give "A | B".
	 */
	private static String texts(final View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		final StringBuilder builder = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) {
					builder.append(builder.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return builder.toString();
	}
}
