package com.prisavo.wae;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Injects synthetic key and pointer events into the app's focused window, off the UI thread.
 */
public class WaeEventSender {

	private static WaeEventSender sender = null;
	private final Instrumentation instrumentation = new Instrumentation();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static synchronized WaeEventSender getEventSender() {
		if (sender == null)
			sender = new WaeEventSender();
		return sender;
	}

	private void post(final Runnable task) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					Log.w("wae", "event injection failed: " + e);
				}
			}
		});
	}

	/** Each key code is sent as a down and an up, in order. */
	public void postKeyEvent(final int[] keyCodes) {
		post(new Runnable() {
			public void run() {
				for (int keyCode : keyCodes)
					instrumentation.sendKeyDownUpSync(keyCode);
			}
		});
	}

	private void sendPointer(long downTime, int action, int x, int y) {
		instrumentation.sendPointerSync(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A tap at x,y. */
	public void postPointerEvent(final int x, final int y) {
		postPointerEvent(new int[] { x, y });
	}

	/** A drag along flat x,y pairs: down at the first point, moves, up at the last. */
	public void postPointerEvent(final int[] points) {
		post(new Runnable() {
			public void run() {
				long downTime = SystemClock.uptimeMillis();
				int last = points.length / 2 - 1;
				for (int i = 0; i <= last; i++) {
					int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
					sendPointer(downTime, action, points[i * 2], points[i * 2 + 1]);
				}
				sendPointer(downTime, MotionEvent.ACTION_UP, points[last * 2], points[last * 2 + 1]);
			}
		});
	}

	/** A drag from x,y by w,h. */
	public void postPointerEvent(int x, int y, int w, int h) {
		postPointerEvent(new int[] { x, y, x + w, y + h });
	}

	private void postSingle(final int action, final int x, final int y) {
		post(new Runnable() {
			public void run() {
				sendPointer(SystemClock.uptimeMillis(), action, x, y);
			}
		});
	}

	public void postPointDown(int x, int y) {
		postSingle(MotionEvent.ACTION_DOWN, x, y);
	}

	public void postPointUp(int x, int y) {
		postSingle(MotionEvent.ACTION_UP, x, y);
	}

	public void postPointMove(int x, int y) {
		postSingle(MotionEvent.ACTION_MOVE, x, y);
	}

	/** A press held longer than the long-press timeout. */
	public void postLongPressPointerEvent(final int x, final int y) {
		post(new Runnable() {
			public void run() {
				long downTime = SystemClock.uptimeMillis();
				sendPointer(downTime, MotionEvent.ACTION_DOWN, x, y);
				SystemClock.sleep(ViewConfiguration.getLongPressTimeout() + 100);
				sendPointer(downTime, MotionEvent.ACTION_UP, x, y);
			}
		});
	}
}
