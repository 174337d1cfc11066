/*
 * Runs whole user sessions through MainActivity and ChooseSensorActivity against SensorStandIn,
 * checking both the screens and the sensor's items and received frames. The sessions cover setting
 * a tag and finding the renamed sensor, the 4–20 mA calibration screen, back navigation, locking
 * before leaving, and a group choice that outlives a restart of the app. PhoneStandIn.run lets the
 * app's polling and timers advance between steps.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;

public class SessionTest extends AppHarness {

	@Test
	public void tagIsSentAndTheScanFindsTheRenamedSensor() throws Exception {
		open();
		click(R.id.buttonConfig);
		unlock();
		click(R.id.buttonTag);
		// Types into the tag dialog and confirms; SensorStandIn stores the tag and drops the link,
		// and the activity finishes with result code 165.
		answer("TAG1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("TAG1", sensor.tag);
		assertTrue(main.isFinishing());
		assertEquals(165, shadowOf(main).getResultCode());

		// Hands the finished activity's result to the chooser, which has restarted discovery by
		// the next assertion.
		PhoneStandIn.close(mainController, chooser);
		assertNull(main.mdata.mCommService);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The sensor now advertises itself under the new tag, and the list shows it once, as name
		// and address.
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, PhoneStandIn.device(PhoneStandIn.SENSOR_ADDRESS, "EMV650 TAG1"));
		ListView list = (ListView) chooser.findViewById(R.id.listViewDevices);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("EMV650 TAG1\n" + PhoneStandIn.SENSOR_ADDRESS, list.getAdapter().getItem(0));
	}

	@Test
	public void calibrationScreenSetsAndReadsTheOutput() throws Exception {
		open();
		click(R.id.buttonConfig);
		// Setting the CALIBRATION bit in status item 1 makes the next poll swap the levels layout
		// for the calibration layout.
		sensor.setItem(1, sensor.item(1) | SensorStandIn.CALIBRATION);
		PhoneStandIn.run(400);
		assertTrue(shown(R.id.layoutCalibration420));
		assertFalse(shown(R.id.layoutLevels));

		SeekBar set = view(R.id.seekBarSet420);
		assertEquals(2000, set.getMax());
		// A touch a quarter of the way down the bar gives three quarters of its 2000 range, 1500,
		// which is written to ERIL_420.
		touch(set, MotionEvent.ACTION_DOWN, set.getHeight() / 4f);
		PhoneStandIn.run(400);
		assertEquals(1500, sensor.item(MyDataObject.ERIL_420));
		assertEquals("16.57mA / 78%", text(R.id.textViewReadmA));
		assertEquals(1571, ((SeekBar) view(R.id.seekBarRead420)).getProgress());

		// A press and release of the plus button raises the output by one step, from 1500 to 1501.
		touch(view(R.id.btnPlus420), MotionEvent.ACTION_DOWN, 0);
		touch(view(R.id.btnPlus420), MotionEvent.ACTION_UP, 0);
		PhoneStandIn.run(300);
		assertEquals(1501, sensor.item(MyDataObject.ERIL_420));
		// Each of the 4 mA and 20 mA buttons stores the current output, 1501, in its own item.
		click(R.id.btn4mA);
		assertEquals(1501, sensor.item(MyDataObject.ERIL_4mA));
		click(R.id.btn20mA);
		assertEquals(1501, sensor.item(MyDataObject.ERIL_20mA));

		// The first click enables the field and relabels the button "Apply"; the second sends 12.5
		// V as 125, tenths of a volt, and disables the field again.
		click(R.id.btnVoltageSet);
		assertEquals("Apply", text(R.id.btnVoltageSet));
		((EditText) view(R.id.editTextInputVoltage)).setText("12.5");
		click(R.id.btnVoltageSet);
		assertEquals(125, sensor.item(MyDataObject.ERIL_INPUT_VOLTAGE));
		assertFalse(view(R.id.editTextInputVoltage).isEnabled());
	}

	@Test
	public void backLeavesEachScreen() throws Exception {
		open();
		click(R.id.buttonConfig);
		// Back from configuration returns to the supervisor layout and leaves the activity open.
		main.onBackPressed();
		assertTrue(shown(R.id.layoutSupervisor));

		click(R.id.buttonConfig);
		sensor.setItem(1, sensor.item(1) | SensorStandIn.CALIBRATION);
		PhoneStandIn.run(400);
		// Back from calibration sets an empty password; SensorStandIn clears CALIBRATION when the
		// password is empty, so the levels layout returns.
		main.onBackPressed();
		PhoneStandIn.run(400);
		assertEquals("", sensor.password);
		assertTrue(shown(R.id.layoutLevels));
	}

	@Test
	public void leavingAnUnlockedSensorAsksToLockItThenLogsOff() throws Exception {
		open();
		// With the sensor unlocked, back asks to lock it first; the positive answer sets LOCKED
		// and keeps the activity open.
		unlock();
		main.onBackPressed();
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue((sensor.item(1) & SensorStandIn.LOCKED) != 0);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		PhoneStandIn.run(300);
		// The second back sends exactly one LOGOFF frame before the activity finishes.
		assertEquals(1, framesOf(SensorStandIn.LOGOFF));
		assertTrue(main.isFinishing());
		PhoneStandIn.close(mainController, chooser);
		assertNull(main.mdata.mCommService);
	}

	@Test
	public void groupChosenForTheSensorIsShownAtTheNextConnection() throws Exception {
		open();
		click(R.id.buttonConfig);
		Spinner groups = view(R.id.spinnerGroupDev);
		// Position 0 is "S" and position 2 is "B", matching DeviceGroupsDB's group indexes.
		assertEquals(0, groups.getSelectedItemPosition());
		groups.setSelection(2);
		PhoneStandIn.run(300);
		assertEquals("B", DeviceGroupsDB.getDeviceGroupName(PhoneStandIn.SENSOR_ADDRESS));
		// "S" is never chosen by hand
		groups.setSelection(0);
		PhoneStandIn.run(300);
		assertEquals("B", DeviceGroupsDB.getDeviceGroupName(PhoneStandIn.SENSOR_ADDRESS));
		assertEquals(2, groups.getSelectedItemPosition());
		main.finish();
		PhoneStandIn.close(mainController, chooser);

		// the app starts again and loads its groups
		chooser = PhoneStandIn.launch().get();
		// After the relaunch the chooser has to find the device again before it can be opened.
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, device);
		// The earlier activity's data object releases its resources before open() connects again.
		main.mdata.releaseResources();
		open();
		click(R.id.buttonConfig);
		// The new session reads "B" back from storage and preselects it.
		assertEquals(2, ((Spinner) view(R.id.spinnerGroupDev)).getSelectedItemPosition());
	}
}
