/*
 * Base for the screen tests under Robolectric. Before each test, the chooser screen is running and
 * the ACTION_FOUND broadcast has announced the device, with a SensorStandIn bound to it. After
 * each test, the connection data of the opened MainActivity is released. The helpers act on
 * MainActivity's views and dialogs and on the frames the SensorStandIn received, each one calling
 * PhoneStandIn.run after its action.
 */
package br.com.talvenix.emv650config;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The app as a user starts it: the start screen has found the sensor stand-in; open() taps it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	ChooseSensorActivity chooser;
	BluetoothDevice device;
	SensorStandIn sensor;
	ActivityController<MainActivity> mainController;
	MainActivity main;

	@Before
	public void findSensor() throws Exception {
		chooser = PhoneStandIn.launch().get();
		device = PhoneStandIn.device(PhoneStandIn.SENSOR_ADDRESS, PhoneStandIn.SENSOR_NAME);
		sensor = new SensorStandIn(device);
		// With no other device announced, the sensor takes row 0 of the chooser's list, which is
		// the row open() taps.
		PhoneStandIn.broadcast(BluetoothDevice.ACTION_FOUND, device);
	}

	@After
	public void release() {
		// Guards both a test that never called open() and a screen that has no data object.
		if (main != null && main.mdata != null) main.mdata.releaseResources();
	}

	void open() throws Exception {
		mainController = PhoneStandIn.tap(chooser, 0);
		main = mainController.get();
		PhoneStandIn.run(1000);
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		return (T) main.findViewById(id);
	}

	void click(int id) throws Exception {
		view(id).performClick();
		PhoneStandIn.run(400);
	}

	boolean shown(int id) {
		return view(id).isShown();
	}

	String text(int id) {
		return String.valueOf(((android.widget.TextView) view(id)).getText());
	}

	void touch(View target, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Sends a one-pointer event at x = 1 and the given y with no meta keys, then idles the
		// main looper so that posted work already due, such as a Clicker repeat, runs.
		target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sensor is unlocked and its user logged in. */
	void unlock() throws Exception {
		// The bit edits keep item 1's other bits, such as the unit in its low byte.
		sensor.setItem(1, (sensor.item(1) & ~SensorStandIn.LOCKED) | SensorStandIn.LOGGED_IN);
		PhoneStandIn.run(400);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the dialog's field and presses one of its buttons. */
	void answer(String text, int button) throws Exception {
		AlertDialog dialog = dialog();
		// The dialog's view is taken to be a single EditText; a null text leaves it unchanged.
		if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		PhoneStandIn.run(400);
	}

	/** The value of the last SETLEVEL for that item that reached the sensor, or null. */
	Integer levelSent(int index) {
		Integer value = null;
		for (byte[] frame : sensor.received()) {
			if (frame[0] == SensorStandIn.SETLEVEL && frame[1] == index) {
				// Byte 0 is the command, byte 1 the item index and bytes 2 to 5 a little-endian
				// int. The loop keeps the last match, so the newest SETLEVEL wins.
				value = ByteBuffer.wrap(frame, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}
		}
		return value;
	}

	int framesOf(int command) {
		int count = 0;
		// Frames are counted by their first byte only.
		for (byte[] frame : sensor.received()) if (frame[0] == command) count++;
		return count;
	}
}
