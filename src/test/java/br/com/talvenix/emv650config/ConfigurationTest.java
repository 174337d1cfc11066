/*
 * Drives the configuration screen against the SensorStandIn through AppHarness. Each test checks
 * both what the screen shows and what ends up in the sensor's items. The tests cover locking with
 * the password, the zero and span levels, the measurement window, units, filter, alarm outputs,
 * the scale and info dialogs and a new password.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

public class ConfigurationTest extends AppHarness {

	private boolean locked() {
		// Item 1 carries the lock bit beside the unit in its low byte.
		return (sensor.item(1) & SensorStandIn.LOCKED) != 0;
	}

	@Test
	public void lockAndUnlockAskForThePassword() throws Exception {
		open();
		click(R.id.buttonConfig);
		// The password is set after the screen opened, and only the later dialog answers are
		// checked against it.
		sensor.password = "1234";
		assertTrue(((CheckBox) view(R.id.checkBoxLocked)).isChecked());
		assertFalse(view(R.id.buttonZero).isEnabled());

		click(R.id.checkBoxLocked);
		// A wrong password leaves the sensor locked and the box checked.
		answer("9999", DialogInterface.BUTTON_POSITIVE);
		assertTrue(locked());
		assertTrue(((CheckBox) view(R.id.checkBoxLocked)).isChecked());

		click(R.id.checkBoxLocked);
		answer("1234", DialogInterface.BUTTON_POSITIVE);
		assertFalse(locked());
		assertFalse(((CheckBox) view(R.id.checkBoxLocked)).isChecked());
		assertTrue(view(R.id.buttonZero).isEnabled());

		// logged in now: no dialog
		click(R.id.checkBoxLocked);
		assertTrue(locked());
		assertFalse(view(R.id.buttonZero).isEnabled());
	}

	@Test
	public void levelsFromTheLiveValueOrTheManualSetting() throws Exception {
		open();
		click(R.id.buttonConfig);
		unlock();
		sensor.setItem(MyDataObject.ERIL_CURRENT_SPEED, 5000);
		PhoneStandIn.run(300);
		click(R.id.buttonZero);
		// The zero goes out as Integer.MIN_VALUE, and the sensor is expected to store its live
		// speed of 5000. The screen shows 5000 as 150.0 because 4000 reads as 120.0 in the default
		// unit.
		assertEquals(Integer.MIN_VALUE, (int) levelSent(3));
		assertEquals(5000, sensor.item(3));
		assertEquals("150.0", text(R.id.textViewCurrZero));

		click(R.id.checkBoxManual);
		assertTrue(view(R.id.seekBarSettings).isEnabled());
		assertEquals("150.0", text(R.id.textViewSettings));
		// Held for 350 ms, the plus button clicks at 0, 100, 200 and 300 ms. Four steps of 0.1
		// take 150.0 to 150.4, and after release the value stays put.
		touch(view(R.id.btnPlusZero), MotionEvent.ACTION_DOWN, 0);
		PhoneStandIn.run(350);
		touch(view(R.id.btnPlusZero), MotionEvent.ACTION_UP, 0);
		assertEquals("150.4", text(R.id.textViewSettings));
		PhoneStandIn.run(300);
		assertEquals("150.4", text(R.id.textViewSettings));

		click(R.id.buttonSpan);
		int progress = ((SeekBar) view(R.id.seekBarSettings)).getProgress();
		// The span sent is the seek bar's progress passed through scaleFromSeekBars, and the span
		// label takes the manual value.
		assertEquals(main.scaleFromSeekBars(progress), sensor.item(4));
		assertEquals("150.4", text(R.id.textViewCurrSpan));
	}

	@Test
	public void measurementWindow() throws Exception {
		open();
		click(R.id.buttonConfig);
		unlock();
		EditText window = view(R.id.editTextMeasTime);
		assertEquals("1.0", window.getText().toString());
		click(R.id.buttonMinusMeasTime);
		// The window is kept in tenths: the shown 1.0 is 10, so minus gives 9, two pluses give 11
		// and "2.5" gives 25.
		assertEquals(9, sensor.item(MyDataObject.ERIL_WINDOW_PERIOD));
		click(R.id.buttonPlusMeasTime);
		click(R.id.buttonPlusMeasTime);
		assertEquals(11, sensor.item(MyDataObject.ERIL_WINDOW_PERIOD));
		window.setText("2.5");
		PhoneStandIn.run(300);
		assertEquals(25, sensor.item(MyDataObject.ERIL_WINDOW_PERIOD));

		// what does not parse is not sent, and - starts again from 1.0
		window.setText("abc");
		PhoneStandIn.run(300);
		assertEquals(25, sensor.item(MyDataObject.ERIL_WINDOW_PERIOD));
		click(R.id.buttonMinusMeasTime);
		assertEquals("0.9", window.getText().toString());
		assertEquals(9, sensor.item(MyDataObject.ERIL_WINDOW_PERIOD));
	}

	@Test
	public void unitsFilterAndAlarmOutputs() throws Exception {
		open();
		click(R.id.buttonConfig);
		unlock();
		click(R.id.radioButtonRPS);
		// RPS is unit 1 in the low byte of item 1; in this unit the window period is shown and the
		// filter is not.
		assertEquals(1, sensor.item(1) & 0xFF);
		assertEquals("RPS", text(R.id.textViewUnit));
		assertTrue(shown(R.id.linearLayoutWindowPeriod));
		assertFalse(shown(R.id.linearLayoutFilter));

		click(R.id.radioButtonPOS);
		assertEquals("º", text(R.id.textViewUnit));
		// 180.01 matches formatPosition(8192) in ConversionsTest.
		assertEquals("180.01", text(R.id.textViewCurrValue));
		assertFalse(shown(R.id.linearLayoutWindowPeriod));
		assertTrue(shown(R.id.linearLayoutFilter));

		((Spinner) view(R.id.spinnerFilter)).setSelection(2);
		PhoneStandIn.run(300);
		// Spinner position 2 is sent as filter 3, one more than the position.
		assertEquals(3, sensor.item(MyDataObject.ERIL_FILTER));

		click(R.id.checkBoxLAlarmAsFreq);
		// The two checkboxes set separate bits of the output mode: the low alarm alone gives 1 and
		// both give 3. With the low alarm used for frequency, its button is disabled and its level
		// shows ---.
		assertEquals(1, sensor.item(MyDataObject.ERIL_DO_OUTPUTMODE));
		assertFalse(view(R.id.buttonAlarmLow).isEnabled());
		assertEquals("---", text(R.id.textViewCurrLAlarm));
		click(R.id.checkBoxHAlarmAsFreq);
		assertEquals(3, sensor.item(MyDataObject.ERIL_DO_OUTPUTMODE));
	}

	@Test
	public void scaleInfoAndNewPassword() throws Exception {
		open();
		click(R.id.buttonConfig);
		unlock();
		click(R.id.buttonScale);
		LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(0)).setText("0");
		((EditText) fields.getChildAt(1)).setText("600");
		// The scale dialog holds two EditTexts, minimum then maximum; 0..600 shows as 600.0RPM.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("600.0RPM", text(R.id.textViewMaxScale));
		click(R.id.buttonScale);
		((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).setText("x");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// A maximum that does not parse leaves the scale unchanged.
		assertEquals("600.0RPM", text(R.id.textViewMaxScale));

		// in position mode the scale is given in degrees
		click(R.id.radioButtonPOS);
		click(R.id.buttonScale);
		((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1)).setText("340");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		// 340º passes through a 14-bit position and comes back as 339.98º.
		assertEquals("339.98º", text(R.id.textViewMaxScale));

		click(R.id.buttonInfo);
		String info = ((TextView) shadowOf(dialog()).getView()).getText().toString();
		// The info text holds the chip id and the watchdog count, and the neutral button clears
		// that count in the sensor.
		assertTrue(info, info.contains("ChipId: 12345") && info.contains("WD: 2"));
		answer(null, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, sensor.item(MyDataObject.ERIL_WatchDogCount));

		click(R.id.buttonPass);
		answer("4321", DialogInterface.BUTTON_POSITIVE);
		// The positive answer stores the typed text as the sensor's password.
		assertEquals("4321", sensor.password);
	}
}
