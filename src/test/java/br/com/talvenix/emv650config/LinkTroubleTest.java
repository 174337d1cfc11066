/*
 * Drives MainActivity through link failures against SensorStandIn. It covers a failed connect
 * followed by the Bluetooth enable request and a reconnect, a dropped link that disables the
 * controls, a phone without Bluetooth, a sensor whose version word is refused, and an unlocked
 * sensor without a login. Each case checks only what the user sees: toasts, the title, dialogs,
 * enabled views and whether the activity finishes.
 */
package br.com.talvenix.emv650config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class LinkTroubleTest extends AppHarness {

	@Test
	public void unableToConnectRestartsBluetoothOnceAndReconnects() throws Exception {
		// Closing the socket Robolectric hands out for the device makes the app's connect fail.
		device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		open();
		assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
		assertEquals("EMV650 Cfg -  not connected", main.getTitle().toString());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// After the failure the adapter reports disabled.
		assertFalse(adapter.isEnabled());

		// Within 3000 ms the app asks for ACTION_REQUEST_ENABLE through startActivityForResult.
		PhoneStandIn.run(3000);
		Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		adapter.enable();
		// Resetting the shadow devices gives the device a fresh socket, and a new SensorStandIn
		// answers on it before the enable result arrives.
		ShadowBluetoothDevice.reset();
		sensor = new SensorStandIn(device);
		MyDataObject first = main.mdata;
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
		PhoneStandIn.run(2500);
		// Reconnecting builds a new MyDataObject instead of reusing the one from the failed
		// attempt.
		assertNotSame(first, main.mdata);
		assertEquals("EMV650 Cfg -  Demo connected", main.getTitle().toString());
		assertEquals("120.0", text(R.id.textViewSpeed));
	}

	@Test
	public void lostConnectionLocksTheControls() throws Exception {
		open();
		click(R.id.buttonConfig);
		unlock();
		assertTrue(view(R.id.buttonZero).isEnabled());
		// Closes the stream to the app and the socket; 400 ms gives the app time to notice and
		// react.
		sensor.dropLink();
		PhoneStandIn.run(400);
		assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
		assertEquals("EMV650 Cfg -  not connected", main.getTitle().toString());
		assertFalse(view(R.id.buttonZero).isEnabled());
		assertFalse(view(R.id.checkBoxLocked).isEnabled());
		assertFalse(view(R.id.buttonRPM).isEnabled());
	}

	@Test
	public void withoutBluetoothTheScreenCloses() {
		// With Bluetooth reported as unsupported, the activity finishes during setup and never
		// creates a comm service.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Intent intent = new Intent().putExtra(ChooseSensorActivity.EXTRA_DEVICE_ADDRESS, PhoneStandIn.SENSOR_ADDRESS);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertNull(main.mdata.mCommService);
	}

	/**
	 * Shared by the version checks: after open() a dialog with the given title is shown, and its
	 * positive button finishes the activity with RESULT_CANCELED.
	 */
	private void assertWrongSensorCloses(String title) throws Exception {
		open();
		assertEquals(title, shadowOf(dialog()).getTitle().toString());
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
	}

	@Test
	public void otherProductCloses() throws Exception {
		// Differs from SensorStandIn's starting version word 0x03010102 only in the top byte.
		sensor.setItem(MyDataObject.ERIL_VERSION, 0x04010102);
		assertWrongSensorCloses("Wrong product");
	}

	@Test
	public void newerProtocolCloses() throws Exception {
		// Differs from the starting version word only in the second-lowest byte.
		sensor.setItem(MyDataObject.ERIL_VERSION, 0x03010202);
		assertWrongSensorCloses("Wrong version");
	}

	@Test
	public void unlockedWithoutLoginWarnsOnce() throws Exception {
		// Item 1 is the status word; 0 clears LOCKED and LOGGED_IN, so the sensor is unlocked
		// while nobody is logged in.
		sensor.setItem(1, 0);
		open();
		PhoneStandIn.run(500);
		int warnings = 0;
		// Every shown dialog is counted across 500 ms of polling, so a warning shown again on each
		// poll would make the count more than 1.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if ("Warning".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) warnings++;
		}
		assertEquals(1, warnings);
		// Accepting the warning leads on to the password dialog.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Password", shadowOf(dialog()).getTitle().toString());
	}
}
