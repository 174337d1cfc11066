/*
 * Checks Clicker's hold-to-repeat timing by sending touch events straight to onTouch and advancing
 * the main looper's clock.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ClickerTest {

	private int clicks = 0;

	private void touch(Clicker clicker, View view, int action) {
		long now = SystemClock.uptimeMillis();
		clicker.onTouch(view, MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	@Test
	public void repeatsWhileHeldAndStopsOnRelease() {
		View view = new View(RuntimeEnvironment.getApplication());
		Clicker clicker = new Clicker(new Clicker.OnClickerListener() {
			public void onClicker(View v) {
				clicks++;
			}
		});
		touch(clicker, view, MotionEvent.ACTION_DOWN);
		assertEquals(1, clicks);
		// One click comes on the press, then the repeater fires at 100, 200 and 300 ms: 1 + 3 = 4.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Clicker.REPEAT_MS));
		assertEquals(4, clicks);
		touch(clicker, view, MotionEvent.ACTION_UP);
		// ACTION_UP removes the pending repeat, so five more periods add nothing.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * Clicker.REPEAT_MS));
		assertEquals(4, clicks);

		touch(clicker, view, MotionEvent.ACTION_DOWN);
		// A cancel right after a press keeps that press's own click, making 5, but no repeat
		// follows.
		touch(clicker, view, MotionEvent.ACTION_CANCEL);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * Clicker.REPEAT_MS));
		assertEquals(5, clicks);
	}
}
