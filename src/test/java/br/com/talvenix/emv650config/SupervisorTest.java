/*
 * Checks the supervisor screen of MainActivity while it is linked to SensorStandIn: the title and
 * toast while connecting, readings scaled from the sensor's items, the unit buttons, resetting the
 * statistics, blinking, and the switch to the configuration layouts.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class SupervisorTest extends AppHarness {

	@Test
	public void connectShowsConnectingThenTheSensorsName() throws Exception {
		// Holding connect on the device's socket keeps the "connecting…" title visible until it is
		// released.
		shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
		mainController = PhoneStandIn.tap(chooser, 0);
		main = mainController.get();
		assertEquals("EMV650 Cfg -  connecting…", main.getTitle().toString());
		shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).unblockConnect();
		PhoneStandIn.run(500);
		assertEquals("EMV650 Cfg -  Demo connected", main.getTitle().toString());
		assertEquals("Connected to EMV650 Demo", ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.buttonBlink).isEnabled());
	}

	@Test
	public void liveReadingsFollowTheSensor() throws Exception {
		open();
		// The speed item 4000 shows as 120.0; below, 6000 shows as 180.0, and the bar follows the
		// item times 10000 (40000000, then 60000000).
		assertEquals("120.0", text(R.id.textViewSpeed));
		assertEquals("RPM", text(R.id.textViewUnit));
		assertEquals("60.0", text(R.id.textViewZero));
		assertEquals("300.0", text(R.id.textViewSpan));
		assertEquals("90.0", text(R.id.textViewLowAlarm));
		assertEquals("270.0", text(R.id.textViewHighAlarm));
		assertEquals("117.0", text(R.id.textViewMinimum));
		assertEquals("123.0", text(R.id.textViewMaximum));
		// Uptime item 90061 seconds is 86400 + 3600 + 60 + 1, that is, 1 day 01:01:01.
		assertEquals("1 day 01:01:01", text(R.id.textViewUpTime));
		assertEquals("Vin: 24.0V", text(R.id.textViewVin));
		assertEquals("HW: 1 SW: 2", text(R.id.textViewVersion));
		assertEquals("Temperature: 23C", text(R.id.textViewTemperature));
		assertEquals(40000000, ((SeekBar) view(R.id.seekBarCurrent)).getProgress());

		sensor.setItem(MyDataObject.ERIL_CURRENT_SPEED, 6000);
		PhoneStandIn.run(400);
		assertEquals("180.0", text(R.id.textViewSpeed));
		assertEquals(60000000, ((SeekBar) view(R.id.seekBarCurrent)).getProgress());
	}

	@Test
	public void supervisorCommandsReachTheSensor() throws Exception {
		open();
		// Unit changes are worked out on the phone: 120 RPM is 2.0 RPS and 0.5 s/rev.
		click(R.id.buttonRPS);
		assertEquals("RPS", text(R.id.textViewUnit));
		assertEquals("2.0", text(R.id.textViewSpeed));
		click(R.id.buttonSPR);
		assertEquals("s/rev", text(R.id.textViewUnit));
		assertEquals("0.5", text(R.id.textViewSpeed));
		// RPM sends level 1 in speed mode with unit byte 0; SensorStandIn clears POSITION and the
		// low byte, leaving only LOCKED, 0x400.
		click(R.id.buttonRPM);
		assertEquals(0x400, sensor.item(1));

		// SensorStandIn answers level 13 by copying the current speed into both the minimum and
		// the maximum, so both read 120.0.
		click(R.id.buttonResetStats);
		assertEquals("120.0", text(R.id.textViewMinimum));
		assertEquals("120.0", text(R.id.textViewMaximum));

		click(R.id.buttonBlink);
		assertEquals(1, sensor.blinks);

		// Configuration hides the supervisor layout and shows the levels and the extra settings
		// together.
		click(R.id.buttonConfig);
		assertFalse(shown(R.id.layoutSupervisor));
		assertTrue(shown(R.id.layoutLevels));
		assertTrue(shown(R.id.layoutMoreCfg));
	}
}
