/*
 * Drives a repeating tick on the main thread: start() schedules the first tick half a second on,
 * and each tick runs the callback and then schedules the next.
 */
package com.mivorio.dev546104.app980555;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second from start() until stop(); the screens
 * flip the current time's visibility on each tick while paused.
 */
public class BlinkTimer {
	static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public BlinkTimer(final Runnable onTick) {
		tick = new Runnable() {
			@Override
			public void run() {
				onTick.run();
				// The callback runs before rescheduling, so a stop() made inside it still ends the
				// chain.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/** Starting a running timer changes nothing. */
	public void start() {
		if (!running) {
			// The running flag keeps a second start from queuing a parallel chain of ticks.
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		// Removes the pending tick; being on the main looper, it cannot race a tick that is
		// running.
		handler.removeCallbacks(tick);
	}
}
