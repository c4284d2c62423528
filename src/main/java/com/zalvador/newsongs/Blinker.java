/*
 * Repeats a caller's action on the main looper: each run calls the action and then reposts itself
 * after intervalMillis while running is true. The owner must therefore set running before posting
 * runnable and clear it to stop.
 */
package com.zalvador.newsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again on the main thread, every {@link #intervalMillis}, while
 * {@link #running} is set. The owner starts it by posting {@link #runnable} on {@link #handler}.
 */
final class Blinker {
	/**
	 * Handler of the main looper that the runnable is posted on.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Runs the action, then posts itself again while running is set.
	 */
	final Runnable runnable;
	/**
	 * Delay between two runs.
	 */
	long intervalMillis = 500L;
	/**
	 * True while the runnable is scheduled; clearing it ends the loop after the next run.
	 */
	boolean running;

	/**
	 * @param action
	 *            The action run on every tick.
	 */
	Blinker(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public final void run() {
				action.run();
				// Checked after the action, so the action itself can clear running to make this
				// run the last one.
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
