/*
 * Exercises MainActivity's number conversions directly, on a screen built without Bluetooth
 * support and fed through reportInfo by hand. It covers integer scaling, speed units and their
 * inverses, up-time text, 14-bit positions and how the shown scale grows.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * MainActivity's conversions, on a screen that opened without Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionsTest {

	private MainActivity main;

	@Before
	public void openScreen() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
	}

	private void unit(int statusWord) {
		// Item 1 is the status word: its low byte picks the unit, and 0x100 selects position mode
		// in these tests.
		main.reportInfo(1, new int[] { statusWord });
	}

	private String scaleText() {
		return ((TextView) main.findViewById(R.id.textViewMinScale)).getText() + ".."
				+ ((TextView) main.findViewById(R.id.textViewMaxScale)).getText();
	}

	@Test
	public void scaleTakesProductsPastIntRange() {
		// 50 × 100000000 overflows int, yet the result is exact: 50000000.
		assertEquals(50000000, main.scale(50, 0, 100, 0, 100000000));
		assertEquals(20, main.scale(5, 3, 3, 0, 10));
		assertEquals(-50, main.scale(50, 0, 100, 0, -100));
	}

	@Test
	public void unitsAndTheirInverse() {
		// 4000 reads as 120.0 in the default unit, 2.0 in unit 1 and 0.5 in unit 2, and each value
		// converts back to 4000.
		assertEquals(120.0, main.currentUnitValueFromFrequency(4000), 0);
		assertEquals(4000, main.FrequencyFromCurrentUnitValue(120.0));
		unit(1);
		assertEquals(2.0, main.currentUnitValueFromFrequency(4000), 0);
		assertEquals(4000, main.FrequencyFromCurrentUnitValue(2.0));
		unit(2);
		assertEquals(0.5, main.currentUnitValueFromFrequency(4000), 0);
		assertEquals(4000, main.FrequencyFromCurrentUnitValue(0.5));
		// Frequency 0 shows as ---, and a negative value gives frequency 0. Speeds show rounded
		// with no decimals, so 12345.6 becomes 12346. The unknown unit 7 gives 0.0.
		assertEquals("---", main.formatSpeed(main.currentUnitValueFromFrequency(0)));
		assertEquals(0, main.FrequencyFromCurrentUnitValue(-1.0));
		assertEquals("12346", main.formatSpeed(12345.6));
		unit(7);
		assertEquals(0.0, main.currentUnitValueFromFrequency(4000), 0);
	}

	@Test
	public void upTime() {
		assertEquals("00:00:59", main.formatUpTime(59));
		// 90061 s = 86400 + 3600 + 60 + 1, and a year counts as 365 days.
		assertEquals("1 day 01:01:01", main.formatUpTime(90061));
		assertEquals("2 days 00:00:05", main.formatUpTime(2 * 86400 + 5));
		assertEquals("2 years 1 day  01:01:01", main.formatUpTime(2 * 365 * 86400L + 90061));
	}

	@Test
	public void positionWrapsIn14Bits() {
		assertEquals(360.0, main.degreeFromPosition(16383), 0);
		assertEquals(0.0, main.degreeFromPosition(16384), 0);
		// 360º gives the top position, 16383. 361º wraps: 361 × 16383 / 360 ≈ 16428.5, and taking
		// away 16384 leaves 44.
		assertEquals(16383, main.positionFromDegree(360.0));
		assertEquals(44, main.positionFromDegree(361.0));
		// 8192 × 360 / 16383 ≈ 180.011, shown with two decimals.
		assertEquals("180.01", main.formatPosition(8192));
	}

	@Test
	public void correctScaleOnlyWidens() {
		main.reportInfo(2, new int[] { 1000 });
		main.reportInfo(3, new int[] { 5000 });
		assertEquals("0.0RPM..150.0RPM", scaleText());
		main.reportInfo(3, new int[] { 2000 });
		// A smaller maximum of 2000 leaves 150.0 in place.
		assertEquals("0.0RPM..150.0RPM", scaleText());

		// in position mode the scale starts at the first position and stays within 0..16383
		unit(0x100);
		main.reportInfo(7, new int[] { 16384 + 3616 });
		// 16384 + 3616 wraps to 3616, which is 3616 × 360 / 16383 ≈ 79.46º.
		assertEquals("63.57º..79.46º", scaleText());
		main.reportInfo(9, new int[] { 20000 });
		// A position of 20000 raises the maximum to the top of the range, 360.00º.
		assertEquals("63.57º..360.00º", scaleText());
	}
}
